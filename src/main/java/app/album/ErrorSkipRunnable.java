/*
 * A delayed skip to the next album item. The token taken when it was scheduled makes a skip that
 * outlived its load do nothing.
 */
package app.album;

import com.quavolix.partner.cast.AlbumActivity;

/** 加载令牌未变（仍是同一项）时，前进到下一项并加载。 */
public final class ErrorSkipRunnable implements Runnable {
    public final AlbumActivity activity;
    public final long token;

    public ErrorSkipRunnable(AlbumActivity a, long token) {
        this.activity = a;
        this.token = token;
    }

    @Override
    public final void run() {
        AlbumActivity a = this.activity;
        if (a.destroyed || this.token != a.loadToken) return;
        a.index++;
        a.loadCurrent();
    }
}
