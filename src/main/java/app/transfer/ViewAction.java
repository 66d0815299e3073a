/*
 * Bundles a TextView with a mode so one Runnable object carries either a fixed status message or a
 * focus request.
 */
package app.transfer;

import android.widget.TextView;

/** TextView 操作 Runnable：
 *  mode 0: setText("电视没连上 Wi-Fi，或者本地服务没起来")
 *  mode 非 0: requestFocus() */
public final class ViewAction implements Runnable {
    public final int mode;
    public final TextView view;
    public ViewAction(TextView v, int m) { mode = m; view = v; }
    @Override
    public final void run() {
        // Only 0 sets the text; every other value, negative ones included, requests focus.
        if (mode == 0) {
            view.setText("电视没连上 Wi-Fi，或者本地服务没起来");
        } else {
            view.requestFocus();
        }
    }
}
