/*
 * Caches the four child views of one list row once, when the holder is built, so binding a row
 * needs no further findViewById. Field names differ from the layout ids they are read from.
 */
package app.apps;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

public final class DiagViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;
    public final TextView detailView;
    public final TextView statusView;
    public final ImageView iconView;

    public DiagViewHolder(View itemView) {
        super(itemView);
        this.nameView = itemView.findViewById(R.id.app_title);
        this.detailView = itemView.findViewById(R.id.app_subtitle);
        this.statusView = itemView.findViewById(R.id.app_btn_finish);
        this.iconView = itemView.findViewById(R.id.icon_edit);
    }
}
