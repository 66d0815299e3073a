/*
 * Handles clicks for all the send screen's buttons, with the action number set at construction
 * choosing the work. The actions are manual connect, mode switches, start, cancel, page switches,
 * media picking, pushing this app's own APK, the install wizard, back and rescan. Every branch
 * reads or sets the same SendActivity fields, such as sending, cancelled, peer and sendJob.
 * SendTask later clears sending when a run ends.
 */
package app.transfer;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import app.album.MediaPrep;
import app.ui.callbacks.UiUtils;

import com.quavolix.partner.transfer.ColdInstallActivity;
import com.quavolix.partner.transfer.SendActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SendClickListener implements View.OnClickListener {
    public final int action;
    public final SendActivity activity;

    public SendClickListener(SendActivity sendActivity, int action) {
        this.action = action;
        this.activity = sendActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SendActivity sendActivity = this.activity;
        switch (this.action) {
            // Action 0 connects to a typed address. Nothing happens when the address field or the
            // connect button is missing.
            case 0:
                EditText editText = sendActivity.addressInput;
                if (editText != null) {
                    boolean noText = true;
                    if (sendActivity.connectButton != null) {
                        // Null text keeps noText true, so enteredAddress stays "" and the "enter
                        // address" toast shows.
                        if (editText.getText() != null) {
                            noText = false;
                        }
                        String enteredAddress = "";
                        if (!noText) {
                            enteredAddress = sendActivity.addressInput.getText().toString().trim();
                        }
                        if (enteredAddress.isEmpty()) {
                            UiUtils.toast(sendActivity, "先输入对方的地址");
                        } else {
                            // The button is disabled before the connect thread starts, so a second
                            // tap cannot launch a second attempt. An address of only spaces trims
                            // to empty and gets the prompt instead.
                            sendActivity.connectButton.setEnabled(false);
                            sendActivity.primaryText.setText("正在连接 " + enteredAddress + " …");
                            new Thread(new androidx.constraintlayout.motion.widget.PayloadTask(28, sendActivity, enteredAddress), "manual-connect").start();
                        }
                    }
                    return;
                }
                return;
            // Actions 1 and 2 select SendActivity modes 0 and 1.
            case 1:
                sendActivity.setMode(0);
                return;
            case 2:
                sendActivity.setMode(1);
                return;
            // Action 3 starts sending the current selection.
            case 3:
                sendActivity.startSend();
                return;
            case 4:
                // Cancel sets the activity flag, the static MediaPrep flag and, when a job exists,
                // its cancelled flag and its client's cancel flag. A failure on MediaPrep is only
                // logged.
                sendActivity.cancelled = true;
                try {
                    MediaPrep.cancelled = true;
                } catch (Throwable cancelError) {
                    Log.w("Send", "cancel prep", cancelError);
                }
                TransferJob transferJob = sendActivity.sendJob;
                if (transferJob != null) {
                    transferJob.cancelled.set(true);
                    ((AtomicBoolean) transferJob.client.cancelFlag).set(true);
                    return;
                }
                return;
            // Action 5 switches to page 1.
            case 5:
                sendActivity.showPage(1);
                return;
            // Action 6 opens a media picker. If no app resolves the picker intent, or starting the
            // chooser throws, the in-app media list is loaded instead, so the user can still pick.
            case 6:
                Intent pickerIntent = SendActivity.createPickerIntent();
                if (pickerIntent.resolveActivity(sendActivity.getPackageManager()) == null) {
                    UiUtils.toast(sendActivity, "这台设备没有相册，改成在下面列表里挑");
                    sendActivity.loadMedia();
                    return;
                }
                try {
                    String chooserTitle = "选择要发送的照片或视频";
                    if (sendActivity.mirrorMode) {
                        chooserTitle = "选择要投到电视的照片或视频";
                    }
                    // The chosen items come back through Android's activity result callback with
                    // request code 4703. The chooser title depends on mirror mode.
                    sendActivity.startActivityForResult(Intent.createChooser(pickerIntent, chooserTitle), 4703);
                    return;
                } catch (Throwable pickerError) {
                    Log.w("Send", "open picker", pickerError);
                    UiUtils.toast(sendActivity, "打不开相册，改成在下面列表里挑");
                    sendActivity.loadMedia();
                    return;
                }
            // Action 7 sends this app's own installed APK to the selected peer. A tap while
            // sending is ignored. With no peer, the user is sent to page 0 to pick one.
            case 7:
                if (!sendActivity.sending) {
                    if (sendActivity.peer == null) {
                        UiUtils.toast(sendActivity, "先在上面选一台电视（装过本助手的），再点这个按钮");
                        sendActivity.showPage(0);
                        return;
                    }
                    File file = null;
                    // Copy the installed APK into the cache dir, reusing an existing copy of the same size
                    try {
                        ApplicationInfo applicationInfo = sendActivity.getPackageManager().getApplicationInfo(sendActivity.getPackageName(), 0);
                        if (applicationInfo != null && applicationInfo.sourceDir != null) {
                            File installedApk = new File(applicationInfo.sourceDir);
                            if (installedApk.isFile()) {
                                String appVersion = "";
                                try {
                                    appVersion = sendActivity.getPackageManager().getPackageInfo(sendActivity.getPackageName(), 0).versionName;
                                } catch (Throwable versionError) {
                                    // no version suffix then
                                }
                                // The copy is named with the versionName as a suffix: version 2.3
                                // gives a name ending in -2.3.apk. A null or empty version leaves
                                // no suffix.
                                File apkCopy = new File(sendActivity.getCacheDir(), "易用TV助手" + (appVersion != null && !appVersion.isEmpty() ? "-" + appVersion : "") + ".apk");
                                // Only the length is compared, so an existing copy the same size
                                // as the installed APK is sent as is, without copying again.
                                if (apkCopy.isFile() && apkCopy.length() == installedApk.length()) {
                                    file = apkCopy;
                                } else {
                                    InputStream fileInputStream = new FileInputStream(installedApk);
                                    try {
                                        OutputStream fileOutputStream = new FileOutputStream(apkCopy);
                                        try {
                                            // The copy runs in 64 KiB chunks. The nested finally
                                            // blocks close the output and then the input, even
                                            // when a read or write throws.
                                            byte[] copyBuffer = new byte[65536];
                                            while (true) {
                                                int read = fileInputStream.read(copyBuffer);
                                                if (read <= 0) {
                                                    break;
                                                }
                                                fileOutputStream.write(copyBuffer, 0, read);
                                            }
                                        } finally {
                                            fileOutputStream.close();
                                        }
                                    } finally {
                                        fileInputStream.close();
                                    }
                                    // The copy is used only if it exists afterwards as a regular
                                    // file.
                                    if (apkCopy.isFile()) {
                                        file = apkCopy;
                                    }
                                }
                            }
                        }
                    } catch (Throwable copyError) {
                        // a failed copy leaves file null
                    }
                    // The flags are set before prepareFiles. The screen is then in the sending
                    // state while the APK is prepared and sent, with cancel visible and cancelled
                    // reset from any earlier run.
                    if (file != null && file.isFile()) {
                        sendActivity.sending = true;
                        sendActivity.cancelled = false;
                        sendActivity.cancelButton.setVisibility(View.VISIBLE);
                        sendActivity.showPage(2);
                        StringBuilder sb = new StringBuilder("正在推送本APP到 ");
                        Device device = sendActivity.peer;
                        String peerDisplayName = device.name;
                        // A peer without a name is shown by its ip.
                        if (peerDisplayName == null) {
                            peerDisplayName = device.ip;
                        }
                        sendActivity.setPrimaryText(sb.append(peerDisplayName).append("…").toString());
                        // prepareFiles takes a list, so the single APK is wrapped in a one-element
                        // list.
                        ArrayList<File> apkFiles = new ArrayList<>();
                        apkFiles.add(file);
                        sendActivity.prepareFiles(apkFiles);
                        return;
                    }
                    UiUtils.toast(sendActivity, "安装包准备失败，请重试");
                    return;
                }
                return;
            case 8:
                // Action 8 opens the install wizard. If it fails to start, the error is logged and
                // shown as a toast instead of crashing.
                try {
                    sendActivity.startActivity(new Intent(sendActivity, ColdInstallActivity.class));
                } catch (Throwable wizardError) {
                    Log.w("Send", "open cold install", wizardError);
                    UiUtils.toast(sendActivity, "打不开安装向导，请重试");
                }
                return;
            // Action 9 runs the activity's back handling. Every other action number restarts peer
            // discovery.
            case 9:
                sendActivity.handleBack();
                return;
            default:
                sendActivity.startDiscovery();
                return;
        }
    }
}
