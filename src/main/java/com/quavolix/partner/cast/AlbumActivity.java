/*
 * Builds a full-screen player for the photos and videos that FileStore lists, with a grid menu to
 * pick an item and Back to move between player and menu. onCreate measures the screen and picks a
 * tier from, in order, a force_tier extra, a stored self-test result, or a memory score. applyTier
 * turns that tier into decode sizes, cache sizes, preload range and slideshow timing. reloadItems
 * then scans the files, and loadCurrent hands the current video to ProxyUrlTask or the current
 * photo to PhotoLoadTask on one worker thread. Each load bumps loadToken so stale async work can
 * be told apart, and delayed work runs as AlbumActionRunnable posts on the main-looper handler.
 */
package com.quavolix.partner.cast;

import android.app.ActivityManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;
import com.quavolix.partner.transfer.TransferService;

import app.album.PhotoLoader;
import app.album.PreparedListener;
import app.album.AlbumActionRunnable;
import app.album.FitVideoRunnable;
import app.album.VideoCompletionListener;
import app.album.VideoErrorListener;
import app.album.ErrorSkipRunnable;
import app.album.ClickListener;
import app.album.StartupTask;
import app.album.PhotoLoadTask;
import app.album.MediaTask;
import app.album.ProxyUrlTask;
import app.album.InputState;
import app.album.MediaItem;
import app.album.PlaybackPosition;
import app.album.AlbumAdapter;
import app.album.PlayerSettings;
import app.album.CodecCaps;

import app.network.NetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.transfer.FileEntry;
import app.transfer.FileStore;

import app.ui.callbacks.UiUtils;
import callbacks.AlbumGridListener;
import app.focus.FocusHelper;

/**
 * 投屏相册（视频 + 照片的本地播放列表）。
 *
 * <p>网格菜单浏览本机收到的媒体，Back 在播放与菜单之间切换。
 * 按设备内存与 H.264 硬解能力选定档位，决定解码尺寸、缓存与预加载范围。
 */
public class AlbumActivity extends AppCompatActivity {

    private static final String TAG = "AlbumActivity";

    // ---- Views ----
    public View playerPanel;
    public View menuPanel;
    public ImageView imageView;
    public VideoView videoView;
    public TextView titleText;
    public TextView counterText;
    public TextView hintText;
    public TextView errorText;
    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    public TextView emptyText;

    // ---- Media ----
    public final ArrayList<MediaItem> items = new ArrayList<>();

