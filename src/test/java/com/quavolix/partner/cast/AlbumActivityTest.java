/*
 * Robolectric tests of the album screen on a 960x540 landscape layout, with native graphics so
 * bitmaps really decode. Helpers write photos and videos into the incoming folder, store a
 * self-test tier, and send remote key presses. Every step then calls settle, which waits on the
 * activity's executor and drains the main looper three times, so work that hops between the worker
 * and the main thread lands before the asserts. The tests cover the cast flow from home to grid,
 * player and clear-all; the slideshow; the video watchdogs; photo decoding; and tier selection.
 */
package com.quavolix.partner.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;
import com.quavolix.partner.ui.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.album.CodecCaps;
import app.album.PhotoLoader;
import app.album.PlaybackPosition;
import app.network.NetUtils;
import app.transfer.FileStore;
import app.update2.UpdateUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumActivityTest {

    /**
     * Set by each open call, and only the last one is destroyed in tearDown, so a test that opens
     * several times destroys the earlier ones itself.
     */
    private ActivityController<AlbumActivity> controller;

    @After
    public void tearDown() {
        // Null when a test never opened the album.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** A JPEG in the receive folder, with an EXIF orientation when it is not 1. */
    static File photo(String name, int w, int h, int orientation) throws IOException {
        File f = new File(FileStore.getIncomingDir(), name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 40, 40));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Orientation 1 is the upright value and is not written; any other value is saved into the
        // finished JPEG's EXIF.
        if (orientation != 1) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return f;
    }

    /**
     * Sixteen zero bytes: only a file with a video extension, never decoded because the video view
     * is shadowed.
     */
    static File video(String name) throws IOException {
        File f = new File(FileStore.getIncomingDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[16]);
        }
        return f;
    }

    /**
     * Marking the self-test as done makes the activity use the stored tier name, such as low or
     * mid, instead of probing.
     */
    static void storedTier(String tier) {
        NetUtils.saveString("mirror_tier", tier);
        NetUtils.saveBoolean("mirror_selftest_done", true);
    }

    /** Lets the album's worker thread finish and runs what it posted to the main thread. */
    static void settle(AlbumActivity a) throws Exception {
        // Each round waits up to 10 s for an empty task queued behind earlier worker jobs, then
        // runs 20 ms of main-looper time; three rounds cover results that bounce between the two
        // threads.
        for (int i = 0; i < 3; i++) {
            a.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            // A little clock time lets layout frames run too.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Moves the main clock forward by ms so that delayed callbacks fire, such as the rescan,
     * slideshow and watchdog timers, then settles whatever they started.
     */
    static void advance(AlbumActivity a, long ms) throws Exception {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        settle(a);
    }

    /**
     * Sends a full press, down then up, and settles afterwards.
     */
    static void key(AlbumActivity a, int code) throws Exception {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle(a);
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is absent.
     */
    static String text(AlbumActivity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    static boolean shown(AlbumActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    AlbumActivity open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(AlbumActivity.class, intent).setup();
        AlbumActivity a = controller.get();
        settle(a);
        return a;
    }

    @Test
    public void castsArriveThenGridPhotoKeysVideoAndClearAll() throws Exception {
        // A stored mid tier keeps the open from probing codecs.
        storedTier("mid");
        // Home's self-update check asks the release hosts: a closed port on this machine.
        UpdateUtils.githubApi = "http://127.0.0.1:9";
        UpdateUtils.githubWeb = "http://127.0.0.1:9";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView tiles = home.findViewById(R.id.mainMenu);
        // The first home tile leads to the album. Robolectric only records started activities, so
        // the intent is captured and opened by hand.
        tiles.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), started.getComponent().getClassName());
        AlbumActivity a = open(started);
        // The transfer service is started so phones can push files.
        Intent service = shadowOf(a).getNextStartedService();
        assertEquals("com.quavolix.partner.transfer.TransferService", service.getComponent().getClassName());

        // Nothing received yet: the menu with the empty text, no counter.
        assertTrue(a.inMenu);
        assertTrue(shown(a, R.id.menu_panel));
        assertTrue(shown(a, R.id.empty_text));
        assertFalse(shown(a, R.id.counter_text));

        // A phone casts two photos and a video; the 3 s rescan sees them, the arrival settles
        // and, as several came, the grid shows. Largest first: big.jpg, small.jpg, clip.mp4.
        photo("big.jpg", 1600, 1200, 1);
        photo("small.jpg", 320, 240, 1);
        video("clip.mp4");
        // 3100 ms is just past the 3 s rescan, and the next 1300 ms covers the arrival delay
        // before the grid appears.
        advance(a, 3100);
        advance(a, 1300);
        assertTrue(a.inMenu);
        assertFalse(shown(a, R.id.empty_text));
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        assertTrue(grid.getVisibility() == View.VISIBLE);
        assertEquals(3, grid.getAdapter().getItemCount());
        // Position 2 holds the 16-byte clip after the two JPEGs; findViewByPosition needs laid-out
        // cells, which settle provides.
        View cell2 = grid.getLayoutManager().findViewByPosition(2);
        assertEquals(View.VISIBLE, cell2.findViewById(R.id.album_badge).getVisibility());
        assertEquals("clip.mp4", String.valueOf(((TextView) cell2.findViewById(R.id.album_title)).getText()));

        // Clicking the first cell opens that photo full screen.
        grid.getLayoutManager().findViewByPosition(0).performClick();
        settle(a);
        assertFalse(a.inMenu);
        assertEquals("big.jpg", text(a, R.id.title_text));
        // The counter is 1-based: index 0 of 3 shows 1 / 3.
        assertEquals("1 / 3", text(a, R.id.counter_text));
        assertTrue(a.imageView.getDrawable() instanceof BitmapDrawable);

        // Remote: Left at the start refuses, Right steps on to the next photo, then the video.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        // At index 0, Left shows the to-top toast and the index stays put.
        assertEquals(a.getString(R.string.album_toTop), ShadowToast.getTextOfLatestToast());
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("small.jpg", text(a, R.id.title_text));
        assertEquals("2 / 3", text(a, R.id.counter_text));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("clip.mp4", text(a, R.id.title_text));
        ShadowVideoView video = shadowOf(a.videoView);
        assertTrue(video.getVideoPath().endsWith("clip.mp4"));
        // The shadow never prepares by itself, so the test fires onPrepared by hand, and that
        // starts playback.
        video.getOnPreparedListener().onPrepared(null);
        assertTrue(a.prepared);
        assertTrue(a.playing);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(a.getString(R.string.album_playHint), text(a, R.id.hint_text));
        // Center toggles the playing video to paused.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(a.playing);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

        // Back: player to grid, playback stopped.
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.inMenu);
        assertTrue(shown(a, R.id.menu_panel));
        assertFalse(shown(a, R.id.player_panel));
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());

        // Clear all: confirm, every received file is deleted, a toast, the empty menu.
        a.findViewById(R.id.close_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.dialog_btn_confirm).performClick();
        settle(a);
        assertFalse(new File(FileStore.getIncomingDir(), "big.jpg").exists());
        assertFalse(new File(FileStore.getIncomingDir(), "clip.mp4").exists());
        // The toast starts with the deleted count, which is 3.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已删除 3 个文件"));
        assertTrue(a.items.isEmpty());
        assertTrue(shown(a, R.id.empty_text));

        // Back in the menu closes the screen.
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void okTogglesPhotoSlideshowOnlyFromTierMid() throws Exception {
        storedTier("mid");
        photo("a.jpg", 640, 480, 1);
        photo("b.jpg", 320, 240, 1);
        // Items are already present and there are no extras, so the screen opens in the player on
        // the larger photo.
        AlbumActivity a = open(new Intent());
        assertFalse(a.inMenu);
        assertEquals("a.jpg", text(a, R.id.title_text));

        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.slideshowActive);
        assertEquals(a.getString(R.string.album_clipConfirm), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.album_confirmHint), text(a, R.id.hint_text));
        // 5100 ms passes one 5 s slide interval.
        advance(a, 5100);
        assertEquals("b.jpg", text(a, R.id.title_text));
        // At the last item the slideshow stops by itself.
        advance(a, 5100);
        assertFalse(a.slideshowActive);
        // Ending at the last item shows the tip_mirror_all toast.
        assertEquals(a.getString(R.string.tip_mirror_all), ShadowToast.getTextOfLatestToast());

        // A second OK stops it.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(a.slideshowActive);
        assertEquals(a.getString(R.string.album_isCancel), ShadowToast.getTextOfLatestToast());

        // The low tier has no slideshow.
        a.forceTier("low");
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(a.slideshowActive);
        assertEquals(a.getString(R.string.album_canNotDelete), ShadowToast.getTextOfLatestToast());

        // Back: the grid with both items, then the screen closes.
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.inMenu);
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        // Back from the player returns to the grid without finishing; only Back in the menu
        // finishes.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoThatNeverStartsOrFailsSkipsToTheNext() throws Exception {
        storedTier("mid");
        video("one.mp4");
        video("two.mp4");
        AlbumActivity a = open(new Intent());
        ShadowVideoView video = shadowOf(a.videoView);
        // With only videos present, the first one opens in the player, and its path ends with the
        // shown title.
        assertTrue(video.getVideoPath().endsWith(text(a, R.id.title_text)));

        // Back while it loads: the start watchdog no longer fires behind the grid.
        int toasts = ShadowToast.shownToastCount();
        // 10500 ms is past both the 8 s start watchdog and the 2 s skip after it. An unchanged
        // toast count and index 0 show that both timers were cancelled.
        key(a, KeyEvent.KEYCODE_BACK);
        advance(a, 10500);
        assertTrue(a.inMenu);
        assertEquals(0, a.index);
        assertEquals(toasts, ShadowToast.shownToastCount());

        // Reopened from the grid and not started after 8 s: a toast, then the next item 2 s later.
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        grid.getLayoutManager().findViewByPosition(0).performClick();
        settle(a);
        // 8100 ms passes the 8 s watchdog and shows the slow tip; 2100 ms more passes the 2 s
        // skip, so the index becomes 1.
        advance(a, 8100);
        assertEquals(a.getString(R.string.tip_video_slow), ShadowToast.getTextOfLatestToast());
        advance(a, 2100);
        assertEquals(1, a.index);
        assertEquals("2 / 2", text(a, R.id.counter_text));

        // A decode error at the last item shows the error and stays.
        video.getOnErrorListener().onError(null, 1, -1004);
        assertEquals(a.getString(R.string.tip_video_error), text(a, R.id.error_text));
        advance(a, 2100);
        assertEquals(1, a.index);
    }

    @Test
    public void photoIsDownsampledAndTurnedByExif() throws Exception {
        File f = photo("turned.jpg", 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90);
        // An 8 MB cache, with the decode bounded to 400x300.
        PhotoLoader loader = new PhotoLoader(8 * 1024 * 1024);
        loader.maxWidth = 400;
        loader.maxHeight = 300;
        Bitmap b = loader.loadBitmap(f.getPath());
        // 1600x1200 sampled by 4 is 400x300, then turned a quarter: 300x400.
        assertEquals(300, b.getWidth());
        assertEquals(400, b.getHeight());
        // Cached by path; clearing the cache keeps the bitmap usable for whoever shows it.
        assertTrue(b == loader.loadBitmap(f.getPath()));
        loader.clearCache();
        assertFalse(b.isRecycled());
        // A missing file returns null rather than throwing.
        assertNull(loader.loadBitmap(new File(f.getParentFile(), "missing.jpg").getPath()));
    }

    @Test
    public void tierComesFromExtraThenStoredSelfTestThenMemoryScore() throws Exception {
        // A force_tier extra wins over the stored self-test tier.
        storedTier("low");
        AlbumActivity a = open(new Intent().putExtra("force_tier", "High"));
        // The extra High yields tier 3, whose config allows images up to 2560.
        assertEquals(3, a.tier);
        assertEquals(2560, a.tierConfig.maxImageSize);
        // Destroyed by hand because the next open replaces controller.
        controller.pause().stop().destroy();

        // Without the extra the stored tier is used as it is.
        a = open(new Intent());
        // The stored name low maps to tier 1.
        assertEquals(1, a.tier);
        controller.pause().stop().destroy();

        // The memory score: 4 GB RAM, a 256 MB heap and API 23+ give 5, tier 2 while the decoders
        // are unknown; no hardware H.264 forces low; so does a heap under 64 MB.
        PlaybackPosition mem = new PlaybackPosition(0);
        mem.time = 4096;
        mem.index = 256;
        assertEquals(2, AlbumActivity.chooseTier(mem, null, true).position);
        CodecCaps caps = new CodecCaps();
        caps.level = 3;
        // Level 3 decoders without hardware H.264 give 1; setting h264Hw restores 2; a 48 MB heap,
        // under 64, gives 1 again.
        assertEquals(1, AlbumActivity.chooseTier(mem, caps, false).position);
        caps.h264Hw = true;
        assertEquals(2, AlbumActivity.chooseTier(mem, caps, false).position);
        mem.index = 48;
        assertEquals(1, AlbumActivity.chooseTier(mem, caps, false).position);

        // No self-test yet: the memory score, then the codec probe on its own thread. This
        // machine has no hardware H.264 decoder, so the probe settles on low, saves it and
        // re-applies it.
        NetUtils.getPrefs().edit().remove("mirror_tier").remove("mirror_selftest_done").commit();
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // The shadowed memory info feeds the same 4096 MB RAM and 256 MB heap used in the
        // chooseTier example above.
        mi.totalMem = 4096L * 1024 * 1024;
        shadowOf(am).setMemoryInfo(mi);
        shadowOf(am).setMemoryClass(256);
        a = open(new Intent());
        // The verdict is saved, then posted to the main thread: wait for it to be applied.
        for (int i = 0; i < 100 && a.tier != 1; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("low", NetUtils.getString("mirror_tier", null));
        assertNotNull(a.hwCaps);
        assertFalse(a.hwCaps.h264Hw);
        assertEquals(1, a.tier);
        // The low tier's config turns the slideshow off, which matches the OK test above.
        assertFalse(a.tierConfig.slideshowEnabled);
    }
}
