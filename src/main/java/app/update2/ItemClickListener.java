/*
 * Turns a tap on an update row into one of two things: opening the detail screen with the row's
 * data passed as extras, or acting on the row's button according to the item's state.
 */
package app.update2;

import android.content.Intent;
import android.view.View;

import com.quavolix.partner.update.UpdateActivity;
import com.quavolix.partner.update.UpdateDetailActivity;

import java.io.File;

/**
 * The adapter uses action 0 for a row click, which opens the row's detail, and 1 for the button,
 * which downloads or installs.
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
        switch (action) {
            case 0: {
                UpdateActivity activity = adapter.activity;
                Intent i = new Intent(activity, UpdateDetailActivity.class);
                i.putExtra("pkg", item.packageName);
                i.putExtra("repo", item.matchedRepo);
                i.putExtra("latest", item.latestVersion);
                // A row with no chosen APK passes a null asset URL rather than failing.
                i.putExtra("asset_url", item.apk != null ? item.apk.url : null);
                i.putExtra("name", item.title);
                i.putExtra("cur", item.installedVersion);
                i.putExtra("size", item.size);
                i.putExtra("published", item.publishTime);
                i.putExtra("notes", item.releaseNotes);
                activity.startActivity(i);
                return;
            }
            default:
                // State 1 makes the button do nothing, so a busy row cannot start a second action.
                // State 2 installs the file that apkFileFor locates, and every other state, such
                // as 0 or 3, starts a fresh download with a null second argument.
                int state = item.state;
                if (state != 1) {
                    UpdateActivity activity = adapter.activity;
                    if (state == 2) {
                        File apkFile = activity.apkFileFor(item);
                        activity.installApk(apkFile, item);
                    } else {
                        activity.download(item, null);
                    }
                }
                return;
        }
    }
}
