/*
 * Replaces the activity's lines list with the trimmed, non-blank lines of the received text, then
 * asks it to redraw its keys.
 */
package actions;

import com.quavolix.partner.input.TvKeyboardActivity;

import input.ResultCallback;

/** Puts the non-empty lines of downloaded text into the keyboard screen's picks. */
public final class DownloadLinesCallback implements ResultCallback {
    public final TvKeyboardActivity activity;

    public DownloadLinesCallback(TvKeyboardActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void onMessage(String text) {
        activity.lines.clear();
        // Any run of CR and LF counts as one break, and lines made only of spaces are dropped by
        // the trim check.
        for (String line : text.split("[\\r\\n]+")) {
            if (!line.trim().isEmpty()) activity.lines.add(line.trim());
        }
        activity.refreshKeys();
    }
}
