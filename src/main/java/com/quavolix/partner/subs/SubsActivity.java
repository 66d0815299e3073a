/*
 * Lets the user enter a subscription URL and optional name, saves it through SubscriptionStore,
 * lists stored subscriptions and shows conversion progress read from SubsHelper's static fields.
 * onCreate wires the views, two SubsAdapter instances and four SubsClickHandler listeners, then
 * registers the activity in SubsHelper.activity, which onDestroy clears. addSubscription validates
 * and names the entry, saves it, reloads the list through refreshList and then passes the URL to
 * SubsHelper.startConvert. updateStatus shows whichever SubsHelper state applies. onResume points
 * HttpServer and TransferState at SubsTextBinder objects and sets prompt texts, and onPause resets
 * all four fields.
 */
package com.quavolix.partner.subs;

import app.text.StringUtils;

import app.focus.FocusHelper;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import input.KeyboardSupport;
import input.InputHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.proxy.subscription.SubsClickHandler;
import app.proxy.subscription.SubsAdapter;
import app.proxy.subscription.SubsHelper;
import app.proxy.subscription.SubsTextBinder;
import app.proxy.subscription.Subscription;
import app.proxy.subscription.SubscriptionStore;

import app.transfer.HttpServer;
import app.transfer.TransferState;

import app.ui.callbacks.UiUtils;

public class SubsActivity extends AppCompatActivity {

    public EditText urlInput, nameInput;
    public TextView statusText;

    public SubsAdapter chipAdapter;
    public Button submitButton;

    public final ArrayList<Subscription> subscriptions = new ArrayList<>();

    public final ArrayList convertedNodes = new ArrayList<>();

    public String previousUrl;
    public SubsAdapter listAdapter;

    public String currentUrl = "";

    /**
     * Parallel to protocolNames: index i in one array names the same protocol as index i in the
     * other, and each array has six entries.
     */
    public static final String[] protocolCodes = {"ss", "ssr", "vmess", "vless", "trojan", "hysteria2"};
    public static final String[] protocolNames = {"Shadowsocks", "ShadowsocksR", "VMess", "VLESS", "Trojan", "Hysteria2"};

    /**
     * Each row holds an escaped name followed by a two-letter code, and only the first six rows
     * carry a third, English name, so row length varies between two and three.
     */
    public static final String[][] regionTable = {
            {"\u9999\u6E2F", "HK", "HongKong"},   // HK
            {"\u53F0\u6E7E", "TW", "Taiwan"},   // TW
            {"\u65E5\u672C", "JP", "Tokyo"},// JP
            {"\u65B0\u52A0\u5761", "SG", "Singapore"}, // SG
            {"\u97E9\u56FD", "KR", "Korea"},   // KR
            {"\u7F8E\u56FD", "US", "America"},   // US
            {"\u82F1\u56FD", "UK"},   // UK
            {"\u5FB7\u56FD", "DE"},   // DE
            {"\u52A0\u62FF\u5927", "CA"},
            {"\u6FB3\u5927\u5229\u4E9A", "AU"}, // AU
    };

