/*
 * Shows the details of one available app update and downloads its installer package. onCreate
 * reads the intent extras into fields and views and falls back to a dash or an empty string when a
 * value is missing. Release notes are converted by markdownToPlain, either from the passed text or
 * from a background thread. startDownload builds a target file under the app's private files
 * directory, resets the progress counters, schedules the progress task on the main-thread handler
 * and starts the download thread. onDestroy removes that task from the handler.
 */
package com.quavolix.partner.update;

import R.Worker;

import app.focus.FocusHelper;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.helper.widget.TargetTask;

import com.quavolix.partner.R;

import app.apps.BackgroundTask;
import app.network.FormatUtils;
import app.ui.callbacks.UiUtils;
import app.update2.DetailClickListener;
import app.update2.ReleaseInfo;

import java.io.File;

public class UpdateDetailActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 0;
    public static final int defaultFlag = 0;

    public TextView nameView;
    public TextView repoView;
    public TextView currentVersionView;
    public TextView latestVersionView;
    public TextView sizeView;
    public TextView publishedView;
    public TextView notesView;
    public ImageView iconView;
    public Button downloadButton;
    public TextView openView;

    public String packageName;
    public String repoName;
    public String latestVersion;
    public String assetUrl;

    public boolean downloading;
    public File apkFile;
    public String appName = "";
    public long startTime;
    public long bytesDone;
    public final Handler handler = new Handler(Looper.getMainLooper());
    // Periodic download progress update, posted every 500 ms while downloading.
    public final Worker progressRunnable = new Worker(this, 6);

    /** Minimal Markdown → plain-text for release notes (renderer-free). */
    public static String markdownToPlain(String md) {
        if (md == null) return "";
        String[] lines = md.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        StringBuilder out = new StringBuilder();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.length() == 0) { if (out.length() > 0) out.append('\n'); continue; }
            while (line.startsWith("#")) line = line.substring(1).trim();
            if (line.startsWith(">")) line = line.substring(1).trim();
            // Only a marker followed by a space counts as a bullet, so "-1" or "*bold*" is left
            // alone. The marker is replaced with a middle dot.
            if (line.startsWith("- ") || line.startsWith("* ") || line.startsWith("+ ")) line = "\u00b7 " + line.substring(2).trim();
            line = line.replace("**", "").replace("__", "").replace("`", "");
            // Images must be reduced to their alt text before the link pattern runs, or
            // "![alt](x)" would be matched as a link and leave a stray "!".
            line = line.replaceAll("!\\[([^\\]]*)]\\([^)]*\\)", "$1");
            line = line.replaceAll("\\[([^\\]]*)]\\(([^)]*)\\)", "$1\uff08$2\uff09");
            // A line that only held markup, such as a lone "#", is dropped without adding a
            // newline.
            if (line.length() == 0) continue;
            if (out.length() > 0) out.append('\n');
            out.append(line);
        }
        // The trim removes the trailing newlines left by blank lines at the end of the input.
        String res = out.toString().trim();
        return res.length() == 0 ? "" : res;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);

        setContentView(R.layout.activity_update_detail);

        FocusHelper.setupFocusNavigation(this, true);

        nameView = findViewById(R.id.detail_name);
        repoView = findViewById(R.id.detail_repo);
        currentVersionView = findViewById(R.id.detail_current_version);
        latestVersionView = findViewById(R.id.detail_latest_version);
        sizeView = findViewById(R.id.detail_size);
        publishedView = findViewById(R.id.detail_published);
        notesView = findViewById(R.id.detail_notes);
        iconView = findViewById(R.id.detail_icon);
        downloadButton = findViewById(R.id.detail_download_button);
        openView = findViewById(R.id.detail_open);

        packageName = getIntent().getStringExtra("pkg");
        repoName = getIntent().getStringExtra("repo");
        latestVersion = getIntent().getStringExtra("latest");
        assetUrl = getIntent().getStringExtra("asset_url");

        // A missing or empty name shows a dash, while appName keeps an empty string instead of
        // null.
        nameView.setText(!TextUtils.isEmpty(getIntent().getStringExtra("name")) ? getIntent().getStringExtra("name") : "—");
        appName = getIntent().getStringExtra("name");
        if (appName == null) appName = "";
        repoView.setText("来源仓库 " + (TextUtils.isEmpty(repoName) ? "—" : repoName));
        currentVersionView.setText(!TextUtils.isEmpty(getIntent().getStringExtra("cur")) ? getIntent().getStringExtra("cur") : "—");
        latestVersionView.setText(!TextUtils.isEmpty(getIntent().getStringExtra("latest")) ? getIntent().getStringExtra("latest") : "—");
        // A missing size extra becomes 0 and is passed to formatBytes as 0.
        sizeView.setText(FormatUtils.formatBytes(getIntent().getLongExtra("size", 0)));
        String pub = getIntent().getStringExtra("published");
        publishedView.setText(pub == null || pub.length() == 0 ? "" : "发布于 " + pub);

        // Release notes: use the passed value if present, otherwise load them in the background.
        String cachedNotes = getIntent().getStringExtra("notes");
        // Notes that are only whitespace count as absent and lead to the background load.
        if (cachedNotes != null && cachedNotes.trim().length() > 0) {
            notesView.setText(markdownToPlain(cachedNotes));
        } else {
            notesView.setText("正在读取更新说明…");
            new Thread(new TargetTask(this, 16), "upd-detail").start();
        }

        if (iconView != null) {
            Drawable d = null;
            if (packageName != null && packageName.length() > 0) {
                // getApplicationIcon throws when the package is not installed. The icon then stays
                // null and the view is hidden.
                try { d = getPackageManager().getApplicationIcon(packageName); } catch (Exception e) { /* none */ }
            }
            if (d == null) iconView.setVisibility(View.GONE);
            else { iconView.setImageDrawable(d); iconView.setVisibility(View.VISIBLE); }
        }

        downloadButton.setOnClickListener(new DetailClickListener(this, 0));
        openView.setOnClickListener(new DetailClickListener(this, 1));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Drops any pending progress post so it does not run after the activity is destroyed.
        handler.removeCallbacks(progressRunnable);
    }

    public final void startDownload() {
        // Repeated taps are ignored while a download is running. This method never resets the
        // flag.
        if (downloading) return;
        if (assetUrl == null || assetUrl.length() == 0) {
            UiUtils.showToast(this, "这个版本没有可下载的安装包");
            return;
        }
        downloading = true;
        downloadButton.setText("正在下载…");

        // With package "com.x.app" and latest "1.2", the file is "com.x.app-1.2.apk". With no
        // package, repo "owner/name" and no latest, it is "owner_name-new.apk". Replacing '/'
        // stops the repo name from creating subfolders.
        String fileName = (packageName == null ? (repoName == null ? "app" : repoName.replace('/', '_')) : packageName)
                + "-" + (latestVersion == null ? "new" : latestVersion) + ".apk";
        File dir = new File(getFilesDir(), "apk");
        File file = new File(dir, fileName);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        apkFile = file;
        // The byte count and start time are reset so that the progress of a new download starts
        // from zero.
        bytesDone = 0;
        startTime = System.currentTimeMillis();
        // Removing before posting leaves only one pending progress post, even if one was already
        // queued.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 500);

        final ReleaseInfo download = new ReleaseInfo();
        download.url = assetUrl;
        download.name = file.getName();
        new Thread(new BackgroundTask(this, download, file, 8), "upd-detail-dl").start();
    }

}
