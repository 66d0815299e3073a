package app.update2;

import android.view.View;

import com.quavolix.partner.update.UpdateActivity;

import java.io.File;

/**
 * The adapter uses action 0 for a row click and 1 for the button. Both branches behave the same.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final int action;
    public final UpdateListAdapter adapter;
    public final UpdateItem item;

    public ItemClickListener(UpdateListAdapter adapter, UpdateItem item, int action) {
        this.action = action;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        UpdateItem item = this.item;
        switch (action) {
            case 0:
                UpdateListAdapter la = adapter;
                UpdateItem it = item;
                int s = it.state;
                // Clicks are ignored while busy (state 1). State 2 installs the file already
                // downloaded, and every other state, including failed (3), starts a download.
                if (s != 1) {
                    UpdateActivity activity = la.activity;
                    if (s == 2) {
                        File apkFile = activity.apkFileFor(it);
                        activity.installApk(apkFile, it);
                    } else {
                        activity.download(it, null);
                    }
                }
                return;
            default:
                UpdateListAdapter la2 = adapter;
                UpdateItem it2 = item;
                int s2 = it2.state;
                if (s2 != 1) {
                    UpdateActivity activity2 = la2.activity;
                    if (s2 == 2) {
                        File apkFile2 = activity2.apkFileFor(it2);
                        activity2.installApk(apkFile2, it2);
                    } else {
                        activity2.download(it2, null);
                    }
                }
                return;
        }
    }
}
