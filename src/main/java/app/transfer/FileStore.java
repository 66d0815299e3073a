/*
 * Decides where files received on the device are stored, and holds the shared helpers around that
 * storage. Saving goes through saveFileToStore or saveStreamToStore. On API 29+ they try
 * MediaStore first; on older releases they copy into the public Downloads subfolder when storage
 * is mounted and writable; the app cache incoming folder is the last resort. Listing, lookup,
 * naming and deletion all read the same places: the current relative folder from preferences, the
 * older folders from a comma list, and the cache folder. The static appContext must be set first,
 * because MediaStore and ContentResolver routes are skipped while it is null. The rest covers peer
 * discovery over HTTP and UDP, QR rendering, theme CSS blocks and text escaping.
 */
package app.transfer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.quavolix.partner.R;
import com.quavolix.partner.transfer.SendActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import app.apps.SortComparator;
import app.network.NetUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 文件存储中心。
 *
 * <p>电视上收到的文件按同一条规则落盘：</p>
 * <ul>
 * <li>Android 10+ 走 MediaStore，写入当前相对目录（默认 {@code Download/EZTV/}）；</li>
 * <li>Android 9 及以下，外存已挂载且有写权限时直接写入公有下载目录下的同名目录；</li>
 * <li>以上失败时退到应用缓存目录下的 {@code incoming}。</li>
 * </ul>
 *
 * <p>此外还放着服务发现、页面主题 CSS、转义等共用工具方法。</p>
 */
@SuppressWarnings({"unused","deprecation"})
public abstract class FileStore {

    // Read by every storage helper, and by the mover thread started in migrateLegacyFiles;
    // volatile so a value set on one thread is seen by the others. While it is null, the
    // MediaStore and URI routes are skipped and getIncomingDir uses its fixed path.
    public static volatile Context appContext;

    /** 底部导航的标签名（展示标题见 {@link #getTabTitle}）。 */
    public static final String[] tabNames = {
            "mirror", "transfer", "install", "subs", "update", "tools", "settings", "about"};

    /** 汇总「盒子文件」列表：已装应用、已下载的安装包、电视上的文件，每一路失败不影响其它。 */
    public static ArrayList<BoxFile> listBoxFiles(Context ctx) {
        ArrayList<BoxFile> out = new ArrayList<>();
        if (ctx == null) return out;
        // Each source sits in its own try, so a failure in one keeps whatever the others add. The
        // result order is installed apps, then downloaded APKs, then stored files.
        try {
            out.addAll(listInstalledApps(ctx));
        } catch (Throwable e) {
            Log.w("BoxFiles", "list apps", e);
        }
        try {
            out.addAll(listDownloadedApks(ctx));
        } catch (Throwable e) {
            Log.w("BoxFiles", "list downloaded", e);
        }
        try {
            out.addAll(listDeviceFiles());
        } catch (Throwable e) {
            Log.w("BoxFiles", "list files", e);
        }
        return out;
    }

    /**
     * 生成 size×size 的二维码位图（UTF-8、边距 4、纠错 Q）。
     *
     * @return 位图；文本为空、尺寸非正或编码失败时 null
     */
    public static Bitmap createQrBitmap(int size, String text) {
        // An empty text or a non-positive size returns null before the encoder runs. The encoder
        // can return a matrix larger than requested when size is too small for the code, so width
        // and height are read back from the matrix.
        if (text == null || text.isEmpty() || size <= 0) return null;
        try {
            HashMap<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 4);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Row-major fill: module (x, y) lands at index y*w+x, set modules become
                    // opaque black and the rest opaque white. For w=3, module (2,1) goes to index
                    // 5.
                    pixels[y * w + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // Encoding failures, such as text too long for error level Q, end as null instead of
            // an exception.
            return null;
        }
    }

    /**
     * 把应用专属下载目录里的旧文件搬到公开存储，只做一次（以偏好标记记录），在低优先级后台线程里执行。
     */
    public static void migrateLegacyFiles() {
        // Read into a local once, so all the checks below and the thread use the same Context even
        // if the field changes meanwhile.
        final Context context = appContext;
        if (context == null) return;
        final File oldDir;
        try {
            oldDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } catch (Throwable e) {
            android.util.Log.w("FileStore", "legacy dir", e);
            return;
        }
        // A missing or empty legacy folder returns before the migration flag is read or written,
        // so a later call can still migrate once files appear there.
        if (oldDir == null || !oldDir.isDirectory()) return;
        final File[] files;
        try {
            files = oldDir.listFiles();
        } catch (Throwable e) {
            return;
        }
        if (files == null || files.length == 0) return;
        boolean done;
        try {
            // The flag is saved before the move starts, not after it. The migration therefore runs
            // at most once while the preference is kept, even if the thread stops partway, and
            // files that failed to move stay in the old folder.
            done = NetUtils.getPrefBoolean("filestore_to_public_migrated", false);
            if (!done) {
                NetUtils.saveBoolean("filestore_to_public_migrated", true);
            }
        } catch (Throwable e) {
            android.util.Log.w("FileStore", "migrate flag", e);
            return;
        }
        if (done) return;
        // The file array is listed on the calling thread and handed to the mover. Each file goes
        // through saveFileToStore, so it lands wherever the current rules pick, the cache folder
        // included. The source is deleted only when a destination File came back.
        final Thread mover = new Thread(() -> {
            int ok = 0;
            for (File src : files) {
                // Null, non-regular and zero-length entries are skipped. Names that sanitize to
                // empty are skipped too, instead of getting a generated name.
                if (src == null || !src.isFile() || src.length() <= 0) continue;
                String name = sanitizeFileName(src.getName());
                if (TextUtils.isEmpty(name)) continue;
                try {
                    File dst = saveFileToStore(src, name, null);
                    if (dst != null) {
                        src.delete();
                        ok++;
                    }
                } catch (Throwable e) {
                    android.util.Log.w("FileStore", "move legacy " + name, e);
                }
            }
            android.util.Log.i("FileStore", "legacy files moved to Downloads/EZTV: " + ok);
        }, "filestore-to-public");
        // Minimum priority keeps the bulk copy from competing with foreground threads.
        mover.setPriority(Thread.MIN_PRIORITY);
        mover.start();
    }

