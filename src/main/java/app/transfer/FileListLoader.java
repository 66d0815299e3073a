/*
 * Runs one of three jobs, chosen by mode. Mode 0 fills the device list from
 * PeerRegistry.snapshotPeers(), and mode 1 clears the activity's transferring flag. Any other mode
 * builds the list of sendable files: first a copy of this app's installed package kept in the
 * cache directory, then every stored file that can be read, copied into an outbox directory when
 * its own file is not readable. The resulting list, and whether the package copy is in it, is
 * posted to the UI thread through an UpdateTask.
 */
package app.transfer;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import app.ui.action.UpdateTask;
import app.ui.callbacks.UiUtils;

import com.quavolix.partner.transfer.TvSendActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 列表加载: mode 0 - 刷新设备列表; mode 1 - 清除 transferring 标记; 其他 - 加载本机待发文件。
 */
public final class FileListLoader implements Runnable {

    public final int mode;
    public final TvSendActivity activity;

    public FileListLoader(TvSendActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        TvSendActivity f = activity;
        switch (mode) {
        case 0:
            {
                ArrayList<Device> items = PeerRegistry.snapshotPeers();
                f.deviceAdapter.setItems(items);
                break;
            }

        case 1:
            f.transferring = false;
            break;

        default:
            {
                ArrayList<SendItem> sendItems = new ArrayList();

                // 本应用安装包置顶: 先复制到缓存目录, 大小一致时直接复用
                File apkFile = null;
                try {
                    // Any failure in finding or copying the package, I/O errors included, lands in
                    // the catch below with apkFile still null, so the package row is simply left
                    // out.
                    ApplicationInfo info = f.getPackageManager().getApplicationInfo(f.getPackageName(), 0);
                    if (info != null && info.sourceDir != null) {
                        File source = new File(info.sourceDir);
                        if (source.isFile()) {
                            String versionName;
                            // A missing version name only drops the version suffix from the copy's
                            // file name.
                            try {
                                versionName = f.getPackageManager().getPackageInfo(f.getPackageName(), 0).versionName;
                            } catch (Throwable t) {
                                versionName = "";
                            }
                            String apkName = "易用TV助手"
                                    + (versionName != null && !versionName.isEmpty() ? "-".concat(versionName) : "")
                                    + ".apk";
                            File target = new File(f.getCacheDir(), apkName);
                            // A cached copy whose byte length equals the installed package's is
                            // reused without copying; length is the only thing compared.
                            if (target.isFile() && target.length() == source.length()) {
                                apkFile = target;
                            } else {
                                InputStream in = new FileInputStream(source);
                                try {
                                    OutputStream out = new FileOutputStream(target);
                                    try {
                                        // Copies in 64 KiB chunks; both streams are closed in
                                        // finally blocks even when the copy fails partway.
                                        byte[] buf = new byte[65536];
                                        int read;
                                        while ((read = in.read(buf)) > 0) {
                                            out.write(buf, 0, read);
                                        }
                                    } finally {
                                        out.close();
                                    }
                                } finally {
                                    in.close();
                                }
                                if (target.isFile()) {
                                    apkFile = target;
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    // 取不到安装包时不列出
                }

                boolean includeSelf = false;
                if (apkFile != null && apkFile.isFile()) {
                    includeSelf = true;
                }
                if (includeSelf) {
                    SendItem it = new SendItem();
                    it.name = "易用TV助手（本应用安装包）";
                    it.kind = "安装包 · 推荐先发给手机";
                    // The size comes from the cached copy rather than the installed package.
                    it.size = apkFile.length();
                    it.file = apkFile;
                    sendItems.add(it);
                }
 
                // 从 FileStore 列出可发送的文件
                ArrayList<FileEntry> storeFiles = FileStore.listStoredFiles();
                for (FileEntry m : storeFiles) {
                    File file = null;
                    if (m != null) {
                        String name = m.name;
                        File cand = m.file;
                        // The entry's own file is used directly when it exists and is readable;
                        // otherwise a copy in the outbox under the incoming directory is reused or
                        // written.
                        if (cand != null && cand.isFile() && cand.canRead()) {
                            file = cand;
                        } else {
                            // 文件不可读时, 从存储复制到 outbox
                            try {
                                File outbox = new File(FileStore.getIncomingDir(), "outbox");
                                if (outbox.exists() || outbox.mkdirs()) {
                                    // 清超过 24h 的旧缓存
                                    try {
                                        File[] old = outbox.listFiles();
                                        if (old != null) {
                                            long now = System.currentTimeMillis();
                                            for (File o : old) {
                                                // Files older than 24 hours (86,400,000 ms) by
                                                // modification time are deleted each time a copy is
                                                // needed, which keeps the outbox from growing
                                                // without bound; failed deletes are ignored.
                                                if (o.isFile() && now - o.lastModified() > 86400000L) {
                                                    o.delete();
                                                }
                                            }
                                        }
                                    } catch (Throwable ignored) {
                                    }
 
                                    File cached = new File(outbox, name);
                                    // A non-empty outbox file with the entry's name is reused as
                                    // it is; a missing or empty one is written again from the
                                    // store.
                                    if (cached.isFile() && cached.length() > 0) {
                                        file = cached;
                                    } else {
                                        InputStream in = null;
                                        try {
                                            in = FileStore.openEntryStream(m);
                                            file = FileStore.writeToDir(outbox, name, in);
                                        } finally {
                                            // Closing in finally releases the stream even when
                                            // writeToDir throws.
                                            FileStore.closeQuietly(in);
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                // A failed copy is logged and file stays null, so the entry is
                                // skipped below.
                                Log.w("FileStore", "materialize " + name, t);
                            }
                        }
                    }
 
                    // Only entries that end with an existing file become rows, so null and
                    // unreadable entries drop out.
                    if (file != null && file.isFile()) {
                        SendItem it = new SendItem();
                        it.name = m.name;
                        // The kind depends on a case-insensitive .apk suffix, e.g. Demo.APK gets
                        // the package label; Locale.US keeps the lowercasing independent of the
                        // device language.
                        it.kind = it.name.toLowerCase(Locale.US).endsWith(".apk")
                                ? "安装包" : "文件";
                        // The stored size is used when positive; zero or below falls back to the
                        // file's length.
                        it.size = (m.size > 0) ? m.size : file.length();
                        it.file = file;
                        sendItems.add(it);
                    }
                }
 
                final ArrayList<SendItem> toSend = sendItems;
                final boolean hasSelfApk = includeSelf;
                final UpdateTask r = new UpdateTask(f, toSend, hasSelfApk);
                UiUtils.post(r);
                break;
            }
        }
    }

}
