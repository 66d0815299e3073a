/*
 * Tests the cleaner screen that scans for leftover APKs, temporary files and empty folders. It
 * scans both under the app's external files dir and in a document tree the user grants. Setup
 * writes three files, each its name's length times 300 bytes, plus one empty folder. scanned opens
 * the screen from its card, presses rescan and waits on the scanning flag. Deletes go through a
 * confirm dialog and are followed by a rescan, which confirmDelete waits out. TreeProvider serves
 * the granted tree from a static map.
 */
package com.quavolix.partner.tools;

import static com.quavolix.partner.tools.ToolsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import app.apps.CleanupScanner;
import app.network.NetUtils;

@RunWith(RobolectricTestRunner.class)
public class ApkCleanerActivityTest {
    private File root;

    @Before
    public void files() throws IOException {
        root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Sizes are name length times 300: old.apk 2100, video.part 3000 and nest/left.tmp 3900.
        // Under the size sort, left.tmp comes first.
        for (String name : new String[]{"old.apk", "video.part", "nest/left.tmp"}) {
            File f = new File(root, name);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[name.length() * 300]);
            }
        }
        // mkdirs returns false when the folder already exists, so this also fails on a leftover
        // folder.
        assertTrue(new File(root, "emptyA").mkdirs());
    }

    private static ApkCleanerActivity scanned() {
        ApkCleanerActivity a = openFromCard(R.id.cardApkClean, ApkCleanerActivity.class);
        // Opening does not scan by itself; entries stay empty until rescan is pressed.
        assertTrue(a.entries.isEmpty());
        a.findViewById(R.id.btn_rescan).performClick();
        waitFor(() -> !a.scanning);
        return a;
    }

    /** Delete selected, confirm, and wait for the delete and the rescan after it. */
    private static void confirmDelete(ApkCleanerActivity a) {
        a.findViewById(R.id.btn_clean_selected).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !a.cleaning && !a.scanning);
    }

    @Test
    public void scanToggleSelectAllAndDeleteInPhases() {
        ApkCleanerActivity a = scanned();
        // One APK, two temp files (video.part and left.tmp) and one empty folder, emptyA. "nest"
        // is not empty yet because left.tmp is still in it.
        assertTrue(text(a, R.id.text_summary).startsWith("安装包 1 个 · 临时文件 2 个 · 空文件夹 1 个\n已勾 0 项"));
        RecyclerView list = a.findViewById(R.id.list_apk);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("nest/left.tmp".length() * 300, a.entries.get(0).size);
        // A click toggles the row's check, and a second click clears it. With nothing checked,
        // clean only toasts.
        row(list, 0).performClick();
        assertTrue(text(a, R.id.text_summary).contains("已勾 1 项"));
        row(list, 0).performClick();
        assertFalse(a.entries.get(0).checked);
        a.findViewById(R.id.btn_clean_selected).performClick();
        assertTrue(toasted("先勾选要清理的项目"));

        a.findViewById(R.id.btn_select_all).performClick();
        assertTrue(toasted("已勾上 4 项"));
        confirmDelete(a);
        // APKs, then temp files, then empty folders; "nest" only became empty once its temp file
        // went, and a later round removed it.
        assertArrayEquals(new String[0], root.list());
        // Four checked entries give five deletions: one APK, two temp files and two folders,
        // "nest" being added by the later round.
        assertTrue(toasted("清掉 5 项"));
        assertTrue(toasted("安装包 1 个、临时文件 2 个、空文件夹 2 个（其中 1 个是删完临时文件后新变空的）"));
        assertEquals("没找到多余的安装包、临时文件和空文件夹", text(a, R.id.text_summary));
    }

    @Test
    public void uncheckedEmptyFolderStaysThroughTheRounds() {
        ApkCleanerActivity a = scanned();
        for (int i = 0; i < a.entries.size(); i++) {
            // Only entries of type 2 are checked. The outcome below shows these are the temp
            // files: the temp file in "nest" is gone, and "nest" is removed once empty. old.apk
            // and the unchecked emptyA are kept.
            if (a.entries.get(i).type == 2) row(a.findViewById(R.id.list_apk), i).performClick();
        }
        confirmDelete(a);
        assertFalse(new File(root, "nest").exists());
        assertTrue(new File(root, "emptyA").isDirectory());
        assertTrue(new File(root, "old.apk").exists());
    }

    @Test
    public void sortModeIsSavedAndReused() {
        ApkCleanerActivity a = scanned();
        assertEquals("排序：大小", String.valueOf(a.sortButton.getText()));
        // Choosing by-name stores mode 2 under cleanup_sort_mode. emptyA then sorts first, and a
        // newly opened screen reads the saved mode.
        a.findViewById(R.id.btn_sort).performClick();
        dialogView("按文件名").performClick();
        assertEquals(2, NetUtils.getPrefs().getInt("cleanup_sort_mode", 0));
        assertEquals("emptyA", a.entries.get(0).name);
        assertEquals("排序：文件名", String.valueOf(a.sortButton.getText()));

        ApkCleanerActivity again = scanned();
        assertEquals("emptyA", again.entries.get(0).name);
    }

    @Test
    public void grantedDownloadFolderIsKeptScannedAndCleaned() {
        // Two documents under primary:Download, served by TreeProvider registered under the
        // authority tree.test.
        TreeProvider.docs.put("primary:Download/big.apk", 5000L);
        TreeProvider.docs.put("primary:Download/photo.jpg", 800L);
        Robolectric.setupContentProvider(TreeProvider.class, "tree.test");
        ApkCleanerActivity a = openFromCard(R.id.cardApkClean, ApkCleanerActivity.class);
        a.findViewById(R.id.btn_pick_downloads).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("tree.test", "primary:Download");
        // The grant is delivered twice, yet the saved trees hold it once and the tip counts one
        // folder.
        for (int i = 0; i < 2; i++) {
            shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
            waitFor(() -> !a.scanning);
        }
        assertEquals(tree.toString(), NetUtils.getPrefString("cleanup_saf_trees", ""));
        assertTrue(text(a, R.id.text_tip).contains("已记住 1 个文件夹"));
        // Five entries: the four local ones plus big.apk, which sorts first at 5000 bytes.
        // photo.jpg is not listed.
        assertEquals(5, a.entries.size());
        assertEquals("big.apk", a.entries.get(0).name);

        row(a.findViewById(R.id.list_apk), 0).performClick();
        confirmDelete(a);
        // Only photo.jpg remains, because the provider's call removed big.apk.
        assertEquals("[primary:Download/photo.jpg]", TreeProvider.docs.keySet().toString());
        // The delete guard reads SAF ids as paths too.
        assertTrue(CleanupScanner.isProtectedPath("primary:Android/data/com.x/a.apk"));
    }

    /** A granted folder tree: document ids map to sizes; children are listed, delete removes. */
    public static class TreeProvider extends ContentProvider {
        /**
         * Static and sorted by id, so the keySet string above is predictable. It is shared by
         * every provider instance.
         */
        static final Map<String, Long> docs = new TreeMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Lists every id that starts with the parent id plus "/", deeper descendants included.
            // Each row has five values in a fixed order: id, the rest of the id as its name, size,
            // 1000 and the MIME type. The requested projection must match that order.
            String parent = DocumentsContract.getDocumentId(uri) + "/";
            MatrixCursor c = new MatrixCursor(projection);
            docs.forEach((id, size) -> {
                if (id.startsWith(parent)) c.addRow(new Object[]{id, id.substring(parent.length()), size, 1000L, "application/octet-stream"});
            });
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever the method, a call removes the document named by the "uri" extra and
            // returns an empty bundle.
            docs.remove(DocumentsContract.getDocumentId(extras.getParcelable("uri")));
            return new Bundle();
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
