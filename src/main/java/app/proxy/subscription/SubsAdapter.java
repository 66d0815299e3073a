/*
 * Binds the subscription screen's RecyclerView rows from SubsActivity's lists. Node rows show the
 * name plus a summary line built from protocol, region and TLS. Subscription rows show a label, a
 * masked and shortened URL, and either a node count with update time or a not-converted note. Each
 * subscription row gets a click listener. Explicit focus links at the ends of the list steer D-pad
 * navigation out to nearby controls.
 */
package app.proxy.subscription;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;
import com.quavolix.partner.subs.SubsActivity;

import java.util.Date;
import java.util.Locale;

import app.network.FormatUtils;

/**
 * In nodeMode, lists the activity's convertedNodes of ProxyNode; otherwise, its subscriptions. The
 * mode is fixed per adapter.
 */
public final class SubsAdapter extends RecyclerView.Adapter {
    public final SubsActivity activity;
    public final boolean nodeMode;

    public SubsAdapter(SubsActivity activity, boolean nodeMode) {
        this.activity = activity;
        this.nodeMode = nodeMode;
    }

    @Override
    public final int getItemCount() {
        // The count is read live from the activity's list, so the activity must call the adapter's
        // notify methods after changing it.
        return (this.nodeMode ? this.activity.convertedNodes : this.activity.subscriptions).size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        SubsViewHolder viewHolder = (SubsViewHolder) holder;
        if (nodeMode) {
            ProxyNode node = (ProxyNode) activity.convertedNodes.get(position);
            viewHolder.nameView.setText(node.name);
            StringBuilder builder = new StringBuilder();
            String rawProtocol = node.type;
            String protocolName = "未知";
            int index;
            // Linear lookup in the parallel protocolCodes/protocolNames arrays. When nothing
            // matches, index ends equal to the array length, which the next check relies on.
            for (index = 0; index < SubsActivity.protocolCodes.length; index++) {
                if (SubsActivity.protocolCodes[index].equals(rawProtocol)) {
                    protocolName = SubsActivity.protocolNames[index];
                    break;
                }
            }
            // Unknown but non-empty types are shown upper-cased, e.g. "tuic" becomes "TUIC"; an
            // empty type stays "未知".
            if (index >= SubsActivity.protocolCodes.length && !TextUtils.isEmpty(rawProtocol))
                protocolName = rawProtocol.toUpperCase(Locale.US);
            builder.append(protocolName).append(" · ");
            String regionCode = "其他";
            String nodeName = node.name;
            if (nodeName != null) {
                // The first region row with any keyword contained in the name wins. Its first
                // element is both a keyword and the displayed code, and the labeled break stops
                // both loops at once.
                search:
                for (String[] region : SubsActivity.regionTable) {
                    for (String keyword : region) {
                        if (nodeName.contains(keyword)) {
                            regionCode = region[0];
                            break search;
                        }
                    }
                }
            }
            builder.append(regionCode);
            if (!TextUtils.isEmpty(node.tls))
                builder.append(" · TLS");
            viewHolder.statusView.setText(builder.toString());
            viewHolder.itemView.setNextFocusUpId(R.id.button_submit);
            // Only the last row links down to the list view; -1 leaves other rows to default focus
            // search.
            viewHolder.itemView.setNextFocusDownId(position == this.getItemCount() - 1 ? R.id.recycler_subs : -1);
            return;
        }
        final Subscription sub = (Subscription) activity.subscriptions.get(position);
        String rawLabel = sub.name;
        // With no alias set, the full URL is used as the title.
        viewHolder.nameView.setText(TextUtils.isEmpty(rawLabel) ? sub.url : rawLabel);
        // The last path segment is masked first and the result is then cut to at most 52
        // characters.
        String masked = FormatUtils.ellipsize(52, SubsHelper.maskUrl(sub.url));
        viewHolder.urlView.setText(masked);
        // A nodeCount of 0 or less is treated as never converted; otherwise updatedAt is formatted
        // as a date.
        String statusMessage = sub.nodeCount > 0
                ? activity.getString(R.string.subs_node_count, sub.nodeCount) + " · "
                + activity.getString(R.string.subs_updated_at, SubsActivity.dateFormat.format(new Date(sub.updatedAt)))
                : activity.getString(R.string.subs_not_converted);
        viewHolder.statusView.setText(statusMessage);
        viewHolder.itemView.setOnClickListener(new com.google.android.material.snackbar.EntryClickListener(3, this, sub));
        // The first row links up to the region list and the last row links down to the clear
        // button.
        viewHolder.itemView.setNextFocusUpId(position == 0 ? R.id.recycler_region : -1);
        viewHolder.itemView.setNextFocusDownId(
                position == this.getItemCount() - 1 ? R.id.button_clear : -1);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Node and subscription rows use different layouts. Node rows never set urlView, so their
        // layout does not need the URL view.
        int layout = nodeMode ? R.layout.item_subs_node : R.layout.item_subs_row;
        return new SubsViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false));
    }
}
