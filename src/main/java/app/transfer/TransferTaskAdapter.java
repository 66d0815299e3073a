/*
 * Backs the list of outgoing files. Each SendEntry in items becomes one row, and the entry's state
 * chooses its percent label, status line and progress bar. Other code changes entries and calls
 * refreshItem to redraw just that row.
 */
package app.transfer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import app.network.FormatUtils;

import java.util.ArrayList;

public final class TransferTaskAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    public final ArrayList<SendEntry> items = new ArrayList<>();

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transfer_task, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        SendEntry item = items.get(position);
        holder.nameView.setText(item.name);

        // Each branch sets all three views, so a recycled holder never keeps text or progress from
        // another row.
        if (item.state == 2) {
            holder.sizeView.setText("100%");
            holder.statusView.setText("\u5df2\u5b8c\u6210 \u00b7 " + FormatUtils.formatBytes(item.size));
            holder.progressBar.setProgress(100);
        } else if (item.state == 1) {
            int percent = FormatUtils.percentOf(item.sentBytes, item.size);
            holder.sizeView.setText(percent + "%");
            StringBuilder sb = new StringBuilder();
            sb.append(FormatUtils.formatBytes(item.sentBytes))
                    .append(" / ")
                    .append(FormatUtils.formatBytes(item.size))
                    .append(" \u00b7 ")
                    .append(FormatUtils.formatMegabytesPerSec(item.speedBytesPerSec));
            // Remaining time is shown only when speed is positive and bytes remain. For example,
            // size 10,000,000, sent 4,000,000 and speed 2,000,000 B/s give 6,000,000 × 1000 /
            // 2,000,000 = 3000 ms. The 1000.0 keeps the math in double.
            if (!(item.speedBytesPerSec <= 0) && item.size > item.sentBytes) {
                long remainMs = (long) ((item.size - item.sentBytes) * 1000.0 / item.speedBytesPerSec);
                sb.append(" \u00b7 \u5269\u4f59 ").append(FormatUtils.formatDuration(remainMs));
            }
            holder.statusView.setText(sb.toString());
            holder.progressBar.setProgress(percent);
        } else if (item.state == 3) {
            holder.sizeView.setText("\u5931\u8d25");
            // failReason must be non-null; an empty one falls back to the default text.
            holder.statusView.setText(item.failReason.isEmpty() ? "\u53d1\u9001\u5931\u8d25" : item.failReason);
            holder.progressBar.setProgress(0);
        } else {
            holder.sizeView.setText("\u7b49\u5f85");
            holder.statusView.setText(FormatUtils.formatBytes(item.size) + " \u00b7 \u6392\u961f\u4e2d");
            holder.progressBar.setProgress(0);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void refreshItem(int index) {
        // Out-of-range indices are ignored instead of throwing.
        if (index < 0 || index >= items.size()) return;
        notifyItemChanged(index);
    }
}
