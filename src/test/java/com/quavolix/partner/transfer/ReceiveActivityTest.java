/*
 * Exercises the receive screen under Robolectric. A 2048-byte file is written into the incoming
 * directory before the activity starts. The test checks that this file is the single listed row
 * and that the usage summary counts it. It then drives the row's action dialog through delete and
 * confirmation, and checks that the file, toast, adapter and summary all reflect the removal.
 */
package com.quavolix.partner.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.transfer.FileStore;

import com.quavolix.partner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReceiveActivityTest {

    @Test
    public void listsReceivedFileAndDeletesItOnConfirm() throws Exception {
        // Gives FileStore the test application as its context before the incoming directory is
        // looked up on the next line.
        FileStore.appContext = RuntimeEnvironment.getApplication();
        File received = new File(FileStore.getIncomingDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(received)) {
            out.write(new byte[2048]);
        }

        ReceiveActivity activity = Robolectric.buildActivity(ReceiveActivity.class).setup().get();
        // Lets work the activity posted during setup run before the list is inspected.
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.fileRecycler);
        // measure(0, 0) passes UNSPECIFIED specs. Together with the 1000 by 1000 layout that
        // follows, this turns the adapter's single row into child 0.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getChildCount());
        assertEquals("notes.txt", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        String usage = activity.usageText.getText().toString();
        assertTrue(usage, usage.startsWith("已用空间 ") && usage.contains("· 1 个文件 · 存在 下载/"));

        // Row → actions (open / share / delete) → delete → confirm.
        list.getChildAt(0).performClick();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 is the last of the three entries. Clicking it makes the confirmation dialog the
        // latest dialog, which is fetched next.
        assertEquals(3, actions.getListView().getAdapter().getCount());
        assertEquals("打开", actions.getListView().getAdapter().getItem(0));
        shadowOf(actions.getListView()).performItemClick(2);
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The file is checked to exist just before confirming, so the later exists() check shows
        // that the positive button, not the action click, removed it.
        assertTrue(received.isFile());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(received.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已删除，释放 "));
        // Both the adapter count and the usage text must drop to zero, so the screen has to
        // refresh its list and its summary after the deletion.
        assertEquals(0, activity.fileAdapter.getItemCount());
        assertTrue(activity.usageText.getText().toString().contains("· 0 个文件"));
    }
}
