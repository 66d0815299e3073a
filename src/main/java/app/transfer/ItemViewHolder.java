/*
 * View holder for one file row, caching its name, size, progress bar and status views so binding
 * does not search the layout again.
 */
package app.transfer;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

/** 一个文件条目行的视图持有者(名字 / 大小 / 进度条 / 状态)。 */
public final class ItemViewHolder extends RecyclerView.ViewHolder {
    /** 文件名。 */
    public final TextView nameView;
    /** 文件大小。 */
    public final TextView sizeView;
    /** 该文件的进度条。 */
    public final ProgressBar progressBar;
    /** 该文件的状态文字。 */
    public final TextView statusView;

    public ItemViewHolder(View itemView) {
        // Each field comes from findViewById on the row layout and is null if the row lacks that
        // id.
        super(itemView);
        nameView = itemView.findViewById(R.id.txtName);
        sizeView = itemView.findViewById(R.id.txtSize);
        progressBar = itemView.findViewById(R.id.fileProgress);
        statusView = itemView.findViewById(R.id.txtFileStatus);
    }
}
