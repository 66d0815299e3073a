/*
 * Holds one device card's icon, name, address and status views. They are looked up once by id when
 * the holder is built, so each bind can set them without searching the view tree again.
 */
package app.transfer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

public final class DeviceViewHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView nameView;
    public final TextView addressView;
    public final TextView statusView;

    public DeviceViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon_media);
        nameView = itemView.findViewById(R.id.text_name);
        addressView = itemView.findViewById(R.id.text_address);
        statusView = itemView.findViewById(R.id.text_status);
    }
}
