/*
 * Shared helpers that open shell screens the way a user does, through a home tile rather than
 * directly, and find tiles and dialog options by their shown text. Each helper that clicks ends by
 * idling the main looper, so posted work has run before the caller asserts. offline changes static
 * host fields, so it has to run before Home is opened.
 */
package com.quavolix.partner.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import app.update2.UpdateUtils;

/** Opens shell screens the way a user reaches them and finds views by their text. */
final class ShellTestSupport {
    private ShellTestSupport() {
    }

    /** Points the release hosts that Home and About query at a closed loopback port. */
    static void offline() {
        // These are static fields, so the change stays in effect for later tests in the same
        // process unless something sets them again.
        UpdateUtils.githubApi = "http://127.0.0.1:9";
        UpdateUtils.githubWeb = "http://127.0.0.1:9";
    }

    static HomeActivity openHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Advances the main looper clock by 500 ms, so work Home posts with a delay of up to that
        // much during setup has run before tiles are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return home;
    }

    /** Clicks the home tile with this title and returns the intent it started. */
    static Intent clickTile(HomeActivity home, String title) {
        RecyclerView menu = home.findViewById(R.id.mainMenu);
        View tile = null;
        // Only children the RecyclerView has laid out are searched, so a tile outside the laid-out
        // area is not found and the assert below fails.
        for (int i = 0; i < menu.getChildCount() && tile == null; i++) {
            View child = menu.getChildAt(i);
            TextView name = child.findViewById(R.id.app_name);
            if (title.contentEquals(name.getText())) tile = child;
        }
        assertNotNull("tile " + title, tile);
        tile.performClick();
        ShadowLooper.idleMainLooper();
        // Null when the click started no activity; openFromHome asserts against that.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Opens the page that a home tile starts. */
    static <T extends Activity> T openFromHome(Class<T> cls, String tile) {
        Intent intent = clickTile(openHome(), tile);
        assertNotNull(intent);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The visible view (of a dialog or screen) whose text equals text. */
    static View findByText(View root, String text) {
        // contentEquals compares characters, so styled text with the same characters matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void clickDialogOption(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("dialog", dialog);
        View option = findByText(dialog.getWindow().getDecorView(), text);
        assertNotNull("option " + text, option);
        option.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for a worker thread of that name to end, then runs what it posted. */
    static void joinThread(String name) throws InterruptedException {
        // Joins every live thread with this name for up to 20 seconds each; a thread that has
        // already ended is not listed and is skipped without waiting.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (name.equals(t.getName())) t.join(20000);
        }
        ShadowLooper.idleMainLooper();
    }
}
