/*
 * Click handler. Kind 0 asks for confirmation before clearing the album's files, and every other
 * kind commits a KeyboardDialog held in target. For kind 0, target must be the AlbumActivity. It
 * rescans first so that the count and total reflect the files on disk, then passes both to
 * InstallActions, which serves as the dialog's confirm action.
 */
package app.album;

import android.view.View;

import com.quavolix.partner.R;
import com.quavolix.partner.cast.AlbumActivity;

import java.util.ArrayList;
import java.util.Locale;

import app.focus.CommonUtils;
import app.install.InstallActions;
import app.ui.callbacks.UiUtils;
import input.KeyboardDialog;

public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                final AlbumActivity a = (AlbumActivity) target;
                // 统计文件数与总大小，确认后清空。
                a.scanMedia();
                final java.util.ArrayList<MediaItem> files = a.items;
                if (files.isEmpty()) { UiUtils.showToast(a, a.getString(R.string.tip_empty)); break; }
                long total = 0;
                for (MediaItem f : files) total += f.size;
                final int count = files.size();
                final String size;
                // Under 1024 bytes the size is shown in B. Otherwise it is divided by 1024 up to
                // twice: 1536 gives 1.5 KB, and 3145728 gives 3.0 MB. Anything larger stays in GB.
                if (total < 1024) size = total + " B";
                else {
                    double unit = 1024, amount = total / unit;
                    String unitName = "KB"; 
                    if (amount >= unit) { amount /= unit; unitName = "MB"; }
                    if (amount >= unit) { amount /= unit; unitName = "GB"; }
                    size = String.format(Locale.US, "%.1f %s", amount, unitName);
                }
                CommonUtils.showDialogSafely(a, a.getString(R.string.action_clear_title), a.getString(R.string.action_clear_summary, count, size),
                        a.getString(R.string.action_clear_confirm), false, new InstallActions(a, count, size));
                break;
            }
            default: ((KeyboardDialog) target).commit(); break;
        }
    }
}
