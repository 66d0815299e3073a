/*
 * Drives the keyboard screen end to end against a local subscription server that holds two trojan
 * nodes. The test writes the server's "/plain" URL into the preview and presses download. It waits
 * for the suggestion list to fill, clicks the second line, and checks the preview, the hint and
 * the toast. It then clears the preview. The download finishes off the main thread, so the test
 * polls while it idles the main looper.
 */
package com.quavolix.partner.input;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.partner.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.SubsServer;
import stubs.SubsServer.Node;

/** TvKeyboardActivity: download the typed address, pick a line, clear. */
@RunWith(RobolectricTestRunner.class)
public class TvKeyboardActivityTest {
    @Test
    public void downloadPickAndClear() throws Exception {
        try (SubsServer server = new SubsServer(Arrays.asList(
                new Node("trojan", "a", "10.0.0.1", 443, "pw"), new Node("trojan", "b", "10.0.0.2", 443, "pw")), 0)) {
            TvKeyboardActivity activity = Robolectric.buildActivity(TvKeyboardActivity.class).setup().get();
            activity.previewView.setText(server.url("/plain"));
            activity.findViewById(R.id.button_download).performClick();
            LinearLayout picks = activity.findViewById(R.id.suggestion_list);
            long end = System.currentTimeMillis() + 10000;
            // Polls every 20 ms for up to 10 s. Idling the main looper runs whatever the download
            // posted back, and without that the rows are never added.
            while (picks.getChildCount() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(2, picks.getChildCount());
            // The expected row text is the link SubsServer builds for the second node, so the rows
            // must follow the server's node order.
            String second = SubsServer.link(server.nodes.get(1));
            assertEquals(second, ((TextView) picks.getChildAt(1)).getText().toString());

            // Picking a line fills both the preview and the hint with the link and shows the
            // filled toast.
            picks.getChildAt(1).performClick();
            assertEquals(second, activity.previewView.getText().toString());
            assertEquals(second, activity.hintView.getText().toString());
            assertEquals(activity.getString(R.string.kb_text_filled), ShadowToast.getTextOfLatestToast());

            activity.findViewById(R.id.button_clear_preview).performClick();
            // Clearing resets the hint to the search hint, not to the last picked link.
            assertEquals("", activity.previewView.getText().toString());
            assertEquals(activity.getString(R.string.search_hint), activity.hintView.getText().toString());
        }
    }
}