    /**
     * Position of the shown item in items. currentItem returns null whenever this is out of range,
     * and reloadItems clamps it after each scan.
     */
    public int index = 0;
    /**
     * True while the grid menu is shown. dispatchKeyEvent then leaves every key except Back to
     * default handling, and Back finishes the activity.
     */
    public boolean inMenu = false;
    public long lastProgressTime = 0L;
    public boolean stalled = false;
    // 投送到达后的判定窗口（AlbumActionRunnable 7/8）。
    public boolean settling = false;
    public long lastChangeTime = 0L;
    // 读取已接收照片与视频所需的权限。
    public static final String[] PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO"
    };
    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread and may touch
     * views. onDestroy drops all of its pending posts.
     */
    public final Handler handler = new Handler(
            Looper.getMainLooper());

    // ---- Tiers ----

    /**
     * Hardware decode levels reported by CodecCaps.
     */
    private static final int CODEC_NONE = 0;
    private static final int CODEC_1080 = 2;
    private static final int CODEC_4K = 3;
    /**
     * Compared against the lower-cased text after the last dot of a file name, and checked before
     * videoExtensions, so a suffix in both lists would count as a photo.
     */
    public static final String[] imageExtensions = {
            "jpg",
            "jpeg",
            "png",
            "gif",
            "webp",
            "bmp",
            "heic",
            "heif"
    };

    /**
     * A suffix that matches here makes scanMedia build the item with the video flag set. That flag
     * routes loadCurrent to the VideoView path.
     */
    public static final String[] videoExtensions = {
            "mp4",
            "m4v",
            "mov",
            "mkv",
            "webm",
            "3gp",
            "3g2",
            "ts",
            "avi",
            "flv",
            "wmv"
    };

    /**
     * Only 3 and 2 get their own names. Any other value, including 0 from a failed parseTier,
     * reads as "low".
     */
    public static String tierName(int t) {
        if (t == 3) return "high";
        if (t == 2) return "mid";
        return "low";
    }

    // ---- Tier state ----
    public CodecCaps hwCaps;
    public PlayerSettings tierConfig;
    /**
     * The starting value of 2 is replaced in onCreate before the first applyTier call.
     */
    public int tier = 2;
    /**
     * These defaults stay in place when display metrics can't be read. They bound mainCache decode
     * sizes and set the grid column count.
     */
    public int screenWidth = 1280;
    public int screenHeight = 720;
    /**
     * mainCache decodes full-screen photos and thumbCache feeds the grid. applyTier clears both
     * and replaces them on every tier change.
     */
    public PhotoLoader mainCache;
    public PhotoLoader thumbCache;
    /**
     * A single-thread executor, so proxy, photo, preload and startup tasks run one at a time in
     * the order they were submitted.
     */
    public ExecutorService executor;

    // ---- Menu ----
    public AlbumAdapter adapter;

    // ---- Async/token state ----
    public long loadToken = 0L;
    /**
     * Holds the token of the video being set up. It is -1 after a reset, and stays -1 when the
     * current item is a photo or there is no item.
     */
    public long activeToken = -1L;

    // ---- Playback state ----
    public final PreparedListener preparedListener = new PreparedListener(this);
    /**
     * These are wired to videoView once in onCreate. Each one receives this activity so it can
     * read and change the shared playback state.
     */
    public final AlbumActionRunnable startRunnable = new AlbumActionRunnable(this, 0);
    public final VideoCompletionListener completionListener =
            new VideoCompletionListener(this);
    public final VideoErrorListener errorListener = new VideoErrorListener(this);
    public final AlbumActionRunnable stallRunnable = new AlbumActionRunnable(this, 1);
    public final AlbumActionRunnable autoNextRunnable = new AlbumActionRunnable(this, 2);
    public final AlbumActionRunnable progressRunnable = new AlbumActionRunnable(this, 3);
    /**
     * seekBy, pausePlayback and onResume act on videoView only while prepared is true.
     * loadCurrent, stopPlayback and the Back-to-menu path all clear it.
     */
    public boolean prepared = false;
    public boolean playing = false;
    // Resume only the state intentionally paused by onPause, not user-paused video.
    public boolean resumeAfterPause = false;
    // ---- Stutter logging (diagnostic) ----
    public boolean firstFrameLogged = false;
    /**
     * Reset on each load and reported in the VID_DROP log line written by showError.
     */
    public int droppedFrames = 0;
    public long loadStartTime = 0L;
    public long frameBaseTime = 0L;

    // ---- Control state ----
    public boolean slideshowActive = false;
    public long lastKeyTime = 0L;
    /**
     * These peaks only ever rise. samplePeakMemory updates them, and onDestroy logs them in
     * MEM_PEAK.
     */
    public long peakHeapMb = 0L;
    public long peakPssMb = 0L;
    public boolean destroyed = false;

    // ---- Deferred ----
    public final AlbumActionRunnable slideshowRunnable = new AlbumActionRunnable(this, 6);
    /**
     * Posted through scheduleRescan, 3 s after entering the player, the menu or resume.
     */
    public final AlbumActionRunnable rescanRunnable = new AlbumActionRunnable(this, 7);
    public final AlbumActionRunnable settleRunnable = new AlbumActionRunnable(this, 8);
    /**
     * First posted 30 s after onCreate. onDestroy cancels it together with every other post.
     */
    public final AlbumActionRunnable memorySampleRunnable = new AlbumActionRunnable(this, 11);

    /**
     * 把视频按原始宽高比适配进播放区（等比缩放居中，信箱/黑边）。
     */
    public static void fitVideo(AlbumActivity activity, int vw, int vh) {
        // Zero or negative video sizes are ignored, so no divide by zero reaches the scale step.
        if (vw <= 0 || vh <= 0) return;
        final int pw = activity.playerPanel.getWidth();
        final int ph = activity.playerPanel.getHeight();
        // The panel has no size before its first layout pass, so the fit is retried from the
        // panel's queue with the same video size.
        if (pw <= 0 || ph <= 0) {
            activity.playerPanel.post(new FitVideoRunnable(activity, vw, vh));
            return;
        }
        final float vwf = vw;
        final float vhf = vh;
        // The smaller scale keeps the whole frame inside the panel. For example, a 720x1280 video
        // in a 1920x1080 panel gives k = min(2.667, 0.84375) = 0.84375, which yields 608x1080
        // centred with side bars.
        final float k = Math.min(pw / vwf, ph / vhf);
        final int nw = Math.round(vwf * k);
        final int nh = Math.round(vhf * k);
        try {
            // The cast assumes the VideoView sits in a FrameLayout. Any failure only logs a
            // warning and leaves the old size in place.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) activity.videoView.getLayoutParams();
            lp.width = nw;
            lp.height = nh;
            lp.gravity = Gravity.CENTER;
            activity.videoView.setLayoutParams(lp);
        } catch (Throwable ignored) {
            Log.w("AlbumActivity", "fitVideoToStage", ignored);
        }
    }

    /**
     * 输出第一帧起播耗时 (VID_START)，只记录一次。
     */
    public static void logFirstFrame(AlbumActivity activity) {
        // Logs once per load, because loadCurrent clears firstFrameLogged for each new item.
        if (!activity.firstFrameLogged) {
            activity.firstFrameLogged = true;
            final MediaItem cur = activity.currentItem();
            // frameBaseTime is set to the load start when loadCurrent begins a video, so this
            // measures load-to-first-frame.
            final long ms = SystemClock.elapsedRealtime() - activity.frameBaseTime;
            Log.i("EtvPerf", "VID_START name=" + (cur == null ? "-" : cur.name) + " first_frame=" + ms + "ms");
        }
    }

    /**
     * 设备档位评分；返回档位决策 {tier, score, reasons}。
     */
    public static InputState chooseTier(PlaybackPosition mem, CodecCaps hw, boolean timedOut) {
        // position receives the tier, count the raw score, and text the bracketed list of reason
        // tags.
        InputState tierDecision = new InputState();
        tierDecision.text = "[]";
        final ArrayList<String> tierReasons = new ArrayList<String>();
        int score = 0;
        // mem.time is total RAM in MB, as filled by readMemoryInfo. For example, 2040000000 bytes
        // reports 1945 MB, which adds 1 with "ram1_5gb".
        if (mem.time >= 2048) {
            score += 2;
            tierReasons.add("ram2gb");
        } else if (mem.time >= 1536) {
            score += 1;
            tierReasons.add("ram1_5gb");
        } else {
            tierReasons.add("ram_small");
        }
        // mem.index is the per-app memory class in MB. A value of 0 means it couldn't be read, and
        // that adds nothing.
        if (mem.index >= 192) {
            score += 2;
            tierReasons.add("heap192");
        } else if (mem.index >= 96) {
            score += 1;
            tierReasons.add("heap96");
        } else {
            tierReasons.add("heap_small");
        }
        // A null probe result is treated as no hardware decode level and adds nothing.
        final int hwLevel = hw == null ? CODEC_NONE : hw.level;
        if (hwLevel == CODEC_4K) {
            score += 2;
            tierReasons.add("hw4k");
        } else if (hwLevel == CODEC_1080) {
            score += 1;
            tierReasons.add("hw1080");
        } else {
            tierReasons.add("no4k");
        }
        // These two checks never both fire. API 23 and above adds 1, while API 22 and below
        // subtracts 1.
        if (Build.VERSION.SDK_INT >= 23) {
            score += 1;
            tierReasons.add("api23");
        }
        if (Build.VERSION.SDK_INT <= 22) {
            score -= 1;
            tierReasons.add("api22");
        }
        // Without probe data the flag decides whether H.264 hardware decoding is assumed.
        final boolean hw264 = hw != null ? hw.h264Hw : timedOut;
        tierReasons.add(hw == null ? (timedOut ? "hw_unknown" : "nohw264") : (hw.h264Hw ? "hw264" : "nohw264"));
        // Missing H.264 hardware costs 3 points here, and it also forces tier 1 just below,
        // whatever the score.
        if (!hw264) {
            score -= 3;
        }
        // onCreate calls this with hw null and timedOut true. With 4096 MB RAM and a 256 MB heap
        // on API 23+, the score is 2+2+0+1 = 5, giving tier 2. With a 128 MB heap the score is 4,
        // giving tier 1.
        int tier = 1;
        if (score >= 8) {
            tier = 3;
        } else if (score >= 5) {
            tier = 2;
        }
        if (!hw264) {
            tier = 1;
            tierReasons.add("force_low_nohw264");
        }
        // A heap under 64 MB forces tier 1, but 0 (unknown) is excluded so a failed read doesn't
        // force it.
        if (mem.index > 0 && mem.index < 64) {
            tier = 1;
            tierReasons.add("force_low_heap64");
        }
        tierDecision.position = tier;
        tierDecision.count = score;
        // Reasons are joined in the order they were added, for example
        // "[ram2gb,heap192,no4k,api23,hw_unknown]".
        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < tierReasons.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(tierReasons.get(i));
        }
        sb.append(']');
        tierDecision.text = sb.toString();
        return tierDecision;
    }

    /**
     * 毫秒格式化为 "m:ss"。
     */
    public static String formatTime(int ms) {
        // Truncates to whole seconds and pads seconds to two digits. For example, 75500 gives
        // "1:15", 65000 gives "1:05", and 3725000 gives "62:05" because minutes are never wrapped
        // into hours.
        final int total = ms / 1000;
        final int min = total / 60;
        final int sec = total % 60;
        final StringBuilder sb = new StringBuilder();
        sb.append(min).append(':');
        if (sec < 10) sb.append('0');
        sb.append(sec);
        return sb.toString();
    }

    /**
     * 非调试构建忽略 autotest 请求，只记日志。
     */
    public static void checkAutotestIntent(Intent in) {
        // A null intent, a missing extra, or an extra read that throws all leave the request
        // ignored.
        if (in == null) return;
        String action = null;
        try {
            action = in.getStringExtra("action");
        } catch (Throwable ignored) {
        }
        if (!"autotest".equals(action)) return;
        Log.w(TAG, "autotest ignored: not a debug build");
    }

    public static int parseTier(String v) {
        if (v == null) return 0;
        // Trims and lower-cases with Locale.US, so " Medium " maps to 2. Unknown text gives 0,
        // which callers read as no tier.
        final String s = v.trim().toLowerCase(Locale.US);
        if ("high".equals(s)) return 3;
        if ("mid".equals(s) || "medium".equals(s)) return 2;
        if ("low".equals(s)) return 1;
        return 0;
    }

    public final void seekBy(long deltaMs) {
        try {
            // Before prepare, getDuration and seekTo are not used, so arrow keys do nothing.
            if (!prepared) return;
            final int duration = videoView.getDuration();
            final int pos = videoView.getCurrentPosition();
            // A non-positive duration means the length is unknown, and no seek is attempted.
            if (duration <= 0) return;
            long target = pos + deltaMs;
            // The target is clamped to the clip. For example, at 5000 ms minus 10000 it seeks to
            // 0, and near the end it stops at the duration.
            if (target < 0) target = 0;
            if (target > duration) target = duration;
            videoView.seekTo((int) target);
            UiUtils.showToast(this, formatTime((int) target) + " / " + formatTime(duration));
        } catch (IllegalStateException e) {
            Log.w(TAG, "seekTo", e);
        } catch (Throwable e) {
            Log.w(TAG, "seekTo", e);
        }
    }

    public final void loadCurrent() {
        // The item is read before any reset, so an empty or out-of-range index takes the null
        // branch below.
        final MediaItem item = currentItem();
        // A fresh token for every load. Work tagged with an older token no longer matches
        // loadToken, so results from the previous item can be told apart.
        loadToken++;
        prepared = false;
        playing = false;
        firstFrameLogged = false;
        droppedFrames = 0;
        // Cancels the stall and auto-next timers left from the previous item before anything new
        // starts.
        handler.removeCallbacks(stallRunnable);
        handler.removeCallbacks(autoNextRunnable);
        activeToken = -1L;
        // With nothing to show, both media views are hidden and the error text shows the empty
        // title.
        if (item == null) {
            UiUtils.setVisible(videoView, false);
            UiUtils.setVisible(imageView, false);
            UiUtils.setVisible(errorText, true);
            errorText.setText(R.string.album_emptyTitle);
            titleText.setText("");
            counterText.setText(R.string.album_emptyHint);
            return;
        }
        // The counter gets a 1-based position and the total, so index 0 of 5 items is passed as 1
        // and 5.
        counterText.setText(getString(R.string.album_counter, index + 1, items.size()));
        titleText.setText(item.name);
        if (item.isVideoFile) {
            // Only a video load stops a running slideshow here. nextItem and previousItem already
            // stop it before moving.
            stopSlideshow(false);
        }
        if (item.isVideoFile) {
            UiUtils.setVisible(imageView, false);
            UiUtils.setVisible(videoView, true);
            UiUtils.setVisible(errorText, false);
            try {
                imageView.setImageDrawable(null);
                videoView.setKeepScreenOn(true);
            } catch (Throwable ignored) {
            }
            // The token captured here travels with ProxyUrlTask. activeToken records it as the
            // video currently being set up.
            final long token = loadToken;
            prepared = false;
            playing = false;
            firstFrameLogged = false;
            droppedFrames = 0;
            loadStartTime = SystemClock.elapsedRealtime();
            frameBaseTime = loadStartTime;
            activeToken = token;
            runAsync(new ProxyUrlTask(this, item, token));
        } else {
            UiUtils.setVisible(videoView, false);
            UiUtils.setVisible(imageView, true);
            UiUtils.setVisible(errorText, false);
            // Switching to a photo stops any playing video and drops prepared and playing, so
            // video key handling no longer applies.
            stopPlayback();
            try {
                videoView.setKeepScreenOn(false);
            } catch (Throwable ignored) {
            }
            try {
                imageView.setImageDrawable(null);
            } catch (Throwable ignored) {
            }
            // The spinner is shown as soon as the photo load is queued.
            UiUtils.setVisible(progressBar, true);
            final long token = loadToken;
            final String photoPath = item.getPlayableUrl();
            runAsync(new PhotoLoadTask(this, photoPath, token, item));
            // Preload neighbouring photos within the tier's range.
            if (tierConfig != null) {
                // Preload window example: at tier 2 (preloadBehind 1, preloadAhead 2) and index 5, this
                // queues 4, 6 and 7; at tier 1 it queues only 6. Out-of-range indices, the current
                // index and videos are skipped.
                for (int i = index - tierConfig.preloadBehind;
                     i <= index + tierConfig.preloadAhead;
                     i++) {
                    if (i < 0 || i >= items.size() || i == index) {
                        continue;
                    }
                    MediaItem nb = items.get(i);
                    if (!nb.isVideoFile) {
                        // Only photos are preloaded. Neighbouring videos are never touched here.
                        runAsync(new MediaTask(this, nb, 0));
                    }
                }
            }
        }
        updateHint();
    }

    public final void showPlayer() {
        // Leaving the menu schedules a rescan so that files arriving during playback show up.
        inMenu = false;
        scheduleRescan();
        UiUtils.setVisible(menuPanel, false);
        UiUtils.setVisible(playerPanel, true);
        UiUtils.setVisible(counterText, true);
        try {
            playerPanel.requestFocus();
        } catch (Throwable ignored) {
        }
        // Always reloads the current item, even if it was already showing before the menu opened.
        loadCurrent();
    }

    public final void scheduleRescan() {
        // Removing first keeps at most one rescan pending, however often this is called.
        handler.removeCallbacks(rescanRunnable);
        handler.postDelayed(rescanRunnable, 3000L);
    }

    public final void stopSlideshow(boolean showToast) {
        // Shows the toast only when a slideshow was running and the caller asked for it.
        if (slideshowActive && showToast) {
            UiUtils.showToast(this, getString(R.string.album_isCancel));
        }
        slideshowActive = false;
        handler.removeCallbacks(slideshowRunnable);
    }

    public final void stopPlayback() {
        try {
            videoView.stopPlayback();
        } catch (Throwable ignored) {
        }
        playing = false;
        prepared = false;
        try {
            videoView.setKeepScreenOn(false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 在工作线程执行任务；执行器缺失或已关闭时忽略。
     */
    public final void runAsync(Runnable r) {
        // Reads the field once, so the null check and the execute call use the same executor.
        Executor exec = executor;
        if (exec == null) {
            return;
        }
        try {
            // After onDestroy's shutdownNow the executor rejects new work. The exception is
            // swallowed, so late submissions simply don't run.
            exec.execute(r);
        } catch (Throwable ignored) {
            /* disposed */
        }
    }

    public final boolean acceptKey(KeyEvent event) {
        long now = SystemClock.uptimeMillis();
        // A first press is always accepted. Held-key repeats are accepted at most once per 250 ms,
        // so repeats arriving every 50 ms move about four items a second.
        if (event.getRepeatCount() > 0 && now - lastKeyTime < 250L) {
            return false;
        }
        lastKeyTime = now;
        return true;
    }

    public final void togglePlay() {
        // Uses the playing flag rather than asking VideoView, so the two must stay in step through
        // every start and pause path.
        if (playing) {
            pausePlayback();
        } else {
            try {
                // A start that throws shows the play error, which also schedules a skip when a
                // later item exists.
                videoView.start();
                playing = true;
                UiUtils.setVisible(progressBar, false);
            } catch (IllegalStateException e) {
                Log.w(TAG, "start", e);
                showError(R.string.album_playError);
            } catch (Throwable e) {
                Log.w(TAG, "start", e);
                showError(R.string.album_playError);
            }
        }
        updateHint();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // A null event goes straight to the superclass.
        if (event == null) {
            return super.dispatchKeyEvent(event);
        }
        // Only key-down events are handled. Key-ups pass through unchanged.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        final int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK) {
            // Back repeats are consumed but do nothing, so a held Back can't close the activity
            // right after opening the menu.
            if (event.getRepeatCount() == 0) {
                if (inMenu) {
                    // Back from the menu closes the activity.
                    finish();
                } else {
                    // Back from the player switches to the menu and stops any slideshow, timers
                    // and video first.
                    inMenu = true;
                    stopSlideshow(false);
                    // A new token voids the pending start watchdog, error skip and video setup.
                    loadToken++;
                    handler.removeCallbacks(autoNextRunnable);
                    stopPlayback();
                    UiUtils.setVisible(playerPanel, false);
                    UiUtils.setVisible(menuPanel, true);
                    UiUtils.setVisible(emptyText, items.isEmpty());
                    // Shows either the grid or the empty text, depending on whether the last scan
                    // found items.
                    UiUtils.setVisible(recyclerView, !items.isEmpty());
                    try {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Throwable ignored) {
                    }
                    if (!items.isEmpty()) {
                        try {
                            recyclerView.requestFocus();
                        } catch (Throwable ignored) {
                        }
                    } else {
                        if (emptyText != null) {
                            try {
                                emptyText.requestFocus();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    scheduleRescan();
                }
            }
            return true;
        }
        // In the menu, every key except Back goes to default handling, which drives grid focus.
        if (inMenu) {
            return super.dispatchKeyEvent(event);
        }
        final MediaItem cur = currentItem();
        final boolean isVideo = cur != null && cur.isVideoFile;
        // OK and play/pause ignore key repeats.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // Held OK or play/pause would otherwise toggle over and over, so repeats are consumed
            // without effect.
            if (event.getRepeatCount() > 0) {
                return true;
            }
            if (isVideo) {
                togglePlay();
                return true;
            }
            // Photos: the first OK starts the slideshow, a second OK stops it.
            if (tierConfig == null || !tierConfig.slideshowEnabled) {
                // Only tier 1 turns off slideshowEnabled, so only at that tier does OK on a photo
                // show this toast.
                UiUtils.showToast(this, getString(R.string.album_canNotDelete));
                return true;
            }
            // A slideshow needs at least two items. Its interval comes from the tier: 4 s at tier 3
            // and 5 s at tier 2.
            if (items.size() < 2) {
                UiUtils.showToast(this, getString(R.string.album_isEmptyALL));
                return true;
            }
            // OK toggles the slideshow. Stopping it here shows the cancel toast because it passes
            // true.
            if (slideshowActive) {
                stopSlideshow(true);
            } else {
                slideshowActive = true;
                UiUtils.showToast(this, getString(R.string.album_clipConfirm));
                handler.removeCallbacks(slideshowRunnable);
                // The first advance waits one full interval. Any earlier pending advance is
                // removed first so only one is queued.
                handler.postDelayed(slideshowRunnable, tierConfig.slideshowIntervalMs);
            }
            updateHint();
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_NEXT) {
            // Throttled the same way as arrow keys, so a held media key can't race through the
            // list.
            if (!acceptKey(event)) {
                return true;
            }
            nextItem();
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            if (!acceptKey(event)) {
                return true;
            }
            previousItem();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_UP
                || code == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (!acceptKey(event)) {
                return true;
            }
            // Arrows seek and change volume only during video playback. For photos and paused
            // videos they move through the list instead.
            if (isVideo && playing) {
                if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Each accepted press seeks 10 s, and the seek is clamped inside seekBy.
                    seekBy(-10000L);
                    return true;
                }
                if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    seekBy(10000L);
                    return true;
                }
                // Up/down controls volume while playing.
                if (code == KeyEvent.KEYCODE_DPAD_UP) {
                    adjustVolume(1);
                    return true;
                }
                adjustVolume(-1);
                return true;
            }
            // Photos and paused videos step through the list.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_UP) {
                previousItem();
            } else {
                nextItem();
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (event.getRepeatCount() > 0) {
                return true;
            }
            // Play starts only a paused video, and pause below stops only a playing one, so
            // neither key toggles.
            if (isVideo && !playing) {
                togglePlay();
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (event.getRepeatCount() > 0) {
                return true;
            }
            if (isVideo && playing) {
                togglePlay();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // Diagnostic force-tier path: clear playback cache when tier changes.
    public final void forceTier(String v) {
        final int t = parseTier(v);
        // An unparseable value or the current tier is ignored, so no caches are rebuilt and
        // nothing reloads.
        if (t <= 0 || t == tier) {
            return;
        }
        tier = t;
        Log.i("AlbumActivity", "force tier=" + tierName(t));
        // Rebuilds both caches with the new sizes, and clears the old ones in the process.
        applyTier(tier);
        // In the menu nothing is reloaded. The new settings take effect at the next loadCurrent.
        if (!inMenu) {
            loadCurrent();
        }
    }

    public final void applyTier(int t) {
        // Any value other than 3 or 2 gets the low profile.
        tier = t;
        final PlayerSettings cfg = new PlayerSettings();
        if (t == 3) {
            cfg.maxImageSize = 2560;
            cfg.cacheSizeMb = 48;
            cfg.preloadBehind = 1;
            cfg.preloadAhead = 2;
            // 2160-line video is allowed only when hwCaps is present and reports the 4K level.
            // While hwCaps is null, tier 3 stays at 1080.
            cfg.maxVideoHeight = hwCaps != null && hwCaps.level >= CODEC_4K ? 2160 : 1080;
            cfg.autoNext = true;
            cfg.autoNextDelayMs = 500L;
            cfg.slideshowEnabled = true;
            cfg.slideshowIntervalMs = 4000L;
            cfg.fadeInMs = 250;
            cfg.thumbSize = 480;
        } else if (t == 2) {
            cfg.maxImageSize = 1920;
            cfg.cacheSizeMb = 24;
            cfg.preloadBehind = 1;
            cfg.preloadAhead = 2;
            cfg.maxVideoHeight = 1080;
            cfg.autoNext = true;
            cfg.autoNextDelayMs = 1500L;
            cfg.slideshowEnabled = true;
            cfg.slideshowIntervalMs = 5000L;
            cfg.fadeInMs = 150;
            cfg.thumbSize = 360;
        } else {
            cfg.maxImageSize = 1280;
            cfg.cacheSizeMb = 12;
            cfg.preloadBehind = 0;
            cfg.preloadAhead = 1;
            cfg.maxVideoHeight = 720;
            cfg.autoNext = false;
            cfg.autoNextDelayMs = 0L;
            cfg.slideshowEnabled = false;
            cfg.slideshowIntervalMs = 0L;
            cfg.fadeInMs = 0;
            cfg.thumbSize = 240;
        }
        tierConfig = cfg;

        // The old cache is cleared before it is replaced, so its bitmaps are dropped rather than
        // held alongside the new ones.
        if (mainCache != null) mainCache.clearCache();
        // Sized in bytes from megabytes. For example, tier 2 gives 24 * 1024 * 1024 = 25165824.
        mainCache = new PhotoLoader(tierConfig.cacheSizeMb * 1024 * 1024);
        // Decode bounds are the screen size capped by the tier. For example, a 1920x1080 screen at
        // tier 1 gives 1280x1080, and at tier 2 gives 1920x1080.
        int sx = Math.min(screenWidth, tierConfig.maxImageSize);
        int sy = Math.min(screenHeight, tierConfig.maxImageSize);
        if (sx > 0) mainCache.maxWidth = sx;
        if (sy > 0) mainCache.maxHeight = sy;

        if (thumbCache != null) thumbCache.clearCache();
        // The thumbnail cache is 8 MB at every tier. Only its decode size changes.
        thumbCache = new PhotoLoader(8 * 1024 * 1024);
        int tw = tierConfig.thumbSize;
        // Thumbnails are 3:2. For example, 360 gives 360x240, 480 gives 480x320, and 240 gives
        // 240x160.
        int th = tierConfig.thumbSize * 2 / 3;
        if (tw > 0) thumbCache.maxWidth = tw;
        if (th > 0) thumbCache.maxHeight = th;
        // The adapter is still null on the first call from onCreate and receives thumbCache in its
        // constructor. Later calls hand it the new loader here.
        if (adapter != null) {
            adapter.loader = thumbCache;
        }

        // Tier 1 has the slideshow disabled, so a running slideshow's flag is dropped.
        if (tier < 2) {
            slideshowActive = false;
        }
        updateHint();
    }

    public final void adjustVolume(int dir) {
        // Adjusts the music stream by one step and shows the system volume UI. Failures are only
        // logged.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        try {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    dir > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
        } catch (Throwable e) {
            Log.w(TAG, "volume", e);
        }
    }

    public final MediaItem currentItem() {
        // Returns null for an empty list or a negative index, and callers check for that before
        // using the item.
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    public final void showError(int message) {
        // Stops the stall timer and marks playback off, then hides the video and shows the message
        // both in place and as a toast.
        handler.removeCallbacks(stallRunnable);
        playing = false;
        UiUtils.setVisible(progressBar, false);
        UiUtils.setVisible(videoView, false);
        UiUtils.setVisible(errorText, true);
        errorText.setText(message);
        UiUtils.showToast(this, getString(message));
        // elapsed is measured from the last video load start, so the drop log shows how long the
        // failed item ran.
        final long elapsed = SystemClock.elapsedRealtime() - loadStartTime;
        final MediaItem cur = currentItem();
        Log.i("EtvPerf", "VID_DROP name=" + (cur == null ? "-" : cur.name) + " dropped=" + droppedFrames + " elapsed=" + elapsed + "ms");
        // Schedule the follow-up only when a later item exists.
        if (index < items.size() - 1) {
            final long tokenAtError = loadToken;
            // The token at the time of the error travels with the skip, so the skip can be matched
            // against later loads that bump loadToken.
            handler.postDelayed(new ErrorSkipRunnable(this, tokenAtError), 2000L);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activiy_cast);
        FocusHelper.setupFocusNavigation(this, true);
        playerPanel = findViewById(R.id.player_panel);
        menuPanel = findViewById(R.id.menu_panel);
        imageView = findViewById(R.id.image_view);
        videoView = findViewById(R.id.video_view);
        titleText = findViewById(R.id.title_text);
        counterText = findViewById(R.id.counter_text);
        hintText = findViewById(R.id.hint_text);
        errorText = findViewById(R.id.error_text);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.empty_text);
        // The close button is optional in the layout, and its click handler is set only when the
        // button exists.
        final Button close = findViewById(R.id.close_btn);
        if (close != null) {
            close.setOnClickListener(new ClickListener(this, 0));
        }

        // Metrics are read before applyTier because the cache decode bounds and the grid columns
        // depend on screen size.
        DisplayMetrics dm;
        try {
            dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
        } catch (Throwable ignored) {
            dm = null;
        }
        if (dm != null) {
            // Clamped to at least 1 so later size maths never sees zero.
            screenWidth = Math.max(1, dm.widthPixels);
            screenHeight = Math.max(1, dm.heightPixels);
        }
        // Created before the first runAsync, applyTier and the adapter. Without it, runAsync would
        // silently drop every task.
        executor = Executors.newSingleThreadExecutor();
        try {
            // The resolver is stored in a static field on PhotoLoader, shared by every loader
            // instance.
            PhotoLoader.resolver = getContentResolver();
        } catch (Throwable ignored) {
            Log.w(TAG, "setResolver", ignored);
        }
        // 启动传输服务
        try {
            // A start failure is only logged, and the album still works from the files already
            // stored.
            ContextCompat.startForegroundService(this, new Intent(this, TransferService.class));
        } catch (Throwable ignored) {
            Log.w(TAG, "TransferService start", ignored);
        }
        runAsync(new StartupTask(0));
        String forcedTier = null;
        try {
            if (getIntent() != null) {
                forcedTier = getIntent().getStringExtra("force_tier");
            }
        } catch (Throwable ignored) {
        }
        // A finished self-test reuses the stored tier; otherwise score memory
        // now and let the background probe refine it.
        String stored = null;
        boolean selfTestDone = false;
        try {
            stored = NetUtils.getString("mirror_tier", null);
        } catch (Throwable ignored) {
        }
        try {
            selfTestDone = NetUtils.getBoolean("mirror_selftest_done", false);
        } catch (Throwable ignored) {
        }
        // A forced tier wins over a stored one, and a stored one wins over a fresh memory score.
        final int forced = parseTier(forcedTier);
        if (forced > 0) {
            tier = forced;
            Log.i("AlbumActivity", "force tier=" + tierName(forced));
        } else if (selfTestDone && stored != null) {
            int s = parseTier(stored);
            // A stored value that doesn't parse falls back to tier 2.
            if (s <= 0) s = 2;
            tier = s;
        } else {
            final PlaybackPosition memInfo = readMemoryInfo();
            // No probe data exists yet, so hw is null and timedOut is true, which lets the score
            // assume H.264 hardware. The EtvTierProbe thread is started afterwards.
            tier = chooseTier(memInfo, null, true).position;
            new Thread(new AlbumActionRunnable(this, 10), "EtvTierProbe").start();
        }
        // Must run before the adapter is built, because the adapter takes thumbCache, which
        // applyTier creates.
        applyTier(tier);

        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);
        {
            // One column per 240 dp of width, clamped to 3–6. For example, 1920 px at 1.5x density
            // gives 1920 / 360 = 5 columns, and 1280 px at 2x gives 2, which is raised to 3.
            final int minCellPx = UiUtils.dpToPx(this, 240f);
            final int safeCell = minCellPx > 0 ? minCellPx : 240;
            int columns = screenWidth / safeCell;
            if (columns < 3) columns = 3;
            if (columns > 6) columns = 6;
            try {
                recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
            } catch (Throwable ignored) {
                Log.w(TAG, "grid layout", ignored);
            }
        }
        // The grid shares the same worker executor, so thumbnail work queues behind playback
        // tasks.
        adapter = new AlbumAdapter(thumbCache, executor);
        adapter.listener = new AlbumGridListener(this, 4);
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);
        // Scans the files, then either opens the player on the current item or shows the empty
        // menu.
        reloadItems();
        // After the tier set above this returns early, because the forced tier already equals
        // tier.
        forceTier(forcedTier);
        checkAutotestIntent(getIntent());
        // 30 秒后开始定期采样内存峰值。
        handler.postDelayed(memorySampleRunnable, 30000L);
    }

    @Override
    public final void onDestroy() {
        // Marks teardown, so anything still holding this activity can check the destroyed flag.
        destroyed = true;
        handler.removeCallbacks(rescanRunnable);
        // Drops every pending post, including slideshow, stall and auto-next tasks.
        handler.removeCallbacksAndMessages(null);
        stopSlideshow(false);
        stopPlayback();
        // One last sample so the MEM_PEAK line also covers the state just before teardown.
        samplePeakMemory();
        Log.i("EtvPerf", "MEM_PEAK scene=album java_heap=" + peakHeapMb + "MB pss=" + peakPssMb + "MB");
        if (mainCache != null) mainCache.clearCache();
        if (thumbCache != null) thumbCache.clearCache();
        ExecutorService exec = executor;
        if (exec != null) {
            try {
                // shutdownNow interrupts running work and discards queued tasks. Later runAsync
                // calls are rejected and ignored.
                exec.shutdownNow();
            } catch (Throwable ignored) {
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        destroyed = false;
        handler.removeCallbacks(rescanRunnable);
        stopSlideshow(false);
        // Only playback that is running at pause time is remembered, so a video paused by the user
        // stays paused after resume.
        if (playing) {
            resumeAfterPause = true;
            pausePlayback();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        destroyed = false;
        // The flag is cleared even when the restart below is skipped, so it applies to only one
        // resume.
        if (resumeAfterPause) {
            resumeAfterPause = false;
            final MediaItem cur = currentItem();
            // Restarts only if the same video is still current and prepared, for example not after
            // a stopPlayback while paused.
            if (cur != null && cur.isVideoFile && prepared && !playing) {
                try {
                    videoView.start();
                    playing = true;
                    updateHint();
                } catch (Throwable ignored) {
                    Log.w(TAG, "resume video", ignored);
                }
            }
        }
        UiUtils.post(new AlbumActionRunnable(this, 13));
        // Resuming schedules a rescan so that files received while away appear.
        scheduleRescan();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        try {
            // Replaces the stored intent so that later getIntent calls see the newest extras.
            setIntent(intent);
        } catch (Throwable ignored) {
        }
        String f = null;
        try {
            f = intent.getStringExtra("force_tier");
        } catch (Throwable ignored) {
        }
        // A new force_tier extra can switch tiers while the activity is running, and it reloads
        // the current item when the player is showing.
        forceTier(f);
        checkAutotestIntent(intent);
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Moderate and stronger trim levels drop both caches. Milder levels keep them.
        if (level >= TRIM_MEMORY_MODERATE) {
            if (mainCache != null) mainCache.clearCache();
            if (thumbCache != null) thumbCache.clearCache();
            UiUtils.post(new AlbumActionRunnable(this, 14));
        }
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        // Low memory is handled like a strong trim: both caches are dropped.
        if (mainCache != null) mainCache.clearCache();
        if (thumbCache != null) thumbCache.clearCache();
        UiUtils.post(new AlbumActionRunnable(this, 14));
    }

    public final void nextItem() {
        // An empty list returns before touching the slideshow.
        if (items.isEmpty()) return;
        // A running slideshow is stopped even when the move is refused at the end.
        stopSlideshow(false);
        // At the last item the index stays the same and only a toast is shown. The list doesn't
        // wrap to the start.
        if (index >= items.size() - 1) {
            UiUtils.showToast(this, getString(R.string.album_toBottom));
            return;
        }
        // Moves forward by one and reloads, which also bumps loadToken.
        index++;
        loadCurrent();
    }

    public final void previousItem() {
        if (items.isEmpty()) return;
        // Like nextItem, this stops the slideshow before checking bounds, and it never wraps from
        // the first item to the last.
        stopSlideshow(false);
        if (index <= 0) {
            UiUtils.showToast(this, getString(R.string.album_toTop));
            return;
        }
        index--;
        loadCurrent();
    }

    public final void pausePlayback() {
        try {
            // Calls pause only once prepared, but clears playing in every case so the hint and key
            // handling show paused.
            if (prepared) {
                videoView.pause();
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "pause", e);
        } catch (Throwable e) {
            Log.w(TAG, "pause", e);
        }
        playing = false;
        updateHint();
    }

    /**
     * 读取设备总内存与堆上限，供档位决策使用。
     */
    public final PlaybackPosition readMemoryInfo() {
        // Both values start at 0. chooseTier reads 0 as the smallest RAM band, and never as a heap
        // below 64 MB.
        final PlaybackPosition deviceMemory = new PlaybackPosition(0);
        deviceMemory.time = 0L;
        deviceMemory.index = 0;
        final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null) {
            try {
                final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // totalMem is in bytes and is converted to whole MB. For example, 2147483648
                // becomes 2048.
                deviceMemory.time = mi.totalMem / (1024L * 1024L);
            } catch (Throwable ignored) {
                deviceMemory.time = 0L;
            }
            try {
                // The memory class is already in MB, and it is stored as is.
                deviceMemory.index = am.getMemoryClass();
            } catch (Throwable ignored) {
                deviceMemory.index = 0;
            }
        }
        return deviceMemory;
    }

    public final void updateHint() {
        // Does nothing until applyTier has set tierConfig. A running slideshow takes priority over
        // the video and photo hints.
        if (hintText == null || tierConfig == null) {
            return;
        }
        final MediaItem cur = currentItem();
        if (slideshowActive) {
            hintText.setText(R.string.album_confirmHint);
        } else if (cur != null && cur.isVideoFile) {
            hintText.setText(playing ? R.string.album_playHint : R.string.album_pauseHint);
        } else {
            hintText.setText(R.string.album_imgHint);
        }
    }

    public final void reloadItems() {
        scanMedia();
        // The adapter keeps its own copy, so the grid gets the new list here too.
        if (adapter != null) adapter.setItems(items);
        // Keeps index inside the new list. For example, index 7 with 5 items becomes 4, and with 0
        // items it becomes -1, then 0.
        if (index >= items.size()) {
            index = items.size() - 1;
        }
        if (index < 0) {
            index = 0;
        }
        UiUtils.setVisible(emptyText, items.isEmpty());
        // With no media the menu is forced open and a rescan is queued, so new arrivals are found
        // without user input.
        if (items.isEmpty()) {
            inMenu = true;
            UiUtils.setVisible(playerPanel, false);
            UiUtils.setVisible(menuPanel, true);
            UiUtils.setVisible(recyclerView, false);
            UiUtils.setVisible(emptyText, true);
            UiUtils.setVisible(counterText, false);
            scheduleRescan();
        } else {
            UiUtils.setVisible(counterText, true);
            // Opening the player reloads the current item and queues the next rescan.
            showPlayer();
        }
    }

    public final void samplePeakMemory() {
        long heapMb = 0L;
        long pssMb = 0L;
        try {
            Runtime runtime = Runtime.getRuntime();
            // Java heap in use is total minus free, in whole MB.
            heapMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
        } catch (Throwable ignored) {
        }
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null) {
            try {
                Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
                if (infos != null && infos.length > 0) {
                    // getTotalPss reports KB, so dividing by 1024 gives MB. Only the first entry,
                    // this process, is read.
                    pssMb = infos[0].getTotalPss() / 1024L;
                }
            } catch (Throwable ignored) {
            }
        }
        // A failed read leaves 0, which can never lower a stored peak.
        if (heapMb > peakHeapMb) {
            peakHeapMb = heapMb;
        }
        if (pssMb > peakPssMb) {
            peakPssMb = pssMb;
        }
    }

    // 扫描已接收的文件，返回列表是否有变化。
    public final boolean scanMedia() {
        // The list is cleared before reading, so if listing fails the album becomes empty.
        items.clear();
        List<FileEntry> files;
        try {
            files = FileStore.listStoredFiles();
        } catch (Throwable ignored) {
            Log.w(TAG, "list files", ignored);
            // A failed listing is treated as no files, and the scan still counts and compares.
            files = new ArrayList<FileEntry>();
        }
        int count = 0;
        long newest = 0L;
        for (FileEntry file : files) {
            if (file == null) {
                continue;
            }
            String name = file.name;
            // Skips dot-prefixed names and .part files, which by suffix are files still being
            // received.
            if (name == null || name.startsWith(".")
                    || name.endsWith(".part")) {
                continue;
            }
            File stored = file.file;
            // A file is kept only if a readable local copy or a content URI exists.
            if (!(stored != null && stored.canRead()) && file.uri == null) {
                continue;
            }
            // Empty or unknown-size files are skipped.
            if (file.size <= 0) {
                continue;
            }
            String ext = "";
            // Only the last suffix counts, and it is lower-cased. For example, "trip.v2.JPG" gives
            // "jpg", while a name without a dot gives "" and matches nothing.
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                ext = name.substring(dot + 1).toLowerCase(
                        Locale.US);
            }
            boolean added = false;
            // Images are checked before videos. Items built from videoExtensions get isVideoFile
            // true, which the rest of this class reads as the video flag.
            for (String image : imageExtensions) {
                if (image.equals(ext)) {
                    items.add(new MediaItem(file, name, false));
                    added = true;
                    break;
                }
            }
            if (!added) {
                for (String video : videoExtensions) {
                    if (video.equals(ext)) {
                        items.add(new MediaItem(file, name, true));
                        added = true;
                        break;
                    }
                }
            }
            // Files that are neither photo nor video are not counted.
            if (!added) {
                continue;
            }
            count++;
            if (file.lastModified > newest) {
                newest = file.lastModified;
            }
        }
        // A change in the counted files or in the newest modification time marks the list as
        // changed. Two scans with the same count and newest time report no change.
        boolean changed = count != lastItemCount
                || newest != newestModified;
        lastItemCount = count;
        newestModified = newest;
        return changed;
    }

    /**
     * Starts at -1 so the first scan always reports a change, because count is never negative.
     */
    public int lastItemCount = -1;
    public long newestModified = 0L;

}
