/*
 * Runs one of many small jobs for the app's screens and servers, picking the branch in run() from
 * the task number and casting the two stored objects to whatever that branch needs. Several
 * branches do slow work on a background thread and then hand the result to the main thread by
 * posting a new PayloadTask: the cleaner scan 9 posts 12, the app listing 17 posts 18, the media
 * listing 23 posts 24, and the cold-install connection 20 posts 21. In each such pair, the first
 * task's payload becomes the second task's target, and the collected list or path becomes its
 * payload. Other branches serve an HTTP connection, append to the crash log, disable packages
 * through a shell, probe host names, stream a buffer to one socket client, resize tool tiles or
 * resolve a peer address. Tasks share nothing except the objects passed in, so every caller must
 * pair each number with matching target and payload types.
 */
package androidx.constraintlayout.motion.widget;

import app.text.StringUtils;

import app.focus.CommonUtils;

import android.app.RecoverableSecurityException;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import com.quavolix.partner.R;
import com.quavolix.partner.optimize.OptimizeActivity;
import com.quavolix.partner.tools.ApkCleanerActivity;
import com.quavolix.partner.tools.AppManagerActivity;
import com.quavolix.partner.tools.PushInstallActivity;
import com.quavolix.partner.tools.ToolsActivity;
import com.quavolix.partner.transfer.BoxSendActivity;
import com.quavolix.partner.transfer.ColdInstallActivity;
import com.quavolix.partner.transfer.ReceiveActivity;
import com.quavolix.partner.transfer.SendActivity;

import app.album.PacketHeader;

import app.network.CrashHandler;
import app.network.FormatUtils;
import app.network.NetUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import app.ui.action.ResultReporter;
import app.ui.action.AppEntry;
import app.ui.action.UpdateTask;

import app.apps.NetworkChecker;
import app.apps.AppInfo;
import app.apps.BackgroundTask;
import app.apps.ApkItemComparator;
import app.apps.CleanupStats;
import app.apps.CleanupScanner;

import app.transfer.HttpServer;
import app.transfer.FileRecord;
import app.transfer.ViewAction;
import app.transfer.FileStore;
import app.transfer.InstalledApk;
import app.transfer.UpdateCheckTask;
import app.transfer.InstallCallback;
import app.transfer.MessageListener;
import app.transfer.SendActivityListener;
import app.transfer.ColdServer;
import app.transfer.Device;
import app.transfer.SendItem;

import app.install.InstallActions;

import app.common.ScreenHolder;

import app.ui.callbacks.UiUtils;

// Runs one of several small tasks, chosen by the task number given at construction.
public final class PayloadTask implements Runnable {

    /**
     * taskId picks the branch in run(); target and payload are cast to the types it expects. The task
     * number and the two objects must match, or run() throws ClassCastException.
     */
    public final int taskId;
    /**
     * The object the task acts on, such as an activity, a server, a holder or an array, depending
     * on taskId. It is final and set only by the constructors.
     */
    public final Object target;
    /**
     * The task's input data. In tasks 9, 17 and 23 it carries the callback object that the
     * follow-up task later reads as its own target.
     */
    public final Object payload;

    /**
     * Stores the three values as given, with no type check. A mismatch shows up only later, when
     * run() casts them.
     */
    public PayloadTask(int taskId, Object target, Object payload) {
        this.taskId = taskId;
        this.target = target;
        this.payload = payload;
    }

