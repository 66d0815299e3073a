/*
 * Tests how the home launcher's tiles, buttons and dialogs lead to other screens and settings,
 * through ShellTestSupport helpers with networking off. Night mode is reset after each test
 * because AppCompatDelegate's default night mode is static and would otherwise carry into later
 * tests. The cases are: opening a page by tile, the two-step transfer tile, and what
 * openActivityByName returns for a missing class versus a failed start. They also cover the
 * TV-only button that starts the transfer service and a send screen, saving and reapplying the
 * theme choice, and the silent update check on resume.
 */
package com.quavolix.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.quavolix.partner.R;
import com.quavolix.partner.transfer.BoxPullActivity;
import com.quavolix.partner.transfer.BoxSendActivity;
import com.quavolix.partner.transfer.TransferService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.network.NetUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class HomeShellTest {

    @Before
    public void offline() {
        ShellTestSupport.offline();
    }

    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void tileOpensItsPageByClassName() {
        Intent intent = ShellTestSupport.clickTile(ShellTestSupport.openHome(), "设置");
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void transferTileAsksDirectionThenOpensThatPage() {
        HomeActivity home = ShellTestSupport.openHome();
        // The transfer tile starts nothing directly, so clickTile returns null. Choosing the pull
        // option in the dialog then starts BoxPullActivity.
        assertNull(ShellTestSupport.clickTile(home, "传文件"));
        ShellTestSupport.clickDialogOption("从电视上拿文件");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BoxPullActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void openByNameMissingClassIsFalseOtherFailureToasts() {
        HomeActivity home = ShellTestSupport.openHome();
        // A class name that cannot be found makes openActivityByName return false and shows no
        // toast.
        assertFalse(home.openActivityByName("com.quavolix.partner.ui.NoSuchActivity", null));
        assertNull(ShadowToast.getLatestToast());
        // A class that is no declared activity fails to start: toast, but not "missing".
        shadowOf(home.getApplication()).checkActivities(true);
        assertTrue(home.openActivityByName("java.lang.String", null));
        assertEquals(home.getString(R.string.error_open_activity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tvButtonStartsServiceAndPushesThisApp() {
        // Setting the device model makes the home screen treat the device as a TV or box, as the
        // network_type text confirms, and the TV-only button is then visible.
        ShadowBuild.setModel("BRAVIA 4K GB");
        HomeActivity home = ShellTestSupport.openHome();
        assertEquals("电视/盒子端", ((TextView) home.findViewById(R.id.network_type)).getText().toString());
        View button = home.findViewById(R.id.btn_bravia_launcher);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The click starts TransferService and then BoxSendActivity, with this app's own package
        // name in the pkg extra.
        assertEquals(TransferService.class.getName(),
                shadowOf(home).getNextStartedService().getComponent().getClassName());
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BoxSendActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(home.getPackageName(), intent.getStringExtra("pkg"));
    }

    @Test
    public void themeChoiceIsSavedAppliedAndShownNextTime() {
        HomeActivity home = ShellTestSupport.openHome();
        home.findViewById(R.id.btn_settings_toggle).performClick();
        ShellTestSupport.clickDialogOption("深色");
        // Choosing the dark option stores theme mode 2 and switches AppCompat to MODE_NIGHT_YES
        // straight away.
        assertEquals(2, NetUtils.getThemeMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // A fresh home screen reads the saved mode back, so the theme dialog's message names the
        // current choice.
        HomeActivity again = ShellTestSupport.openHome();
        again.findViewById(R.id.btn_settings_toggle).performClick();
        View msg = ShellTestSupport.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "现在用的是「深色」。选一个看着舒服的。");
        assertTrue(msg != null);
        ShellTestSupport.clickDialogOption("跟随系统");
        // The follow-system option maps to stored mode 0 and MODE_NIGHT_FOLLOW_SYSTEM.
        assertEquals(0, NetUtils.getThemeMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void resumeRunsSilentUpdateCheckWithoutNetwork() throws Exception {
        HomeActivity home = ShellTestSupport.openHome();
        // The silent check runs on a thread named self-update. Joining it means the check has
        // finished, and failed offline, before the assertions run.
        ShellTestSupport.joinThread("self-update");
        // The failed check leaves no dialog, saves no check time and the screen stays up.
        assertNull(ShadowDialog.getLatestDialog());
        // The stored check time is still the default 0, so the failed check recorded nothing.
        assertEquals(0L, NetUtils.getPrefs().getLong("upd_self_last_check", 0L));
        assertFalse(home.isFinishing());
    }
}
