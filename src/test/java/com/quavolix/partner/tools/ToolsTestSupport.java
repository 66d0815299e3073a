package com.quavolix.partner.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Shared steps of the toolbox tests: reach a page from its card, wait for workers, find views. */
public final class ToolsTestSupport {
    public static <T extends Activity> T openFromCard(int cardId, Class<T> page) {
        return controllerFromCard(cardId, page).get();
    }

    /** Opens the toolbox, clicks the card and starts the page with the intent the card sent. */
    public static <T extends Activity> ActivityController<T> controllerFromCard(int cardId, Class<T> page) {
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        tools.findViewById(cardId).performClick();
        Intent intent = shadowOf(tools).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup();
    }

    /** Runs the main looper until the condition holds, letting worker threads post back. */
    public static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    public static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    /** The row view at position, after a layout pass. */
    public static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The view of the latest dialog showing exactly this text. */
    public static View dialogView(String label) {
        View found = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        assertNotNull(label, found);
        return found;
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return null;
    }

    /** True when any toast shown so far contains the text. */
    public static boolean toasted(String part) {
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (String.valueOf((Object) ReflectionHelpers.getField(shadowOf(t), "text")).contains(part)) return true;
        }
        return false;
    }
}
