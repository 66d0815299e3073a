/*
 * Holder shared between a send batch's worker and its progress page. It keeps final references to
 * the page's rows, adapter, button and callback, plus a count that the sending thread raises as
 * files are confirmed.
 */
package net.jalvovia;

import android.app.Activity;
import android.widget.Button;

import app.transfer.TransferTaskAdapter;

import java.util.ArrayList;

/**
 * One send batch as the progress page sees it: the rows, their adapter, the button hidden at the
 * end, the peer's name for the closing toast, and how many files made it.
 */
public final class ProgressTracker {
    public final Activity context;
    /**
     * Raw list of the rows the adapter shows.
     */
    public final ArrayList items;
    public final TransferTaskAdapter adapter;
    public final Button button;
    public final String destination;
    public final Runnable onDone;
    /** Files confirmed by the receiver; written by the sending thread only. */
    public volatile int count;

    public ProgressTracker(Activity context, ArrayList items, TransferTaskAdapter adapter, Button button,
                           String destination, Runnable onDone) {
        this.context = context;
        this.items = items;
        this.adapter = adapter;
        this.button = button;
        this.destination = destination;
        this.onDone = onDone;
    }
}
