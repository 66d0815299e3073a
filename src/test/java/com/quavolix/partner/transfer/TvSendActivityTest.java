/*
 * Tests the TV send screen pushing a file to a phone, with a TransferService on loopback playing
 * the phone's receiver. A 5000-byte file is placed in the incoming directory, and the activity is
 * opened with the peer given in the intent. The file is made the only selection and sent. The test
 * then checks the progress row, the toast, and how two presses of back step out of the page.
 */
package com.quavolix.partner.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.transfer.FileStore;

import com.quavolix.partner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TvSendActivityTest {
    private ServiceController<TransferService> phone;

    @Before
    public void setUp() {
        Loop.loopbackOnly();
        phone = Robolectric.buildService(TransferService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        phone.destroy();
    }

    @Test
    public void sendsAReceivedFileToThePhone() throws Exception {
        // Set before getIncomingDir so the file lands in the directory the activity lists.
        FileStore.appContext = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = new FileOutputStream(new File(FileStore.getIncomingDir(), "movie-list.txt"))) {
            out.write(new byte[5000]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvSendActivity.class)
                .putExtra("eztv.peer.name", "手机")
                .putExtra("eztv.peer.ip", "127.0.0.1")
                .putExtra("eztv.peer.port", phone.get().port);
        TvSendActivity activity = Robolectric.buildActivity(TvSendActivity.class, intent).setup().get();
        // Because the peer comes in the intent, the flipper is already on child 1 when setup
        // returns.
        assertEquals(1, activity.viewFlipper.getDisplayedChild());
        assertEquals("发送到 手机", activity.statusText.getText().toString());
        Loop.waitFor("files", () -> activity.filesLoaded);
        RecyclerView files = activity.findViewById(R.id.peerFileList);
        // The list may hold other entries, so the row is found by name, and the last match wins if
        // a name repeats.
        int index = -1;
        for (int i = 0; i < activity.sendFileAdapter.items.size(); i++) {
            if ("movie-list.txt".equals(activity.sendFileAdapter.items.get(i).name)) index = i;
        }
        assertTrue(index >= 0);
        // Clears any preselection and notifies the adapter so the rows rebind, which leaves
        // exactly one item selected after the click below.
        activity.sendFileAdapter.selected.clear();
        activity.sendFileAdapter.notifyDataSetChanged();
        Loop.row(files, index).performClick();
        assertTrue(activity.selectionText.getText().toString().startsWith("已选 1 项 · "));

        activity.sendButton.performClick();
        assertEquals(2, activity.viewFlipper.getDisplayedChild());
        // The transfer runs until the transferring flag clears, and row 0 of the progress list is
        // the one file sent.
        Loop.waitFor("send", () -> !activity.transferring);
        String status = ((TextView) Loop.row(activity.findViewById(R.id.progressList), 0)
                .findViewById(R.id.txtFileStatus)).getText().toString();
        assertTrue(status, status.startsWith("已完成"));
        assertEquals("已发送 1 个文件到 手机", ShadowToast.getTextOfLatestToast());

        // Back goes to the file list, then (peer from the intent) closes the page.
        activity.findViewById(R.id.backButton).performClick();
        assertEquals(1, activity.viewFlipper.getDisplayedChild());
        activity.findViewById(R.id.backButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
