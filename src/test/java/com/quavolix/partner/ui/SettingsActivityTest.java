/*
 * Drives the settings screen the way a user reaches it, through its home tile in a landscape
 * TV-sized configuration, and checks what each row writes to NetUtils preferences and shows back.
 * Text rows go through typeAndConfirm, which fills the latest dialog's EditText and presses OK.
 * List rows go through ShellTestSupport.clickDialogOption. Preferences persist from step to step
 * within a test, so later assertions depend on the writes before them, such as the old-folder list
 * that grows with each change.
 */
package com.quavolix.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quavolix.partner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.network.NetUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class SettingsActivityTest {

    @Before
    public void offline() {
        // Runs before each test, so Home, opened on the way to settings, reads the redirected
        // release hosts.
        ShellTestSupport.offline();
    }

    private static SettingsActivity open() {
        // Clicks the home tile with this title and builds SettingsActivity from the intent that
        // tile started.
        return ShellTestSupport.openFromHome(SettingsActivity.class, "设置");
    }

    private static String text(SettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /** Types into the open text dialog and presses its OK button. */
    private static void typeAndConfirm(String value) {
        // Assumes the latest dialog is an AppCompat AlertDialog; the cast fails for any other
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        assertNotNull(input);
        input.setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK handler posted, so the saved value and the refreshed row are in place
        // for the next assertion.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void nicknameRowSavesTheTypedName() {
        SettingsActivity s = open();
        s.findViewById(R.id.rowDirect).performClick();
        // The spaces around the name show that both the stored preference and the device row get
        // the trimmed value.
        typeAndConfirm("  客厅电视 ");
        assertEquals("客厅电视", NetUtils.getPrefString("nickname", null));
        assertEquals("客厅电视", text(s, R.id.tvDevice));
        assertEquals(s.getString(R.string.settings_nickname_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void netModeCardsSelectAndProxyCardAsksForAddress() {
        SettingsActivity s = open();
        s.findViewById(R.id.cardModeDirect).performClick();
        // The values seen in this test are 1 for direct, 2 for proxy and 0 for following the
        // system.
        assertEquals(1, NetUtils.getPrefs().getInt("net_mode", -1));
        assertTrue(s.findViewById(R.id.cardModeDirect).isSelected());
        assertFalse(s.findViewById(R.id.cardModeSystem).isSelected());
        assertEquals("网络出口：直连", ShadowToast.getTextOfLatestToast());
        // In direct mode the custom proxy row is hidden and the hint row, which later switches
        // back to system mode, is shown.
        assertEquals(View.GONE, s.findViewById(R.id.rowCustomProxy).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.tvProxyHint).getVisibility());

        // No proxy saved yet: choosing the proxy card opens the address dialog.
        s.findViewById(R.id.cardModeProxy).performClick();
        typeAndConfirm("127.0.0.1:7890");
        assertEquals("127.0.0.1:7890", NetUtils.getPrefString("net_proxy", null));
        assertEquals(2, NetUtils.getPrefs().getInt("net_mode", -1));
        assertTrue(s.findViewById(R.id.cardModeProxy).isSelected());
        assertEquals(View.VISIBLE, s.findViewById(R.id.rowCustomProxy).getVisibility());
        assertEquals("127.0.0.1:7890", text(s, R.id.tvProxyValue));

        // The hint row goes back to following the system.
        s.findViewById(R.id.tvProxyHint).performClick();
        assertEquals(0, NetUtils.getPrefs().getInt("net_mode", -1));
        assertEquals(View.GONE, s.findViewById(R.id.tvProxyHint).getVisibility());
    }

    @Test
    public void receiveFolderRowSavesPresetOrTypedName() {
        SettingsActivity s = open();
        s.findViewById(R.id.rowSaveDir).performClick();
        ShellTestSupport.clickDialogOption("易用TV");
        // Picking a preset saves it under Download, shows only the folder name, and records the
        // folder being left in recv_dir_olds.
        assertEquals("Download/易用TV", NetUtils.getPrefString("recv_dir_rel", null));
        assertEquals("易用TV", text(s, R.id.tvSaveDir));
        assertEquals("Download/EZTV", NetUtils.getPrefString("recv_dir_olds", null));

        s.findViewById(R.id.rowSaveDir).performClick();
        ShellTestSupport.clickDialogOption("自己起个名字");
        typeAndConfirm("照片");
        assertEquals("Download/照片", NetUtils.getPrefString("recv_dir_rel", null));
        assertNull(NetUtils.getPrefString("net_proxy", null));
        // Old folders are kept as one comma-separated string, oldest first: the first default,
        // then the preset chosen above.
        assertEquals("Download/EZTV,Download/易用TV", NetUtils.getPrefString("recv_dir_olds", null));
    }

    @Test
    public void receiveFolderRulesRejectBadNamesAndKeepFiveOld() {
        SettingsActivity s = open();
        // Each name breaks one rule: a path separator, a parent reference, a colon, and a length
        // of 41 characters.
        for (String bad : new String[]{"a/b", "..", "a:b", "x".repeat(41)}) {
            s.applyReceiveDir(bad);
            assertNull(bad, NetUtils.getPrefString("recv_dir_rel", null));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("这个名字不能用"));
        }
        // Choosing the folder already in use only shows a toast, so recv_dir_rel stays unset.
        s.applyReceiveDir("EZTV");
        assertEquals("还是用现在这个位置", ShadowToast.getTextOfLatestToast());
        assertNull(NetUtils.getPrefString("recv_dir_rel", null));

        // Each call leaves the previous folder, so the folders left are the default, a, the
        // default again, b, c, d and e, and f ends up saved.
        for (String name : new String[]{"a", "EZTV", "b", "c", "d", "e", "f"}) s.applyReceiveDir(name);
        assertEquals("Download/f", NetUtils.getPrefString("recv_dir_rel", null));
        // Last five places left, oldest first: EZTV, left twice, is kept once and moved behind "a",
        // then "a" is the sixth and drops out.
        assertEquals("Download/EZTV,Download/b,Download/c,Download/d,Download/e",
                NetUtils.getPrefString("recv_dir_olds", null));
    }

    @Test
    public void switchRowsToggleAutoInstallAndSimpleHome() {
        SettingsActivity s = open();
        Switch auto = s.findViewById(R.id.swAutoInstall);
        // The switch starts checked, and the read below defaults to true, so the false seen after
        // the click can only come from a written value.
        assertTrue(auto.isChecked());
        s.findViewById(R.id.rowAutoInstall).performClick();
        assertFalse(NetUtils.getPrefBoolean("auto_install", true));
        assertFalse(auto.isChecked());

        PackageManager pm = s.getPackageManager();
        // The simple-home toggle is checked through the package manager's enabled state for
        // SimpleLauncherActivity, not through a preference.
        ComponentName launcher = new ComponentName(s, SimpleLauncherActivity.class);
        s.findViewById(R.id.rowLauncher).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(launcher));
        assertTrue(((Switch) s.findViewById(R.id.swLauncher)).isChecked());
        assertEquals("已开启极简主页", ShadowToast.getTextOfLatestToast());
        // A second click disables the component again, so the row toggles in both directions.
        s.findViewById(R.id.rowLauncher).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
        assertFalse(((Switch) s.findViewById(R.id.swLauncher)).isChecked());
    }

    @Test
    public void webAdminRowCopiesTheShownAddress() {
        SettingsActivity s = open();
        // this machine has a LAN address (eth0), so the row shows the page's address
        String shown = text(s, R.id.tvServerUrl);
        // Only the form of the address is checked, because its host depends on the machine.
        assertTrue(shown, shown.startsWith("http://") && shown.endsWith("/box"));
        s.findViewById(R.id.rowSystem).performClick();
        ClipboardManager cm = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
