/*
 * Looks up a home menu row's title, subtitle, icon and badge views once per inflated row, so
 * HomeMenuAdapter can bind them without searching the row again.
 */
package app.ui.callbacks;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

/**
 * Holds the four child views of a home menu row. A field is null if the inflated layout lacks that
 * id.
 */
public final class HomeMenuViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView iconView;
    public final TextView extraView;
    /**
     * The badge view is extraView, which the adapter clears and hides on every bind.
     */
    public HomeMenuViewHolder(View view) { super(view); titleView = view.findViewById(R.id.app_name); subtitleView = view.findViewById(R.id.app_subtitle); iconView = view.findViewById(R.id.app_icon); extraView = view.findViewById(R.id.app_badge); }
}
