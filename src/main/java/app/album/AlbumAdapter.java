/*
 * Backs the album grid with a list of MediaItem entries. setItems replaces the list and redraws.
 * Each bind fills the title and video badge, blanks the thumbnail, and hands a ThumbnailTask to
 * the executor when both executor and loader are set. Clicks go to a ClickHandler in mode 0, which
 * reads listener when the tap happens.
 */
package app.album;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import app.events.EventOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class AlbumAdapter extends RecyclerView.Adapter<AlbumViewHolder> {
    /**
     * Only setItems changes this list, and getItemCount and onBindViewHolder index straight into
     * it.
     */
    public final ArrayList<MediaItem> items = new ArrayList<>();

    /**
     * Volatile and possibly null; a null value makes binding skip thumbnail loading.
     */
    public volatile ExecutorService executor;

    public volatile PhotoLoader loader;

    /**
     * ClickHandler mode 0 reads this at click time and casts its owner to AlbumActivity; while it
     * is null, taps do nothing.
     */
    public EventOwner listener;


    public AlbumAdapter(PhotoLoader loader, ExecutorService executor) {
        this.loader = loader;
        this.executor = executor;
    }

    public void setItems(List<MediaItem> list) {
        // The list is cleared first, so a null argument leaves the adapter empty.
        items.clear();
        if (list != null) items.addAll(list);
        // Failures while notifying observers are ignored.
        try {
            notifyDataSetChanged();
        } catch (Throwable t) {
        }
    }

    @Override

    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
        return new AlbumViewHolder(v);
    }

    @Override

    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        MediaItem item = items.get(position);
        String path = item.getPlayableUrl();

        // The view is tagged with the same path that the thumbnail task receives.
        holder.itemView.setTag(path);
        holder.title.setText(item.name);
        holder.badge.setVisibility(item.isVideoFile ? View.VISIBLE : View.GONE);
        // A recycled holder could still show the previous item's image until the new thumbnail
        // arrives.
        holder.thumbnail.setImageDrawable(null);

        // Read the volatile fields once; either may be cleared while binding.
        Executor ex = executor;
        PhotoLoader ld = loader;
        if (ex != null && ld != null) {
            try {
                // If submission fails, for example because a shut-down executor rejects the task,
                // the error is swallowed and the tile stays blank.
                ex.execute(new ThumbnailTask(ld, path, holder));
            } catch (Throwable ignored) {
            }
        }

        // A new listener is made on each bind, and the position is resolved only when the tap
        // happens.
        holder.itemView.setOnClickListener(new ClickHandler(0, this, holder));

    }

    @Override

    public int getItemCount() {
        return items.size();
    }
}
