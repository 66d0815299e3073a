/*
 * Shows the subscribed repository URLs from UpdateUtils.getRepoIndex in a list with a count line,
 * along with an add button and an unsubscribe confirmation. loadRepos refills the repos list that
 * the adapter reads and switches between the list and the empty text. confirmUnsubscribe opens the
 * dialog whose confirm button passes the chosen url to DialogChoiceHandler.
 */
package com.quavolix.partner.update;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.quavolix.partner.R;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.focus.FocusHelper;
import app.proxy.subscription.DialogChoiceHandler;
import app.ui.callbacks.UiUtils;
import app.update2.RepoAdapter;
import app.update2.UpdateUtils;

import com.google.android.material.datepicker.ButtonClickListener;

import java.util.ArrayList;

/**
 * 订阅的仓库列表。
 */
public class RepoActivity extends AppCompatActivity {

    public static final int NO_CODE = 0;

    public TextView countText;
    public TextView emptyText;
    public RecyclerView listView;

    public final ArrayList<String> repos = new ArrayList<>();
    public RepoAdapter adapter;
    /**
     * Set to false in onDestroy, so it stays true while the activity has not been destroyed.
     */
    public boolean active = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_repo);
        FocusHelper.setupFocusNavigation(this, true);

        countText = findViewById(R.id.countText);
        emptyText = findViewById(R.id.emptyText);
        listView = findViewById(R.id.repoList);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RepoAdapter(this);
        listView.setAdapter(adapter);

        findViewById(R.id.addButton).setOnClickListener(new ButtonClickListener(this, 7));
        loadRepos();
    }

    @Override
    public final void onDestroy() {
        active = false;
        super.onDestroy();
    }

    public final void loadRepos() {
        // The list is replaced as a whole, so reloading after a change never duplicates entries;
        // an empty index shows only the empty text.
        repos.clear();
        repos.addAll(UpdateUtils.getRepoIndex());
        adapter.notifyDataSetChanged();
        countText.setText(repos.isEmpty() ? "还没有订阅仓库" : "共 " + repos.size() + " 个");
        UiUtils.setVisible(emptyText, repos.isEmpty());
        UiUtils.setVisible(listView, !repos.isEmpty());
    }

    public static void confirmUnsubscribe(RepoActivity activity, String url) {
        // Static, so the caller passes the activity; the keep button only closes the dialog, and
        // the confirm button hands the url to the handler.
        new AlertDialog.Builder(activity)
                .setTitle("取消订阅这个仓库？")
                .setMessage(url + "\n\n删掉后不再检查它的更新。已安装的应用仍会按内置对照表自动匹配。")
                .setNegativeButton("保留", null)
                .setPositiveButton(R.string.mtrl_picker_confirm_button,
                        new DialogChoiceHandler(activity, url, 3))
                .show();
    }
}
