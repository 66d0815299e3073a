package app.update2;

import android.view.View;

import com.quavolix.partner.update.RepoActivity;

/** RepoAdapter 行内的两个点击。mode=0「整行」、mode=1「删除按钮」，都是确认取消订阅。 */
public final class RepoClickListener implements View.OnClickListener {

    public final RepoAdapter adapter;
    public final int mode;
    public final String url;

    public RepoClickListener(RepoAdapter adapter, String url, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.url = url;
    }

    @Override
    public final void onClick(View v) {
        // Both modes do the same thing; the mode only tells the row click apart from the delete
        // button.
        switch (mode) {
        case 0:
            RepoActivity.confirmUnsubscribe(adapter.activity, url);
            break;
        default:
            RepoActivity.confirmUnsubscribe(adapter.activity, url);
            break;
    }
}
}
