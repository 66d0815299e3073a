/*
 * Dialog button listener that starts downloading its stored URL under its stored file name on the
 * push-install screen. It ignores which button was pressed.
 */
package app.apps;

import android.content.DialogInterface;

import com.quavolix.partner.tools.PushInstallActivity;

public final class InstallDialogListener implements DialogInterface.OnClickListener {

    public final PushInstallActivity activity;
    public final String url;
    public final String fileName;

    public InstallDialogListener(PushInstallActivity activity, String url, String fileName) {
        this.activity = activity;
        this.url = url;
        this.fileName = fileName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startDownload(url, fileName);
    }
}
