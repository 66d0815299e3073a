/*
 * Runs as a Robolectric test that launches one activity by class name, lets the main looper
 * settle, and prints the visible view tree. Each view with an id or text gets one line, indented
 * two spaces per level. Hidden subtrees are skipped whole, and ids are shown by resource entry
 * name or in hex.
 */
package com.quavolix.partner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.update2.UpdateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of a start: opens the launcher activity (or the one named by -Dactivity=...)
 * under Robolectric on a 1280x720 screen and prints each visible view's id and text. The release hosts go to
 * -Dgithub.api / -Dgithub.web, by default a closed port on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "com.quavolix.partner.ui.HomeActivity");
        // The release hosts that Home's self-update check asks are pointed at this machine.
        UpdateUtils.githubApi = System.getProperty("github.api", "http://127.0.0.1:9");
        UpdateUtils.githubWeb = System.getProperty("github.web", "http://127.0.0.1:9");
        // Class.forName needs the fully qualified name, and asSubclass throws ClassCastException
        // if the class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        // Runs work posted during setup, so views filled in later still show.
        ShadowLooper.idleMainLooper();
        System.out.println("== " + name);
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Returning before the children means nothing under a GONE or INVISIBLE group is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : idName(view);
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
        // Views with neither an id nor text print nothing, but their children are still visited.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + (text.isEmpty() ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private static String idName(View view) {
        // A zero top byte means the id has no package part and is not a resource (e.g. 0x1f prints
        // #1f); a failed lookup falls back to hex the same way.
        if ((view.getId() >>> 24) == 0) return "#" + Integer.toHexString(view.getId());
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(view.getId());
        }
    }
}