    // Serves one HTTP connection: parses the request, routes it, then closes the socket.
    private final void serveConnection() {
        // These casts happen before the try, so a wrong type propagates out of run() instead of
        // reaching the catch below.
        Socket socket = (Socket) this.payload;
        HttpServer server = (HttpServer) this.target;
        // Declared outside the try so the finally block can flush it. It stays null if the failure
        // happens before the stream is created, and then only the socket is closed.
        BufferedOutputStream out = null;
        try {
            // With a 30 s read timeout, a silent client makes the next read throw. The catch then
            // logs it and the finally closes the socket, so the thread is not held indefinitely.
            socket.setSoTimeout(30000);
            InputStream in = socket.getInputStream();
            // The same InputStream is later passed to route, so anything left after the header
            // block, such as a request body, stays on the stream for route to read.
            String requestLine = HttpServer.readLine(in);
            // An empty request line is closed without routing. The return inside the catch ends
            // the method the same way.
            if (TextUtils.isEmpty(requestLine)) {
                try { socket.close(); } catch (IOException e) { return; }
                return;
            }
            // "GET /a?b=1 HTTP/1.1" splits into method, target and version. Missing parts default
            // to GET and "/".
            String[] requestParts = requestLine.split(" ");
            // A one-word request line such as "GET" still yields method GET and target "/",
            // because only the missing parts fall back to defaults.
            String method = requestParts.length > 0 ? requestParts[0] : "GET";
            String target = requestParts.length > 1 ? requestParts[1] : "/";

            HashMap<String, String> headers = new HashMap<>();
            // Headers are read up to the blank line. Names are lowercased, so lookups must use
            // lowercase keys. A repeated header keeps its last value. Lines with no colon, or with
            // the colon first, are skipped.
            while (true) {
                String header = HttpServer.readLine(in);
                // The blank line ending the header block is the only normal exit from this loop.
                // Otherwise the loop ends through an exception, such as the read timeout.
                if (header.isEmpty()) break;
                int colon = header.indexOf(':');
                if (colon > 0) {
                    String name = header.substring(0, colon).trim().toLowerCase();
                    String headerValue = header.substring(colon + 1).trim();
                    headers.put(name, headerValue);
                }
            }

            HashMap<String, String> params = new HashMap<>();
            // Without a '?', path is the whole target and params stays empty.
            String path = target;
            // Only the target is split at the first '?'. The path keeps its raw percent-encoding,
            // while keys and values are decoded. For example, "a=1&b=x%20y" gives a→"1" and b→"x
            // y". Pairs with no '=' or an empty key are dropped, a repeated key keeps the last
            // value, and a decode failure keeps the raw text.
            int q = target.indexOf('?');
            if (q >= 0) {
                path = target.substring(0, q);
                String queryString = target.substring(q + 1);
                // split drops trailing empty pieces, so a query ending in '&' adds nothing extra.
                // Only the first '=' splits a pair, so "t=a=b" gives t→"a=b".
                for (String pair : queryString.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        String key = pair.substring(0, eq);
                        // URLDecoder also turns '+' into a space, so "q=a+b" gives q→"a b", the
                        // same as "q=a%20b".
                        try { key = URLDecoder.decode(key, "UTF-8"); } catch (Exception e) {}
                        String value = pair.substring(eq + 1);
                        try { value = URLDecoder.decode(value, "UTF-8"); } catch (Exception e) {}
                        params.put(key, value);
                    }
                }
            }

            // 256 KiB output buffer
            out = new BufferedOutputStream(socket.getOutputStream(), 256 * 1024);
            // route writes into the buffered stream, so nothing may reach the client until this
            // flush.
            server.route(method, path, params, headers, in, out, socket);
            out.flush();
        } catch (Exception e) {
            // Any failure is only logged under the tag "HttpServer", including a timeout, an error
            // inside route or a client that went away. Nothing extra is sent to the client here.
            Log.w("HttpServer", "handle", e);
        } finally {
            // Flushing again in finally sends output written before an exception. Errors are
            // ignored because the socket closes next anyway.
            if (out != null) { try { out.flush(); } catch (IOException e) {} }
            // The socket is closed on every path once route returns, so nothing that route hands
            // the socket to can keep using it afterwards.
            try { socket.close(); } catch (IOException e) {}
        }
    }

    @Override
    public final void run() {
        // Each arrow case ends on its own, so there is no fall-through. Any number without a case
        // reaches default.
        switch (taskId) {
            case 5 -> {
                // Task 5 appends a crash trace. target supplies the application context, and
                // payload is the full trace text.
                CrashHandler crashHandler = (CrashHandler) target;
                String stackTrace = (String) payload;
                Context ctx = crashHandler.appContext;
                // Locking on CrashHandler.class serialises writers in this process, so two traces
                // are never interleaved in crash.log.
                synchronized (CrashHandler.class) {
                    // The log lives at logs/crash.log inside the app-specific external files
                    // directory, so no other app's storage is touched.
                    File dir = new File(ctx.getExternalFilesDir(null), "logs");
                    // If the directory cannot be created, the trace is dropped without notice.
                    if (dir.exists() || dir.mkdirs()) {
                        File crashFile = new File(dir, "crash.log");
                        // The file is opened in append mode, so it grows with every crash. Each
                        // entry is a "=== yyyy-MM-dd HH:mm:ss ===" line, then the trace, then a
                        // blank line. Write failures are swallowed, so logging a crash never
                        // throws.
                        try {
                            try (Writer writer = new FileWriter(crashFile, true)) {
                                // The pattern yields a fixed-width timestamp, with a four-digit
                                // year and two digits for every other field, in the device's
                                // default time zone.
                                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                                writer.write("=== " + timestamp + " ===\n");
                                writer.write(stackTrace);
                                writer.write("\n\n");
                            } catch (Throwable thrown) {
                                throw thrown;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            case 6 -> {
                OptimizeActivity optimizeActivity = (OptimizeActivity) target;
                // Task 6 handles a single package. target is the screen to update and payload is
                // the entry the result belongs to.
                AppEntry appEntry = (AppEntry) payload;
                // The check runs here. Only its result is handed to UpdateTask, which is posted to
                // the main thread.
                boolean slotUsed = CommonUtils.enablePackage(appEntry.packageName);
                // UpdateTask receives the activity, the boolean result and the same entry object,
                // so the main-thread side knows which entry the result concerns.
                UiUtils.postToMain(new UpdateTask(optimizeActivity, slotUsed, appEntry, 0));
            }
            case 7 -> {
                OptimizeActivity optimizeScreen = (OptimizeActivity) target;
                // Task 7 disables a batch. The loop runs one shell command per package on the
                // calling thread, and only one summary is posted at the end.
                ArrayList<AppEntry> batch = (ArrayList) payload;
                int succeeded = 0;
                int failed = 0;
                for (AppEntry batchEntry : batch) {
                    // A package is attempted only when isSafeShellArg is true. It counts as a success
                    // only if the shell output does not start with "ERR:" and contains one of the
                    // two state markers.
                    boolean disabled = CommonUtils.isSafeShellArg(batchEntry.packageName);
                    if (disabled) {
                        // The package name is concatenated directly into the command text, and the
                        // command runs only for names that passed isSafeShellArg. "--user 0"
                        // applies the change to the primary user.
                        String output = CommonUtils.execAdbShell("pm disable-user --user 0 ".concat(batchEntry.packageName));
                        // Output containing "new state: disabled" passes the check. Output that
                        // starts with "ERR:" fails even if it also mentions a state.
                        if (!output.startsWith("ERR:") && (output.contains("disabled-user") || output.contains("new state: disabled"))) {
                            disabled = true;
                        } else {
                            disabled = false;
                        }
                    }
                    if (disabled) {
                        // The stored set is re-read and saved after each success. If the loop
                        // stops midway, the saved set still lists every package disabled so far.
                        HashSet<String> disabledSet = new HashSet<>(OptimizeActivity.getDisabledPackages());
                        // A fresh copy is made before adding, so the set returned by
                        // getDisabledPackages is never modified here.
                        disabledSet.add(batchEntry.packageName);
                        OptimizeActivity.saveDisabledPackages(disabledSet);
                        succeeded++;
                    } else {
                        failed++;
                    }
                }
                // ResultReporter receives failed before succeeded.
                UiUtils.postToMain(new ResultReporter(optimizeScreen, failed, succeeded, 0));
            }
            case 8 -> {
                AppManagerActivity managerActivity = (AppManagerActivity) target;
                // Task 8 touches the adapter and text views, so it must run on the main thread.
                // payload is the freshly loaded list of apps.
                ArrayList<AppInfo> installedApps = managerActivity.apps;
                // The list held in apps is refilled in place rather than replaced, and the adapter
                // is notified afterwards.
                installedApps.clear();
                installedApps.addAll((ArrayList) payload);
                managerActivity.adapter.notifyDataSetChanged();
                // Sizes are summed into a long. Three 1.5 GB apps make 4.5 GB, which would not fit
                // in an int.
                long totalSize = 0L;
                for (AppInfo info : installedApps) {
                    totalSize += info.size;
                }
                // The label is rebuilt from the refilled list, so the count and total size always
                // match what the adapter shows.
                managerActivity.statusText.setText("一共 " + installedApps.size() + " 个应用，占 " + FormatUtils.formatBytes(totalSize));
                // The empty view is shown exactly when the list has no apps, and hidden otherwise.
                UiUtils.setVisible(managerActivity.emptyView, installedApps.isEmpty());
            }
            case 9 -> {
                // Task 9 is the cleaner scan and runs off the main thread. target is a Context,
                // and payload is the callback object from which task 12 later reads its activity.
                Context ctx = (Context) target;
                // seen is shared by the shared-storage walk, every tree scan and the media scan.
                // treeSeen starts empty for each tree.
                ArrayList entries = new ArrayList<>();
                HashSet<String> seen = new HashSet<>();
                // Any failure stops the remaining steps, but the entries collected so far are
                // still posted.
                try {
                    // The app's own external files, external cache and internal cache directories
                    // are walked first, before shared storage and any folder grants.
                    CleanupScanner.walkAppDirs(ctx.getExternalFilesDir(null), "", entries, 0, false);
                    CleanupScanner.walkAppDirs(ctx.getExternalCacheDir(), "", entries, 0, false);
                    CleanupScanner.walkAppDirs(ctx.getCacheDir(), "", entries, 0, false);
                    CleanupScanner.walkShared(ctx, entries, seen, false);
                    ArrayList<Uri> trees = CleanupScanner.loadSafTreeUris();
                    // Tree URIs are scanned one at a time, each starting from the document id of
                    // its root. An empty list goes straight on to the media scan.
                    for (Uri treeUri : trees) {
                        HashSet<String> treeSeen = new HashSet<>();
                        // A tree that fails is logged and skipped, and the other trees are still
                        // scanned.
                        try {
                            String rootDocId = DocumentsContract.getTreeDocumentId(treeUri);
                            CleanupScanner.scanTree(ctx, treeUri, rootDocId, entries, seen, treeSeen, false);
                        } catch (Throwable t) {
                            Log.w("CleanupScanner", "tree root", t);
                        }
                    }
                    CleanupScanner.scanMediaDownloads(ctx, entries, seen);
                    // inspectApkItems runs last, over the complete entries list, after every
                    // source has added to it.
                    CleanupScanner.inspectApkItems(ctx, entries);
                    // Sort mode 0 here is provisional, because task 12 re-sorts with the
                    // activity's current sortMode.
                    Collections.sort(entries, new ApkItemComparator(0));
                } catch (Throwable t) {
                    Log.w("CleanupScanner", "scan", t);
                }
                // Task 12 runs on the main thread and takes the activity from the target field of
                // payload.
                UiUtils.postToMain(new PayloadTask(12, (androidx.constraintlayout.core.state.TargetCallback) payload, entries));
            }
            case 10 -> {
                // The cleaning flag and the four buttons are reset before anything else, whatever
                // the outcome.
                ApkCleanerActivity cleanerActivity = (ApkCleanerActivity) ((ScreenHolder) target).target;
                cleanerActivity.cleaning = false;
                cleanerActivity.setButtonEnabled(R.id.btn_clean_selected, true);
                cleanerActivity.setButtonEnabled(R.id.btn_select_all, true);
                cleanerActivity.setButtonEnabled(R.id.btn_pick_downloads, true);
                cleanerActivity.setButtonEnabled(R.id.btn_rescan, true);
                // Task 10 reports a finished clean. target is a holder whose target field is the
                // activity, and payload holds the counts.
                CleanupStats stats = (CleanupStats) payload;
                // Blocked items are not counted. For example, 2 installers, 3 temp files and 1
                // empty folder give 6.
                int totalRemoved = stats.apkCount + stats.tempCount + stats.emptyDirCount;
                // With nothing removed, a single toast is shown and it mentions blocked items only
                // if there are any. For example, 0 removed and 3 blocked with an example name
                // gives the base text, the blocked count and the name in brackets.
                if (totalRemoved == 0) {
                    StringBuilder msg = new StringBuilder("这次没清掉任何东西");
                    if (stats.blockedCount > 0) {
                        msg.append("，").append(stats.blockedCount).append(" 项系统不让删");
                        if (stats.blockedExample.length() > 0) {
                            msg.append(StringUtils.appendToString(new StringBuilder("（比如「"), stats.blockedExample, "」）"));
                        }
                    }
                    UiUtils.showToast(cleanerActivity, msg.toString());
                } else {
                    StringBuilder msg = new StringBuilder();
                    // The count is recomputed with the same sum as totalRemoved, so it always
                    // equals that value.
                    msg.append("清掉 ").append(stats.apkCount + stats.tempCount + stats.emptyDirCount)
                            .append(" 项，腾出 ").append(FormatUtils.formatBytes(stats.freedBytes)).append("：");
                    ArrayList<String> parts = new ArrayList<>();
                    if (stats.apkCount > 0) parts.add("安装包 " + stats.apkCount + " 个");
                    if (stats.tempCount > 0) parts.add("临时文件 " + stats.tempCount + " 个");
                    if (stats.emptyDirCount > 0) parts.add("空文件夹 " + stats.emptyDirCount + " 个");
                    // Only non-zero categories are listed, joined with "、". Installers plus empty
                    // folders give two parts with one separator.
                    for (int i = 0; i < parts.size(); i++) {
                        if (i > 0) msg.append("、");
                        msg.append(parts.get(i));
                    }
                    // The message presents newlyEmptyCount as part of the empty-folder count. For
                    // example, 4 empty folders with 1 that became empty after temp files were
                    // deleted adds a note with 1.
                    if (stats.newlyEmptyCount > 0) {
                        msg.append("（其中 ").append(stats.newlyEmptyCount).append(" 个是删完临时文件后新变空的）");
                    }
                    UiUtils.showToast(cleanerActivity, msg.toString());
                    // Blocked items get their own long toast only when something was removed. In
                    // the nothing-removed case they are folded into the single message above.
                    if (stats.blockedCount > 0) {
                        StringBuilder pinNote = new StringBuilder("有 ").append(stats.blockedCount).append(" 项删不掉（系统不让删），先留着");
                        if (stats.blockedExample.length() > 0) pinNote.append(StringUtils.appendToString(new StringBuilder("，比如「"), stats.blockedExample, "」"));
                        if (stats.blockedDetail.length() > 0) pinNote.append(StringUtils.appendToString(new StringBuilder("（"), stats.blockedDetail, "）"));
                        UiUtils.showLongToast(cleanerActivity, pinNote.toString());
                    }
                    // This third toast appears only when moreEmptyDirs is set, and it asks the
                    // user to press delete-selected again to continue.
                    if (stats.moreEmptyDirs) {
                        UiUtils.showToast(cleanerActivity, "空文件夹太多，还有没清完的，再点一次「删除选中」就能接着清");
                    }
                }

                // Media deletions run after the messages. On API 30+, one system delete request
                // covers every URI, and its answer comes back with request code 5002. This branch
                // does not call startScan.
                ArrayList<Uri> mediaUris = stats.mediaUris;
                if (!mediaUris.isEmpty()) {
                    try {
                        if (Build.VERSION.SDK_INT >= 30) {
                            android.app.PendingIntent pendingIntent = MediaStore.createDeleteRequest(
                                    cleanerActivity.getContentResolver(), mediaUris);
                            IntentSender pendingIntentSender = pendingIntent.getIntentSender();
                            // Request code 5002 is also used by the API 29 path below, so one
                            // result handler covers both. The fill-in intent is null and all flag
                            // values are zero.
                            cleanerActivity.startIntentSenderForResult(pendingIntentSender, 5002, null, 0, 0, 0);
                        } else {
                            // Below API 30, URIs are deleted one by one. On API 29 a
                            // RecoverableSecurityException launches the user's confirmation and
                            // returns, which leaves the remaining URIs and skips startScan. Other
                            // SecurityExceptions are ignored and the loop continues.
                            for (Uri uri : mediaUris) {
                                try {
                                    cleanerActivity.getContentResolver().delete(uri, null, null);
                                } catch (SecurityException se) {
                                    if (Build.VERSION.SDK_INT >= 29 && se instanceof RecoverableSecurityException) {
                                        RecoverableSecurityException rse = (RecoverableSecurityException) se;
                                        android.app.PendingIntent pi = rse.getUserAction().getActionIntent();
                                        IntentSender sender = pi.getIntentSender();
                                        cleanerActivity.startIntentSenderForResult(sender, 5002, null, 0, 0, 0);
                                        return;
                                    }
                                }
                            }
                            cleanerActivity.startScan();
                        }
                    } catch (Exception e) {
                        // Any other failure shows a toast and still rescans.
                        UiUtils.showLongToast(cleanerActivity, "无法删除公共目录的文件");
                        cleanerActivity.startScan();
                    }
                } else {
                    // With no media URIs, the rescan starts right after the messages.
                    cleanerActivity.startScan();
                }
            }
            // Task 11 is built by the second constructor. It sets a text view, so it must run on
            // the main thread.
            case 11 -> {
                ((ApkCleanerActivity) ((ScreenHolder) target).target).summaryText.setText((String) payload);
            }
            case 12 -> {
                // Here target is the holder object, and its own field target holds the activity.
                ApkCleanerActivity apkCleaner = (ApkCleanerActivity) ((androidx.constraintlayout.core.state.TargetCallback) target).target;
                // scanning is cleared first, so the activity counts the scan as finished before
                // the list and summary are refreshed.
                apkCleaner.scanning = false;
                ArrayList scannedEntries = apkCleaner.entries;
                scannedEntries.clear();
                scannedEntries.addAll((ArrayList) payload);
                // The activity's current sortMode is read here, so a sort order chosen while the
                // scan was running is the one applied.
                int sortMode = apkCleaner.sortMode;
                if (scannedEntries != null) {
                    Collections.sort(scannedEntries, new ApkItemComparator(sortMode));
                }
                // The adapter is notified only after sorting, so it draws the final order.
                // refreshSummary then runs on the same refreshed list.
                apkCleaner.cleanerAdapter.notifyDataSetChanged();
                apkCleaner.refreshSummary();
                // scanTask holds a clean asked for before a folder grant. The field is cleared
                // before run(), so a task queued by run() is not wiped.
                androidx.constraintlayout.helper.widget.TargetTask pendingRescan = apkCleaner.scanTask;
                if (pendingRescan != null) {
                    apkCleaner.scanTask = null;
                    pendingRescan.run();
                }
            }
            case 13 -> {
                // Task 13 fills the two caller-owned arrays in place and posts nothing. Its
                // results are visible only through those arrays.
                String[] hostAddrs = (String[]) target;
                long[] latencies = (long[]) payload;
                // Only the first three probe hosts are tried, so both arrays need at least three
                // slots. A failed lookup, or one that returns the name unchanged, leaves that slot
                // as it was. Latency is in ms, for example 42,000,000 ns / 1,000,000 = 42 ms, and
                // it covers only name resolution.
                String[] probeNames = NetworkChecker.PROBE_HOSTS;
                for (int i = 0; i < 3; i++) {
                    // The start time is taken before each lookup. Integer division truncates, so
                    // 999,999 ns records 0 ms, and an answer served from cache can show near 0.
                    long startTime = System.nanoTime();
                    try {
                        InetAddress resolved = InetAddress.getByName(probeNames[i]);
                        String ip = resolved == null ? null : resolved.getHostAddress();
                        // A probe name that is already a literal IP resolves to itself, so it is
                        // never recorded.
                        if (ip != null && !ip.equals(probeNames[i])) {
                            hostAddrs[i] = ip;
                            latencies[i] = (System.nanoTime() - startTime) / 1000000L;
                        }
                    } catch (Throwable t) {
                    }
                }
            }
            case 14 -> {
                // Task 14 blocks in accept until one client connects, then streams the buffer to
                // it. The server socket itself is left open afterwards.
                ServerSocket serverSocket = (ServerSocket) target;
                byte[] buffer = (byte[]) payload;
                try {
                    // Exactly one client is accepted, and it receives the buffer 16 times. A 64
                    // KiB buffer therefore sends 1 MiB. Streams are closed with secondary failures
                    // attached as suppressed, and the outer catch swallows everything.
                    Socket client = serverSocket.accept();
                    try {
                        OutputStream sos = client.getOutputStream();
                        try {
                            for (int i = 0; i < 16; i++) {
                                sos.write(buffer);
                            }
                            sos.flush();
                        } catch (Throwable t) {
                            if (sos != null) {
                                try {
                                    sos.close();
                                } catch (Throwable sub) {
                                    t.addSuppressed(sub);
                                }
                            }
                            throw t;
                        }
                        sos.close();
                    } catch (Throwable t) {
                        try {
                            client.close();
                        } catch (Throwable sub) {
                            t.addSuppressed(sub);
                        }
                        throw t;
                    }
                    client.close();
                } catch (Exception e) {
                }
            }
            case 15 -> {
                PushInstallActivity installActivity = (PushInstallActivity) target;
                String errorMsg = (String) payload;
                // Task 15 shows a download failure. The error text from payload sits between a
                // fixed prefix and a hint that share-page links need a direct link first.
                installActivity.setStatus("下载失败：" + errorMsg + "\n\n如果这个链接是网盘分享页，需要先拿到真正的直链；网页打不开的链接电视上也下不了。");
            }
            case 16 -> {
                ToolsActivity toolsActivity = (ToolsActivity) target;
                // Task 16 sizes the tool tiles. payload is the scrolling container whose measured
                // height sets the tile size, so it must already have been laid out.
                View scrollArea = (View) payload;
                // Padding is excluded from the height. A height of 0 (before layout) leaves the
                // tiles untouched.
                int availableHeight = (scrollArea.getHeight() - scrollArea.getPaddingTop()) - scrollArea.getPaddingBottom();
                if (availableHeight > 0) {
                    // The gap is read in pixels from the tools_tile_gap dimension and subtracted
                    // twice from each half of the height.
                    int gap = toolsActivity.getResources().getDimensionPixelSize(R.dimen.tools_tile_gap);
                    // Each tile gets half the height minus two gaps, clamped to 110–200 dp. For
                    // example, 800 px with a 12 px gap gives 400 − 24 = 376 px. At density 3 the
                    // bounds are 330 and 600 px, so 376 is kept.
                    int tileHeight = (availableHeight / 2) - (gap * 2);
                    int correctHeight = Math.max(UiUtils.dpToPx(toolsActivity, 110.0f), Math.min(tileHeight, UiUtils.dpToPx(toolsActivity, 200.0f)));
                    int[][] idGroups = ToolsActivity.focusIdGrid;
                    // Only the first two rows of focusIdGrid are resized. Ids with no view are
                    // skipped.
                    for (int r = 0; r < 2; r++) {
                        for (int viewId : idGroups[r]) {
                            View tile = toolsActivity.findViewById(viewId);
                            if (tile != null) {
                                // The layout params are changed in place and then set back, which
                                // makes the tile lay out again at the new height.
                                ViewGroup.LayoutParams lp = tile.getLayoutParams();
                                lp.height = correctHeight;
                                tile.setLayoutParams(lp);
                            }
                        }
                    }
                }
            }
            case 17 -> {
                ArrayList files = new ArrayList<>();
                SendActivity sendActivity = (SendActivity) target;
                // Task 17 lists installed third-party apps off the main thread. It passes the
                // result to task 18, with this task's payload becoming task 18's target.
                PackageManager pm = sendActivity.getPackageManager();
                List<ApplicationInfo> apps = pm.getInstalledApplications(0);
                for (ApplicationInfo app : apps) {
                    // Flag bit 1 is ApplicationInfo.FLAG_SYSTEM. Only non-system apps with a
                    // source dir are kept, excluding this app itself.
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && app.sourceDir != null && !app.packageName.equals(sendActivity.getPackageName())) {
                        InstalledApk entry = new InstalledApk();
                        // The version is the versionName of the package. It falls back
                        // to versionCode when versionName is null and stays "" if the lookup
                        // fails.
                        entry.version = "";
                        entry.packageName = app.packageName;
                        // Labels are loaded here, on the background thread, so task 18 only copies
                        // ready values.
                        entry.name = String.valueOf(pm.getApplicationLabel(app));
                        entry.file = new File(app.sourceDir);
                        // Size is the length of the base APK file at sourceDir only.
                        entry.size = entry.file.length();
                        try {
                            // If the icon cannot be loaded, icon is left unset, and task 18 copies
                            // whatever is there as the thumbnail.
                            entry.icon = pm.getApplicationIcon(app);
                        } catch (Exception ignored) {
                        }
                        try {
                            PackageInfo pi = pm.getPackageInfo(entry.packageName, 0);
                            entry.version = pi.versionName != null ? pi.versionName : String.valueOf(pi.versionCode);
                        } catch (Exception e) {
                        }
                        files.add(entry);
                    }
                }
                // The list is sorted before posting, so task 18 can show it in order without
                // sorting on the main thread.
                Collections.sort(files, new androidx.constraintlayout.core.utils.ItemComparator(3));
                UiUtils.postToMain(new PayloadTask(18, (SendActivityListener) payload, files));
            }
            case 18 -> {
                SendActivity sendScreen = ((SendActivityListener) target).activity;
                // appSourceLoaded is set before the list is filled, so it is true even when no
                // apps qualify.
                sendScreen.appSourceLoaded = true;
                // pickedItems is reused. Clearing it drops whatever was listed before, including
                // media cards added by task 24.
                ArrayList<SendItem> appCards = sendScreen.pickedItems;
                appCards.clear();
                ArrayList<InstalledApk> apkList = (ArrayList) payload;
                for (InstalledApk apk : apkList) {
                    SendItem card = new SendItem();
                    card.name = apk.name;
                    // Shown as package, " · v" and the version, for example "pkg · v1.2". When the
                    // version lookup failed it ends in a bare "v".
                    card.kind = apk.packageName + " · v" + apk.version;
                    card.size = apk.size;
                    card.file = apk.file;
                    card.thumbnail = apk.icon;
                    appCards.add(card);
                }
                // The adapter receives the same list object that was just filled, not a copy.
                sendScreen.selectionAdapter.setItems(appCards);
                // The empty-state text is passed every time, whatever the size of the list.
                // Whether it appears is decided by showStatus.
                sendScreen.showStatus("没有可发送的第三方应用");
            }
            case 19 -> {
                BoxSendActivity boxActivity = (BoxSendActivity) target;
                String address = (String) payload;
                // localUrl is stored before branching, so it holds the address on all three paths,
                // including the showApkQr one.
                boxActivity.localUrl = address;
                if (boxActivity.targetFile != null) {
                    // The file name is URL-encoded so spaces or '&' cannot break the query. If
                    // encoding fails, the raw name is used. A file takes priority over a package,
                    // which takes priority over the general /box page.
                    StringBuilder sb = StringUtils.newBuilder(address, "/api/box/local?file=");
                    String filenameStr = boxActivity.targetFile;
                    try { filenameStr = URLEncoder.encode(filenameStr, "UTF-8"); } catch (Exception e) {}
                    sb.append(filenameStr);
                    // For example, a file named "my app.apk" gives the address followed by
                    // "/api/box/local?file=my+app.apk", because URLEncoder turns spaces into '+'.
                    boxActivity.showQr(sb.toString(), "手机扫码后直接下载这个安装包，装上就能用");
                } else if (boxActivity.targetPackage != null) {
                    // showApkQr takes no address argument. localUrl has already been set above
                    // when it runs.
                    boxActivity.showApkQr();
                } else {
                    boxActivity.showQr(address + "/box", "手机用相机或浏览器扫这个码，就能下载电视上的东西");
                }
            }
            case 20 -> {
                Socket httpSocket = (Socket) payload;
                ColdServer coldServer = (ColdServer) target;
                try {
                    // A 15 s read timeout bounds how long a silent client holds this thread.
                    httpSocket.setSoTimeout(15000);
                    // The reader is used only for the request line and headers. All responses are
                    // written through the socket itself.
                    BufferedReader httpReader = new BufferedReader(
                            new InputStreamReader(httpSocket.getInputStream(), "UTF-8"));
                    String requestLine = httpReader.readLine();
                    // A closed stream or an empty first line ends the connection with no reply,
                    // and the finally block still closes the socket.
                    if (requestLine != null && !requestLine.isEmpty()) {
                        String uriPath;
                        try {
                            String[] parts = requestLine.split(" ");
                            // Requests that are not GET, and malformed ones, fall back to "/" and
                            // get the index page. For example, "GET /apk?x=1 HTTP/1.1" becomes
                            // "/apk" once the query is stripped.
                            uriPath = (parts.length >= 2 && parts[0].startsWith("GET")) ? parts[1] : "/";
                        } catch (Throwable t) {
                            uriPath = "/";
                        }
                        int qIdx = uriPath.indexOf('?');
                        if (qIdx >= 0) uriPath = uriPath.substring(0, qIdx);
                        Log.i("ColdServe", "hit " + uriPath);
                        // The hit is posted to the UI before any response is sent, so the status
                        // updates even if sending fails.
                        UiUtils.postToMain(new PayloadTask(21, coldServer, uriPath));
                        String headerLine;
                        // Remaining headers are read and discarded until a blank line or end of
                        // stream, before replying.
                        do {
                            headerLine = httpReader.readLine();
                        } while (headerLine != null && !headerLine.isEmpty());
                        // Paths must match exactly, so "/apk/" or "/index.html" get the 404 reply.
                        if ("/apk".equals(uriPath)) {
                            coldServer.sendApk(httpSocket);
                        } else if ("/".equals(uriPath)) {
                            coldServer.sendIndexPage(httpSocket);
                        } else {
                            ColdServer.sendText(httpSocket, 404, "Not Found");
                        }
                    }
                } catch (Throwable t) {
                    Log.w("ColdServe", "handle conn", t);
                } finally {
                    try { httpSocket.close(); } catch (Throwable t) {}
                }
            }
            case 21 -> {
                ColdServer installServer = (ColdServer) target;
                String requestPath = (String) payload;
                // Task 21 runs on the main thread after task 20 posts it. The activity is reached
                // through the server's callback and its context field.
                InstallActions actionsCallback = installServer.callback;
                // Nothing is updated once the activity is destroyed. "/apk" gets its own message,
                // and every other path, 404s included, gets the waiting message.
                if (!((ColdInstallActivity) actionsCallback.context).destroyed) {
                    if ("/apk".equals(requestPath)) {
                        ((ColdInstallActivity) actionsCallback.context).statusText
                                .setText("电视正在下载安装包… 别退出这个页面，等它下完");
                    } else {
                        ((ColdInstallActivity) actionsCallback.context).statusText
                                .setText("电视已经打开下载页，正等着点「下载安装包」…");
                    }
                }
            }
            // Task 22 serves one HttpServer connection. target is the server and payload is the
            // accepted socket.
            case 22 -> serveConnection();
            case 23 -> {
                ArrayList<FileRecord> photoList = new ArrayList<>();
                // Task 23 reads the media store off the main thread and uses the SendActivity as
                // target for both queries.
                Uri photoUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                FileStore.collectMediaItems((SendActivity) target, photoUri, false, photoList);
                Uri videoUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                // The two calls differ only in the collection URI and the boolean flag, which is
                // false for images and true for videos.
                FileStore.collectMediaItems((SendActivity) target, videoUri, true, photoList);
                // Images come first and videos are appended to the same list, which is then posted
                // to the main thread as task 24.
                UiUtils.postToMain(new PayloadTask(24, (SendActivityListener) payload, photoList));
            }
            case 24 -> {
                SendActivity sendScreen = ((SendActivityListener) target).activity;
                // pickerLaunched is set before the list is filled, so it is true even when no
                // media are found.
                sendScreen.pickerLaunched = true;
                ArrayList<SendItem> mediaCards = sendScreen.pickedItems;
                mediaCards.clear();
                ArrayList<FileRecord> mediaList = (ArrayList) payload;
                for (FileRecord mediaItem : mediaList) {
                    SendItem mediaCard = new SendItem();
                    mediaCard.name = mediaItem.name;
                    // The isVideo flag selects the video label, with the formatted duration.
                    // Otherwise the item is labelled as an image.
                    mediaCard.kind = mediaItem.isVideo ? "视频 · ".concat(FormatUtils.formatDuration(mediaItem.duration)) : "图片";
                    mediaCard.size = mediaItem.size;
                    // Media cards never get a thumbnail here, unlike the app cards built in task
                    // 18.
                    mediaCard.file = mediaItem.file;
                    mediaCards.add(mediaCard);
                }
                // previousItems receives the same SendItem objects, not copies.
                ArrayList<SendItem> previousSelection = sendScreen.previousItems;
                previousSelection.clear();
                previousSelection.addAll(mediaCards);
                // The adapter and previousItems both hold the same list contents, so a change to
                // one card is seen through both.
                sendScreen.selectionAdapter.setItems(mediaCards);
                sendScreen.showStatus("没有找到图片或视频");
            }
            case 25 -> {
                // Task 25 polls for the local server address on a background thread. target is the
                // status TextView, and payload is the ImageView that receives the QR code.
                String serverAddress = null;
                // Polling makes up to 20 tries, each miss followed by a 250 ms sleep, so about 5 s
                // at most. An interrupt returns without posting anything.
                for (int attempt = 0; attempt < 20 && serverAddress == null; attempt++) {
                    serverAddress = FileStore.findServerUrl();
                    if (serverAddress == null) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                TextView statusView = (TextView) target;
                if (serverAddress == null) {
                    // When no address was found, ViewAction is posted with the status view to
                    // handle the failure on the main thread.
                    UiUtils.postToMain(new ViewAction(statusView, 0));
                } else {
                    String kbUrl = serverAddress + "/kb";
                    // The QR bitmap is 1080 px and encodes the /kb address.
                    Bitmap qrBitmap = FileStore.createQrBitmap(1080, kbUrl);
                    // The bitmap is built before posting, so the main-thread task only has to show
                    // it along with the /kb address.
                    UiUtils.postToMain(new UpdateCheckTask(qrBitmap, (ImageView) payload, statusView, kbUrl, 0));
                }
            }
            case 26 -> {
                // Task 26 handles a finished receive. It hides the share panel, reloads the list
                // and names the received item in a long toast.
                ReceiveActivity receiveActivity = ((InstallCallback) target).activity;
                UiUtils.setVisible(receiveActivity.sharePanel, false);
                receiveActivity.refreshList();
                UiUtils.showLongToast(receiveActivity, "已接收 " + ((String) payload));
            }
            // Task 27 forwards payload as a message string to the listener in target, on whatever
            // thread runs this task.
            case 27 -> ((MessageListener) target).onMessage((String) payload);
            case 28 -> {
                SendActivity sendActivity = (SendActivity) target;
                String ip = (String) payload;
                // Input is trimmed and resolved to a numeric address. A failed lookup keeps the
                // trimmed text. Blank input or this device's own address leaves device null.
                String trimmedIp = ip.trim();
                Device device = null;
                if (!trimmedIp.isEmpty()) {
                    try {
                        InetAddress resolvedAddress = InetAddress.getByName(trimmedIp);
                        if (resolvedAddress != null && resolvedAddress.getHostAddress() != null) {
                            trimmedIp = resolvedAddress.getHostAddress();
                        }
                    } catch (Throwable t) {
                    }
                    // The comparison uses the resolved address, so a host name that resolves to
                    // this device is also rejected.
                    if (!trimmedIp.equals(NetUtils.getLocalAddress())) {
                        // fetchPeer is asked on port 47823, which is the same port the placeholder
                        // records.
                        Device found = FileStore.fetchPeer(47823, trimmedIp);
                        // If fetchPeer finds nothing, a placeholder uses the address as both name
                        // fields, with "unknown" and port 47823.
                        device = found != null ? found : new Device(trimmedIp, trimmedIp, "unknown", 47823);
                    }
                }
                // The original untrimmed text is passed on together with the device, which may be
                // null.
                UiUtils.postToMain(new BackgroundTask(sendActivity, device, ip, 3));
            }
            // Any other task number stores payload as connection, so target must be a SendActivity.
            default -> ((SendActivity) target).connection = (PacketHeader) payload;
        }
    }

    /**
     * This constructor always builds task 11, which sets the cleaner activity's summary text from
     * text.
     */
    public PayloadTask(ScreenHolder holder, int step, String text) {
        // holder becomes target, and task 11 unwraps it through its own target field. text becomes
        // payload.
        this.taskId = 11;
        this.target = holder;
        this.payload = text;
    }
}
