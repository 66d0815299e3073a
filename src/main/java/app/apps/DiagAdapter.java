package app.apps;

import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.callbacks.UiUtils;

import com.quavolix.partner.tools.NetDiagActivity;

public final class DiagAdapter extends RecyclerView.Adapter<AppViewHolder2> {
    public final NetDiagActivity activity;

    public DiagAdapter(NetDiagActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getItemCount() {
        return activity.diagnostics.items.size();
    }

    @Override
    public final void onBindViewHolder(AppViewHolder2 holder, int pos) {
        NetDiagActivity act = this.activity;
        CheckItem item = (CheckItem) act.diagnostics.items.get(pos);
        holder.nameView.setText(item.title);
        holder.detailView.setText(item.detail);
        String statusText = item.status;
        TextView statusView = holder.statusView;
        statusView.setText(statusText);

        // Colour and icon per check state
        int colorRes;
        int iconRes;
        switch (item.state) {
            case 1:
                colorRes = 2131034137;
                iconRes = 2131165496;
                break;
            case 2:
                colorRes = 2131034911;
                iconRes = 2131165494;
                break;
            case 3:
                colorRes = 2131034927;
                iconRes = 2131165505;
                break;
            case 4:
                colorRes = 2131034179;
                iconRes = 2131165505;
                break;
            default:
                colorRes = 2131034924;
                iconRes = 2131165498;
                break;
        }

        Handler mainHandler = UiUtils.mainHandler;
        int colorInt = ContextCompat.getColor(act, colorRes);
        ImageView iconView = holder.iconView;
        iconView.setImageResource(iconRes);
        iconView.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
        statusView.setTextColor(colorInt);

        // States 3 and 4 use the second chip background
        int finalBg;
        if (item.state == 4 || item.state == 3) {
            finalBg = 2131165492;
        } else {
            finalBg = 2131165491;
        }
        statusView.setBackgroundResource(finalBg);
    }

    @Override
    public final AppViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(2131427461, parent, false);
        return new AppViewHolder2(view);
    }
}
