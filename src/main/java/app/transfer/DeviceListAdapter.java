package app.transfer;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.network.FormatUtils;
import app.ui.callbacks.UiUtils;

import java.util.ArrayList;

/**
 * Adapter over the DeviceInfo rows in items. The list is public and has no setter here, so this
 * class never tells RecyclerView that it changed.
 */
public final class DeviceListAdapter extends RecyclerView.Adapter {
    public androidx.constraintlayout.core.state.TargetCallback listener;
    public final ArrayList items = new ArrayList();

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        return this.items.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
        DeviceInfo deviceInfo = (DeviceInfo) this.items.get(i);
        appViewHolder.titleView.setText(deviceInfo.name);
        // The subtitle joins the address and lastSeen passed through formatBytes.
        appViewHolder.subtitleView.setText(deviceInfo.address + " · " + FormatUtils.formatBytes(deviceInfo.lastSeen));
        appViewHolder.iconView.setImageResource(deviceInfo.isTv ? 2131165511 : 2131165518);
        ImageView imageView = appViewHolder.iconView;
        Handler mainHandler = UiUtils.mainHandler;
        imageView.setColorFilter(ContextCompat.getColor(appViewHolder.itemView.getContext(), 2131034137));
        // 8 is View.GONE, so this list never shows the check mark.
        appViewHolder.checkView.setVisibility(8);
        // The listener keeps the position i and the row from bind time.
        appViewHolder.itemView.setOnClickListener(new ItemClickListener(i, 0, this, deviceInfo));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(2131427472, viewGroup, false);
        return new AppViewHolder(inflate);
    }
}
