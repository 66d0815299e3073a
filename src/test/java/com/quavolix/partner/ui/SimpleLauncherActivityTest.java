/*
 * Checks where each button of the simple launcher sends the user by reading the component of the
 * activity started after a click. When the UI mode is television, the send button opens
 * TvSendActivity instead of SendActivity.
 */
package com.quavolix.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.quavolix.partner.R;
import com.quavolix.partner.transfer.SendActivity;
import com.quavolix.partner.transfer.TvSendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleLauncherActivityTest {

    private static String clickAndGetTarget(SimpleLauncherActivity a, int id) {
        a.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only the target
        // of its own click.
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    @Test
    public void buttonsOpenSendHomeAndSettings() {
        SimpleLauncherActivity a = Robolectric.buildActivity(SimpleLauncherActivity.class).setup().get();
        assertEquals(SendActivity.class.getName(), clickAndGetTarget(a, R.id.btnLauncherSearch));
        assertEquals(HomeActivity.class.getName(), clickAndGetTarget(a, R.id.btnLauncherFile));
        assertEquals(SettingsActivity.class.getName(), clickAndGetTarget(a, R.id.btnLauncherSettings));
    }

    @Test
    public void sendButtonOnTvOpensTvSendPage() {
        SimpleLauncherActivity a = Robolectric.buildActivity(SimpleLauncherActivity.class).setup().get();
        UiModeManager ui = (UiModeManager) a.getSystemService(Context.UI_MODE_SERVICE);
        // The mode changes after setup, so the test shows that the send page is chosen when the
        // button is clicked, not when the activity is created.
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(TvSendActivity.class.getName(), clickAndGetTarget(a, R.id.btnLauncherSearch));
    }
}
