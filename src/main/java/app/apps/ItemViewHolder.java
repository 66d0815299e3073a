/*
 * Holds one cleaner-list row's six child views. Each is looked up once when the holder is created,
 * so binding a recycled row does not search the view tree again.
 */
package app.apps;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * OptionClickListener mode 0 sets this box to match the entry's checked flag when the row is
     * tapped.
     */
    public final CheckBox checkBox;
    public final TextView pathView;
    public final TextView sizeView;
    public final TextView statusView;
    public final TextView titleView;
    public final TextView timeView;

    public ItemViewHolder(View view) {
        super(view);
        this.titleView = (TextView) view.findViewById(R.id.item_title);
        this.sizeView = (TextView) view.findViewById(R.id.item_size);
        this.pathView = (TextView) view.findViewById(R.id.item_path);
        this.timeView = (TextView) view.findViewById(R.id.item_time);
        this.statusView = (TextView) view.findViewById(R.id.item_status);
        this.checkBox = (CheckBox) view.findViewById(R.id.item_check);
    }
}
