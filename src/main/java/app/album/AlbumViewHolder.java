package app.album;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class AlbumViewHolder extends RecyclerView.ViewHolder {
    public final ImageView thumbnail;

    public final TextView title;

    public final TextView badge;


    /**
     * The three child views are looked up once per holder, so binding needs no lookups.
     */
    public AlbumViewHolder(View v) {
        super(v);
        thumbnail = v.findViewById(2131230854);
        title = v.findViewById(2131230855);
        badge = v.findViewById(2131230852);
    }
}
