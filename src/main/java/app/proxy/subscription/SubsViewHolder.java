package app.proxy.subscription;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class SubsViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;
    public final TextView statusView;
    public final TextView urlView;

    /**
     * Used for both item layouts; findViewById returns null for an id that a layout lacks.
     */
    public SubsViewHolder(View itemView) {
        super(itemView);
        this.nameView = (TextView) itemView.findViewById(2131231304);
        this.statusView = (TextView) itemView.findViewById(2131231303);
        this.urlView = (TextView) itemView.findViewById(2131231305);
    }
}
