/*
 * Shows the about page: version, feature, release-note and contact text, plus the check-update
 * button. Four views, the button and then the three labels, are linked into a vertical focus ring
 * whose focus changes go to the scroll container, and the first press of a navigation key is
 * recorded in dpadUsed.
 */
package com.quavolix.partner.ui;

import app.focus.FocusHelper;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavolix.partner.R;
import com.google.android.material.snackbar.EntryClickListener;

import app.apps.ScrollTopRunnable;
import app.ui.callbacks.AboutFocusChangeListener;

/**
 * 关于页:版本、功能说明与联系地址。
 */
public class AboutActivity extends AppCompatActivity {

    public static final int DEFAULT_MODE = 0;

    /** 页面已销毁。 */
    public boolean destroyed;
    /** 用户已按过方向键或翻页键。 */
    public boolean dpadUsed;
    public boolean checkingUpdate;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_about);
        FocusHelper.setupFocusNavigation(this, false);

        TextView versionText    = findViewById(R.id.aboutVersionText);
        // Labels go through setTextById, which skips missing views, while the body TextViews are
        // used directly and must exist in the layout.
        setTextById(R.id.labelFeatures, R.string.about_features);
        setTextById(R.id.labelReleaseNotes, R.string.about_release_notes);
        TextView releaseNotesText = findViewById(R.id.releaseNotesBodyText);
        setTextById(R.id.labelContact, R.string.about_contact);
        TextView contactText    = findViewById(R.id.contactBodyText);
        TextView checkStatusText = findViewById(R.id.gzhHintText);
        // The check-update button is the view with id aboutCloseButton, the same view that heads
        // focusChain below.
        View checkUpdateButton = findViewById(R.id.aboutCloseButton);

        versionText.setText("版本 0.1.2 · 20261027");

        contactText.setText("https://link.example/contact");
        releaseNotesText.setText("https://author.example/");

        // Only the button is null-checked; a missing checkStatusText is passed to the listener as
        // null.
        if (checkUpdateButton != null) checkUpdateButton.setOnClickListener(new EntryClickListener(8, this, checkStatusText));
        // 按钮与三行说明上下串成一环,焦点变化时交给滚动容器处理。
        ScrollView scroller = findViewById(R.id.aboutScroller);
        View[] focusChain = {
            findViewById(R.id.aboutCloseButton),
            findViewById(R.id.labelFeatures),
            findViewById(R.id.labelReleaseNotes),
            findViewById(R.id.labelContact),
        };
        if (scroller != null) {
            // Posting the scroll-to-top makes it run after the first layout pass, when the
            // ScrollView has measured its content.
            scroller.post(new ScrollTopRunnable(scroller, 1));
            for (int i = 0; i < focusChain.length; i++) {
                View v = focusChain[i];
                if (v == null) continue;
                // Each link needs both neighbours, so a null view splits the chain instead of
                // being skipped over, e.g. a missing labelReleaseNotes leaves labelFeatures and
                // labelContact unlinked.
                if (i > 0 && focusChain[i - 1] != null) {
                    v.setNextFocusUpId(focusChain[i - 1].getId());
                    focusChain[i - 1].setNextFocusDownId(v.getId());
                }
                // Every non-null view in the chain gets its own listener, all sharing the same
                // scroller.
                v.setOnFocusChangeListener(new AboutFocusChangeListener(this, scroller));
            }
            // 首尾相接:最后一项按下回到第一项,第一项按上回到最后一项。
            View first = focusChain[0], last = focusChain[focusChain.length - 1];
            // Closing the ring needs both ends; with all four views, down on labelContact goes to
            // the button and up on the button goes to labelContact.
            if (last != null && first != null) {
                last.setNextFocusDownId(first.getId());
                first.setNextFocusUpId(last.getId());
            }
        }

        // Initial focus is also posted, so it is requested after layout and after the focus links
        // above are set.
        checkUpdateButton.post(new com.google.android.material.bottomappbar.InitialFocusTask(checkUpdateButton, 1));
    }

    // 记下用户首次按下方向键或翻页键。
    @Override public final boolean dispatchKeyEvent(KeyEvent ev) {
        // Only ACTION_DOWN counts, and once dpadUsed is true the switch is skipped; the event
        // always goes on to super, so recording never consumes a key.
        if (ev.getAction() == KeyEvent.ACTION_DOWN && !dpadUsed) {
            int code = ev.getKeyCode();
            switch (code) {
                case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_PAGE_UP: case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_MOVE_HOME: case KeyEvent.KEYCODE_MOVE_END: {
                    dpadUsed = true;
                    break;
                }
            }
        }
        return super.dispatchKeyEvent(ev);
    }

    /**
     * Any Throwable from the lookup or setText is swallowed, so a missing view or bad resource id
     * leaves the label unchanged instead of failing onCreate.
     */
    public final void setTextById(int viewId, int stringRes) {
        try {
            TextView tv = findViewById(viewId);
            if (tv != null) tv.setText(stringRes);
        } catch (Throwable ignored) {
        }
    }

    @Override public final void onDestroy() {
        // destroyed is set before super.onDestroy, so any check made during teardown already sees
        // true.
        destroyed = true;
        super.onDestroy();
    }
}
