/*
 * Opens a web search for the intent's query inside a WebView, under a heading taken from the
 * intent's title extra. The query is URL-encoded and appended to searchBase, and the WebView is
 * stopped and destroyed when the activity goes away.
 */
package com.quavolix.partner.update;

import app.focus.FocusHelper;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.quavolix.partner.R;

import java.net.URLEncoder;

public class SearchResultActivity extends AppCompatActivity {
    /** Search page the query is appended to: a setting; a run on one machine points it at 127.0.0.1. */
    public static String searchBase = "https://www.google.com/search?q=";


    public TextView statusText;
    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_search_result);
        FocusHelper.setupFocusNavigation(this, true);
        statusText = findViewById(R.id.statusText);
        webView = findViewById(R.id.webView);

        String titleText = getIntent().getStringExtra("title");
        String query = getIntent().getStringExtra("query");
        // A missing query becomes empty, so the page still opens with an empty search.
        if (query == null) query = "";
        TextView title = findViewById(R.id.title);
        // A missing or empty title falls back to the default heading.
        if (titleText == null || titleText.length() == 0) titleText = "搜索结果";
        title.setText(titleText);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links loading inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        statusText.setText("正在打开搜索结果…");

        String url;
        try {
            // URLEncoder turns spaces into + and escapes other reserved characters, so "tv app"
            // becomes "tv+app"; num=10 is added as a second query parameter.
            url = searchBase + URLEncoder.encode(query, "UTF-8") + "&num=10";
        } catch (Exception e) {
            // On an encoding error the page is never loaded and only the status line changes.
            statusText.setText("搜索词有问题，请返回重试");
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            if (webView != null) {
                // Loading is stopped before destroy; any error during teardown is ignored.
                webView.stopLoading();
                webView.destroy();
            }
        } catch (Throwable ignored) {
        }
    }

}
