/*
 * Finds clutter for a cleanup screen and removes it: package files, leftover temporary, log and
 * backup files, and empty folders. Several scanners walk app-owned directories, MediaStore
 * downloads, shared storage by File on older systems, and saved SAF trees. Each passes names
 * through classifyItem and appends ApkItem results to one shared list, which every walker caps at
 * 600. A shared seen set of "name|size" keys keeps a file found by two scanners from being listed
 * twice. inspectApkItems then reads package versions for kind 1 items. deleteItem removes a chosen
 * item according to its source, and isProtectedPath guards Android/data, Android/obb and system
 * locations throughout.
 */
package app.apps;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import app.network.NetUtils;
import app.transfer.FileStore;
import app.text.StringUtils;

/** 清理助手 —— 静态工具类 */
public abstract class CleanupScanner {

    /**
     * Matched against the end of the lowercased name, and also with ".1" appended.
     */
    public static final String[] APK_EXTENSIONS = {".apk", ".apks", ".xapk", ".dangbei"};
    /**
     * Each suffix maps to a reason in the switch inside classifyItem. A suffix added here but not
     * there gets the default reason.
     */
    public static final String[] TEMP_SUFFIXES = {".tmp", ".temp", ".part", ".parts", ".partial", ".download", ".crdownload", ".bin"};
    /**
     * Matched anywhere in the lowercased name, not only at the end.
     */
    public static final String[] PROBE_NAMES = {"probe", "speedtest", "nettest", "bandwidth"};
    public static final String[] BACKUP_SUFFIXES = {".bak", ".old"};
    /**
     * Folder names, compared in lowercase, that are never reported as empty when they sit at the
     * top level of a walk.
     */
    public static final String[] PUBLIC_DIR_NAMES = {"android", "dcim", "pictures", "movies", "music", "documents", "download", "downloads"};
    /**
     * Compared against the path without an added leading slash, so a relative path such as
     * "system/app" never matches.
     */
    public static final String[] SYSTEM_PATHS = {"/system", "/vendor", "/product", "/system_ext", "/odm", "/apex", "/data/app", "/data/app-private", "/data/data"};
    /**
     * listTreeChildren reads these columns by position: 0 id, 1 name, 2 size, 3 modified time, 4
     * MIME type.
     */
    public static final String[] TREE_PROJECTION = {"document_id", "_display_name", "_size", "last_modified", "mime_type"};

