package app.ui.callbacks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;
import com.quavolix.partner.ui.HomeActivity;

import app.update.HomeMenuItem;

/**
 * Adapter over the static HomeActivity.menuItems list. Changes to that list must be followed by a
 * notify call.
 */
public final class AppListAdapter extends RecyclerView.Adapter {
    /**
     * Rows are set to this height at bind time. It is 0 until assigned.
     */
    public int itemHeight;
    public final HomeActivity activity;
    public final int itemWidth;
    /**
     * Icon edge size: 52 dp in list mode, 40 dp otherwise, used for both width and height.
     */
    public AppListAdapter(HomeActivity activity, boolean listMode) { this.activity = activity; int dp = UiUtils.dpToPx(activity, listMode ? 52.0f : 40.0f); itemWidth = dp; }
    @Override public int getItemCount() { java.util.ArrayList list = HomeActivity.menuItems; int count = list.size(); return count; }
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppViewHolder vh = (AppViewHolder) holder; HomeMenuItem item = (HomeMenuItem) HomeActivity.menuItems.get(position);
        // Layout params are written only when the value differs, to avoid triggering an extra
        // layout.
        ViewGroup.LayoutParams lpParams = vh.itemView.getLayoutParams(); if (lpParams != null) { int hNow = lpParams.height; int hTarget = itemHeight; if (hNow != hTarget) { lpParams.height = hTarget; vh.itemView.setLayoutParams(lpParams); } }
        ImageView ivIcon = vh.iconView;
        ViewGroup.LayoutParams iconParams = ivIcon.getLayoutParams(); if (iconParams != null) { int wNow = iconParams.width; int wTarget = itemWidth; if (wNow != wTarget) { iconParams.width = wTarget; iconParams.height = wTarget; ivIcon.setLayoutParams(iconParams); } }
        // The title comes from title, the subtitle from subtitle, and the icon resource id
        // from iconRes.
        vh.titleView.setText(item.title);
        vh.subtitleView.setText(item.subtitle);
        ivIcon.setImageResource(item.iconRes);
        // The badge is reset on every bind because rows are recycled.
        TextView badge = vh.extraView; badge.setText(""); badge.setVisibility(View.GONE);
        View row = vh.itemView;
        // A new listener is attached on each bind, so a recycled row never keeps the previous
        // item.
        row.setOnClickListener(new com.google.android.material.snackbar.a_2(9, this, item));
    }
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot stays false; RecyclerView attaches the row itself.
        Context ctx = parent.getContext(); int layoutRes = R.layout.item_home_menu; View inflated = LayoutInflater.from(ctx).inflate(layoutRes, parent, false);
        AppViewHolder holder = new AppViewHolder(inflated);
        return holder;
    }
}
