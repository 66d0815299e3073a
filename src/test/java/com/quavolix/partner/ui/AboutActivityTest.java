/*
 * Tests the About screen opened from the home launcher, with networking forced off before each
 * test by ShellTestSupport.offline. One test checks the version line, the section labels, the
 * contact text and the explicit focus links around the close button. The other presses that button
 * to start an update check and verifies that it reports failure.
 */
package com.quavolix.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.quavolix.partner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class AboutActivityTest {

    @Before
    public void offline() {
        ShellTestSupport.offline();
    }

    private static String text(AboutActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionInfoAndFocusRing() {
        AboutActivity about = ShellTestSupport.openFromHome(AboutActivity.class, "关于");
        assertEquals("版本 0.1.2 · 20261027", text(about, R.id.aboutVersionText));
        assertEquals(about.getString(R.string.about_features), text(about, R.id.labelFeatures));
        assertEquals(about.getString(R.string.about_contact), text(about, R.id.labelContact));
        assertTrue(text(about, R.id.contactBodyText).startsWith("https://"));
        View button = about.findViewById(R.id.aboutCloseButton);
        // The focus links form a loop. Up from the button goes to the contact label, down from the
        // button goes to the features label, and down from the contact label returns to the
        // button.
        assertEquals(R.id.labelContact, button.getNextFocusUpId());
        assertEquals(R.id.labelFeatures, button.getNextFocusDownId());
        assertEquals(R.id.aboutCloseButton, about.findViewById(R.id.labelContact).getNextFocusDownId());
    }

    @Test
    public void checkButtonReportsAFailedCheck() throws Exception {
        AboutActivity about = ShellTestSupport.openFromHome(AboutActivity.class, "关于");
        // Any self-update thread already running from opening the page is waited out first, so
        // checkingUpdate reflects only the check the click starts.
        ShellTestSupport.joinThread("self-update");
        about.findViewById(R.id.aboutCloseButton).performClick();
        assertEquals("正在检查更新…", text(about, R.id.gzhHintText));
        // checkingUpdate is true right after the click and false once the self-update thread has
        // ended. By then the hint text holds the failure string.
        assertTrue(about.checkingUpdate);
        ShellTestSupport.joinThread("self-update");
        assertFalse(about.checkingUpdate);
        assertEquals(about.getString(R.string.update_check_failed), text(about, R.id.gzhHintText));
        // A toast must exist but must not be the up-to-date message, so a failed check is not
        // reported as success.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse("已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }
}
