/*
 * Caches the name, status and URL text views of a subscription-list row. findViewById gives null
 * for an id the inflated layout lacks, so a holder may lack some of these views.
 */
package app.proxy.subscription;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

public final class SubsViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;
    public final TextView statusView;
    public final TextView urlView;

    public SubsViewHolder(View itemView) {
        super(itemView);
        this.nameView = itemView.findViewById(R.id.sub_item_name);
        this.statusView = itemView.findViewById(R.id.sub_item_status);
        this.urlView = itemView.findViewById(R.id.sub_item_url);
    }
}