    /**
     * 按扩展名补一个 MIME（只管视频/常见格式）。
     *
     * @param name     文件名
     * @param declared 调用方声明的 MIME（非空且不是通配时直接用）
     * @return 推断或传入的 MIME
     */
    public static String resolveMimeType(String name, String declared) {
        if (!TextUtils.isEmpty(declared) && !"*/*".equals(declared)) return declared;
        String n = name == null ? "" : name.toLowerCase(java.util.Locale.US);
        if (n.endsWith(".mp4") || n.endsWith(".m4v")) return "video/mp4";
        if (n.endsWith(".mkv")) return "video/x-matroska";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".mov")) return "video/quicktime";
        if (n.endsWith(".avi")) return "video/x-msvideo";
        if (n.endsWith(".3gp") || n.endsWith(".3gpp")) return "video/3gpp";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /** 按标签名拿展示标题，未知标签返回空串。 */
    public static String getTabTitle(String tab) {
        // Maps each entry of tabNames to its visible label. The switch has one case for each of
        // the eight names there, so only null or unknown keys get the empty string.
        if (tab == null) return "";
        switch (tab) {
            case "mirror":
                return "投屏";
            case "update":
                return "应用更新";
            case "subs":
                return "订阅助手";
            case "about":
                return "关于";
            case "tools":
                return "工具箱";
            case "transfer":
                return "传文件";
            case "settings":
                return "设置";
            case "install":
                return "装应用";
            default:
                return "";
        }
    }

    /**
     * 读偏好里以逗号分隔的旧保存目录，规范化后去掉当前目录和重复项，
     * 让换过保存目录后仍能列出旧目录里的文件。
     */
    public static ArrayList<String> getOldRelPaths() {
        ArrayList<String> out = new ArrayList<>();
        try {
            // The preference holds entries such as "Download/Old, Films". Each piece goes through
            // normalizeRelPath, so invalid pieces are dropped and " Films" becomes
            // "Download/Films".
            String csv = NetUtils.getPrefString("recv_dir_olds", "");
            if (csv == null || csv.isEmpty()) return out;
            for (String raw : csv.split(",")) {
                String r = normalizeRelPath(raw);
                // The current folder is excluded even when the list repeats it. out.contains keeps
                // only the first occurrence of a folder and preserves the stored order.
                if (r == null || r.equals(currentRelDir()) || out.contains(r)) continue;
                out.add(r);
            }
        } catch (Throwable e) {
            android.util.Log.w("FileStore", "oldRels", e);
        }
        return out;
    }

    /**
     * 打开文件的输入流（含 MediaStore URI 与普通 File 两种来源）。
     *
     * <p>先走 ContentResolver，失败再退直读 File；两条路都失败才抛 {@link FileNotFoundException}。</p>
     *
     * @param e 待打开的文件记录
     * @return 文件输入流（调用方负责关闭）
     * @throws FileNotFoundException 两条路都打不开
     */
    public static InputStream openEntryStream(FileEntry e) throws FileNotFoundException {
        final Context ctx = appContext;
        // The content URI is tried first because on API 29+ direct File access to public folders
        // may be refused. A null stream from the resolver also falls through to the File path.
        if (!TextUtils.isEmpty(e.uri) && ctx != null) {
            try {
                InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(e.uri));
                if (in != null) return in;
            } catch (Throwable ue) {
                android.util.Log.w("FileStore", "open uri failed: " + e.name, ue);
            }
        }
        if (e.file != null) {
            try {
                return new FileInputStream(e.file);
            } catch (Throwable fe) {
                android.util.Log.w("FileStore", "open file failed: " + e.name, fe);
            }
        }
        // Reached when neither source gave a stream, including entries that have neither a uri nor
        // a file.
        throw new FileNotFoundException(e.name);
    }

    /**
     * 当前保存目录在公有下载目录下的 File 视角。目录不存在时尝试创建，失败只记日志。
     *
     * @return 直读 File 视角
     */
    public static File getPublicDir() {
        try {
            // currentRel 形如 Download/EZTV，拼到公有 Download 目录下
            String rel = currentRelDir();
            // Only the part after the first slash is kept. "Download/Films" gives sub "Films" and
            // the folder <public Downloads>/Films; a value without a slash is used whole.
            int slash = rel.indexOf('/');
            String sub = slash >= 0 ? rel.substring(slash + 1) : rel;
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File dir = new File(root, sub);
            try {
                // mkdirs can fail on API 29+, where public folders may not be creatable through
                // File. That is only logged, and the File is still returned so callers can build
                // paths from it.
                if (!dir.exists() && !dir.mkdirs()) {
                    android.util.Log.i("FileStore", "public dir not creatable by File API (ok on Q+): " + dir);
                }
            } catch (Throwable ignored) {}
            return dir;
        } catch (Throwable e) {
            android.util.Log.w("FileStore", "publicDir", e);
            // Fixed fallback used when the Environment lookup throws.
            return new File("/storage/emulated/0/Download/EZTV");
        }
    }

    /**
     * Android 6–9 申请 WRITE_EXTERNAL_STORAGE；Android 10+ 走 MediaStore，直接跳过。
     *
     * @param activity 发起申请的 Activity
     */
    public static void requestStoragePermission(Activity activity) {
        // On API 29+ saving uses MediaStore inserts, which need no write permission. Below 23
        // permissions are granted at install, so nothing is requested either.
        if (Build.VERSION.SDK_INT >= 29) return;          // 10+ 免权限
        if (Build.VERSION.SDK_INT >= 23) {
            com.google.android.material.internal.Api23Impl.requestStoragePermissions(activity,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
        }
    }

    /**
     * 清理非法文件名：替换路径分隔符与控制字符、去首尾空白和开头的点、过长截断（尽量保留扩展名）。
     */
    public static String sanitizeFileName(String name) {
        if (name == null) return "";
        // Backslash, slash, colon, star, question mark, quote, angle brackets, pipe and control
        // characters 0–31 each become an underscore, then the result is trimmed. For example,
        // "a/b:c.txt" becomes "a_b_c.txt".
        String s = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        while (s.startsWith(".")) s = s.substring(1);
        // Leading dots were stripped so results are never hidden names, which the listings skip; a
        // name made only of dots ends up empty. Names over 120 characters are cut to 120, keeping
        // an extension of up to 8 characters including the dot. A 130-character name ending in
        // .mp4 keeps 116 base characters plus .mp4.
        if (s.length() > 120) {
            int dot = s.lastIndexOf('.');
            String ext = (dot > 0 && (s.length() - dot) <= 8) ? s.substring(dot) : "";
            s = s.substring(0, 120 - ext.length()) + ext;
        }
        return s;
    }

    /**
     * 规范化相对目录（白名单）：
     * <ul>
     * <li>null → null；</li>
     * <li>去首尾空白，反斜杠换成正斜杠；</li>
     * <li>剥掉 {@code "Download/"} 前缀；</li>
     * <li>空串 → null；</li>
     * <li>含 {@code '/'} 或 {@code ..} → null（禁止多层/逃逸）；</li>
     * <li>含控制字符或 {@code : * ? " < > |} → null；</li>
     * <li>长度 > 40 → null；</li>
     * <li>否则补回 {@code "Download/"} 前缀返回（MediaStore RELATIVE_PATH 用）。</li>
     * </ul>
     *
     * @param rel 相对 Download 根的目录（可为 null）
     * @return 规范化后的相对路径，非法/空时 null
     */
    public static String normalizeRelPath(String rel) {
        if (rel == null) return null;
        String r = rel.trim().replace('\\', '/');
        String pfx = Environment.DIRECTORY_DOWNLOADS + "/";
        // The prefix is removed before validation, so both "Films" and "Download/Films" normalize
        // to "Download/Films". Only one level is allowed: "Download/a/b" still contains a slash
        // after stripping and is rejected.
        if (r.startsWith(pfx)) r = r.substring(pfx.length());
        // Trimmed again because a value like "Download/ Films" keeps a leading space once the
        // prefix is removed.
        r = r.trim();
        if (r.isEmpty()) return null;
        // A remaining slash would mean nested folders, and ".." could climb out of Downloads. Any
        // occurrence of ".." is rejected, so a name like "a..b" also returns null.
        if (r.contains("/") || r.contains("..")) return null;
        for (int i = 0; i < r.length(); i++) {
            char c = r.charAt(i);
            if (c < 0x20 || c == ':' || c == '*' || c == '?' || c == '"'
                    || c == '<' || c == '>' || c == '|') return null;
        }
        // The 40-character limit counts only the folder name, without the prefix that is added
        // back below.
        if (r.length() > 40) return null;
        return pfx + r;
    }

    /**
     * 把一个已落盘的文件存进仓库。
     *
     * <ul>
     * <li>Android 10+ → 走 MediaStore，失败退到缓存目录；</li>
     * <li>Android 9- 外存已挂载且有写权限 → 拷到公有保存目录，失败退到缓存目录；</li>
     * <li>其它 → 拷到缓存目录。</li>
     * </ul>
     *
     * @return 存好的文件，失败返回 null
     */
    public static File saveFileToStore(File src, String suggestedName, String mime) {
        if (src == null || !src.isFile()) {
            android.util.Log.w("FileStore", "save source missing: " + src);
            return null;
        }
        final String safeFileName = sanitizeFileName(suggestedName);
        // An empty sanitized name (null input, or only dots) becomes file_ followed by the current
        // epoch milliseconds.
        final String displayName = TextUtils.isEmpty(safeFileName) ? ("file_" + System.currentTimeMillis()) : safeFileName;
        final Context ctx = appContext;
        if (Build.VERSION.SDK_INT >= 29 && ctx != null) {
            // The source is wrapped with kind 7, which saveViaMediaStore opens as a File. That
            // method picks its own unique name, so displayName is only the requested name.
            File r = saveViaMediaStore(ctx, displayName, new androidx.constraintlayout.core.state.TargetCallback(src, 7), mime);
            if (r != null) return r;
            android.util.Log.w("FileStore", "MediaStore save failed, fallback to cache: " + displayName);
            String cacheName = uniqueName(displayName);
            File c = copyToDir(src, getIncomingDir(), cacheName);
            if (c == null) android.util.Log.w("FileStore", "copy into cache failed: " + cacheName);
            return c;
        }
        boolean usePublic = false;
        if (ctx != null) {
            // mounted starts as true, so an exception from the state query does not block the
            // public route; the permission check then decides.
            boolean mounted = true;
            try {
                mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            } catch (Throwable ignored) {}
            if (mounted) usePublic = canUsePublicStorage(ctx);
        }
        if (usePublic) {
            // A null from the copy, for example when the folder cannot be created or a write
            // fails, falls through to the cache copy below.
            File direct = copyToDir(src, getPublicDir(), uniqueName(displayName));
            if (direct != null) return direct;
            android.util.Log.w("FileStore", "public save failed, fallback to cache: " + displayName);
        }
        String cacheName = uniqueName(displayName);
        File c = copyToDir(src, getIncomingDir(), cacheName);
        if (c == null) android.util.Log.w("FileStore", "copy into cache failed: " + cacheName);
        return c;
    }

    /**
     * 把一路字节流直接落盘，策略同 {@link #saveFileToStore}（MediaStore 条目按 JSON 类型登记）。
     *
     * <p>若前一条路已读走了部分数据，流已不完整，直接返回 null 不再兜底。</p>
     *
     * @param suggestedName 建议文件名
     * @param fin           数据流（本方法不 close）
     * @return 新建的文件，失败返回 null
     */
    public static File saveStreamToStore(String suggestedName, ByteArrayInputStream fin) {
        final String safeFileName = sanitizeFileName(suggestedName);
        final String displayName = TextUtils.isEmpty(safeFileName) ? ("file_" + System.currentTimeMillis()) : safeFileName;
        final Context ctx = appContext;
        // The counter records how many bytes any attempt consumed. A retry is only attempted while
        // it is zero, because the stream is never rewound here.
        CountingInputStream counter = new CountingInputStream(fin);
        if (Build.VERSION.SDK_INT >= 29 && ctx != null) {
            // Kind 8 makes saveViaMediaStore read from the counting stream. The MediaStore entry
            // is always typed application/json here, whatever the file name is.
            File r = saveViaMediaStore(ctx, displayName, new androidx.constraintlayout.core.state.TargetCallback(counter, 8), "application/json");
            if (r != null) return r;
            // A failure after bytes were read cannot be replayed, so the method returns null. A
            // failure before any read, such as a null insert URI, retries in the cache folder with
            // the untouched stream.
            if (counter.count > 0) {
                android.util.Log.w("FileStore", "MediaStore failed midway, stream unusable: " + displayName);
                return null;
            }
            android.util.Log.w("FileStore", "MediaStore save failed, fallback to cache: " + displayName);
            String cacheName = uniqueName(displayName);
            File c = writeToDir(getIncomingDir(), cacheName, fin);
            if (c == null) android.util.Log.w("FileStore", "save to cache failed: " + cacheName);
            return c;
        }
        boolean usePublic = false;
        if (ctx != null) {
            boolean mounted = true;
            try {
                mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            } catch (Throwable ignored) {}
            if (mounted) usePublic = canUsePublicStorage(ctx);
        }
        if (usePublic) {
            File direct = writeToDir(getPublicDir(), uniqueName(displayName), counter);
            if (direct != null) return direct;
            // The same rule holds for the public write below API 29. Partial consumption ends with
            // null, while an untouched stream moves on to the cache folder; writeToDir reads
            // nothing when the folder cannot be made.
            if (counter.count > 0) return null;
            android.util.Log.w("FileStore", "public save failed, fallback to cache: " + displayName);
        }
        String cacheName = uniqueName(displayName);
        File c = writeToDir(getIncomingDir(), cacheName, fin);
        if (c == null) android.util.Log.w("FileStore", "save to cache failed: " + cacheName);
        return c;
    }

    /**
     * 保存设置文件 {@code quavolix-设置.json}，已有同名 MediaStore 条目则原位覆盖。
     *
     * <p>原位覆盖不成且未读过数据时，删掉所有同名文件再按 {@link #saveStreamToStore} 重新保存。</p>
     *
     * @param fin 设置文件字节流
     * @return 新建/覆盖后的文件，失败返回 null
     */
    public static File saveSettingsFile(ByteArrayInputStream fin) {
        // Sanitizing the fixed name keeps it identical to the name saveStreamToStore stores, so
        // the lookup below matches the entry written last time.
        String name = sanitizeFileName("quavolix-设置.json");
        Context ctx = appContext;
        CountingInputStream in = new CountingInputStream(fin);
        if (Build.VERSION.SDK_INT >= 29 && ctx != null) {
            FileEntry existing = null;
            try {
                // Looks for an existing entry with the same display name in any listed folder.
                // Only entries with a uri qualify, so files in the cache folder never take the
                // in-place route.
                for (FileEntry e : listStoredFiles()) {
                    if (name.equals(e.name) && !TextUtils.isEmpty(e.uri)) {
                        existing = e;
                        break;
                    }
                }
            } catch (Throwable e) {
                android.util.Log.w("FileStore", "overwrite lookup " + name, e);
            }
            if (existing != null) {
                OutputStream out = null;
                try {
                    // Mode "wt" truncates, so a shorter new file leaves no tail of the old
                    // content. The entry keeps its URI and name instead of gaining a (1) suffix.
                    out = ctx.getContentResolver().openOutputStream(Uri.parse(existing.uri), "wt");
                    if (out != null) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        out.flush();
                        out.close();
                        // out is set to null after the explicit close, so the finally block does
                        // not close it a second time.
                        out = null;
                        try {
                            ContentValues cv = new ContentValues();
                            // DATE_MODIFIED is stored in seconds, hence milliseconds divided by
                            // 1000. A failed update does not fail the save.
                            cv.put(MediaStore.Files.FileColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000L);
                            ctx.getContentResolver().update(Uri.parse(existing.uri), cv, null, null);
                        } catch (Throwable ignored) {}
                        android.util.Log.i("FileStore", "overwritten in place: " + name);
                        // The File is built from the current public folder and the name. On API
                        // 29+ it may not be readable through the File API.
                        return new File(getPublicDir(), name);
                    }
                } catch (Throwable e) {
                    android.util.Log.w("FileStore", "overwriteInPlace", e);
                } finally {
                    closeQuietly(out);
                }
                // Bytes already consumed mean the payload cannot be written again, so no rewrite
                // is attempted.
                if (in.count > 0) {
                    android.util.Log.w("FileStore", "in-place overwrite failed midway: " + name);
                    return null;
                }
                android.util.Log.w("FileStore", "in-place overwrite failed, fallback to rewrite: " + name);
            }
        }
        // Every same-named entry is removed, MediaStore and cache alike, so the fresh save gets
        // the plain name instead of a numbered copy from uniqueName. Below API 29 the method
        // starts here directly.
        try {
            java.util.List<FileEntry> all = listStoredFiles();
            for (FileEntry e : all) {
                if (name.equals(e.name)) deleteEntry(e);
            }
        } catch (Throwable e) {
            android.util.Log.w("FileStore", "overwrite cleanup " + name, e);
        }
        // fin itself is passed on, not the counting wrapper. If the in-place attempt read nothing,
        // fin is still at its start.
        return saveStreamToStore(name, fin);
    }

    /**
     * 把输入流写进 dir/name（目录不存在先建）。
     *
     * @return 写好的文件，失败返回 null
     */
    public static File writeToDir(File dir, String name, InputStream in) {
        FileOutputStream out = null;
        try {
            // A folder that is missing and cannot be made returns null before the stream is
            // touched; callers that check the consumed byte count rely on this.
            if (!dir.exists() && !dir.mkdirs()) return null;
            File f = new File(dir, name);
            out = new FileOutputStream(f);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // The loop stops when a read returns 0 or -1. The input stream is read to its end but
            // not closed, because the caller owns it. If a write throws, the partly written file
            // stays on disk and null is returned.
            out.flush();
            android.util.Log.i("FileStore", "saved to " + f.getAbsolutePath());
            return f;
        } catch (Throwable e) {
            android.util.Log.w("FileStore", "saveToDir " + name, e);
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * 经 MediaStore 写进 Downloads 的当前保存目录：先以 pending 状态插入，写完再放开。
     * 数据来源由 {@code source} 决定（7：源文件；其它：计数流）。失败时删掉未完成的条目。
     *
     * @return 以系统实际给出的展示名拼出的公开目录 File，失败返回 null
     */
    public static File saveViaMediaStore(Context ctx, String name,
                                         androidx.constraintlayout.core.state.TargetCallback source, String mime) {
        Uri uri = null;
        boolean committed = false;
        try {
            ContentResolver cr = ctx.getContentResolver();
            // uniqueName runs again here, so a name the caller already checked can still gain a
            // (1) suffix if a file appeared meanwhile.
            String displayName = uniqueName(name);
            ContentValues cv = new ContentValues();
            cv.put("_display_name", displayName);
            cv.put("mime_type", resolveMimeType(displayName, mime));
            cv.put("relative_path", currentRelDir());
            // is_pending=1 keeps the entry hidden from other apps while bytes are written. It is
            // cleared only after the full copy.
            cv.put("is_pending", 1);
            uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            // A null insert means nothing was read from the source, which lets saveStreamToStore
            // retry elsewhere.
            if (uri == null) return null;
            OutputStream out = null;
            InputStream in = null;
            try {
                out = cr.openOutputStream(uri);
                if (out == null) throw new FileNotFoundException("no output stream");
                switch (source.kind) {
                    case 7:
                        in = new FileInputStream((File) source.target);
                        break;
                    default:
                        in = new UnclosableInputStream((CountingInputStream) source.target);
                        break;
                }
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                out.flush();
            } finally {
                // Both streams are closed before is_pending is cleared, so the data has reached
                // the provider first.
                closeQuietly(in);
                closeQuietly(out);
            }
            ContentValues done = new ContentValues();
            done.put("is_pending", 0);
            cr.update(uri, done, null, null);
            // From here on the entry is kept even if the name query fails; only uncommitted
            // entries are deleted in the catch below.
            committed = true;
            // 系统可能改了展示名，按实际名字返回
            String finalName = displayName;
            Cursor c = null;
            try {
                c = cr.query(uri, new String[]{"_display_name"}, null, null, null);
                if (c != null && c.moveToFirst()) {
                    String real = c.getString(0);
                    if (!TextUtils.isEmpty(real)) finalName = real;
                }
            } catch (Throwable ignored) {
            } finally {
                closeQuietly(c);
            }
            android.util.Log.i("FileStore", "saved via MediaStore: " + finalName);
            // Built from the current public folder and the final name, for example
            // <Downloads>/<folder>/report(1).pdf, which matches the relative_path set above.
            return new File(getPublicDir(), finalName);
        } catch (Throwable e) {
            android.util.Log.w("FileStore", "saveViaMediaStore " + name, e);
            // Cleanup removes a half-written pending row, so it does not linger as an invisible
            // entry.
            if (!committed && uri != null) {
                try {
                    ctx.getContentResolver().delete(uri, null, null);
                } catch (Throwable ignored) {}
            }
            return null;
        }
    }

    /**
     * 在 dir 下找一个不存在的文件：名字清理后，重名追加 (1)(2)…，都占了再追加时间戳。
     */
    public static File uniqueFile(String name, File dir) {
        String n = name == null ? "" : name.trim();
        // An empty name becomes media_ followed by epoch milliseconds. The same characters as in
        // sanitizeFileName are replaced, but dots are not stripped and length is not limited.
        if (n.isEmpty()) n = "media_" + System.currentTimeMillis();
        n = n.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        File f = new File(dir, n);
        if (!f.exists()) {
            return f;
        }
        // The name is split at its last dot only when that dot is not the first character.
        // "a.b.mp4" gives base "a.b" and ext ".mp4", so the candidates run from a.b(1).mp4 to
        // a.b(999).mp4. ".env" has no ext and becomes .env(1).
        int dot = n.lastIndexOf('.');
        String base = dot > 0 ? n.substring(0, dot) : n;
        String ext  = dot > 0 ? n.substring(dot) : "";
        for (int i = 1; i < 1000; i++) {
            f = new File(dir, base + "(" + i + ")" + ext);
            if (!f.exists()) {
                return f;
            }
        }
        // After 999 taken candidates, the millisecond timestamp is appended with an underscore,
        // without checking whether that file exists.
        return new File(dir, base + "_" + System.currentTimeMillis() + ext);
    }

    /**
     * 找一个既不在已存文件列表里、也不在公开目录里的展示名（只返回名字，不建文件）：
     * 重名追加 (1)(2)…，都占了再追加时间戳。
     *
     * @param name 期望展示名
     * @return 不冲突的最终展示名
     */
    public static String uniqueName(String name) {
        HashSet<String> existingNames = new HashSet<>();
        // Names from every listed folder and the cache are collected once. A listing failure
        // leaves the set empty, and only the public-folder check remains.
        try {
            for (FileEntry e : listStoredFiles()) {
                existingNames.add(e.name);
            }
        } catch (Throwable ignored) {}
        // A name is free only if no listed entry has it and no file of that name exists in the
        // current public folder. With report.pdf and report(1).pdf both present, the loop returns
        // report(2).pdf.
        if (!existingNames.contains(name)) {
            boolean taken = false;
            try {
                taken = new File(getPublicDir(), name).exists();
            } catch (Throwable ignored) {}
            if (!taken) return name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext  = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; i < 1000; i++) {
            String cand = base + "(" + i + ")" + ext;
            if (!existingNames.contains(cand)) {
                boolean taken = false;
                try {
                    taken = new File(getPublicDir(), cand).exists();
                } catch (Throwable ignored) {}
                if (!taken) return cand;
            }
        }
        // Unlike the fallback in uniqueFile, the timestamp goes inside parentheses, as in
        // report(<millis>).pdf.
        return base + "(" + System.currentTimeMillis() + ")" + ext;
    }

    /**
     * 探测本机服务端口，拼出对外地址（优先 IPv4，其次 IPv6），供二维码。找不到时 null。
     */
    public static String findServerUrl() {
        int port = 47823;
        // Scans the 41 ports from 47823 to 47863 on IPv4 loopback until
        // TransferClient.fetchIdentity returns non-null. When none answers, the loop leaves port
        // one past the range, and the next line turns that into 0.
        for (; port <= 47863; port++) {
            if (TransferClient.fetchIdentity(port, "127.0.0.1") != null) break;
        }
        if (port > 47863) port = 0;
        String ipv4 = NetUtils.getRoutableIpv4();
        if (port > 0 && ipv4 != null) return "http://" + ipv4 + ":" + port;

        int port6 = 0;
        // IPv6 probing reuses the IPv4 port when one was found, and otherwise scans the same port
        // range on ::1.
        if (port <= 0) {
            for (int p = 47823; p <= 47863; p++) {
                if (TransferClient.fetchIdentity(p, "[::1]") != null) { port6 = p; break; }
            }
        } else {
            if (TransferClient.fetchIdentity(port, "[::1]") != null) port6 = port;
        }
        String ipv6 = NetUtils.getLocalIpv6();
        if (port6 > 0 && ipv6 != null) return "http://[" + ipv6 + "]:" + port6;
        if (port > 0 && ipv4 != null) return "http://" + ipv4 + ":" + port;
        if (port6 > 0 && ipv6 != null) return "http://[" + ipv6 + "]:" + port6;
        return null;
    }

    /**
     * 把一个颜色资源按 {@code name:#RRGGBB;} 追加进 css（只取 RGB，丢透明）。失败时静默跳过。
     *
     * @param ctx   用于取颜色资源
     * @param sb    目标
     * @param name  CSS 变量名（如 {@code "--wb"}）
     * @param resId 颜色资源 id
     */
    public static void appendCssColor(Context ctx, StringBuilder sb, String name, int resId) {
        try {
            int c = com.google.android.material.internal.Api23Impl.getColor(ctx.getResources(), resId);
            // Alpha is masked off, so a color 0x80336699 is written as --wb:#336699;. Any
            // exception, such as from a null context, leaves that variable out.
            sb.append(name).append(':').append(String.format("#%06X", 0xFFFFFF & c)).append(';');
        } catch (Throwable ignored) {}
    }

    /**
     * 把 src 里非空、ip 非空且 dst 里还没有的设备加进 dst。
     *
     * @param dst 目标结果
     * @param src 可能为 null
     */
    public static void addNonDuplicate(ArrayList<Device> dst, List<Device> src) {
        if (src == null) return;
        for (Device d : src) {
            if (d == null || d.ip == null) continue;
            // Duplicate detection relies on Device.equals through List.contains. The check is
            // linear for each item, so merging n devices costs on the order of n² comparisons.
            if (!dst.contains(d)) dst.add(d);
        }
    }

    /**
     * UDP 回应本机身份：包体为 {@code EZTV1|<json>}，json 含 name/ip/port/role。
     *
     * @param port  本机 HTTP 端口
     * @param name  本机设备名
     * @param role  自报角色
     * @param to    探测方的地址（它在这个端口上收回应）
     */
    public static void announcePresence(int port, String name, String role, java.net.SocketAddress to) {
        try {
            JSONObject o = new JSONObject();
            o.put("name", name);
            // The advertised ip is whatever NetUtils.getLocalAddress reports, not necessarily the
            // interface the probe arrived on.
            o.put("ip", NetUtils.getLocalAddress());
            o.put("port", port);
            o.put("role", role);
            byte[] data = ("EZTV1|" + o.toString()).getBytes("UTF-8");
            // A fresh unbound socket is used for each reply and closed in the finally block even
            // if send throws. Every error, JSON and encoding included, is only logged.
            DatagramSocket s = new DatagramSocket();
            // The beacon goes straight back to the prober; the body is "EZTV1|" followed by the
            // JSON text.
            try {
                s.send(new DatagramPacket(data, data.length, to));
            } finally {
                s.close();
            }
        } catch (Exception e) {
            Log.w("Discovery", "announce", e);
        }
    }

    /**
     * 列出已装的非系统应用（不含自身）的主 APK，按名称排序。
     */
    public static ArrayList<BoxFile> listInstalledApps(Context ctx) {
        ArrayList<BoxFile> out = new ArrayList<>();
        PackageManager pm = ctx.getPackageManager();
        // Flag 0 asks for plain ApplicationInfo. On API 30+, package visibility rules may limit
        // which apps are returned.
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;   // 跳过系统应用
            if (ai.sourceDir == null) continue;
            if (ai.packageName.equals(ctx.getPackageName())) continue;     // 不传自家
            File src = new File(ai.sourceDir);
            if (!src.isFile()) continue;
            String label = String.valueOf(pm.getApplicationLabel(ai));
            String ver = "";
            // versionName may be null, or the lookup may throw; either way the description keeps
            // only the base label.
            try { ver = pm.getPackageInfo(ai.packageName, 0).versionName; } catch (Throwable ignored) {}
            String apkDescription = "安装包" + (ver != null && !ver.isEmpty() ? " · " + ver : "");
            // For split apps only sourceDir, the base APK, is offered, and the description says
            // so.
            if (ai.splitSourceDirs != null && ai.splitSourceDirs.length > 0) {
                apkDescription = apkDescription + " · 分体应用只传主包";
            }
            long size = src.length();
            String pkg = ai.packageName;
            try {
                // The package name is URL-encoded for the query string, while BoxFile also
                // receives the raw name.
                pkg = URLEncoder.encode(pkg, "UTF-8");
            } catch (Exception ignored) {}
            String href = "/api/box/apk?pkg=" + pkg;
            out.add(new BoxFile(label, apkDescription, size, href, ai.packageName, true));
        }
        Collections.sort(out, new SortComparator(1));
        return out;
    }

    /**
     * 兜底目录：外部缓存（没有则内部缓存，再没有则 /data/local/tmp）下的 {@code incoming}。
     */
    public static File getIncomingDir() {
        Context ctx = appContext;
        File base = null;
        if (ctx != null) {
            // Order of preference: external cache, then internal cache, then a fixed path when
            // there is no context or both calls fail. The incoming subfolder is always appended.
            try { base = ctx.getExternalCacheDir(); } catch (Throwable ignored) {}
            if (base == null) {
                try { base = ctx.getCacheDir(); } catch (Throwable ignored) {}
            }
        }
        if (base == null) base = new File("/data/local/tmp");
        File dir = new File(base, "incoming");
        try {
            // A failed mkdirs is only logged. The File is returned anyway, and writeToDir tries to
            // create it again before writing.
            if (!dir.exists() && !dir.mkdirs()) {
                android.util.Log.w("FileStore", "mkdir failed: " + dir);
            }
        } catch (Throwable e) {
            android.util.Log.w("FileStore", "mkdir cache", e);
        }
        return dir;
    }

    /**
     * 本进程是否在 sdcard_rw 组（gid 1015）里，依据 /proc/self/status 的 Groups 行。
     * Android 10+ 及读不到 Groups 行时都按是处理。
     */
    public static boolean hasSdcardRwGroup() {
        if (Build.VERSION.SDK_INT >= 29) return true;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/self/status"));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("Groups:")) {
                    // The Groups line lists supplementary gids separated by whitespace. A token
                    // equal to 1015 returns true; a Groups line without it returns false.
                    String groups = line.substring(7).trim();
                    for (String g : groups.split("\\s+")) {
                        if ("1015".equals(g)) return true;
                    }
                    return false;
                }
            }
        } catch (Throwable ignored) {
        } finally {
            try { if (br != null) br.close(); } catch (Throwable ignored) {}
        }
        // With no Groups line, or on a read error, the method returns true.
        return true;
    }

    /** 静默关闭，吞掉任何异常。 */
    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Throwable ignored) {}
    }

    /** 静默关闭，吞掉任何异常。 */
    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Throwable ignored) {}
    }

    /**
     * 按修改时间倒序查询媒体库里的本地文件（只收 _data 指向的真实文件，最多 600 条），追加进 out。
     *
     * @param video 为 true 时额外读取时长
     */
    public static void collectMediaItems(SendActivity activity, Uri uri, boolean video, ArrayList<FileRecord> out) {
        String[] proj = video
                ? new String[]{"_data", "_display_name", "_size", "date_modified", "duration"}
                : new String[]{"_data", "_display_name", "_size", "date_modified"};
        Cursor c = null;
        try {
            // Rows come newest first by date_modified. The 600 cap counts everything already in
            // out, so a second call for another table only adds up to the remaining room.
            c = activity.getContentResolver().query(uri, proj, null, null, "date_modified DESC");
            if (c == null) return;
            int dataCol = c.getColumnIndex("_data");
            int nameCol = c.getColumnIndex("_display_name");
            int sizeCol = c.getColumnIndex("_size");
            int durCol = video ? c.getColumnIndex("duration") : -1;
            while (c.moveToNext() && out.size() < 600) {
                String path = dataCol >= 0 ? c.getString(dataCol) : null;
                // Rows without _data, or whose path is not an existing regular file, are skipped.
                if (path == null) continue;
                File f = new File(path);
                if (!f.isFile()) continue;
                FileRecord item = new FileRecord();
                // Display name and size come from the row when those columns exist, else from the
                // File. duration stays 0 for non-video queries.
                item.name = nameCol >= 0 ? c.getString(nameCol) : f.getName();
                item.size = sizeCol >= 0 ? c.getLong(sizeCol) : f.length();
                item.file = f;
                item.isVideo = video;
                item.duration = durCol >= 0 ? c.getLong(durCol) : 0L;
                out.add(item);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * 把 src 拷贝到 dstDir/outName（经 {@link #writeToDir}）。
     *
     * @param src     源文件
     * @param dstDir  目标目录
     * @param outName 目标文件名
     * @return 新建的文件，失败返回 null
     */
    public static File copyToDir(File src, File dstDir, String outName) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(src);
            // The input stream is owned here and closed in finally; writeToDir only reads it.
            return writeToDir(dstDir, outName, in);
        } catch (Throwable e) {
            android.util.Log.w("FileStore", "copyToDir " + outName, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * 当前保存目录（含 Download/ 前缀，供 MediaStore RELATIVE_PATH），偏好无效时为 Download/EZTV。
     */
    public static String currentRelDir() {
        try {
            String cur = NetUtils.getPrefString("recv_dir_rel", "");
            // An unset or invalid preference yields the default Download subfolder. A preference
            // of "Films" yields "Download/Films".
            String n = normalizeRelPath(cur);
            if (n != null) return n;
        } catch (Throwable e) {
            android.util.Log.w("FileStore", "currentRel", e);
        }
        return Environment.DIRECTORY_DOWNLOADS + "/EZTV";
    }

    /** 精简版主题色 CSS 变量块 {@code :root{…}}。 */
    public static String compactThemeCss(Context ctx) {
        if (ctx == null) return "";
        StringBuilder sb = new StringBuilder(512);
        sb.append(":root{");
        // Produces one line such as :root{--wb:#RRGGBB;--wt:#RRGGBB;...}. A variable whose color
        // lookup fails is omitted and the rest stay intact.
        appendCssColor(ctx, sb, "--wb", R.color.web_compact_bg);
        appendCssColor(ctx, sb, "--wt", R.color.web_compact_text);
        appendCssColor(ctx, sb, "--wm", R.color.web_compact_muted);
        appendCssColor(ctx, sb, "--wf", R.color.web_compact_field);
        appendCssColor(ctx, sb, "--wc", R.color.web_compact_card);
        appendCssColor(ctx, sb, "--wbd", R.color.web_compact_border);
        appendCssColor(ctx, sb, "--wrbd", R.color.web_compact_row_border);
        appendCssColor(ctx, sb, "--wa", R.color.web_compact_accent);
        appendCssColor(ctx, sb, "--woa", R.color.web_compact_on_accent);
        return sb.append("}").toString();
    }

    /** 取列表的快照：在列表锁内一次性拷出，免遍历时并发修改。 */
    public static ArrayList<Device> snapshotOf(List<Device> source) {
        ArrayList<Device> snap = new ArrayList<>();
        if (source == null) return snap;
        // Locks on the list object itself, which only excludes writers that synchronize on the
        // same list, such as a Collections.synchronizedList wrapper. addNonDuplicate also drops
        // null, ip-less and repeated devices from the copy.
        synchronized (source) {
            addNonDuplicate(snap, source);
            return snap;
        }
    }

    /**
     * 删一条文件记录：Android 10+ 有 URI 时先走 ContentResolver，否则/失败再删 File。
     *
     * @return 释放的字节（0 表示没删掉）
     */
    public static long deleteEntry(FileEntry e) {
        if (e == null) return 0L;
        // freed is measured before deletion, because the file length is gone afterwards. The
        // listed size is preferred; the File length is used only when that size is 0 or less.
        long freed = e.size > 0 ? e.size : (e.file != null ? e.file.length() : 0L);
        final Context ctx = appContext;
        if (Build.VERSION.SDK_INT >= 29 && !TextUtils.isEmpty(e.uri) && ctx != null) {
            try {
                int n = ctx.getContentResolver().delete(Uri.parse(e.uri), null, null);
                // A row count of zero falls through to the File delete, which covers entries whose
                // row is gone but whose file remains.
                if (n > 0) return freed;
            } catch (Throwable ex) {
                android.util.Log.w("FileStore", "delete uri " + e.name, ex);
            }
        }
        try {
            if (e.file != null && e.file.delete()) return freed;
        } catch (Throwable ex) {
            android.util.Log.w("FileStore", "delete file " + e.name, ex);
        }
        // 0 means nothing was deleted, including for entries that have neither a uri nor a file.
        return 0L;
    }

    /**
     * 给定相对目录在公有下载目录下的 File 视角；目录无效时用当前保存目录。
     */
    public static File publicDirFor(String rel) {
        try {
            // Unlike getPublicDir, this does not create the folder. An invalid rel such as "a/b"
            // falls back to the current folder.
            String n = normalizeRelPath(rel);
            if (n == null) n = currentRelDir();
            int slash = n.indexOf('/');
            String sub = slash >= 0 ? n.substring(slash + 1) : n;
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            return new File(root, sub);
        } catch (Throwable e) {
            android.util.Log.w("FileStore", "dirOf", e);
            return getPublicDir();
        }
    }

    /**
     * 列出 filesDir/apk 下已下载的非空安装包。
     */
    public static ArrayList<BoxFile> listDownloadedApks(Context ctx) {
        ArrayList<BoxFile> out = new ArrayList<>();
        File dir = new File(ctx.getFilesDir(), "apk");
        // A missing apk folder makes listFiles return null, which gives an empty list.
        File[] fs = dir.listFiles();
        if (fs == null) return out;
        Arrays.sort(fs, new androidx.constraintlayout.core.utils.ItemComparator(4));
        for (File f : fs) {
            if (!f.isFile()) continue;
            String nm = f.getName();
            // Only non-empty files ending in .apk, in any letter case, are listed. The file name
            // goes into the link URL-encoded, so "My App.apk" becomes My+App.apk.
            if (!nm.toLowerCase(java.util.Locale.US).endsWith(".apk")) continue;
            long sz = f.length();
            if (sz <= 0) continue;
            String enc;
            try {
                enc = URLEncoder.encode(nm, "UTF-8");
            } catch (Exception e) {
                enc = nm;
            }
            String href = "/api/box/local?file=" + enc;
            out.add(new BoxFile(nm, "电视已下好的安装包 · 手机扫码可下载", sz, href, null, true));
        }
        return out;
    }

    /**
     * HTML 转义（& < > ' "），null 输出 ""。
     */
    public static String escapeHtml(String s) {
        if (s == null) return "";
        // & is replaced first so the ampersands added by later replacements are not escaped again.
        // "<a&b>" becomes "&lt;a&amp;b&gt;".
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&#39;")
                .replace("\"", "&quot;");
    }

    /**
     * 逐字符转义 XML/HTML 特殊字符，null 输出 ""。
     */
    public static String escapeXmlOrEmpty(String s) {
        if (s == null) return "";
        // A single pass needs no ordering care, and the output matches escapeHtml for the same
        // input.
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * 逐字符转义 XML/HTML 特殊字符。
     *
     * @param s 原文（不可为 null）
     * @return 转义后的文本
     */
    public static String escapeXml(String s) {
        // Same mapping as escapeXmlOrEmpty, but a null argument throws NullPointerException at
        // s.length().
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * 访问 {@code host:port/api/identity} 取 identity json（超时 1.2s，响应上限 1 MiB）。
     *
     * @param port 对端端口
     * @param host 对端地址
     * @return 响应正文
     * @throws IOException 连接/读取失败或响应过大
     */
    public static String fetchIdentity(int port, String host) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + NetUtils.formatHost(host) + ":" + port + "/api/identity").openConnection();
        // Connect and read timeouts are each 1.2 s. An unreachable host costs about that long to
        // connect, and each read may wait as long again. A non-2xx status makes getInputStream
        // throw IOException.
        c.setConnectTimeout(1200);
        c.setReadTimeout(1200);
        try (InputStream is = c.getInputStream()) {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int total = 0, n;
            while ((n = is.read(buf)) > 0) {
                total += n;
                // The size check runs before the chunk is stored. A body over 1 << 20 = 1,048,576
                // bytes throws instead of growing the buffer.
                if (total > (1 << 20)) throw new IOException("对端数据异常过大");
                bao.write(buf, 0, n);
            }
            return new String(bao.toByteArray(), "UTF-8");
        } finally {
            // disconnect runs after try-with-resources has closed the stream, on error as well.
            c.disconnect();
        }
    }

    /**
     * 探一个候选地址是不是对端；是则返回 Device，否则（含本机、空响应、异常）null。
     *
     * @param port 候选端口
     * @param host 候选地址
     * @return 对端 Device 或 null
     */
    public static Device fetchPeer(int port, String host) {
        try {
            String body = fetchIdentity(port, host);
            // An empty body counts as no peer. Malformed JSON throws and is caught, returning
            // null.
            if (body.isEmpty()) return null;
            Device d = Device.fromJson(new JSONObject(body));
            String localIp = NetUtils.getLocalAddress();
            // An answer whose ip equals this device's own address is dropped, so the device never
            // lists itself. A device with a null ip is still returned.
            if (d.ip != null && d.ip.equals(localIp)) return null;
            return d;
        } catch (Throwable e) {
            android.util.Log.w("Discovery", "fetchPeer " + host + ":" + port, e);
            return null;
        }
    }

    /**
     * 把 {@link #listStoredFiles()} 的结果转成列表项。
     */
    public static ArrayList<BoxFile> listDeviceFiles() {
        ArrayList<BoxFile> out = new ArrayList<>();
        List<FileEntry> files = listStoredFiles();
        for (FileEntry f : files) {
            String nm = f.name;
            String enc = f.name;
            try {
                // The name is URL-encoded so spaces and symbols survive in the query string. The
                // last flag is false here, while the APK lists pass true.
                enc = URLEncoder.encode(enc, "UTF-8");
            } catch (Exception ignored) {}
            String href = "/api/file?name=" + enc;
            long sz = f.size;
            out.add(new BoxFile(nm, "电视上的文件", sz, href, null, false));
        }
        return out;
    }

    /**
     * 按名字取一条文件记录：先查 {@link #listStoredFiles()}，再看公开目录，最后看缓存目录。
     *
     * @param name 要查的文件名
     * @return 命中的记录，无则 null
     */
    public static FileEntry findFileEntry(String name) {
        if (TextUtils.isEmpty(name)) return null;
        try {
            for (FileEntry e : listStoredFiles()) {
                if (name.equals(e.name)) return e;
            }
        } catch (Throwable e) {
            android.util.Log.w("FileStore", "find list", e);
        }
        // Names containing a slash, backslash or NUL, or equal to . or .., are refused before
        // being joined to a folder path, so the two lookups below stay inside their folders. The
        // earlier listing search only compares names.
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0
                || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        try {
            File d = new File(getPublicDir(), name);
            // Public-folder hits are flagged true and cache hits false, as listStoredFiles flags
            // them; neither gets a uri.
            if (d.isFile() && d.canRead()) return new FileEntry(name, d.length(), d.lastModified(), null, d, true);
        } catch (Throwable ignored) {}
        try {
            File c = new File(getIncomingDir(), name);
            if (c.isFile()) return new FileEntry(name, c.length(), c.lastModified(), null, c, false);
        } catch (Throwable ignored) {}
        return null;
    }

    /** 是否已有读取媒体的权限（Android 13+ 需两项，6–12 需一项，更低默认有）。 */
    public static boolean hasStoragePermission(SendActivity activity) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < 23) return true;
        if (sdk >= 33) {
            // API 33+ needs both the image and the video read grant. The == 0 test compares
            // against PERMISSION_GRANTED, whose value is 0.
            return com.google.android.material.internal.Api23Impl.checkReadMediaImages(activity) == 0
                    && com.google.android.material.internal.Api23Impl.checkReadMediaVideo(activity) == 0;
        }
        return com.google.android.material.internal.Api23Impl.checkReadExternalStorage(activity) == 0;
    }

    /** 是否可写公开存储：Android 10+ 总是可以，6–9 看权限，更低默认可以。 */
    public static boolean canUsePublicStorage(Context ctx) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 29) return true;
        // Below 23 this returns true; on 23–28 it returns true only when the write check returns
        // 0.
        return !(sdk >= 23 && com.google.android.material.internal.Api23Impl.checkWriteExternalStorage(ctx) != 0);
    }

    /** 完整版主题色 CSS 变量块 {@code :root{…}}。 */
    public static String themeCss(Context ctx) {
        if (ctx == null) return "";
        StringBuilder sb = new StringBuilder(512);
        sb.append(":root{");
        // Same format as compactThemeCss with the full palette of 16 variables; each one is
        // skipped on its own if its color lookup fails.
        appendCssColor(ctx, sb, "--wb", R.color.web_bg);
        appendCssColor(ctx, sb, "--wt", R.color.web_text);
        appendCssColor(ctx, sb, "--wm", R.color.web_muted);
        appendCssColor(ctx, sb, "--wh", R.color.web_heading);
        appendCssColor(ctx, sb, "--wc", R.color.web_card);
        appendCssColor(ctx, sb, "--wbd", R.color.web_border);
        appendCssColor(ctx, sb, "--wib", R.color.web_input_bg);
        appendCssColor(ctx, sb, "--wa", R.color.web_accent);
        appendCssColor(ctx, sb, "--wap", R.color.web_accent_pressed);
        appendCssColor(ctx, sb, "--was", R.color.web_accent_soft);
        appendCssColor(ctx, sb, "--wab", R.color.web_accent_bg);
        appendCssColor(ctx, sb, "--woa", R.color.web_on_accent);
        appendCssColor(ctx, sb, "--wd", R.color.web_danger);
        appendCssColor(ctx, sb, "--wok", R.color.web_ok);
        appendCssColor(ctx, sb, "--we", R.color.web_error);
        appendCssColor(ctx, sb, "--wtip", R.color.web_tip);
        return sb.append("}").toString();
    }

    /**
     * 列出当前及旧保存目录里的公开文件（Android 10+ 查 MediaStore，否则直接列目录），
     * 再加上缓存目录里尚未出现过的文件（跳过隐藏、.part 与空文件）。
     */
    public static ArrayList<FileEntry> listStoredFiles() {
        ArrayList<FileEntry> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        final Context ctx = appContext;

        // The current folder is handled first, so when a name exists in both the current and an
        // old folder, the current entry is listed first. Both entries are kept; seen only affects
        // the cache pass.
        ArrayList<String> rels = new ArrayList<>();
        rels.add(currentRelDir());
        for (String old : getOldRelPaths()) rels.add(old);

        if (Build.VERSION.SDK_INT >= 29 && ctx != null) {
            for (String rel : rels) {
                Cursor c = null;
                try {
                    ContentResolver cr = ctx.getContentResolver();
                    String[] proj = {
                            MediaStore.Downloads._ID,
                            MediaStore.Downloads.DISPLAY_NAME,
                            MediaStore.Downloads.SIZE,
                            MediaStore.Downloads.DATE_MODIFIED
                    };
                    // Matches rows stored exactly under rel, under rel with a trailing slash, or
                    // in any subfolder of it. For Download/Films the arguments are Download/Films,
                    // Download/Films/ and Download/Films/%.
                    String sel = "(" + MediaStore.Downloads.RELATIVE_PATH + " = ? OR "
                            + MediaStore.Downloads.RELATIVE_PATH + " = ? OR "
                            + MediaStore.Downloads.RELATIVE_PATH + " LIKE ?)";
                    String[] args = {rel, rel + "/", rel + "/%"};
                    c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, proj, sel, args, null);
                    while (c != null && c.moveToNext()) {
                        long id = c.getLong(0);
                        String nm = c.getString(1);
                        long sz = c.getLong(2);
                        long mod = c.getLong(3);
                        // Nameless and dot-prefixed rows are skipped, matching the hidden-name
                        // rule of the other branches.
                        if (TextUtils.isEmpty(nm) || nm.startsWith(".")) continue;
                        Uri u = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                        File direct = null;
                        try {
                            // A direct File is attached when the path is readable through the File
                            // API. Its length wins over the indexed SIZE unless it is 0, in which
                            // case the row's size is used.
                            File d = new File(publicDirFor(rel), nm);
                            if (d.isFile() && d.canRead()) direct = d;
                        } catch (Throwable ignored) {}
                        long realSz = direct != null ? direct.length() : 0L;
                        if (realSz <= 0L) realSz = sz;
                        // DATE_MODIFIED is in seconds; multiplying by 1000 aligns it with the
                        // File.lastModified milliseconds used by the other branches.
                        out.add(new FileEntry(nm, realSz, mod * 1000L, u.toString(), direct, true));
                        seen.add(nm);
                    }
                } catch (Throwable e) {
                    android.util.Log.w("FileStore", "query MediaStore " + rel, e);
                } finally {
                    closeQuietly(c);
                }
            }
        } else {
            // Below API 29, or with no context, folders are listed directly. Dot names and
            // non-files are skipped, but empty files are kept here, unlike in the cache pass.
            for (String rel : rels) {
                try {
                    File dir = publicDirFor(rel);
                    File[] pubFiles = dir.listFiles();
                    if (pubFiles != null) {
                        for (File f : pubFiles) {
                            String nm = f.getName();
                            if (nm.startsWith(".") || !f.isFile()) continue;
                            out.add(new FileEntry(nm, f.length(), f.lastModified(), null, f, true));
                            seen.add(nm);
                        }
                    }
                } catch (Throwable e) {
                    android.util.Log.w("FileStore", "list public " + rel, e);
                }
            }
        }

        try {
            File inc = getIncomingDir();
            File[] fs = inc.listFiles();
            if (fs != null) {
                for (File f : fs) {
                    String nm = f.getName();
                    // Hidden names, .part names in any letter case, non-files and empty files are
                    // skipped. A cache file whose name already appeared in a public folder is left
                    // out behind that entry.
                    if (nm.startsWith(".") || nm.toLowerCase(java.util.Locale.US).endsWith(".part")) continue;
                    if (!f.isFile() || f.length() <= 0) continue;
                    if (seen.contains(nm)) continue;
                    out.add(new FileEntry(nm, f.length(), f.lastModified(), null, f, false));
                }
            }
        } catch (Throwable e) {
            android.util.Log.w("FileStore", "list cache", e);
        }

        Collections.sort(out, new SortComparator(2));
        return out;
    }

}
