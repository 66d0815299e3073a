/*
 * Tests the built-in web page screen, mostly reached as the fallback that the app's notice starts
 * when no browser takes an address. It checks which URL schemes get loaded and how the
 * WebViewClient routes APK links to PushInstallActivity and refuses other schemes. It also checks
 * how focus falls back to the toolbar when a remote-control key finds no target on the page, and
 * what the toolbar buttons do. Every address uses a closed loopback port.
 */
package com.quavolix.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quavolix.partner.R;
import com.quavolix.partner.tools.PushInstallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.network.NetUtils;
import app.ui.callbacks.FocusResultCallback;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class WebActivityTest {

    /**
     * A loopback address on a closed port, so no real server is involved.
     */
    private static final String PAGE = "http://127.0.0.1:9/page";

    @Before
    public void offline() {
        ShellTestSupport.offline();
    }

    /** No usable browser: the app's notice hands the address to the built-in page. */
    private static WebActivity openAsBrowserFallback(String url) {
        HomeActivity home = ShellTestSupport.openHome();
        // The intent the notice starts is reused to build WebActivity, so the page receives the
        // address exactly as the notice passes it on.
        NetUtils.showNotice(home, url, "没有浏览器");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return web;
    }

    @Test
    public void loadsHttpAddressFromNotice() {
        WebActivity web = openAsBrowserFallback(PAGE);
        WebView view = web.findViewById(R.id.webView);
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        assertEquals(View.GONE, web.findViewById(R.id.panelWebError).getVisibility());
    }

    @Test
    public void otherSchemesShowTheErrorPanel() {
        // Non-web schemes, including local files and scripts, must show the error panel and leave
        // the WebView with no load at all.
        for (String url : new String[]{"ftp://127.0.0.1/a", "file:///sdcard/a.html", "javascript:alert(1)"}) {
            WebActivity web = Robolectric.buildActivity(WebActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
            assertEquals(url, View.VISIBLE, web.findViewById(R.id.panelWebError).getVisibility());
            assertEquals(web.getString(R.string.web_err_url),
                    ((TextView) web.findViewById(R.id.tvWebError)).getText().toString());
            assertNull(shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        }
        // Upper case and intent data are accepted as well.
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("HTTPS://127.0.0.1:9/x"))).setup().get();
        assertEquals(View.GONE, web.findViewById(R.id.panelWebError).getVisibility());
    }

    @Test
    public void apkLinksGoToInstallerOtherSchemesAreRefused() {
        WebActivity web = openAsBrowserFallback(PAGE);
        WebViewClient client = shadowOf((WebView) web.findViewById(R.id.webView)).getWebViewClient();
        WebView view = web.findViewById(R.id.webView);

        // Returning true keeps the WebView from loading the link itself; for an APK link the
        // installer screen starts with the full address, query included, in apk_url.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://127.0.0.1:9/app.apk?x=1"));
        Intent install = shadowOf(web).getNextStartedActivity();
        assertEquals(PushInstallActivity.class.getName(), install.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/app.apk?x=1", install.getStringExtra("apk_url"));

        // Other schemes are also consumed with true, but they only produce the scheme error toast.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"));
        assertEquals(web.getString(R.string.web_err_scheme), ShadowToast.getTextOfLatestToast());
        // Ordinary web links return false, so the WebView navigates on its own.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1:9/next.html"));
        // The check looks at the path ending regardless of case, query or fragment, so a page
        // whose name merely contains apk does not match.
        assertFalse(WebActivity.isApkUrl("http://127.0.0.1:9/apk.html"));
        assertTrue(WebActivity.isApkUrl("https://127.0.0.1:9/a.APK#top"));
    }

    /** Robolectric's WebView never takes focus, so the page's answer to a key is given here. */
    @Test
    public void pageWithNoTargetAboveHandsFocusToTheToolbar() {
        WebActivity web = openAsBrowserFallback(PAGE);
        // Keys from a remote control: the window is out of touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        View fallback = web.findViewById(R.id.webFocusFallback);
        // A false answer for down and a true answer for up leave focus alone; only an up key with
        // no target above hands focus to the fallback view.
        new FocusResultCallback(web, "down").onReceiveValue("false");
        new FocusResultCallback(web, "up").onReceiveValue("true");
        assertFalse(fallback.isFocused());
        new FocusResultCallback(web, "up").onReceiveValue("false");
        assertTrue(fallback.isFocused());
    }

    @Test
    public void toolbarCopiesAddressAndRetriesAfterError() {
        WebActivity web = openAsBrowserFallback(PAGE);
        // The button with this id copies the current address to the clipboard and shows a toast
        // naming it.
        web.findViewById(R.id.btnWebClose).performClick();
        ClipboardManager cm = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(PAGE, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(web.getString(R.string.web_copy_ok, PAGE), ShadowToast.getTextOfLatestToast());

        // Called directly to put the screen into its error state without a failing load.
        web.showError(web.getString(R.string.web_error_title));
        assertEquals(View.VISIBLE, web.findViewById(R.id.panelWebError).getVisibility());
        // The button with this id acts as retry: it hides the error panel and loads the same
        // address again.
        web.findViewById(R.id.btnWebMenu).performClick();
        assertEquals(View.GONE, web.findViewById(R.id.panelWebError).getVisibility());
        assertEquals(PAGE, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        web.findViewById(R.id.btnWebBack).performClick();
        assertTrue(web.isFinishing());
    }
}
