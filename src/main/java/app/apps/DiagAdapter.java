/*
 * Feeds the network diagnostic list from the activity's diagnostics items, drawing each check's
 * title, detail and status text and turning its numeric state into a colour, an icon and a chip
 * background. The adapter keeps no copy of the items; the count and each row are read from the
 * live list every time, so a change to that list must be followed by a notify call for the row to
 * redraw.
 */
package app.apps;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;
import com.quavolix.partner.tools.NetDiagActivity;

public final class DiagAdapter extends RecyclerView.Adapter<DiagViewHolder> {
    public final NetDiagActivity activity;

    public DiagAdapter(NetDiagActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getItemCount() {
        return activity.diagnostics.items.size();
    }

    @Override
    public final void onBindViewHolder(DiagViewHolder holder, int pos) {
        NetDiagActivity act = this.activity;
        CheckItem item = act.diagnostics.items.get(pos);
        holder.nameView.setText(item.title);
        holder.detailView.setText(item.detail);
        TextView statusView = holder.statusView;
        String statusText = item.status;
        statusView.setText(statusText);

        // Colour and icon per check state
        int colorRes;
        int iconRes;
        // State 0 and any unknown value show as pending; 1 is checking, 2 ok, 3 warning and 4
        // danger, where 3 and 4 share one icon and differ only in colour.
        switch (item.state) {
            case 1:
                colorRes = R.color.tools_accent;
                iconRes = R.drawable.ic_diag_checking;
                break;
            case 2:
                colorRes = R.color.tools_ok;
                iconRes = R.drawable.ic_diag_ok;
                break;
            case 3:
                colorRes = R.color.status_warning;
                iconRes = R.drawable.ic_diag_warn;
                break;
            case 4:
                colorRes = R.color.status_danger;
                iconRes = R.drawable.ic_diag_warn;
                break;
            default:
                colorRes = R.color.status_secondary;
                iconRes = R.drawable.ic_diag_pending;
                break;
        }

        // One resolved colour tints both the icon, through an SRC_IN filter that keeps the icon's
        // shape and replaces its colours, and the status text, so the two always match.
        int colorInt = ContextCompat.getColor(act, colorRes);
        ImageView iconView = holder.iconView;
        iconView.setImageResource(iconRes);
        iconView.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
        statusView.setTextColor(colorInt);

        // States 3 and 4 use the alert chip background
        int finalBg;
        if (item.state == 4 || item.state == 3) {
            finalBg = R.drawable.diag_chip_alert;
        } else {
            finalBg = R.drawable.diag_chip_normal;
        }
        statusView.setBackgroundResource(finalBg);
    }

    @Override
    public final DiagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_net_diag, parent, false);
        return new DiagViewHolder(view);
    }
}
