/*
 * Routes clicks on a TvKeyboardActivity key by its fixed action code: 0 runs a download and then
 * refreshes the keys, and every other code resets the preview.
 */
package input;

import android.view.View;

import actions.DownloadLinesCallback;
import com.quavolix.partner.R;
import com.quavolix.partner.input.TvKeyboardActivity;

public final class KeyboardClickListener implements View.OnClickListener {
    public final int action;
    public final TvKeyboardActivity activity;

    public KeyboardClickListener(TvKeyboardActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            // The activity, its preview view and a DownloadLinesCallback built with 6 go to
            // DownloadUtils.download, and refreshKeys runs right after that call returns.
            case 0: {
                DownloadUtils.download(activity, activity.previewView, new DownloadLinesCallback(activity, 6));
                activity.refreshKeys();
                break;
            }
            // Any action other than 0 ends up here. It empties the preview text and puts the
            // search hint string back.
            default: {
                activity.previewView.setText("");
                activity.hintView.setText(R.string.search_hint);
                break;
            }
        }
    }
}
