/*
 * Caches the four child views of one send-file row when the holder is built, so binding code reads
 * them from public fields instead of searching the row on every bind.
 */
package app.transfer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

public final class SendFileViewHolder extends RecyclerView.ViewHolder {

    public final ImageView icon;

    public final TextView nameView;

    public final TextView detailView;

    public final ImageView checkView;

    /**
     * Holds the views of one row of item_tv_send_file; FileAdapter creates one per file row.
     */
    public SendFileViewHolder(View itemView) {
        super(itemView);
        // Each lookup yields null if the inflated row lacks that id, and the final field then
        // stays null.
        this.icon = itemView.findViewById(R.id.tvSendFileIcon);
        this.nameView = itemView.findViewById(R.id.tvSendFileName);
        this.detailView = itemView.findViewById(R.id.tvSendFileDetail);
        this.checkView = itemView.findViewById(R.id.tvSendFileCheck);
    }

}
