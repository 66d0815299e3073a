/*
 * In-app browser: a full-screen WebView under a toolbar with back, menu and close buttons.
 * onCreate accepts only an http or https start URL, from the "web_url" extra or the intent data.
 * Without one it shows the error panel and never configures the WebView. Page, title and download
 * callbacks go to helper classes that get this activity; handleUrlInput sends .apk links to
 * PushInstallActivity. D-pad keys are passed to a page-side __tvNav function through
 * evaluateJavascript. The destroyed flag and the null webView after onDestroy make late callbacks
 * do nothing.
 */
package com.quavolix.partner.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.ui.callbacks.FocusResultCallback;
import app.ui.callbacks.UiUtils;
import app.ui.callbacks.WebDownloadListener;
import app.ui.callbacks.WebPageClient;
import app.ui.callbacks.WebTitleChromeClient;
import app.ui.callbacks.WebToolbarClickListener;

import com.quavolix.partner.R;
import com.quavolix.partner.tools.PushInstallActivity;

import app.focus.FocusHelper;

import java.util.Locale;

/**
 * 内置网页浏览：全屏 WebView + 顶部工具栏。
 *   遥控器方向键交给页面里的 __tvNav 焦点引擎。
 */
public class WebActivity extends AppCompatActivity {

    public WebView webView;
    public TextView titleView;
    public TextView statusView;
    public View errorPanel;
    public TextView errorTextView;
    /**
     * Set first in onDestroy; showError checks it and returns, so callbacks arriving after
     * teardown don't touch views.
     */
    public boolean destroyed;
    /** 启动时传入的 http(s) 地址 */
    public String startUrl;
    public String lastUrl;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_web);
        FocusHelper.setupFocusNavigation(this, true);

        webView = findViewById(R.id.webView);
        titleView = findViewById(R.id.tvWebUrl);
        statusView = findViewById(R.id.tvWebStatus);
        errorPanel = findViewById(R.id.panelWebError);
        errorTextView = findViewById(R.id.tvWebError);

        Intent intent = getIntent();
        // The extra wins; the intent's data URI is used only when the extra is absent.
        String url = intent == null ? null : intent.getStringExtra("web_url");
        if (url == null && intent != null) {
            Uri data = intent.getData();
            url = data == null ? null : data.toString();
        }
        // 只接受 http/https
        String trimmed = url == null ? null : url.trim();
        if (trimmed != null) {
            String lower = trimmed.toLowerCase(Locale.US);
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) trimmed = null;
        }
        startUrl = trimmed;
        // A title from the intent replaces the layout's text only when it is non-empty.
        String title = getIntent() != null ? getIntent().getStringExtra("web_title") : null;
        if (!TextUtils.isEmpty(title)) titleView.setText(title);

        // 工具栏按钮
        findViewById(R.id.btnWebBack).setOnClickListener(new WebToolbarClickListener(this, 0));
        // The three toolbar buttons share one listener class, told apart by codes 0, 1 and 2. They
        // are wired before the URL check, so close still works on the error screen.
        findViewById(R.id.btnWebMenu).setOnClickListener(new WebToolbarClickListener(this, 1));
        findViewById(R.id.btnWebClose).setOnClickListener(new WebToolbarClickListener(this, 2));

        // Returning here leaves the WebView unconfigured and not loading anything.
        if (TextUtils.isEmpty(startUrl)) {
            showError(getString(R.string.web_err_url));
            return;
        }
        if (webView != null) configWebView(webView);
        load(startUrl);
    }

    /* ---------------- WebView 设置 ---------------- */

    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    private void configWebView(WebView webView) {
        try {
            // All settings share one try block, so one throwing call skips the rest. The focus and
            // client setup below still runs.
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            // UA 去掉 WebView 标记
            String ua = settings.getUserAgentString();
            // Strips the WebView markers from the default agent: "...; wv) ... Version/4.0
            // Chrome/..." becomes "...) ... Chrome/...".
            if (!TextUtils.isEmpty(ua)) settings.setUserAgentString(ua.replace("; wv)", ")").replace(" Version/4.0", ""));
            settings.setTextZoom(100);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setSaveFormData(false);
            settings.setMediaPlaybackRequiresUserGesture(true);
        } catch (Throwable ignored) {}
        try { webView.setBackgroundColor(ContextCompat.getColor(this, R.color.web_bg)); } catch (Throwable ignored) {}
        // WebView 要能拿焦点，遥控器方向键才能在页面里移动
        webView.setFocusable(true); webView.setFocusableInTouchMode(true);
        // All three callbacks hold this activity and report back into it, for example through
        // showError.
        webView.setWebViewClient(new WebPageClient(this));
        webView.setWebChromeClient(new WebTitleChromeClient(this));
        webView.setDownloadListener(new WebDownloadListener(this));
    }

    // -------- 网页 --------

    private void load(String url) {
        // Does nothing when the WebView is missing or the URL is empty. A throwing loadUrl shows
        // the generic URL error.
        if (webView == null || TextUtils.isEmpty(url)) return;
        try {
            webView.loadUrl(url);
        } catch (Throwable t) {
            showError(getString(R.string.web_err_url));
        }
    }

    /* ---------------- 错误面板 ---------------- */

    public final void showError(String message) {
        // The body is wrapped so a failure in any view lookup can't crash a late callback.
        if (destroyed) return;
        try {
            // An empty message falls back to the generic URL error text.
            errorTextView.setText(TextUtils.isEmpty(message) ? getString(R.string.web_err_url) : message);
            UiUtils.setVisible(errorPanel, true);
            statusView.setText(R.string.web_status_error);
            // 非触摸模式下把焦点给工具栏按钮
            View menuBtn = findViewById(R.id.btnWebMenu);
            // Focus moves to the menu button only in non-touch mode, so remote users land on a
            // reachable control.
            if (menuBtn != null && !menuBtn.isInTouchMode()) menuBtn.requestFocus();
        } catch (Throwable ignored) {}
    }

    /* ---------------- APK: URL → PushInstallActivity ---------------- */

    public static boolean handleUrlInput(WebActivity activity, String url) {
        // Returns false when the caller should handle the URL itself: empty input or a non-APK
        // http(s) link. Returns true when it consumed the URL by showing the scheme toast or
        // launching the installer.
        if (TextUtils.isEmpty(url)) return false;
        String trimmed = url.trim();
        String lower = trimmed.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            UiUtils.showToast(activity, activity.getString(R.string.web_err_scheme));
            return true;
        }
        // 非 APK 链接不在这里处理
        if (!isApkUrl(trimmed)) return false;
        activity.launchInstaller(trimmed);
        return true;
    }

    /** 判断链接是否指向 .apk（去掉 query/hash 后看结尾）。 */
    public static boolean isApkUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        String lower = url.trim().toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false;
        // Fast path: ".apk" followed by ?, & or # counts, even in the middle of the URL.
        if (lower.contains(".apk?") || lower.contains(".apk&") || lower.contains(".apk#")) return true;
        // 去掉 ?query / #hash 后判结尾
        int q = lower.indexOf('?');
        if (q > 0) lower = lower.substring(0, q);
        int h = lower.indexOf('#');
        String noQuery = h > 0 ? lower.substring(0, h) : lower;
        return noQuery.endsWith(".apk");
    }

    /** 交给 PushInstallActivity 安装；打不开时提示用户。 */
    public final void launchInstaller(String apkUrl) {
        try {
            Intent intent = new Intent(this, PushInstallActivity.class);
            // The installer reads the link from the "apk_url" extra.
            intent.putExtra("apk_url", apkUrl);
            startActivity(intent);
        } catch (Throwable t) {
            // If the installer can't start, the user gets a long toast built from that string
            // resource with the URL.
            UiUtils.showLongToast(this, getString(R.string.web_download_complete, apkUrl));
        }
    }

    @Override
    public final void onBackPressed() {
        try {
            // Goes back in page history when possible. An exception here falls through to
            // finish().
            if (webView != null && webView.canGoBack()) {
                webView.goBack();      // 有页面历史就后退
                return;
            }
        } catch (Throwable ignored) {}
        finish();                      // 否则关页面回上一页
    }

    @Override
    public final void onPause() {
        // The WebView is paused before the activity's own onPause and resumed after its onResume,
        // mirroring each other.
        try { if (webView != null) webView.onPause(); } catch (Throwable ignored) {}
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        try { if (webView != null) webView.onResume(); } catch (Throwable ignored) {}
    }

    @Override
    public final void onDestroy() {
        // Teardown order: stop loading, drop callbacks so none fire, detach from the parent, then
        // destroy. Nulling the field makes the other methods' null checks skip it.
        destroyed = true;
        // 先停加载、断开回调、从父容器摘除，再销毁
        try {
            if (webView != null) {
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                if (webView.getParent() instanceof ViewGroup) ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /** 遥控器方向键 / 确认键：转给网页里的焦点引擎（__tvNav），由页面自己移动焦点。 */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events while the WebView holds focus are taken over. Key-up events and
        // other keys fall through to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && webView != null && webView.hasFocus()) {
            int code = event.getKeyCode();
            String dir = null;
            if (code == KeyEvent.KEYCODE_DPAD_UP) dir = "up";
            else if (code == KeyEvent.KEYCODE_DPAD_DOWN) dir = "down";
            else if (code == KeyEvent.KEYCODE_DPAD_LEFT) dir = "left";
            else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) dir = "right";
            else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) dir = "ok";
            if (dir != null) {
                // DPAD_LEFT runs "window.__tvNav&&window.__tvNav('left')", which does nothing if
                // the page defines no __tvNav. The key is consumed at once, and the result arrives
                // later in FocusResultCallback with the direction.
                webView.evaluateJavascript("window.__tvNav&&window.__tvNav('" + dir + "')", new FocusResultCallback(this, dir));
                return true;
            }
        }
        // Unmapped keys and unfocused states keep the default handling, including Back reaching
        // onBackPressed.
        return super.dispatchKeyEvent(event);
    }
}
