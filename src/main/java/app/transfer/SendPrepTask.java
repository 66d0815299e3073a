/*
 * Three stages of preparing and starting a send. Mode 1 runs off the main thread, copying Uri-only
 * items into local temp files and posting the results to WorkRunnable. Mode 0 also runs off the
 * main thread, converting HEIC photos, shrinking photos or transcoding videos according to
 * activity.connection's code, posting each prepared size to its progress row and finally posting
 * the default mode. The default mode runs on the main thread and either winds down when cancelled
 * or empty, or builds a TransferJob with a ProgressTracker and starts the send-queue thread. Both
 * background loops stop early once activity.cancelled is set.
 */
package app.transfer;

import android.net.Uri;
import android.util.Log;
import android.view.View;

import app.album.TranscodeDecision;
import app.album.MediaPrep;
import app.ui.callbacks.UiUtils;
import com.quavolix.partner.transfer.SendActivity;
import net.jalvovia.ProgressTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 发送页后台 Runnable。mode 0:发送前本地转码/重编码 1:把 Uri 复制到本地
 * 其他:准备完成后启动发送队列。
 */
public final class SendPrepTask implements Runnable {
    public final int mode;
    public final SendActivity activity;
    public final java.util.ArrayList items;

    public SendPrepTask(SendActivity activity, java.util.ArrayList items, int mode) {
        this.mode = mode; this.activity = activity; this.items = items;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                SendActivity activity = this.activity;
                java.util.ArrayList<File> items = this.items;
                java.util.ArrayList<File> prepared = new java.util.ArrayList<File>(items.size());
                // A cancel from an earlier send must not stop this one.
                MediaPrep.cancelled = false;
                for (int i = 0; i < items.size(); i++) {
                    // A cancel stops the loop, and the files prepared so far still go to the
                    // default mode, which sees cancelled and cleans up.
                    if (activity.cancelled) {
                        break;
                    }
                    File src = items.get(i);
                    File out = src;
                    try {
                        if (MediaPrep.isHeic(src)) {
                            // A null connection counts as code 0. HEIC is always converted to
                            // JPEG, with 1280 passed as the limit for code 1 and 1920 for every
                            // other code.
                            int max = activity.connection == null ? 0 : activity.connection.code;
                            int limit = (activity.connection == null ? 0 : activity.connection.code) == 1 ? 1280 : 1920;
                            File jpg = MediaPrep.prepPhoto(activity, src, max, limit);
                            out = activity.renameWithExtension(jpg, src, "jpg");
                        } else if (MediaPrep.isPhoto(src)) {
                            // Other photos are re-encoded only for connection code 1, at 1280; for
                            // any other code they are sent unchanged.
                            if ((activity.connection == null ? 0 : activity.connection.code) == 1) {
                                File jpg = MediaPrep.prepPhoto(
                                        activity, src, activity.connection == null ? 0 : activity.connection.code, 1280);
                                out = activity.renameWithExtension(jpg, src, "jpg");
                            }
                        } else if (MediaPrep.isVideo(src)) {
                            TranscodeDecision result = MediaPrep.judgeVideo(src, activity.connection);
                            if (result.reencode) {
                                // A targetShortSide of 0 or less falls back to 1080; the bitrate
                                // argument is 8 for targets of 1080 or more and 4 below, e.g. a
                                // 720 target gets 4.
                                int target = result.targetShortSide > 0 ? result.targetShortSide : 1080;
                                int bitrate = target >= 1080 ? 8 : 4;
                                Log.i("Send", "video transcode -> " + target + "p : " + result.reason
                                                        + " | " + src.getName());
                                File mp4 = MediaPrep.prepVideo(
                                                        activity, src, target, bitrate, activity.progressHandler);
                                out = activity.renameWithExtension(mp4, src, "mp4");
                            } else {
                                Log.i("Send", "video passthrough : " + result.reason
                                                        + " | " + src.getName());
                            }
                        }
                    } catch (Throwable t) {
                        // Any failure leaves out pointing at the source, so the original file is
                        // sent instead of the item being dropped.
                        Log.w("Send", "prep failed, send original: " + src.getName(), t);
                    }
                    // prepared keeps one entry per processed item, in order, so index i matches
                    // the progress row updated next.
                    prepared.add(out);
                    // The row's size is replaced with the prepared file's length, e.g. a 5 MB HEIC
                    // that becomes a 1 MB JPEG then shows 1 MB.
                    final long preparedSize = out.length();
                    UiUtils.runOnMain(new ProgressUpdate(activity, i, preparedSize));
                }
                final java.util.ArrayList<File> finalItems = prepared;
                // The prepared list goes to the default mode on the main thread, even when the
                // loop stopped early.
                UiUtils.runOnMain(new SendPrepTask(activity, finalItems, 2));
                return;
            }
            case 1: {
                SendActivity activity = this.activity;
                java.util.ArrayList<SendItem> items = this.items;
                java.util.ArrayList<File> resolved = new java.util.ArrayList<File>();
                java.util.ArrayList<File> changed = new java.util.ArrayList<File>();
                int failed = 0;
                for (int i = 0; i < items.size(); i++) {
                    if (activity.cancelled) {
                        break;
                    }
                    SendItem item = items.get(i);
                    // Null items are skipped without being counted as failures.
                    if (item == null) {
                        continue;
                    }
                    // Items that already have a local file are used as they are and are not added
                    // to changed.
                    if (item.file != null) {
                        resolved.add(item.file);
                        continue;
                    }
                    Uri uri = item.uri;
                    File local = null;
                    if (uri != null) {
                        InputStream in = null;
                        OutputStream out = null;
                        File target = null;
                        try {
                            // Copies go into the pick folder under the incoming directory; if it
                            // neither exists nor can be created, local stays null and the item
                            // counts as failed.
                            File dir = new File(FileStore.getIncomingDir(), "pick");
                            if (dir.exists() || dir.mkdirs()) {
                                target = FileStore.uniqueFile(item.name, dir);
                                in = activity.getContentResolver().openInputStream(uri);
                                if (in == null) {
                                    // 读不到内容时删掉已占好的目标文件
                                    try {
                                        if (target.exists()) {
                                            target.delete();
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                } else {
                                    out = new FileOutputStream(target);
                                    // Copies in 65536-byte chunks until read returns no more
                                    // bytes.
                                    byte[] buffer = new byte[65536];
                                    int read;
                                    while ((read = in.read(buffer)) > 0) {
                                        out.write(buffer, 0, read);
                                    }
                                    out.flush();
                                    // local is set only after the whole copy and flush succeed, so
                                    // a partial copy never reaches resolved.
                                    local = target;
                                }
                            }
                        } catch (Throwable t) {
                            // On any failure the partial target is deleted so no half-written copy
                            // is left in the pick folder.
                            Log.w("MediaSource", "copy uri failed: " + uri, t);
                            try {
                                if (target != null && target.exists()) {
                                    target.delete();
                                }
                            } catch (Throwable ignored) {
                            }
                        } finally {
                            // Both streams are closed on every path, output first.
                            FileStore.closeSilently(out);
                            FileStore.closeSilently(in);
                        }
                    }
                    // A null Uri, a null stream, an unusable folder or a failed copy all end here
                    // and each counts as one failure.
                    if (local == null) {
                        failed++;
                        continue;
                    }
                    // changed lists only the copies made in this pass, which are the temp files.
                    changed.add(local);
                    // The copy is a temp file, deleted after the send, so the item keeps only its
                    // Uri and is copied again on the next send.
                    // A positive size from the content query is kept. Otherwise the copied file's
                    // length fills it in.
                    if (item.size <= 0) {
                        item.size = local.length();
                    }
                    resolved.add(local);
                }
                final java.util.ArrayList<File> finalResolved = resolved;
                final java.util.ArrayList<File> finalChanged = changed;
                final int finalFailed = failed;
                // WorkRunnable mode 1 gets the fresh copies, every resolved file in list order and
                // the failure count; e.g. one item with a local file, one good copy and one failed
                // copy give resolved of 2, changed of 1 and failed 1.
                UiUtils.runOnMain(new WorkRunnable(activity, finalChanged, finalResolved, finalFailed, 1));
                return;
            }
            default: {
                SendActivity activity = this.activity;
                java.util.ArrayList<File> queuedFiles = this.items;
                // On cancel the copied temp files are deleted here because no send will run to
                // remove them; the empty case below skips that step.
                if (activity.cancelled) {
                    activity.sending = false;
                    activity.cancelButton.setVisibility(View.GONE);
                    activity.deleteTempFiles();
                    activity.setPrimaryText("发送进度");
                    activity.showPage(1);
                    return;
                }
                activity.setPrimaryText("发送进度");
                // With nothing to send no job is built, and sending is cleared so SendListUpdate
                // no longer refuses the next batch.
                if (queuedFiles.isEmpty()) {
                    activity.sending = false;
                    activity.cancelButton.setVisibility(View.GONE);
                    activity.showPage(1);
                    return;
                }
                // The peer's name is shown when set, otherwise its IP address; peer is read
                // without a null check, so it must be set before this mode runs.
                String deviceName = activity.peer.name == null ? activity.peer.ip : activity.peer.name;
                String ip = activity.peer.ip;
                int port = activity.peer.port;

                // 各文件的进度条目(fileEntries)交给 ProgressTracker
                java.util.ArrayList perFile = activity.fileEntries;
                // The job is kept in sendJob, and the same object is handed to the send-queue
                // thread below.
                activity.sendJob = new TransferJob(queuedFiles, ip, port,
                        new ProgressTracker(
                                activity, perFile, activity.sendProgressAdapter, activity.cancelButton, deviceName,
                                new SendTask(activity, 1)));
                // The queue runs on its own thread, so the main thread is free to run the progress
                // updates.
                new Thread(new androidx.constraintlayout.helper.widget.TargetTask(activity.sendJob, 11), "send-queue").start();
            }
        }
    }
}
