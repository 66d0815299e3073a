/*
 * Caches the thumbnail, title and badge views of one inflated item_album row, so binding does not
 * look them up again.
 */
package app.album;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

public final class AlbumViewHolder extends RecyclerView.ViewHolder {
    public final ImageView thumbnail;

    public final TextView title;

    public final TextView badge;


    public AlbumViewHolder(View v) {
        super(v);
        thumbnail = v.findViewById(R.id.album_thumb);
        title = v.findViewById(R.id.album_title);
        badge = v.findViewById(R.id.album_badge);
    }
}
