/*
 * Binds the activity's apps list into rows showing label, version, size and icon, reading that
 * list directly for each bind and for the count. Each row gets two listeners: an
 * EntryClickListener built with code 4 for clicks, and a listener that launches the app on long
 * press.
 */
package app.apps;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.network.FormatUtils;
import com.quavolix.partner.R;
import com.quavolix.partner.tools.AppManagerActivity;

public final class AppManagerAdapter extends RecyclerView.Adapter<AppViewHolder> {

	public final AppManagerActivity activity;

	public AppManagerAdapter(AppManagerActivity act) {
		this.activity = act;
	}

	@NonNull
	@Override
	public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_manager, parent, false);
		return new AppViewHolder(v);
	}

	@Override
	public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
		AppManagerActivity act = this.activity;
		AppInfo app = act.apps.get(position);
		holder.titleView.setText(app.label);
		// isEmpty needs a non-null versionName; AppLoadTask sets at least "" for every app it
		// lists.
		holder.versionView.setText(app.versionName.isEmpty() ? "" : ("版本 " + app.versionName));
		holder.sizeView.setText(FormatUtils.formatBytes(app.size));
		if (app.icon != null) {
			holder.iconView.setImageDrawable(app.icon);
		} else {
			// Apps whose icon failed to load show the app's own logo instead.
			holder.iconView.setImageResource(R.drawable.ic_app_logo);
		}
		holder.itemView.setOnClickListener(new com.google.android.material.snackbar.EntryClickListener(4, this, app));
		holder.itemView.setOnLongClickListener(new AppLongClickListener(this, app));
	}

	@Override
	public int getItemCount() {
		return this.activity.apps.size();
	}

}