    /**
     * The pattern gives month-day and 24-hour time with no year, and Locale.US fixes the digits
     * and separators whatever the device locale is.
     */
    public static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("MM-dd HH:mm", Locale.US);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scale is applied before setContentView, while focus navigation is set up after it,
        // once the views exist.
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_subs);
        FocusHelper.setupFocusNavigation(this, false);
        KeyboardSupport.apply(this);

        urlInput = findViewById(R.id.input_url);
        nameInput = findViewById(R.id.input_name);
        submitButton = findViewById(R.id.button_submit);
        statusText = findViewById(R.id.text_status);
        InputHelper.setupEditText(urlInput);
        InputHelper.setupEditText(nameInput);

        // The boolean picks the adapter variant: false feeds the vertical subscription list and
        // true feeds the horizontal region row.
        listAdapter = new SubsAdapter(this, false);
        chipAdapter = new SubsAdapter(this, true);

        RecyclerView
                recyclerSubs = findViewById(R.id.recycler_subs);
        recyclerSubs.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerSubs.setAdapter(listAdapter);
        RecyclerView recyclerRegion = findViewById(R.id.recycler_region);
        recyclerRegion.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recyclerRegion.setAdapter(chipAdapter);

        // The mode argument selects the action: 0 submits, 1 types the URL on a phone, 2 shares the
        // Clash config and 3 pushes to an installed proxy client.
        submitButton.setOnClickListener(new SubsClickHandler(this, 0));

        findViewById(R.id.button_clear).setOnClickListener(new SubsClickHandler(this, 1));

        findViewById(R.id.button_scan_qr).setOnClickListener(new SubsClickHandler(this, 2));

        findViewById(R.id.button_local_file).setOnClickListener(new SubsClickHandler(this, 3));

        // Registered before refreshList and updateStatus run; onDestroy sets it back to null so
        // the static field does not keep this activity after it ends.
        SubsHelper.activity = this;
        refreshList();
        updateStatus();
        urlInput.requestFocus();
    }

    public final void addSubscription() {
        String url = urlInput.getText().toString().trim();
        // Only http and https are accepted, so anything else, including an empty field, shows a
        // toast and keeps focus on the URL box without saving.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            UiUtils.showToast(this, getString(R.string.subs_error_invalid_url));
            urlInput.requestFocus();
            return;
        }

        String name = nameInput.getText().toString().trim();

        // When previousUrl is set and differs from the submitted URL, that stored entry is removed
        // before saving; an unchanged URL skips the removal.
        if (previousUrl != null && !previousUrl.equals(url)) {
            SubscriptionStore.removeSubscription(previousUrl);
        }

        if (TextUtils.isEmpty(name)) {
            // 没填名字时取链接最后一段路径, 没有路径就取主机名
            if (TextUtils.isEmpty(url)) {
                name = "";
            } else {
                try {
                    // The query string is cut first so that a trailing '?…' never ends up in the
                    // name; a URL ending in '/path/feed?k=1' yields the name 'feed'.
                    int queryStart = url.indexOf('?');
                    if (queryStart > 0) {
                        name = url.substring(0, queryStart);
                    } else {
                        name = url;
                    }
                    int lastSlash = name.lastIndexOf('/');
                    String lastSegment;
                    if (lastSlash >= 0) {
                        lastSegment = name.substring(lastSlash + 1);
                    } else {
                        lastSegment = "";
                    }
                    if (!TextUtils.isEmpty(lastSegment)) {
                        name = lastSegment;
                    } else {
                        // Fallback for a path ending in '/': the scheme is dropped and the text up
                        // to the next '/' is kept, so a URL ending in 'host/' yields 'host'.
                        int schemeEnd = name.indexOf("://");
                        if (schemeEnd >= 0) {
                            name = name.substring(schemeEnd + 3);
                            int hostEnd = name.indexOf('/');
                            if (hostEnd > 0) {
                                name = name.substring(0, hostEnd);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the substring steps leaves the full URL as the name.
                    name = url;
                }
            }
        }

        Subscription subscription = new Subscription();
        subscription.url = url;
        subscription.name = name;
        // The timestamp is taken at save time, in epoch milliseconds.
        subscription.updatedAt = System.currentTimeMillis();

        SubscriptionStore.saveSubscription(subscription);

        // previousUrl is cleared and the button is relabelled as add after saving, so the next
        // submit creates a fresh entry instead of replacing one.
        currentUrl = url;
        previousUrl = null;

        nameInput.setText("");
        submitButton.setText(R.string.subs_button_add);

        // The list is reloaded before conversion starts, so the new entry shows even while
        // SubsHelper is still converting.
        refreshList();
        SubsHelper.startConvert(this, url);
    }

    public final void updateStatus() {
        // The progress view follows the converting flag, and the text is chosen in priority order:
        // converting, then a helper status message, then a positive node count, otherwise the
        // empty text.
        boolean busy = SubsHelper.converting;
        UiUtils.setVisible(findViewById(R.id.progress), busy);

        String text = getString(R.string.subs_status_empty);
        // The colour marks the case: hint for empty or converting, secondary for a helper message
        // and primary for a node-count result.
        int colorRes = R.color.text_hint;

        if (busy) {
            text = getString(R.string.subs_status_converting);
        } else if (!TextUtils.isEmpty(SubsHelper.statusMessage)) {
            text = SubsHelper.statusMessage;
            colorRes = R.color.text_secondary;
        } else if (SubsHelper.nodeCount > 0) {
            if (SubsHelper.converting) {
                text = getString(R.string.subs_status_converting);
            } else if (!TextUtils.isEmpty(SubsHelper.statusMessage)) {
                text = SubsHelper.statusMessage;
            } else if (SubsHelper.nodeCount <= 0) {
                text = getString(R.string.subs_status_empty);
            } else {
                text = getString(R.string.subs_status_success, SubsHelper.nodeCount);
                // With a skippedNodeCount of zero, the refresh summary is left out.
                if (SubsHelper.skippedNodeCount > 0) {
                    text = StringUtils.builderOf(text).append(getString(R.string.subs_refresh_summary_format, SubsHelper.skippedNodeCount)).toString();
                }
                // The masked URL line is added only when maskUrl returns non-empty text; with
                // three nodes and two skipped, the text is the success string for 3, then the
                // summary for 2, then the masked URL on a new line.
                String masked = SubsHelper.maskUrl(SubsHelper.currentUrl);
                if (!TextUtils.isEmpty(masked)) {
                    text = StringUtils.concatToBuilder(text, "\n").append(getString(R.string.subs_hint_current, masked)).toString();
                }
            }
            colorRes = R.color.text_primary;
        }

        statusText.setText(text);
        statusText.setTextColor(ContextCompat.getColor(this, colorRes));
    }

    public final void refreshList() {
        // Clearing first keeps the list a copy of what the store returns rather than an
        // accumulation, and the empty hint is then shown exactly when nothing was loaded.
        subscriptions.clear();
        subscriptions.addAll(SubscriptionStore.loadSubscriptions());
        listAdapter.notifyDataSetChanged();

        UiUtils.setVisible(
                findViewById(R.id.empty_hint),
                subscriptions.isEmpty()
        );
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Two separate SubsTextBinder instances are created: one receives HttpServer's remote
        // input and the other receives TransferState messages.
        HttpServer.remoteInputSink = new SubsTextBinder(this);
        SubsTextBinder binder = new SubsTextBinder(this);
        // Sets the prompt texts for phone input; each isEmpty test is made on a non-empty literal,
        // so the second operand is always the one assigned.
        TransferState.statusText = TextUtils.isEmpty("填订阅链接") ? "在手机上打字"
                : "填订阅链接";
        TransferState.addressText = TextUtils.isEmpty("在手机上粘贴订阅地址，http 或 https 开头都可以")
                ? ""
                : "在手机上粘贴订阅地址，http 或 https 开头都可以";
        TransferState.messageListener = binder;
    }

    @Override
    public final void onPause() {
        // Undoes every onResume assignment, so remote input and messages routed through these
        // fields stop reaching this activity once it leaves the foreground.
        HttpServer.remoteInputSink = null;
        TransferState.messageListener = null;
        TransferState.statusText = "";
        TransferState.addressText = "";
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        SubsHelper.activity = null;
        super.onDestroy();
    }


}
