/*
 * Runs one of several album-screen jobs chosen by an integer kind, each acting on fields and
 * helpers of the AlbumActivity it was built with. Instances are posted to the activity's handler
 * or to a view's queue. Several cases schedule follow-up work, such as the rescan runnable, the
 * settle runnable, the slideshow runnable or a kind 9 focus request, so that the rescan, settle
 * and slideshow loops keep going. Most cases read and change shared activity state such as index,
 * items, inMenu, settling and loadToken. Kind 10 hands its result to the main thread through
 * UiUtils.postToMain, and kinds 3, 4, 5 and 12 do nothing.
 */
package app.album;

import android.util.Log;

import com.quavolix.partner.R;
import com.quavolix.partner.cast.AlbumActivity;

import java.util.ArrayList;

import app.network.NetUtils;
import app.ui.callbacks.UiUtils;

public final class AlbumActionRunnable implements Runnable {
    /**
     * Selects the branch in run. Any value other than 0 to 13 falls to the default case, which
     * clears the image and then refreshes the list or reloads the current item.
     */
    public final int kind;

    public final AlbumActivity activity;

    public AlbumActionRunnable(AlbumActivity a, int kind) { this.activity = a; this.kind = kind; }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: AlbumActivity.logFirstFrame(activity);
                break;
            case 1: { AlbumActivity a = activity;
                // 视频迟迟未开始：计一次丢帧，并跳到下一项。
                if (a.activeToken == a.loadToken && !a.prepared) {
                    Log.w("AlbumActivity", "video start timeout, jump to next");
                    a.droppedFrames++;
                    a.showError(R.string.tip_video_slow);
                }
                break;
            }
            case 2: { AlbumActivity a = activity;
                // 自动播下一项。
                a.nextItem();
                break;
            }
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6: { AlbumActivity a = activity;
                // 自动轮播：到末尾则停止，否则前进一项并重新计时。
                if (a.slideshowActive && a.tierConfig != null) {
                    // With 5 items, index 4 equals size minus 1, so the slideshow stops and a
                    // toast is shown; index 3 advances to 4 and reloads instead.
                    if (a.index >= a.items.size() - 1) {
                        a.stopSlideshow(true);
                        UiUtils.showToast(a, a.getString(R.string.tip_mirror_all));
                    } else {
                        a.index++;
                        a.loadCurrent();
                        // slideshowActive is read again after loadCurrent. Removing any queued
                        // tick before posting leaves exactly one pending slideshow callback.
                        if (a.slideshowActive) {
                            a.handler.removeCallbacks(a.slideshowRunnable);
                            a.handler.postDelayed(a.slideshowRunnable, a.tierConfig.slideshowIntervalMs);
                        }
                    }
                }
                break;
            }
            case 7: { AlbumActivity a = activity;
                // 定期重新扫描文件列表，有变化时刷新界面。
                boolean lastEmpty;
                // Once the screen is destroyed the rescan chain ends here, because nothing is
                // re-posted.
                if (a.destroyed) return;
                // Cancelling any queued rescan first means each run leaves exactly one pending
                // rescan, which is posted at the end.
                a.handler.removeCallbacks(a.rescanRunnable);
                ArrayList<MediaItem> files = a.items;
                // lastEmpty and shown record the state before scanMedia runs, so the code can tell
                // that the first files arrived and can follow the displayed item after a reorder.
                lastEmpty = files.isEmpty();
                MediaItem shown = a.currentItem();
                boolean changed = a.scanMedia();
                if (changed) {
                    Log.i("AlbumActivity", "files changed, count=" + files.size());
                    if (a.inMenu) {
                        if (!a.destroyed && a.inMenu) {
                            // Clamping example: with 3 files and index 5, index becomes 2. With 0
                            // files, it first becomes -1 and then the next check sets it to 0.
                            if (a.index >= files.size()) a.index = files.size() - 1;
                            if (a.index < 0) a.index = 0;
                            boolean empty = files.isEmpty();
                            UiUtils.setVisible(a.emptyText, empty);
                            UiUtils.setVisible(a.recyclerView, !empty);
                            if (a.adapter != null) a.adapter.setItems(files);
                            if (!empty) {
                                a.lastChangeTime = System.currentTimeMillis();
                                // When files arrive into an empty list, focus is not moved at
                                // once. Instead settling is set and settleRunnable is scheduled
                                // 1200 ms out, so that a multi-file cast can finish arriving
                                // before the screen decides what to show.
                                if (lastEmpty) {
                                    Log.i("AlbumActivity", "cast arrived while waiting, count=" + files.size() + " -> 等判定窗口");
                                    a.settling = true;
                                    a.handler.removeCallbacks(a.settleRunnable);
                                    a.handler.postDelayed(a.settleRunnable, 1200);
                                } else {
                                    // The list already had items, so the only step needed is a
                                    // kind 9 focus request posted to the list view.
                                    a.recyclerView.post(new AlbumActionRunnable(a, 9));
                                }
                            }
                        }
                    } else {
                        if (a.index >= files.size()) a.index = files.size() - 1;
                        if (a.index < 0) a.index = 0;
                        // 列表按大小重排，让序号继续指向屏幕上的那一项。
                        for (int i = 0; shown != null && i < files.size(); i++) {
                            if (files.get(i).name.equals(shown.name)) { a.index = i; break; }
                        }
                        UiUtils.setVisible(a.counterText, true);
                        // The counter is one-based: index 0 of 4 files is shown as 1 and 4.
                        a.counterText.setText(a.getString(R.string.album_counter,
                                a.index + 1, files.size()));
                        if (a.adapter != null) a.adapter.setItems(files);
                    }
                }
                // Next rescan delay: 1000 ms while the menu shows no files, 400 ms while settling,
                // and 3000 ms otherwise.
                a.handler.postDelayed(a.rescanRunnable, a.inMenu && files.isEmpty() ? 1000
                        : a.settling ? 400 : 3000);
                break;
            }
            case 8: { AlbumActivity a = activity;
                // 投送文件稳定后：单个文件全屏，多个文件显示九宫格；仍有新文件到达则继续等待。
                a.settling = false;
                if (a.destroyed || !a.inMenu) return;
                ArrayList<MediaItem> left = a.items;
                if (left.isEmpty()) return;
                // lastChangeTime is refreshed by every non-empty change in kind 7. Example: a
                // change at t=0 and this run at t=1200 gives 1200, which is at least 1100, so the
                // layout is decided. If another file arrived at t=500, the difference is 700, and
                // the window restarts for another 1200 ms.
                if (System.currentTimeMillis() - a.lastChangeTime < 1100) {
                    a.settling = true;
                    a.handler.postDelayed(a.settleRunnable, 1200);
                } else if (left.size() == 1) {
                    Log.i("AlbumActivity", "cast settled: 单个文件 -> 全屏");
                    a.showPlayer();
                } else {
                    Log.i("AlbumActivity", "cast settled: " + left.size() + " 个文件 -> 九宫格");
                    a.recyclerView.post(new AlbumActionRunnable(a, 9));
                }
                break;
            }
            case 9: { AlbumActivity a = activity;
                // Acts only while the menu is shown with items. Exceptions from the focus calls
                // are swallowed.
                if (a.destroyed || !a.inMenu || a.items.isEmpty()) return;
                // 列表内尚无焦点时，为列表请求焦点。
                try { if (a.recyclerView.findFocus() == null) a.recyclerView.requestFocus(); } catch (Throwable ignored) {}
                break;
            }
            case 10: { AlbumActivity a = activity;
                // 探测设备能力并评定性能等级。
                PlaybackPosition memory = a.readMemoryInfo();
                CodecCaps caps;
                try { caps = MediaPrep.probeCodecs(); }
                catch (Throwable t) { Log.w("AlbumActivity", "probe", t); return; }
                InputState verdict;
                // hwCaps is written and chooseTier is called while holding the activity's monitor.
                synchronized (a) {
                    a.hwCaps = caps;
                    verdict = AlbumActivity.chooseTier(memory, caps, false);
                }
                String name = AlbumActivity.tierName(verdict.position);
                // The tier name and the self-test flag are saved, and failures to save are ignored
                // so that logging and applying the tier still happen.
                try { NetUtils.saveString("mirror_tier", name); } catch (Throwable ignored) {}
                try { NetUtils.saveBoolean("mirror_selftest_done", true); } catch (Throwable ignored) {}
                Log.i("EtvPerf", "TIER tier=" + AlbumActivity.tierName(verdict.position)
                        + " score=" + verdict.count + " reasons=" + verdict.text);
                // BackgroundTask kind 1 applies the verdict on the main thread. It receives this
                // runnable so that it can reach the activity.
                UiUtils.postToMain(new BackgroundTask(1, this, verdict));
                break;
            }
            case 11: { AlbumActivity a = activity;
                // 每 30 秒采样一次，直到界面销毁。
                if (!a.destroyed) {
                    a.samplePeakMemory();
                    a.handler.postDelayed(this, 30000);
                }
                break;
            }
            case 12:
                break;
            case 13: {
                try {
                    AlbumActivity a = activity;
                    // The player panel gets focus only when the menu is not shown.
                    if (!a.inMenu && a.playerPanel != null) a.playerPanel.requestFocus();
                } catch (Throwable ignored) {}
                break;
            }
            default: { AlbumActivity a = activity;
                // 清空当前图片，再刷新列表或重新加载当前项。
                try { a.imageView.setImageDrawable(null); } catch (Throwable ignored) {}
                if (a.inMenu) {
                    if (a.adapter != null) a.adapter.notifyDataSetChanged();
                } else {
                    a.loadCurrent();
                }
                break;
            }
        }
    }
}
