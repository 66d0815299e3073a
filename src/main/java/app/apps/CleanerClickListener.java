/*
 * Handles the clickable controls of the package-cleaner screen, with one class serving several
 * buttons through a mode number fixed at construction. Confirm-delete tallies the checked entries
 * by type into a summary and opens a dialog whose confirm button calls the activity's
 * cleanSelected. Sort opens a choice dialog with the current order listed first. The other modes
 * start a scan, open the system folder picker, or check every cleanable entry. All of them read or
 * change the activity's shared entries, cleaning flag and sortMode, and the actions that touch
 * entries refuse to run while a clean is in progress.
 */
package app.apps;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.quavolix.partner.R;
import com.quavolix.partner.tools.ApkCleanerActivity;

import app.focus.FocusHelper;
import app.network.FormatUtils;
import app.text.StringUtils;
import app.ui.action.ClickHandler;
import app.ui.callbacks.UiUtils;

import java.util.ArrayList;

public final class CleanerClickListener implements View.OnClickListener {

    /**
     * 0 is confirm-delete, 1 is sort, 2 is scan, 3 is folder picker, and any other value checks
     * all cleanable entries.
     */
    public final int mode;

    public final ApkCleanerActivity activity;

    public CleanerClickListener(ApkCleanerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                ApkCleanerActivity activity = this.activity;
                // Entries must not change under a running clean, so this shows a toast instead of
                // the dialog.
                if (activity.cleaning) {
                    UiUtils.toast(activity, "正在清理，请稍等");
                } else {
                    long apkBytes = 0L;
                    long tmpBytes = 0L;
                    int apkCount = 0;
                    int junkCount = 0;
                    int emptyDirs = 0;
                    int updateCount = 0;

                    for (ApkItem entry : activity.entries) {
                        if (!entry.checked) {
                            continue;
                        }

                        // Type 4 counts only as an empty folder with no size, type 2 as temporary
                        // junk, and every other type as an install package. For example, checked
                        // type-1 entries of 10 MB and 5 MB plus one type-4 entry give apkCount 2,
                        // apkBytes 15 MB and emptyDirs 1.
                        int type = entry.type;
                        if (type == 4) {
                            emptyDirs++;
                        } else {
                            long size = entry.size;
                            if (type == 2) {
                                junkCount++;
                                tmpBytes += size;
                            } else {
                                apkCount++;
                                apkBytes += size;
                                // A type-1 package with status 2 is counted separately so the
                                // dialog can warn that deleting it removes an update that has not
                                // been installed yet.
                                if (type == 1 && entry.status == 2) {
                                    updateCount++;
                                }
                            }
                        }
                    }

                    // With nothing checked, a toast asks the user to tick items and no dialog
                    // appears.
                    if (apkCount + junkCount + emptyDirs == 0) {
                        UiUtils.toast(activity, "先勾选要清理的项目");
                    } else {
                        // Only categories with a nonzero count get a line, so the example above
                        // lists packages and empty folders but no junk line.
                        StringBuilder message = new StringBuilder("将按这个顺序清理：");
                        if (apkCount > 0) {
                            message.append("\n· 安装包 ");
                            message.append(apkCount);
                            message.append(" 个，占 ");
                            message.append(FormatUtils.formatBytes(apkBytes));
                        }
                        if (junkCount > 0) {
                            message.append("\n· 临时碎片 ");
                            message.append(junkCount);
                            message.append(" 个，占 ");
                            message.append(FormatUtils.formatBytes(tmpBytes));
                        }
                        if (emptyDirs > 0) {
                            message.append("\n· 空文件夹 ");
                            message.append(emptyDirs);
                            message.append(" 个");
                        }
                        message.append("\n\n删完临时文件后新冒出来的空文件夹，会自动再找一遍一起清。\n照片、视频、聊天记录、应用数据都不会动。");
                        if (updateCount > 0) {
                            message.append("\n\n注意：有 ");
                            message.append(updateCount);
                            message.append(" 个安装包比电视上装的新，是还没装的升级包，删了就得重新下。");
                        }

                        // Confirming runs cleanSelected through DialogConfirmListener mode 0.
                        // Cancel has no listener and just closes the dialog.
                        new AlertDialog.Builder(activity).setTitle("确认删除").setMessage(message.toString()).setPositiveButton(R.string.confirm, new DialogConfirmListener(activity, 0)).setNegativeButton(R.string.cancel, null).show();
                    }
                }
                return;
            case 1:
                ApkCleanerActivity sortPage = this.activity;
                if (sortPage.cleaning) {
                    UiUtils.toast(sortPage, "正在清理，请稍等");
                } else if (sortPage.entries.isEmpty()) {
                    UiUtils.toast(sortPage, "先点「开始扫描」，扫出东西才能排序");
                } else {
                    // values and options are parallel lists, so the option at position i stands
                    // for sort mode values.get(i). The current mode always takes position 0 and is
                    // marked with a check.
                    ArrayList values = new ArrayList();
                    ArrayList options = new ArrayList();
                    values.add(sortPage.sortMode);
                    int sortMode = sortPage.sortMode;
                    String currentLabel = sortMode != 1 ? (sortMode != 2 ? "按大小（大的在前）" : "按文件名") : "按时间（新的在前）";
                    options.add("✓ ".concat(currentLabel));
                    // The remaining modes follow in the fixed order name, time, size, skipping the
                    // current one. With sortMode 1 this gives values [1, 2, 0].
                    int[] candidates = new int[]{2, 1, 0};
                    for (int i = 0; i < 3; i++) {
                        int mode = candidates[i];
                        if (mode != sortPage.sortMode) {
                            values.add(mode);
                            String label = mode == 1 ? "按时间（新的在前）" : (mode != 2 ? "按大小（大的在前）" : "按文件名");
                            options.add(label);
                        }
                    }
                    // ClickHandler receives the values list so it can turn the chosen position
                    // back into a sort mode.
                    FocusHelper.showChoiceDialog(sortPage, "排序方式", "选一个排法，马上重排", options, new ClickHandler(values, 2, sortPage));
                }
                return;
            case 2:
                this.activity.startScan();
                return;
            case 3:
                ApkCleanerActivity pickerPage = this.activity;
                // The read, write and persistable grants ask the picker for a folder the app can
                // keep writing to.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                try {
                    // The chosen folder comes back to the activity's result handler under request
                    // code 5001.
                    pickerPage.startActivityForResult(intent, 5001);
                } catch (Exception e) {
                    UiUtils.toast(pickerPage, "这台设备没有文件夹选择器，暂时只能清自己目录里的文件");
                }
                return;
            default:
                ApkCleanerActivity checkAllPage = this.activity;
                if (checkAllPage.cleaning) {
                    // While a clean runs, this mode does nothing and shows no message.
                    break;
                }

                int checkedCount = 0;
                for (ApkItem entry : checkAllPage.entries) {
                    // Types 1, 2 and 4 are checked and every other type is unchecked, so this
                    // replaces the previous selection rather than adding to it.
                    boolean checked = entry.type == 1 || entry.type == 2 || entry.type == 4;
                    entry.checked = checked;
                    if (checked) {
                        checkedCount++;
                    }
                }

                // The list and summary are redrawn before the toast reports how many entries were
                // checked.
                checkAllPage.cleanerAdapter.notifyDataSetChanged();
                checkAllPage.refreshSummary();
                if (checkedCount == 0) {
                    UiUtils.toast(checkAllPage, "没有能勾的项目");
                } else {
                    UiUtils.toast(checkAllPage, StringUtils.countText(checkedCount, "已勾上 ", " 项"));
                }
                break;
        }
    }
}
