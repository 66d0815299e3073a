/*
 * Helpers shared by the transfer screen tests. loopbackOnly sets system properties before a
 * service or screen starts. waitFor polls a condition while draining the main looper. row lays out
 * a RecyclerView at a fixed size so its rows exist as child views to click or read.
 */
package com.quavolix.partner.transfer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Waiting for worker threads and laying out lists in the transfer screen tests. */
final class Loop {
    /** Keeps discovery (UDP broadcast, subnet scan) on this machine. */
    static void loopbackOnly() {
        System.setProperty("quavolix.scan_subnet", "127.0.0.0/30");
        System.setProperty("quavolix.broadcast", "127.0.0.1");
    }

    /**
     * Polls up to 300 times with a 50 ms sleep, so it gives up after roughly 15 seconds. The main
     * looper is idled before each check so that results posted back to the main thread are applied
     * first.
     */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            if (done.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    /**
     * A RecyclerView has no children until it is measured and laid out. The exact 1000 by 2000
     * size fixes how many rows get laid out, and getChildAt returns null for an index past the
     * last one.
     */
    static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(i);
    }
}