    /**
     * Paths are lowercased and backslashes become slashes, so matching ignores case and separator
     * style.
     */
    public static boolean isProtectedPath(String path) {
        // Null or empty input counts as unprotected. This lets MediaStore rows with no path
        // through the check.
        if (path == null || path.length() == 0) {
            return false;
        }
        // A leading "/" is added so relative paths such as "Android/data/x" still match the
        // Android/data and Android/obb checks; ':' counts as a separator so SAF ids such as
        // "primary:Android/data/x" match too.
        String lowerCase = "/" + path.replace('\\', '/').replace(':', '/').toLowerCase();
        // This is a contains test, so depth does not matter: "Download/Android/data/x" becomes
        // "/download/android/data/x" and matches.
        if (lowerCase.contains("/android/data") || lowerCase.contains("/android/obb")) {
            return true;
        }
        // No "/" is added here, so system prefixes match only absolute paths that start with them,
        // either exactly or followed by "/".
        String lowerPath = path.replace('\\', '/').toLowerCase();
        for (String systemPath : SYSTEM_PATHS) {
            // Example: "/system" and "/system/app/x" match; "/systemx" does not.
            if (lowerPath.startsWith(systemPath + "/") || lowerPath.equals(systemPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读取安装包信息并与已安装版本比较；没有路径的包先复制到缓存目录再解析（数量和总大小有上限）
     */
    public static void inspectApkItems(Context context, ArrayList items) {
        PackageManager packageManager = context.getPackageManager();
        // Copy limits: at most 12 copies, 300 MiB in total (314572800 = 300 * 1024 * 1024) and 150
        // MiB per package (157286400 = 150 * 1024 * 1024).
        int probesLeft = 12;
        long probeBudget = 314572800L;
        // Items other than kind 1 are skipped here, but every item in the list is still marked
        // inspected at the end.
        for (ApkItem item : (ArrayList<ApkItem>) items) {
            if (item.type != 1) {
                continue;
            }
            // Parsing from a path is tried first. A copy through the uri is made only when that
            // gives no result.
            PackageInfo archiveInfo = null;
            if (item.path != null) {
                try {
                    // Parsing can throw on damaged archives, so any Throwable counts as
                    // unreadable.
                    archiveInfo = packageManager.getPackageArchiveInfo(item.path, 0);
                } catch (Throwable e) {
                    archiveInfo = null;
                }
            }
            // Only items that have a uri, no parsed info yet and a positive declared size that
            // fits both limits get copied.
            if (archiveInfo == null && item.uri != null && probesLeft > 0
                    && item.size > 0L && item.size <= probeBudget && item.size <= 157286400L) {
                probesLeft--;
                // The budget is charged with the declared size before copying. A copy that later
                // fails or is cut off still uses up its share.
                probeBudget -= item.size;
                // The nanoTime name keeps copies from colliding. walkAppDirs skips
                // "cleanup_probe_" files, so a leftover copy is never offered for cleanup.
                File probeFile = new File(context.getCacheDir(), "cleanup_probe_" + System.nanoTime() + ".apk");
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = context.getContentResolver().openInputStream(item.uri);
                    // If openInputStream returns null, the copy is skipped and the item ends as
                    // status 4.
                    if (in != null) {
                        out = new FileOutputStream(probeFile);
                        byte[] buffer = new byte[32768];
                        long total = 0L;
                        boolean tooLarge = false;
                        int read;
                        // A read that returns 0 also ends the loop, the same as end of stream.
                        while ((read = in.read(buffer)) > 0) {
                            total += read;
                            // The byte count is checked against the real stream, not the declared
                            // size. A stream longer than 150 MiB is abandoned and never parsed.
                            if (total > 157286400L) {
                                tooLarge = true;
                                break;
                            }
                            out.write(buffer, 0, read);
                        }
                        // A copy that was cut off is never parsed, so archiveInfo stays null and
                        // the item becomes status 4 below.
                        if (!tooLarge) {
                            out.flush();
                            // The copy is parsed while it still exists; the finally block deletes
                            // it afterwards.
                            archiveInfo = packageManager.getPackageArchiveInfo(probeFile.getAbsolutePath(), 0);
                        }
                    }
                } catch (Throwable e) {
                    Log.w("CleanupScanner", "probe", e);
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                    // The copy is removed whether parsing succeeded, failed or was cut off.
                    probeFile.delete();
                }
            }
            // Status 4 means the package could be read neither by path nor by copy.
            if (archiveInfo == null || archiveInfo.packageName == null) {
                item.status = 4;
                continue;
            }
            // detail holds the package name, which is then looked up among the installed packages.
            item.detail = archiveInfo.packageName;
            // A null versionName becomes "" so the empty-name label below can replace it.
            String versionName = archiveInfo.versionName == null ? "" : archiveInfo.versionName;
            item.versionName = versionName;
            item.versionCode = archiveInfo.versionCode;
            // An empty versionName with a positive code shows as a label, e.g. code 42 becomes
            // "版本号 42".
            if (versionName.length() == 0 && item.versionCode > 0) {
                item.versionName = "版本号 " + item.versionCode;
            }
            // For a package that is not installed, the caught NameNotFoundException leaves
            // installed null, and the item gets status 3.
            PackageInfo installed = null;
            try {
                installed = packageManager.getPackageInfo(item.detail, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (installed == null) {
                item.status = 3;
                continue;
            }
            String installedVersionName = installed.versionName == null ? "" : installed.versionName;
            item.tvVersionName = installedVersionName;
            if (installedVersionName.length() == 0 && installed.versionCode > 0) {
                item.tvVersionName = "版本号 " + installed.versionCode;
            }
            // Status 0 follows from equal version codes alone; different version names are
            // ignored.
            if (item.versionCode == installed.versionCode) {
                item.status = 0;
                continue;
            }
            // The gap is an absolute value; status carries the direction. Status 1 means the file
            // is older than the installed app, and 2 means newer.
            int gap = Math.abs(installed.versionCode - item.versionCode);
            item.status = item.versionCode < installed.versionCode ? 1 : 2;
            // The gap is kept only from 1 to 9. Installed 105 and item 100 give status 1 and gap
            // 5. Installed 120 and item 100 give gap 0.
            item.versionGap = gap >= 1 && gap <= 9 ? gap : 0;
        }
        // Every item is flagged, including non-packages and unreadable ones, so the flag marks
        // that a pass ran, not that data was found.
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            ((ApkItem) iterator.next()).inspected = true;
        }
    }

    /**
     * Any error from close is swallowed so that finally blocks never throw; a null argument is
     * ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Lists MediaStore downloads newest first, classifies each new one and appends it to items,
     * using the seen set shared with the other scanners.
     */
    public static void scanMediaDownloads(Context context, ArrayList items, HashSet seen) {
        // MediaStore.Downloads exists only from API 29 on. Older devices are covered by
        // walkShared.
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        // _data is requested as a file path for protected-path checks and for the failure report
        // in deleteItem.
        String[] projection = new String[]{"_id", "_display_name", "size", "date_modified", "_data"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, null, null, "date_modified DESC");
            if (cursor == null) {
                return;
            }
            int idIndex = cursor.getColumnIndex("_id");
            int nameIndex = cursor.getColumnIndex("_display_name");
            int sizeIndex = cursor.getColumnIndex("size");
            int modifiedIndex = cursor.getColumnIndex("date_modified");
            int dataIndex = cursor.getColumnIndex("_data");
            // Stops once the shared list holds 600 items. The same cap is used by every scanner.
            while (cursor.moveToNext() && items.size() < 600) {
                String name = cursor.getString(nameIndex);
                // A null size becomes 0, so the seen key is then "name|0".
                long size = cursor.isNull(sizeIndex) ? 0L : cursor.getLong(sizeIndex);
                // date_modified is in seconds. It is converted to milliseconds because
                // classifyItem compares it with currentTimeMillis.
                long lastModified = cursor.isNull(modifiedIndex) ? 0L : cursor.getLong(modifiedIndex) * 1000L;
                // The "name|size" key is recorded before classifying, so a file is judged only
                // once across all scanners sharing this set, even if it is rejected.
                if (seen.add(name + "|" + size)) {
                    Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(idIndex));
                    // _data may be missing from the cursor (index -1) or null. The path is then
                    // null and only the uri identifies the item.
                    String path = dataIndex >= 0 && !cursor.isNull(dataIndex) ? cursor.getString(dataIndex) : null;
                    // Source 1 marks a MediaStore item, which is later deleted through its uri by
                    // the content resolver.
                    ApkItem item = classifyItem(name, path, uri, size, lastModified, 1);
                    // isProtectedPath returns false for a null path, so rows known only by uri are
                    // kept.
                    if (item != null && !isProtectedPath(path)) {
                        items.add(item);
                    }
                }
            }
        } catch (Throwable e) {
            // Any error during the query or the row loop ends this source only; items already
            // added stay in the list.
            Log.w("CleanupScanner", "media", e);
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Entry point for one SAF tree: it checks the root, lists the root's children and hands them
     * to walkTree at depth 0 with an empty relative path.
     */
    public static void scanTree(Context context, Uri treeUri, String documentId, ArrayList items, HashSet seen, HashSet visited, boolean dirsOnly) {
        ArrayList children;
        // visited stops a document ID from being listed twice. If listing fails (null), the whole
        // tree is skipped.
        if (documentId == null || items.size() >= 600 || !visited.add(documentId) || (children = listTreeChildren(context, treeUri, documentId)) == null) {
            return;
        }
        // Because the relative path starts empty, walkTree checks names relative to the tree root.
        walkTree(context, treeUri, children, "", items, seen, visited, 0, dirsOnly);
    }

    /**
     * Tries one deletion and adds the outcome to stats. Success adds freed bytes and a
     * per-category count. Failure adds a blocked count, the first example and, for MediaStore
     * items, the uri for consent.
     */
    public static void deleteItem(Context context, ApkItem item, CleanupStats stats) {
        boolean deleted;
        try {
            deleted = deleteItemFile(context, item);
        } catch (SecurityException e) {
            Log.w("CleanupScanner", "delete needs consent", e);
            deleted = false;
        } catch (Throwable e) {
            Log.w("CleanupScanner", "delete", e);
            deleted = false;
        }
        // Negative sizes add nothing to freedBytes.
        long size = item.size;
        if (deleted) {
            stats.freedBytes += Math.max(0L, size);
            // Any getCategory result other than 1 or 2 is counted as an empty folder.
            switch (item.getCategory()) {
                case 1:
                    ++stats.apkCount;
                    break;
                case 2:
                    ++stats.tempCount;
                    break;
                default:
                    ++stats.emptyDirCount;
            }
            return;
        }

        // Every failure is counted, including refused protected paths and folders that are not
        // empty.
        ++stats.blockedCount;
        // Only the first failure's name and path are kept. Later failures only raise blockedCount.
        if (stats.blockedExample.length() == 0 && item.name != null) {
            stats.blockedExample = item.name;
        }
        if (stats.blockedDetail.length() == 0) {
            // If the first failure has neither a path nor a uri, the detail stays empty, and a
            // later failure can fill it.
            stats.blockedDetail = item.path != null ? item.path : (item.uri != null ? item.uri.toString() : "");
        }
        Log.w("CleanupScanner", "delete failed: name=" + item.name + " path=" + item.path + " uri=" + item.uri + " source=" + item.locationType + " kind=" + item.type + " size=" + size);
        // MediaStore 条目删除失败时记录下来，交给调用方申请用户授权
        if (item.uri != null && item.locationType == 1) {
            // Only source 1 uris are collected here; SAF and File failures are counted but not
            // offered for consent.
            stats.mediaUris.add(item.uri);
        }
    }

    /**
     * Sources: 0 = app-owned File, 1 = MediaStore uri, 2 = SAF document, 3 = shared-storage File.
     * Directories are removed only when empty.
     */
    public static boolean deleteItemFile(Context context, ApkItem item) {
        String path = item.path;
        int source = item.locationType;
        // Source 0 items may be deleted only below the app's external files, external cache or
        // internal cache directory.
        if (source == 0) {
            if (path == null) {
                return false;
            }
            // Canonical paths resolve symlinks and "..", so the own-directory prefix check below
            // compares real locations. If resolution fails the path stays "" and deletion is
            // refused.
            String canonical = "";
            try {
                // Example: ".../files/../cache/x" resolves into the cache directory and is judged
                // against that directory.
                canonical = new File(path).getCanonicalPath();
            } catch (Throwable e) {
            }
            if (canonical.length() == 0) {
                return false;
            }
            // An own directory that is missing or cannot be resolved becomes "", and the loop
            // below skips it.
            File externalFilesDir = context.getExternalFilesDir(null);
            String externalFilesPath;
            if (externalFilesDir != null) {
                try {
                    externalFilesPath = externalFilesDir.getCanonicalPath();
                } catch (Throwable e) {
                    externalFilesPath = "";
                }
            } else {
                externalFilesPath = "";
            }
            File externalCacheDir = context.getExternalCacheDir();
            String externalCachePath;
            if (externalCacheDir != null) {
                try {
                    externalCachePath = externalCacheDir.getCanonicalPath();
                } catch (Throwable e) {
                    externalCachePath = "";
                }
            } else {
                externalCachePath = "";
            }
            File cacheDir = context.getCacheDir();
            String cachePath = "";
            if (cacheDir != null) {
                try {
                    cachePath = cacheDir.getCanonicalPath();
                } catch (Throwable e) {
                }
            }
            // 只允许删除本应用自己目录下的内容
            String[] ownDirs = new String[]{externalFilesPath, externalCachePath, cachePath};
            for (String ownDir : ownDirs) {
                // Requiring a longer path than the own directory keeps the own directory itself
                // from being deleted.
                if (ownDir.length() > 0 && canonical.length() > ownDir.length() && canonical.startsWith(ownDir)) {
                    File file = new File(path);
                    // Folders here follow the same empty-only rule, so a kind 4 item that has
                    // gained files since the scan is refused.
                    if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        // A directory that cannot be listed (null) or has entries is left alone.
                        // Only empty folders reported by the scan are removed.
                        if (files == null || files.length > 0) {
                            return false;
                        }
                        try {
                            return file.delete();
                        } catch (SecurityException e) {
                            return false;
                        }
                    }
                    // A plain file goes through deleteRecursively, which also returns true when
                    // the file is already gone.
                    return deleteRecursively(file);
                }
            }
            return false;
        }

        // Every source other than 0 needs a uri, so a missing uri fails before the source is
        // checked.
        Uri uri = item.uri;
        if (uri == null) {
            return false;
        }
        if (source == 2) {
            String documentId = null;
            try {
                // If getDocumentId throws, documentId stays null, and isProtectedPath returns
                // false for null.
                documentId = DocumentsContract.getDocumentId(uri);
            } catch (Throwable e) {
            }
            // The document ID is passed through the same protected-path rules as file paths.
            if (isProtectedPath(documentId)) {
                return false;
            }
            try {
                // The result of deleteDocument is returned directly; any exception is logged and
                // becomes false.
                return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            } catch (Throwable e) {
                Log.w("CleanupScanner", "delete saf", e);
                return false;
            }
        }

        // Source 3 uses the same empty-only rule for folders as source 0, but it checks
        // isProtectedPath instead of an own-directory prefix.
        if (source == 3) {
            if (path == null) {
                return false;
            }
            if (isProtectedPath(path)) {
                return false;
            }
            File file = new File(path);
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null || files.length > 0) {
                    return false;
                }
                try {
                    return file.delete();
                } catch (SecurityException e) {
                    return false;
                }
            }
            return deleteRecursively(file);
        }

        // path is null for MediaStore rows without _data, and then this check passes.
        if (isProtectedPath(path)) {
            return false;
        }
        // Source 1 and any other value end here. A SecurityException thrown by the resolver
        // reaches deleteItem, which records the uri for user consent.
        return context.getContentResolver().delete(uri, null, null) > 0;
    }

    /**
     * 递归删除文件或目录（包括其中的内容）
     */
    public static boolean deleteRecursively(File file) {
        // A missing file counts as deleted.
        if (file == null || !file.exists()) {
            return true;
        }
        // Failures on children are ignored. The result is decided by the last delete, which fails
        // while anything is left inside.
        if (file.isDirectory()) {
            // A folder that cannot be listed gives null; no children are tried, and the final
            // delete fails if the folder still has contents.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }

        try {
            // Example: in a folder with three children where one cannot be deleted, two are
            // removed, the one remains, and this delete returns false.
            return file.delete();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * 按文件名判断类型：安装包返回 kind 1，可清理的临时/日志/备份文件返回 kind 2 并附原因，其余返回 null
     */
    public static ApkItem classifyItem(String name, String path, Uri uri, long size, long lastModified, int source) {
        String reason = null;
        // A null name becomes "", which matches no group, so the method returns null.
        String lowerCase = name == null ? "" : name.toLowerCase();
        for (String extension : APK_EXTENSIONS) {
            // A ".1" suffix catches repeated downloads such as "app.apk.1". Package extensions are
            // checked first, so they are never treated as junk.
            if (lowerCase.endsWith(extension) || lowerCase.endsWith(extension + ".1")) {
                // Kind 1 items carry no reason; originalName is set only for kind 2.
                return new ApkItem(name, path, uri, size, lastModified, 1, source);
            }
        }
        // matched, not reason, guards the later groups: each group is tried only when no earlier
        // group hit.
        boolean matched = false;
        // Probe names match anywhere in the name and win over suffixes, so "speedtest.log" gets
        // the probe reason.
        for (String probeName : PROBE_NAMES) {
            if (lowerCase.contains(probeName)) {
                reason = "测速探测留下的临时文件";
                matched = true;
                break;
            }
        }
        if (!matched) {
            // Example: "movie.mp4.part" gets the unfinished-download reason, and "cache.tmp" gets
            // the default temporary-file reason.
            for (String tempType : TEMP_SUFFIXES) {
                if (!lowerCase.endsWith(tempType)) {
                    continue;
                }
                switch (tempType) {
                    case ".download":
                    case ".crdownload":
                    case ".part":
                    case ".parts":
                    case ".partial":
                        reason = "下载没下完的半截文件";
                        break;
                    case ".bin":
                        reason = "程序跑一半留下的临时数据";
                        break;
                    default:
                        reason = "用完没删的临时文件";
                        break;
                }
                matched = true;
                break;
            }
        }
        if (!matched) {
            // A ".log" file is never checked against backup suffixes. A log that is recent or has
            // no date (0) is kept.
            if (lowerCase.endsWith(".log")) {
                // 超过 7 天的日志
                if (lastModified > 0 && System.currentTimeMillis() - lastModified > 604800000L) {
                    // 604800000 ms is 7 × 24 × 3600 × 1000. A log modified 8 days ago gets here;
                    // one modified 6 days ago does not, and the method returns null.
                    reason = "过期很久的日志文件";
                }
            } else {
                // Example: "settings.bak" and "db.old" become backup items, but "old.txt" does
                // not, because only the end of the name is checked.
                for (String backupSuffix : BACKUP_SUFFIXES) {
                    if (lowerCase.endsWith(backupSuffix)) {
                        reason = "以前的旧备份文件";
                        break;
                    }
                }
            }
        }
        if (reason == null) {
            return null;
        }
        // The reason text is stored in originalName of the kind 2 item; size and date pass through
        // unchanged.
        ApkItem apkItem = new ApkItem(name, path, uri, size, lastModified, 2, source);
        apkItem.originalName = reason;
        return apkItem;
    }

    public static boolean containsNoMediaFile(File[] folderFiles) {
        // The array must not be null. Callers check it before calling.
        for (File file : folderFiles) {
            // A directory named .nomedia does not count; only a file with that name does.
            if (!file.isDirectory() && ".nomedia".equalsIgnoreCase(file.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断目录名是否是公共目录（不应该删除）
     */
    public static boolean isPublicDirName(String dirName) {
        if (dirName == null) {
            return false;
        }
        String lowerCase = dirName.toLowerCase();
        for (String publicDir : PUBLIC_DIR_NAMES) {
            // Only exact names match: "download" matches, but "download2" does not.
            if (publicDir.equals(lowerCase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queries the children of one SAF folder through the tree uri and returns them as TreeEntry
     * rows, or null if the query fails.
     */
    public static ArrayList listTreeChildren(Context context, Uri treeUri, String documentId) {
        ArrayList children = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId), TREE_PROJECTION, null, null, null);
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                TreeEntry child = new TreeEntry();
                // Column positions follow the order of TREE_PROJECTION, so both must change
                // together.
                child.documentId = cursor.getString(0);
                child.displayName = cursor.getString(1);
                // A null size or date becomes 0. A zero date keeps a .log file from ever being
                // classified as old.
                child.size = cursor.isNull(2) ? 0L : cursor.getLong(2);
                child.lastModified = cursor.isNull(3) ? 0L : cursor.getLong(3);
                // Only the SAF directory MIME type marks a folder; every other type, including
                // null, is treated as a file.
                child.isDirectory = "vnd.android.document/directory".equals(cursor.getString(4));
                // Rows without an ID or display name are dropped.
                if (child.documentId != null && child.displayName != null) {
                    children.add(child);
                }
            }
        } catch (Throwable e) {
            Log.w("CleanupScanner", "tree", e);
            // null means the listing failed. An empty list means an empty folder, and callers
            // treat the two differently.
            return null;
        } finally {
            closeQuietly(cursor);
        }
        return children;
    }

    /**
     * Collects empty folders from every source into a new list. The local seen set is shared by
     * walkShared and every SAF tree.
     */
    public static ArrayList<ApkItem> scanEmpties(Context context) {
        ArrayList<ApkItem> items = new ArrayList<>();
        HashSet seen = new HashSet<>();
        try {
            // dirsOnly is true everywhere here, so only empty folders (kind 4) are collected.
            walkAppDirs(context.getExternalFilesDir(null), "", items, 0, true);
            walkAppDirs(context.getExternalCacheDir(), "", items, 0, true);
            walkAppDirs(context.getCacheDir(), "", items, 0, true);
            walkShared(context, items, seen, true);
            for (Uri treeUri : (ArrayList<Uri>) loadSafTreeUris()) {
                try {
                    // Each tree gets a new visited set but shares seen. A failing tree is logged
                    // and the rest still run.
                    scanTree(context, treeUri, DocumentsContract.getTreeDocumentId(treeUri), items, seen, new HashSet<>(), true);
                } catch (Throwable e) {
                    Log.w("CleanupScanner", "tree root", e);
                }
            }
        } catch (Throwable e) {
            // A failure outside a single tree ends collection, but what was found so far is still
            // sorted and returned.
            Log.w("CleanupScanner", "scanEmpties", e);
        }
        Collections.sort(items, new androidx.constraintlayout.core.utils.ItemComparator(2));
        return items;
    }

    public static ArrayList<Uri> loadSafTreeUris() {
        ArrayList<Uri> uris = new ArrayList<>();
        // Reads the saved trees from the cleanup_saf_trees preference, with "" as the default; an
        // empty value gives an empty list.
        String saved = NetUtils.getPrefString("cleanup_saf_trees", "");
        if (saved != null && saved.length() != 0) {
            // Stored as one tree uri per line. Blank lines are skipped.
            for (String line : saved.split("\n")) {
                if (line.length() > 0) {
                    uris.add(Uri.parse(line));
                }
            }
        }
        return uris;
    }

    /**
     * Walks an app-owned directory for empty folders (kind 4, source 0) and, unless dirsOnly is
     * set, classified files. It takes no seen set, so these files are never checked for
     * duplicates.
     */
    public static void walkAppDirs(File file, String relDir, ArrayList items, int depth, boolean dirsOnly) {
        // Depth 0 to 4 is walked, five levels in total.
        if (file == null || !file.isDirectory() || depth > 4 || items.size() >= 600) {
            return;
        }
        // A folder that cannot be listed yields nothing; it is not treated as empty.
        File[] listFiles = file.listFiles();
        if (listFiles == null) {
            return;
        }
        for (File childFile : listFiles) {
            if (items.size() >= 600) {
                return;
            }
            String name = relDir.length() == 0 ? childFile.getName() : StringUtils.startWithSeparator(relDir, "/").append(childFile.getName()).toString();
            // Relative names are checked, so folders such as Android/data below this root are
            // skipped.
            if (!isProtectedPath(name)) {
                if (childFile.isDirectory()) {
                    File[] grandChildFiles = childFile.listFiles();
                    // A folder holding .nomedia is skipped along with everything below it.
                    if (grandChildFiles != null && !containsNoMediaFile(grandChildFiles)) {
                        // An empty child is reported even at depth 4, but a non-empty child there
                        // leads to a call at depth 5, which returns at once.
                        if (grandChildFiles.length == 0) {
                            // 空文件夹；顶层的公共目录不算
                            if (depth != 0 || !isPublicDirName(childFile.getName())) {
                                ApkItem apkItem = new ApkItem(childFile.getName(), childFile.getAbsolutePath(), null, 0L, childFile.lastModified(), 4, 0);
                                items.add(apkItem);
                            }
                        } else {
                            // 有文件，继续遍历
                            walkAppDirs(childFile, name, items, depth + 1, dirsOnly);
                        }
                    }
                } else if (!dirsOnly && !"crash.log".equals(childFile.getName()) && !childFile.getName().startsWith("cleanup_probe_")) {
                    // crash.log, matched by exact name, and cleanup_probe_ copies never reach
                    // here, so they are never offered even when they are old. Source 0 items are
                    // later deleted only if their canonical path lies under an own directory.
                    ApkItem fileItem = classifyItem(childFile.getName(), childFile.getAbsolutePath(), null, childFile.length(), childFile.lastModified(), 0);
                    if (fileItem != null) {
                        items.add(fileItem);
                    }
                }
            }
        }
    }

    /**
     * Recursive SAF walker. Each directory child is listed once more to decide whether to skip it
     * (.nomedia), report it as empty (kind 4, source 2) or descend, using the entries just listed
     * as the next children.
     */
    public static void walkTree(Context context, Uri treeUri, ArrayList children, String relDir, ArrayList items, HashSet seen, HashSet visited, int depth, boolean dirsOnly) {
        if (depth > 4 || items.size() >= 600) {
            return;
        }
        nextChild:
        for (TreeEntry child : (ArrayList<TreeEntry>) children) {
            if (items.size() >= 600) {
                return;
            }
            // relPath is built from display names, so protected checks see paths such as
            // "Android/data" relative to the tree root.
            String relPath = relDir.length() == 0 ? child.displayName : StringUtils.startWithSeparator(relDir, "/").append(child.displayName).toString();
            if (isProtectedPath(relPath)) {
                continue;
            }
            if (!child.isDirectory) {
                // In dirsOnly mode files are ignored. Otherwise duplicates by name and size are
                // skipped.
                if (dirsOnly || !seen.add(child.displayName + "|" + child.size)) {
                    continue;
                }
                // SAF items have no file path. They are deleted through the document uri.
                ApkItem item = classifyItem(child.displayName, null, DocumentsContract.buildDocumentUriUsingTree(treeUri, child.documentId), child.size, child.lastModified, 2);
                if (item != null) {
                    items.add(item);
                }
                continue;
            }
            // A folder whose listing fails is skipped, not reported as empty, because null and an
            // empty list mean different things.
            ArrayList grandChildren = listTreeChildren(context, treeUri, child.documentId);
            if (grandChildren == null) {
                continue;
            }
            // 含 .nomedia 的目录整个跳过
            for (TreeEntry grandChild : (ArrayList<TreeEntry>) grandChildren) {
                if (!grandChild.isDirectory && ".nomedia".equalsIgnoreCase(grandChild.displayName)) {
                    continue nextChild;
                }
            }
            if (grandChildren.isEmpty()) {
                if (depth == 0 && isPublicDirName(child.displayName)) {
                    continue;
                }
                // Empty SAF folders have no file path; they are deleted through this document uri.
                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, child.documentId);
                items.add(new ApkItem(child.displayName, null, documentUri, 0L, child.lastModified, 4, 2));
                continue;
            }
            // visited is checked only before descending, so a non-empty folder reachable twice is
            // walked once.
            if (!visited.add(child.documentId)) {
                continue;
            }
            // The grandchildren already listed are passed down, so each folder is queried once per
            // visit.
            walkTree(context, treeUri, grandChildren, relPath, items, seen, visited, depth + 1, dirsOnly);
        }
    }

    /**
     * File-based scan of shared storage for API levels below 29. It runs only when
     * FileStore.hasSdcardRwGroup returns true and a storage permission is granted.
     */
    public static void walkShared(Context context, ArrayList items, HashSet seen, boolean dirsOnly) {
        // From API 29 on, shared storage is reached through MediaStore and SAF instead.
        if (Build.VERSION.SDK_INT >= 29) {
            return;
        }

        if (context == null) {
            return;
        }

        if (!FileStore.hasSdcardRwGroup()) {
            Log.i("CleanupScanner", "walkShared: 本机 File 直删公共目录不可用（无 sdcard_rw 组），跳过，改走 SAF");
            return;
        }

        try {
            // 0 is PERMISSION_GRANTED. The scan is skipped only when both read and write are
            // denied.
            if (ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") != 0
                    && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                Log.w("CleanupScanner", "walkShared: 没有存储权限，跳过共享目录扫描");
                return;
            }
        } catch (Throwable e) {
            // If the permission check itself throws, the scan ends without logging.
            return;
        }

        // The Download folder is walked on its own only when its absolute path differs from the
        // storage root.
        File storageRoot = Environment.getExternalStorageDirectory();
        if (storageRoot != null && storageRoot.isDirectory()) {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Download is walked first so its items come before the 600 cap. Files met again in
            // the root walk are dropped by seen.
            if (downloadDir != null && downloadDir.isDirectory() && !downloadDir.getAbsolutePath().equals(storageRoot.getAbsolutePath())) {
                walkSharedDir(downloadDir, "Download", items, seen, 0, dirsOnly);
            }
            walkSharedDir(storageRoot, "", items, seen, 0, dirsOnly);
        }
    }

    /**
     * Walks shared storage by File. It reports empty folders as kind 4 with source 3 and, unless
     * dirsOnly is set, classified files that are not hidden. Both kinds go through seen. file must
     * be non-null.
     */
    public static void walkSharedDir(File file, String relDir, ArrayList items, HashSet seen, int depth, boolean dirsOnly) {
        ApkItem apkItem;
        if (!file.isDirectory() || depth > 4 || items.size() >= 600) {
            return;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (items.size() >= 600) {
                return;
            }
            String relPath;
            if (relDir.length() == 0) {
                relPath = child.getName();
            } else {
                relPath = StringUtils.startWithSeparator(relDir, "/").append(child.getName()).toString();
            }
            // With relDir "Download", checked names look like "Download/x"; the root walk gives
            // "Android/data" for the protected folder itself.
            if (isProtectedPath(relPath)) {
                continue;
            }
            if (child.isDirectory()) {
                File[] subChildren = child.listFiles();
                // Folders that cannot be listed or that hold .nomedia are skipped, along with
                // everything beneath them.
                if (subChildren == null || containsNoMediaFile(subChildren)) {
                    continue;
                }
                // Folder keys in seen are absolute paths, while file keys are "name|size", so the
                // two kinds of key cannot collide.
                if (subChildren.length == 0) {
                    // seen also holds empty folders, so one met again in the root walk is not
                    // listed twice.
                    if ((depth != 0 || !isPublicDirName(child.getName())) && seen.add(child.getAbsolutePath())) {
                        items.add(new ApkItem(child.getName(), child.getAbsolutePath(), null, 0L, child.lastModified(), 4, 3));
                    }
                } else {
                    walkSharedDir(child, relPath, items, seen, depth + 1, dirsOnly);
                }
            } else if (!dirsOnly) {
                String childName = child.getName();
                // Hidden files starting with "." are never classified.
                if (childName != null && !childName.startsWith(".")) {
                    // Hidden files such as ".thumbs.tmp" are never classified, even when their
                    // suffix would match.
                    long childSize = child.length();
                    // This is the same key as in the MediaStore and SAF scans: "a.apk|1024" added
                    // here blocks any other 1024-byte file named a.apk found later.
                    if (!seen.add(childName + "|" + childSize)) {
                        continue;
                    }
                    apkItem = classifyItem(childName, child.getAbsolutePath(), null, childSize, child.lastModified(), 3);
                    if (apkItem != null) {
                        items.add(apkItem);
                    }
                }
            }
        }
    }

}
