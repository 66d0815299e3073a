/*
 * Handles taps on the update detail screen. Action 1 opens a search screen for the app, and 0 or
 * any other value starts the download.
 */
package app.update2;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.quavolix.partner.update.SearchResultActivity;
import com.quavolix.partner.update.UpdateDetailActivity;

import app.text.StringUtils;

public final class DetailClickListener implements View.OnClickListener {
    public final int action;
    public final UpdateDetailActivity activity;

    public DetailClickListener(UpdateDetailActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        UpdateDetailActivity a = activity;
        switch (action) {
            case 0:
                a.startDownload();
                return;
            case 1:
                // Uses appName unless it is empty, then falls back to repoName, so appName must
                // not be null here or length() throws. A result that is still empty becomes a
                // dash, so the title and query are never blank.
                String t = a.appName.length() > 0 ? a.appName : a.repoName;
                if (TextUtils.isEmpty(t)) {
                    t = "—";
                }
                String title = StringUtils.concat(t, " 的搜索结果");
                String query = StringUtils.concat(t, " github release");
                Intent intent = new Intent(a, SearchResultActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("query", query);
                a.startActivity(intent);
                return;
            default:
                a.startDownload();
                return;
        }
    }
}
