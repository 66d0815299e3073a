/*
 * Main-thread step that writes a prepared file's byte length into the matching send progress entry
 * and refreshes that row; SendPrepTask posts one per prepared file with the file's index as
 * position.
 */
package app.transfer;

import com.quavolix.partner.transfer.SendActivity;

public final class ProgressUpdate implements java.lang.Runnable {
    public final SendActivity activity;
    public final int position;
    public final long length;

    public ProgressUpdate(SendActivity activity, int position, long length) {
        this.activity = activity; this.position = position; this.length = length;
    }

    @Override
    public void run() {
        final SendActivity activity = this.activity;
        java.util.ArrayList perFile = activity.fileEntries;
        // Positions past the end of fileEntries are skipped, e.g. position 5 with three entries,
        // instead of throwing.
        if (position < perFile.size()) {
            ((SendEntry) perFile.get(position)).size = length;
            activity.sendProgressAdapter.refreshItem(position);
        }
    }
}
