/*
 * Shows BoxFile rows in a RecyclerView: onCreateViewHolder inflates item_box_app into an
 * AppViewHolder, and onBindViewHolder fills it from the element at the same index of items. Each
 * row's click goes to an ItemClickListener built with the position, this adapter and the row.
 */
package app.transfer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import app.network.FormatUtils;

import java.util.ArrayList;

/**
 * Adapter over the BoxFile rows in items. The list is public and has no setter here, so this
 * class never tells RecyclerView that it changed.
 */
public final class BoxFileAdapter extends RecyclerView.Adapter {
    public androidx.constraintlayout.core.state.TargetCallback listener;
    /**
     * A raw list: onBindViewHolder casts each element to BoxFile, so anything else put here throws
     * ClassCastException when its row is bound.
     */
    public final ArrayList items = new ArrayList();

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        return this.items.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder always makes an AppViewHolder and there is
        // only one view type.
        AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
        BoxFile boxFile = (BoxFile) this.items.get(i);
        appViewHolder.titleView.setText(boxFile.name);
        // The subtitle joins the description and the size passed through formatBytes.
        appViewHolder.subtitleView.setText(boxFile.description + " · " + FormatUtils.formatBytes(boxFile.size));
        appViewHolder.iconView.setImageResource(boxFile.isApp ? R.drawable.ic_box_app : R.drawable.ic_box_file);
        // The tint is set on every bind, so each row, recycled or not, gets the accent colour.
        appViewHolder.iconView.setColorFilter(ContextCompat.getColor(appViewHolder.itemView.getContext(), R.color.tools_accent));
        // This list never shows the check mark.
        appViewHolder.checkView.setVisibility(View.GONE);
        // The listener keeps the position i and the row from bind time.
        appViewHolder.itemView.setOnClickListener(new ItemClickListener(i, 0, this, boxFile));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_box_app, viewGroup, false);
        return new AppViewHolder(inflate);
    }
}
