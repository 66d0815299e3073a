package app.apps;

import android.content.DialogInterface;

import com.quavolix.partner.tools.ApkCleanerActivity;

/**
 * The mode fixes the target type. Mode 0 runs cleanSelected on an ApkCleanerActivity. Any other
 * mode casts the target to ScreenTask and calls run. The button pressed is ignored.
 */
public final class DialogConfirmListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final Object target;

    public DialogConfirmListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object target = this.target;
        switch (mode) {
            case 0:
                ((ApkCleanerActivity) target).cleanSelected();
                break;
            default:
                ((androidx.profileinstaller.ScreenTask) target).run();
                break;
        }
    }
}
