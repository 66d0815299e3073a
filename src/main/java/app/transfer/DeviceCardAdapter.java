/*
 * Turns a list of Device entries into card rows. setItems swaps the whole list, and
 * onBindViewHolder fills in name, address, status and icon. A tap hands the bound Device to
 * listener.onDeviceSelected. Online state decides the dimming and status text; role decides the
 * label and the icon.
 */
package app.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import java.util.ArrayList;
import java.util.List;

/** 设备卡片列表适配器，依赖 {@link DeviceListener} 回调选中。 */
public final class DeviceCardAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
    /**
     * Public and mutable, so changes made directly here instead of through setItems need their own
     * notify call.
     */
    public final ArrayList<Device> devices = new ArrayList<>();
    public DeviceListener listener;

    /**
     * Replaces the whole list; null leaves it empty. A full notifyDataSetChanged means no per-item
     * animations.
     */
    public void setItems(List<Device> entries) {
        devices.clear();
        // The entries are copied into this list, so later changes to the caller's list are not
        // seen.
        if (entries != null) devices.addAll(entries);
        notifyDataSetChanged();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device_card, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        Device item = devices.get(position);
        // A null or empty name falls back to a fixed label.
        holder.nameView.setText(item.name == null || item.name.isEmpty() ? "\u672a\u77e5\u8bbe\u5907" : item.name);
        // Plain concatenation, so ip and port 47823 give ip:47823; a null ip shows as the text
        // null.
        holder.addressView.setText(item.ip + ":" + item.port);
        // Offline cards are dimmed to 0.45 alpha. Alpha is set in both branches because recycled
        // holders keep the last value.
        if (!item.online) {
            holder.itemView.setAlpha(0.45f);
            holder.statusView.setText("\u79bb\u7ebf");
        } else {
            holder.itemView.setAlpha(1.0f);
            String roleText = "\u8bbe\u5907";
            // There are three status labels: one for tv, one for phone, and a generic one for any
            // other or null role. Calling equals on the literal keeps a null role from throwing.
            if("tv".equals(item.role)){
                roleText = "\u7535\u89c6";}
            else if("phone".equals(item.role)){
                roleText = "\u624b\u673a";}
            holder.statusView.setText(roleText);
        }
        // The icon depends only on role, online or not. Any role other than "tv" gets the photo
        // icon.
        int iconRes = "tv".equals(item.role) ? R.drawable.ic_folder : R.drawable.ic_photo;
        holder.icon.setImageResource(iconRes);
        Context context = holder.itemView.getContext();
        // The tint is applied on every bind, so recycled cards keep the accent colour.
        holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.tt_accent));
        holder.itemView.setOnClickListener(v -> {
            // listener is read at click time, so setting it after binding still works. item is the
            // entry captured at bind time.
            if (listener != null) listener.onDeviceSelected(item);
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }
}
