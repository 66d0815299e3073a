/*
 * Holds the four child views of one app row, found by id once when the holder is built, so binding
 * code can set them without searching the view tree again.
 */
package app.transfer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

/**
 * 列表一行的控件缓存：图标、标题、副标题、勾选标记。
 */
public final class AppViewHolder extends RecyclerView.ViewHolder {

    public final ImageView iconView;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView checkView;

    public AppViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.app_icon);
        titleView = itemView.findViewById(R.id.app_title);
        subtitleView = itemView.findViewById(R.id.app_sub);
        checkView = itemView.findViewById(R.id.app_check);
    }
}
