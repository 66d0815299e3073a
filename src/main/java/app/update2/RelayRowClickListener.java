package app.update2;

import android.view.View;

import app.ui.callbacks.UiUtils;
import com.quavolix.partner.update.RelayActivity;

/** RelayAdapter 行内的两个点击。mode=0「删除」、mode=1「整行提示」。 */
public final class RelayRowClickListener implements View.OnClickListener {

    public final RelayAdapter adapter;
    public final Relay entry;
    public final int mode;

    public RelayRowClickListener(RelayAdapter adapter, Relay entry, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
        case 0: {
            RelayActivity activity = adapter.activity;
            String url = entry.url;
            // A row without a url cannot be matched in the custom list, so the click is ignored.
            if (url == null) {
                return;
            }
            try {
                UpdateUtils.removeCustomRelay(activity, url);
                // Reload so the adapter's list no longer holds the removed relay.
                activity.loadRelays();
                UiUtils.showToast(activity, "已删除 " + RelayActivity.normalizeUrl(url));
            } catch (Throwable t) {
                UiUtils.showToast(activity, "没删掉，稍后再试");
            }
            break;
        }
        default: {
            // Built-in rows have no delete button, so a row click explains why.
            String tip = entry.builtin
                    ? "这是内置通道，删不掉；连不上时会自动藏起来"
                    : "按右方向键到「删除」，可以删掉这个通道";
            UiUtils.showToast(adapter.activity, tip);
            break;
        }
    }
}
}
