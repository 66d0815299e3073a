/*
 * Lists the download relays the update code can use, leaves out the ones marked hidden, and lets
 * the user start a speed test or add a relay with the two buttons. loadRelays rebuilds the relays
 * list that the adapter shows and switches between the list and the empty message. It then calls
 * refreshChannelLabel, which shows the short name of the relay that would be picked now. While a
 * test runs, updateSummary rewrites the same label with test progress.
 */
package com.quavolix.partner.update;

import app.focus.FocusHelper;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.quavolix.partner.R;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.callbacks.UiUtils;
import app.update2.Relay;
import app.update2.RelayAdapter;
import app.update2.RelayClickListener;
import app.update2.UpdateUtils;

import input.KeyboardSupport;
import input.InputHelper;

import java.util.ArrayList;
import java.util.List;

public class RelayActivity extends AppCompatActivity {

    public static final int NO_CODE = 0;

    /**
     * Visible relays only, in the order buildRelayList returns them; the adapter reads from this
     * list, so it has to be notified after each change.
     */
    public final ArrayList<Relay> relays = new ArrayList<>();
    public TextView emptyText;
    public TextView hiddenText;
    public TextView currentChannelText;
    public RecyclerView listView;
    public Button testButton;
    public EditText urlInput;
    public boolean speedTesting;
    public RelayAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_relay);
        FocusHelper.setupFocusNavigation(this, true);
        testButton = findViewById(R.id.testButton);
        urlInput = findViewById(R.id.urlInput);
        currentChannelText = findViewById(R.id.currentChannelText);
        emptyText = findViewById(R.id.emptyText);
        hiddenText = findViewById(R.id.hiddenText);
        listView = findViewById(R.id.relayList);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RelayAdapter(this);
        listView.setAdapter(adapter);

        // Keyboard and input setup is optional; any error there is ignored so the screen still
        // opens.
        try {
            KeyboardSupport.apply(this);
            InputHelper.setupEditText(urlInput);
        } catch (Throwable ignore) {
        }

        testButton.setOnClickListener(new RelayClickListener(this, 0));
        findViewById(R.id.addButton).setOnClickListener(new RelayClickListener(this, 1));
        loadRelays();
    }

    public final int indexOfRelay(String url) {
        if (url == null) return -1;
        final int count = relays.size();
        for (int i = 0; i < count; i++) {
            Relay r = relays.get(i);
            if (r != null && url.equals(r.url)) return i;
        }
        return -1;
    }

    public static String normalizeUrl(String value) {
        if (value == null) return "";
        String result = value.trim();
        if (result.startsWith("https://")) result = result.substring(8);
        else if (result.startsWith("http://")) result = result.substring(7);
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    public final void loadRelays() {
        try {
            // Cleared first so that repeated loads replace the list instead of appending to it.
            relays.clear();
            List<Relay> list = UpdateUtils.buildRelayList(this);
            int hiddenCount = 0;
            for (Relay relay : list) {
                if (relay == null) continue;
                if (relay.url == null) continue;
                // Hidden relays are counted for the messages but kept out of the list.
                if (relay.hidden) {
                    hiddenCount++;
                    continue;
                }
                relays.add(relay);
            }
            adapter.notifyDataSetChanged();
            UiUtils.setVisible(listView, !relays.isEmpty());
            UiUtils.setVisible(emptyText, relays.isEmpty());
            String message = "还没有中转站，在下面填一个，比如 ghfast.top";
            // When relays are hidden, the empty text asks for a new speed test instead of a new
            // relay.
            if (hiddenCount > 0) {
                message = "现在没有能用的中转站，有 " + hiddenCount + " 个先藏起来了。点上面的「开始测速」再试一次。";
            }
            emptyText.setText(message);
            boolean showHidden = hiddenCount > 0;
            UiUtils.setVisible(hiddenText, showHidden);
            if (showHidden) {
                hiddenText.setText("还有 " + hiddenCount + " 个连不上或者下载链接走不通，先藏起来了。下次测速会自动再试，通了自己会回来。");
            }
            refreshChannelLabel();
        } catch (Throwable t) {
            UiUtils.toast(this, "中转站名单没读出来，稍后再试");
        }
    }

    /**
     * While a speed test runs: how many relays have answered so far and how many failed.
     */
    public final void updateSummary() {
        // A delay of 0 counts as not yet tested and -1 as failed, so -1 is counted in both totals:
        // delays 0, 120 and -1 give 2/3 tested with 1 failed.
        int tested = 0;
        int failed = 0;
        for (Relay r : relays) {
            if (r.delayMs != 0) tested++;
            if (r.delayMs == -1L) failed++;
        }
        currentChannelText.setText("正在测速：已测 " + tested + "/" + relays.size()
                + (failed > 0 ? "，" + failed + " 个连不上" : ""));
    }

    public final void refreshChannelLabel() {
        try {
            // A null or empty pick keeps the not-yet-tested text; any error leaves the label as it
            // was.
            String bestUrl = UpdateUtils.pickBestRelay(this);
            String text = "当前通道：还没测过，更新时会自动挑";
            if (!TextUtils.isEmpty(bestUrl)) {
                String shortName = normalizeUrl(bestUrl);
                text = "当前通道：" + shortName;
            }
            currentChannelText.setText(text);
        } catch (Throwable ignore) {
        }
    }

}
