package app.transfer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

/**
 * 收到的文件列表一行的控件缓存。
 * 一个文件一行：文件名 / 接收时间+状态 / 大小。
 */
public final class ReceiveViewHolder extends RecyclerView.ViewHolder {

    public final ImageView iconView;
    public final TextView nameView;
    public final TextView timeView;
    public final TextView sizeView;

    /**
     * Views are looked up once per row. Each id must exist in the inflated layout; otherwise the
     * field stays null and binding fails.
     */
    public ReceiveViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon);
        nameView = itemView.findViewById(R.id.name);
        timeView = itemView.findViewById(R.id.time);
        sizeView = itemView.findViewById(R.id.size);
    }
}
