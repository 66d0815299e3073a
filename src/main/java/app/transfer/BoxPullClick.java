/*
 * Click handler for the pull page's buttons: mode 0 closes the activity, and any other mode starts
 * a new peer search through findPeers.
 */
package app.transfer;

import android.view.View;

import com.quavolix.partner.transfer.BoxPullActivity;

public final class BoxPullClick implements View.OnClickListener {
    public final int mode;
    public final BoxPullActivity activity;

    public BoxPullClick(BoxPullActivity activity, int mode) {
        this.mode = mode; this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        BoxPullActivity activity = this.activity;
        switch (mode) {
            case 0: {
                activity.finish();
                return;
            }
            // Every mode other than 0 lands here, so 1, 2 and negative values all search.
            default: {
                activity.findPeers();
            }
        }
    }
}
