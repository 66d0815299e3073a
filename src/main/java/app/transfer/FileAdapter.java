/*
 * Shows the local files that can be sent as a multi-select list, with the rows in items and the
 * checked rows kept as a set of positions in selected. setItems replaces the rows and clears every
 * selection, selectFrom checks a range of rows, and selectedBytes sums the sizes of the checked
 * rows; each row's click listener toggles its own position. Because selection is kept by index, it
 * only stays correct while the order of items is unchanged.
 */
package app.transfer;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.network.FormatUtils;

import com.quavolix.partner.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 本机待发文件列表: 多选 RecyclerView 适配器.
 */
public final class FileAdapter extends RecyclerView.Adapter {
    public final ArrayList<SendItem> items = new ArrayList<SendItem>();
    public final HashSet<Integer> selected = new HashSet<Integer>();
    public SelectionListener listener;

    public final void selectFrom(int from) {
        // Checks every row from from to the end; a negative start is clamped to 0, so
        // selectFrom(-3) with five rows checks rows 0 to 4.
        for (int i = Math.max(0, from); i < items.size(); i++) {
            selected.add(i);
        }
        notifyDataSetChanged();
    }

    /**
     * Example: rows of 100, 200 and 300 bytes with rows 0 and 2 checked return 400.
     */
    public final long selectedBytes() {
        long sum = 0;
        for (int i = 0; i < items.size(); i++) {
            if (selected.contains(i)) {
                sum += items.get(i).size;
            }
        }
        return sum;
    }

    public final void setItems(List<SendItem> list) {
        items.clear();
        selected.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tv_send_file, parent, false);
        return new SendFileViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SendFileViewHolder h = (SendFileViewHolder) holder;
        int idx = position;
        SendItem item = items.get(idx);
        h.nameView.setText(item.name);
        h.detailView.setText(item.kind + " · " + FormatUtils.formatBytes(item.size));

        // Rows without a thumbnail get the generic icon tinted in the accent colour; for
        // thumbnails the filter is cleared, so a recycled view does not keep the tint.
        Drawable thumb = item.thumbnail;
        if (thumb != null) {
            h.icon.setImageDrawable(thumb);
            h.icon.clearColorFilter();
        } else {
            h.icon.setImageResource(R.drawable.ic_send_file);
            h.icon.setColorFilter(ContextCompat.getColor(h.itemView.getContext(), R.color.tv_accent));
        }

        // The check mark is shown only for positions in selected.
        int visibility = selected.contains(Integer.valueOf(idx)) ? View.VISIBLE : View.GONE;
        h.checkView.setVisibility(visibility);

        h.checkView.setColorFilter(ContextCompat.getColor(h.itemView.getContext(), R.color.tv_accent));

        // Toggles the position captured when this row was bound and tells the listener, so the
        // selection count follows.
        h.itemView.setOnClickListener(new ItemClickListener(this, position, h));
    }

}
