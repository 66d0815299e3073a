/*
 * Caches the child views of one update row so the adapter can bind an UpdateItem without looking
 * the views up again. RecyclerView creates a holder once per inflated row and reuses it as rows
 * scroll.
 */
package app.update2;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

/**
 * Holds the views of the item_update layout. Every id must exist there with the field's type, or a
 * field stays null and binding throws.
 */
public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView title;
    public final TextView installedVersion;
    public final TextView latestVersion;
    public final TextView info;
    public final TextView notes;
    /**
     * Wraps the progress bar and its text, and the adapter shows it only while the item is in
     * state 1.
     */
    public final View progressContainer;
    public final ProgressBar progressBar;
    public final TextView progressText;
    /**
     * A TextView used as the button, whose label and alpha the adapter sets from the item state.
     */
    public final TextView actionButton;

    public ItemViewHolder(View v) {
        super(v);
        this.icon = v.findViewById(R.id.item_icon);
        this.title = v.findViewById(R.id.item_title);
        this.installedVersion = v.findViewById(R.id.installed_version);
        this.latestVersion = v.findViewById(R.id.latest_version);
        this.info = v.findViewById(R.id.item_info);
        this.notes = v.findViewById(R.id.item_notes);
        this.progressText = v.findViewById(R.id.progress_text);
        this.actionButton = v.findViewById(R.id.action_button);
        this.progressContainer = v.findViewById(R.id.progress_container);
        this.progressBar = v.findViewById(R.id.item_progress_bar);
    }
}
