/*
 * Clears TransferState's dialog reference, title and message whenever the dialog is dismissed,
 * whatever closed it.
 */
package app.transfer;

import android.content.DialogInterface;

/** DialogInterface.OnDismissListener 实现：任何路径关 dialog 都清全局引用 */
public final class ResetOnDismissListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialog) {
        TransferState.dialogHolder = null;
        TransferState.title = "";
        TransferState.message = "";
    }
}
