/*
 * Holds the title, version, size and icon views of one app row, so binding does not look them up
 * again.
 */
package app.apps;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

public final class AppViewHolder extends RecyclerView.ViewHolder {

	public final TextView titleView;
	public final TextView versionView;
	public final TextView sizeView;
	public final ImageView iconView;

	public AppViewHolder(View v) {
		super(v);
		this.titleView = (TextView) v.findViewById(R.id.item_title);
		// The version text is shown in the layout's item_path view.
		this.versionView = (TextView) v.findViewById(R.id.item_path);
		this.sizeView = (TextView) v.findViewById(R.id.item_size);
		this.iconView = (ImageView) v.findViewById(R.id.item_icon);
	}
}
