/*
 * Binds the home screen's menu items into fixed-height rows of a RecyclerView. Row height is set
 * from outside through itemHeight, the icon size is fixed at construction, and each bind fills
 * title, subtitle and icon from the item. Each bind also clears the badge and attaches a fresh
 * click listener that carries this adapter and the item.
 */
package app.ui.callbacks;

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
public final class HomeMenuAdapter extends RecyclerView.Adapter<HomeMenuViewHolder> {
    /**
     * Rows are set to this height at bind time. It is 0 until assigned.
     */
    public int itemHeight;
    public final HomeActivity activity;
    /**
     * Fixed at construction, so a change of layout mode needs a new adapter.
     */
    public final int iconSize;
    /**
     * Icon edge size: 52 dp on a TV or box, 40 dp otherwise, used for both width and height.
     */
    public HomeMenuAdapter(HomeActivity activity, boolean tvLayout) { this.activity = activity; iconSize = UiUtils.dpToPx(activity, tvLayout ? 52.0f : 40.0f); }
    /**
     * Reads the static list live, so the count and the bound items always come from the same list.
     */
    @Override public int getItemCount() { return HomeActivity.menuItems.size(); }
    @Override public void onBindViewHolder(HomeMenuViewHolder vh, int position) {
        // position indexes the same static list counted by getItemCount, so the two must not drift
        // apart between notify calls.
        HomeMenuItem item = HomeActivity.menuItems.get(position);
        // Layout params are written only when the value differs, to avoid triggering an extra
        // layout.
        ViewGroup.LayoutParams lpParams = vh.itemView.getLayoutParams(); if (lpParams != null) { if (lpParams.height != itemHeight) { lpParams.height = itemHeight; vh.itemView.setLayoutParams(lpParams); } }
        ImageView ivIcon = vh.iconView;
        // Only the width is compared; a mismatch sets both edges to iconSize.
        ViewGroup.LayoutParams iconParams = ivIcon.getLayoutParams(); if (iconParams != null) { if (iconParams.width != iconSize) { iconParams.width = iconSize; iconParams.height = iconSize; ivIcon.setLayoutParams(iconParams); } }
        // The title comes from title, the subtitle from subtitle, and the icon resource id
        // from iconRes.
        vh.titleView.setText(item.title);
        vh.subtitleView.setText(item.subtitle);
        ivIcon.setImageResource(item.iconRes);
        // The badge is reset on every bind because rows are recycled.
        TextView badge = vh.extraView; badge.setText(""); badge.setVisibility(View.GONE);
        // A new listener is attached on each bind, so a recycled row never keeps the previous
        // item.
        vh.itemView.setOnClickListener(new com.google.android.material.snackbar.EntryClickListener(9, this, item));
    }
    @Override public HomeMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot stays false; RecyclerView attaches the row itself.
        View inflated = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_menu, parent, false);
        return new HomeMenuViewHolder(inflated);
    }
}
