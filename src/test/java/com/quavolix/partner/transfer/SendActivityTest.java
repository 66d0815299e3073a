/*
 * Drives the phone-side send screen against a real TransferService receiving on loopback. setUp
 * restricts discovery to loopback, starts the receiver and installs two fake apps whose APK files
 * hold patterned bytes, so the apps tab has exactly two entries. The tests cover connecting by
 * typed address and sending both apps through to the receive screen's list. They also check that
 * media selections stay separate from app selections across tab switches, and that the saved peer
 * list is kept and shown when a scan finds nothing.
 */
package com.quavolix.partner.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.network.NetUtils;
import app.transfer.Device;
import app.transfer.FileEntry;
import app.transfer.PeerRegistry;
import app.transfer.SendActivityListener;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SendActivityTest {
    private ServiceController<TransferService> receiver;

    @Before
    public void setUp() throws Exception {
        // Runs before the service and any activity are created, so both see the loopback-only
        // properties from the start.
        Loop.loopbackOnly();
        receiver = Robolectric.buildService(TransferService.class).create().startCommand(0, 1);
        installApp("com.example.alpha", "Alpha", 3000);
        installApp("com.example.beta", "Beta", 70000);
    }

    @After
    public void tearDown() {
        receiver.destroy();
    }

    /**
     * Writes a file of size bytes under the app files directory, holding 0, 1, ..., 255 repeating
     * because the cast to byte wraps. It then registers a package whose sourceDir points at that
     * file. The file name is the lower-cased label, e.g. Beta becomes beta.apk, which is the name
     * the receiving side later lists.
     */
    private static void installApp(String pkg, String label, int size) throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), label.toLowerCase() + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            byte[] data = new byte[size];
            for (int i = 0; i < size; i++) data[i] = (byte) i;
            out.write(data);
        }
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.sourceDir = apk.getPath();
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1.0";
        pi.applicationInfo = ai;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    @Test
    public void connectsByTypedAddressAndSendsTwoApps() throws Exception {
        // The address typed below carries no port, so the test pins the receiver to 47823 before
        // relying on it.
        assertEquals(47823, receiver.get().port);
        SendActivity activity = Robolectric.buildActivity(SendActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.send_address_input)).setText("127.0.0.1");
        activity.findViewById(R.id.send_connect).performClick();
        // The peer is set asynchronously and is polled for. Once it is set, the flipper has moved
        // to child 1 and the primary text names the address.
        Loop.waitFor("peer", () -> activity.peer != null);
        assertEquals("127.0.0.1", activity.peer.ip);
        assertEquals(1, activity.flipper.getDisplayedChild());
        assertEquals("发送到 127.0.0.1", activity.primaryText.getText().toString());

        // Apps tab: the installed apps are listed; leaving the tab and coming back lists them again.
        Loop.waitFor("app list", () -> activity.selectionAdapter.getItemCount() == 2);
        // The second wait checks that the count returns to 2 after the tab round trip, not only
        // that the first load finished.
        activity.findViewById(R.id.send_tab_media).performClick();
        activity.findViewById(R.id.send_tab_apps).performClick();
        Loop.waitFor("app list again", () -> activity.selectionAdapter.getItemCount() == 2);
        // Item 0 is alpha, and its kind line joins the package name and versionName with " · v".
        assertEquals("com.example.alpha · v1.0", activity.selectionAdapter.items.get(0).kind);

        RecyclerView picks = activity.findViewById(R.id.send_selection_list);
        // Each call re-measures and re-lays out the list before reading the row. A click toggles a
        // row's selection, so one click on each of two unselected app rows selects both.
        Loop.row(picks, 0).performClick();
        Loop.row(picks, 1).performClick();
        assertTrue(activity.selectionSummary.getText().toString().startsWith("已选 2 项 · "));

        // The send button moves the flipper to child 2 at once, and the transfer then runs until
        // the sending flag clears.
        activity.findViewById(R.id.send_go).performClick();
        assertEquals(2, activity.flipper.getDisplayedChild());
        Loop.waitFor("send done", () -> !activity.sending);

        RecyclerView progress = activity.findViewById(R.id.send_progress_list);
        // Both progress rows must report completion before the toast naming the count and the peer
        // is checked.
        for (int i = 0; i < 2; i++) {
            String status = ((TextView) Loop.row(progress, i).findViewById(R.id.txtFileStatus)).getText().toString();
            assertTrue(status, status.startsWith("已完成"));
        }
        assertEquals("已发送 2 个文件到 127.0.0.1", ShadowToast.getTextOfLatestToast());

        // The receiving side lists both files.
        ReceiveActivity receive = Robolectric.buildActivity(ReceiveActivity.class).setup().get();
        ArrayList<String> names = new ArrayList<>();
        // items is iterated as Object and each entry is cast to FileEntry to collect the listed
        // names.
        for (Object e : receive.fileAdapter.items) names.add(((FileEntry) e).name);
        assertTrue(names.toString(), names.contains("alpha.apk") && names.contains("beta.apk"));
    }

    @Test
    public void mediaPicksGetTheirOwnChecksBackAfterTheAppsTab() throws Exception {
        // A gallery app answers the picker.
        ResolveInfo gallery = new ResolveInfo();
        // The ResolveInfo is registered for the very intent SendActivity.createPickerIntent
        // returns, so a gallery app matches whatever that intent asks for.
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(SendActivity.createPickerIntent(), gallery);
        SendActivity activity = Robolectric.buildActivity(SendActivity.class).setup().get();
        RecyclerView picks = activity.findViewById(R.id.send_selection_list);

        activity.findViewById(R.id.send_tab_media).performClick();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/external/images/media/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/2")));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/3")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // The picker result is delivered straight through onActivityResult with request code 4703,
        // RESULT_OK and a ClipData holding three content URIs.
        activity.onActivityResult(4703, Activity.RESULT_OK, picked);
        Loop.waitFor("picks", () -> activity.selectionAdapter.getItemCount() == 3);
        // New picks start selected, so clicking row 1 unselects it and leaves {0, 2}.
        Loop.row(picks, 1).performClick();
        assertEquals(new HashSet<>(Arrays.asList(0, 2)), activity.selectionAdapter.selected);

        activity.findViewById(R.id.send_tab_apps).performClick();
        Loop.waitFor("app list", () -> activity.selectionAdapter.getItemCount() == 2);
        // Toggling an app row must not touch the media selection. Returning to media restores all
        // three items with only 0 and 2 still selected.
        Loop.row(picks, 1).performClick();
        activity.findViewById(R.id.send_tab_media).performClick();
        assertEquals(3, activity.selectionAdapter.getItemCount());
        assertEquals(new HashSet<>(Arrays.asList(0, 2)), activity.selectionAdapter.selected);
    }

    @Test
    public void emptyScanKeepsAndShowsTheLastPeers() throws Exception {
        // One device is saved as the last peers before the activity starts, so the screen has a
        // stored list to fall back on.
        ArrayList<Device> last = new ArrayList<>();
        last.add(new Device("客厅电视", "127.0.0.2", "tv", 47823));
        PeerRegistry.savePeers(last);
        SendActivity activity = Robolectric.buildActivity(SendActivity.class).setup().get();

        // Simulates a scan that ends with no devices by calling the listener directly with an
        // empty raw list, skipping real discovery.
        new SendActivityListener(activity).onFound(new ArrayList());

        assertEquals("未发现在线设备，以下为上次记录；点「刷新」可重扫", activity.primaryText.getText().toString());
        assertEquals(1, activity.deviceAdapter.getItemCount());
        // The saved list must survive the empty scan: the device's address still appears in the
        // last_peer preference, whose empty default is "[]".
        assertTrue(NetUtils.getPrefString("last_peer", "[]").contains("127.0.0.2"));
    }
}
