/*
 * Shows the files received so far, their total size and the storage folder, and routes
 * HttpServer's static progress listener to this screen. onCreate starts TransferService, sets
 * HttpServer.progressListener, starts ServerStartTask on a thread named find-port and fills the
 * list. onResume refreshes the list and the permission banner, and onDestroy clears the listener.
 * refreshList reads FileStore for both the list and the size total; mimeTypeOf maps a file name to
 * a MIME type, and uriOf turns a FileEntry into a Uri.
 */
package com.quavolix.partner.transfer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import app.focus.FocusHelper;

import app.network.FormatUtils;
import app.network.NetUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import app.transfer.FileEntry;
import app.transfer.FileListAdapter;
import app.transfer.FileStore;
import app.transfer.HttpServer;
import app.transfer.InstallCallback;
import app.transfer.ReceiveClickListener;
import app.transfer.ServerStartTask;

import app.ui.callbacks.UiUtils;

/** 接收端：列出已收下的文件并显示已用空间。 */
public class ReceiveActivity extends AppCompatActivity {

    public TextView emptyText;
    public TextView hintText;
    public TextView titleText;
    public TextView usageText;
    public TextView footerText;
    public View sharePanel;
    public ProgressBar progressBar;
    public View permissionBanner;
    public final FileListAdapter fileAdapter = new FileListAdapter();
    public final ArrayList<FileEntry> fileList = new ArrayList<>();
    public long rateSampleTime;
    public long rateSampleBytes;
    public final InstallCallback transferListener = new InstallCallback(this, 0);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_receive);
        FocusHelper.setupFocusNavigation(this, true);

        titleText = findViewById(R.id.titleText);
        usageText = findViewById(R.id.usageText);
        hintText = findViewById(R.id.hintText);
        footerText = findViewById(R.id.footerText);
        sharePanel = findViewById(R.id.sharePanel);
        progressBar = findViewById(R.id.progressBar);
        permissionBanner = findViewById(R.id.permissionBanner);
        emptyText = findViewById(R.id.emptyText);
        RecyclerView recycler = findViewById(R.id.fileRecycler);

        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(fileAdapter);
        fileAdapter.host = new androidx.constraintlayout.core.state.TargetCallback(this, 9);

        findViewById(R.id.refreshBtn).setOnClickListener(new ReceiveClickListener(this, 0));
        findViewById(R.id.permissionBtn).setOnClickListener(new ReceiveClickListener(this, 3));
        findViewById(R.id.clearBtn).setOnClickListener(new ReceiveClickListener(this, 2));
        findViewById(R.id.scanBtn).setOnClickListener(new ReceiveClickListener(this, 1));

        // The banner shows only while FileStore.canUsePublicStorage reports no access. The same
        // check repeats in onResume and onActivityResult, so the banner updates when the user
        // returns.
        UiUtils.setViewVisible(permissionBanner, !FileStore.canUsePublicStorage(this));

        ContextCompat.startForegroundService(this, new Intent(this, TransferService.class));
        HttpServer.progressListener = transferListener;
        new Thread(new ServerStartTask(this, 0), "find-port").start();
        refreshList();
    }

    @Override
    public final void onDestroy() {
        // The static listener is cleared so that HttpServer no longer holds this activity's
        // callback once the activity is gone.
        HttpServer.progressListener = null;
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshList();
        UiUtils.setViewVisible(permissionBanner, !FileStore.canUsePublicStorage(this));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result for request code 4702 re-checks storage access; other results change
        // nothing here.
        if (requestCode == 4702) {
            UiUtils.setViewVisible(permissionBanner, !FileStore.canUsePublicStorage(this));
        }
    }

    /** 重新读取已收下的文件，刷新列表和已用空间。 */
    public final void refreshList() {
        // fileList is rebuilt from scratch and then copied into the adapter's own items list
        // before notifyDataSetChanged redraws it.
        fileList.clear();
        fileList.addAll(FileStore.listStoredFiles());
        ArrayList items = fileAdapter.items;
        items.clear();
        if (fileList != null) {
            items.addAll(fileList);
        }
        fileAdapter.notifyDataSetChanged();
        UiUtils.setViewVisible(emptyText, fileList.isEmpty());
        long usedBytes = 0L;
        try {
            // The size total comes from a second call to FileStore.listStoredFiles, not from
            // fileList. Negative sizes count as zero, so sizes 100, -1 and 50 give 150. If
            // anything throws, a warning is logged and the total reached so far is shown.
            Iterator iterator = FileStore.listStoredFiles().iterator();
            while (iterator.hasNext()) {
                usedBytes += Math.max(0L, ((FileEntry) iterator.next()).size);
            }
        } catch (Throwable e) {
            Log.w("FileStore", "used", e);
        }
        String usedText = FormatUtils.formatBytes(usedBytes);
        // 只显示第一个 "/" 之后的目录部分
        String relDir = FileStore.currentRelDir();
        // For a relDir of Download/Partner the text shows Partner; a value without a slash is
        // shown whole.
        int slash = relDir.indexOf('/');
        if (slash >= 0) {
            relDir = relDir.substring(slash + 1);
        }
        usageText.setText("已用空间 " + usedText
                + " · " + fileList.size() + " 个文件"
                + " · 存在 下载/" + relDir);
    }

    public static String mimeTypeOf(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".mp4") || n.endsWith(".mkv") || n.endsWith(".webm")
                || n.endsWith(".avi") || n.endsWith(".3gp") || n.endsWith(".mov"))
            return "video/*";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")
                || n.endsWith(".gif") || n.endsWith(".webp") || n.endsWith(".bmp"))
            return "image/*";
        return "*/*";
    }

    /** 文件的 Uri：优先用记录里的 uri，否则由本地文件生成；都没有则返回 null。 */
    public final Uri uriOf(FileEntry entry) {
        // A stored uri string wins over the file. Any exception while building the Uri is logged
        // and null is returned, as it is when both are null.
        try {
            if (entry.uri != null) return Uri.parse(entry.uri);
            if (entry.file != null) return NetUtils.getApkUri(this, entry.file);
        } catch (Throwable e) {
            Log.w("Receive", "uriOf", e);
        }
        return null;
    }
}
