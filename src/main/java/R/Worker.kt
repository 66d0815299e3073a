/*
 * Runs one of several jobs, chosen by an integer kind, against a target that is cast to the type
 * that kind expects. The album kinds report a playback error or a size notice to an activity, and
 * the keyboard kind opens an input method for a view. The dictionary kind reads a pinyin asset and
 * builds a candidate dictionary, then publishes it under a shared lock. The subscription kind
 * copies finished conversion results from shared helper state into an activity's list. Any other
 * kind treats the target as an update screen and reschedules itself to refresh a download-speed
 * label.
 */
package R

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.widget.TextView
import app.album.MediaTask as AlbumNoticeTask
import app.album.ProxyUrlTask as AlbumRequestTask
import app.album.StartupTask
import com.quavolix.partner.R
import com.quavolix.partner.subs.SubsActivity
import com.quavolix.partner.update.UpdateDetailActivity
import app.network.FormatUtils
import input.DictionaryEntry
import input.InputHelper
import input.KeyboardSupport
import dictionary.CandidateDictionary
import app.proxy.subscription.SubsHelper
import app.proxy.subscription.SubscriptionStore
import app.ui.callbacks.UiUtils
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * The target must match the type that run casts it to for the given kind, or the cast throws when
 * the job runs.
 */
class Worker(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when(kind){
            ALBUM_REQUEST -> {
                val request = target as AlbumRequestTask
                val requestId = request.token
                val activity = request.activity
                // Only the latest request may report its outcome.
                if (requestId == activity.loadToken) {
                    activity.showError(R.string.album_playError)
                }
            }
            ALBUM_NOTICE -> {
                val activity = (target as AlbumNoticeTask).activity
                // A destroyed activity gets no toast.
                if (!activity.destroyed) {
                    UiUtils.toast(activity, activity.getString(R.string.album_tooBig))
                }
            }
            OPEN_KEYBOARD -> {
                val view = target as TextView
                try {
                    // Failures are only logged, so a failed open does not escape run.
                    InputHelper.open(view.context, view, null)
                } catch (e: Throwable) {
                    Log.e("KbdBridge", "open failed", e)
                }
            }
            LOAD_PINYIN_DICT -> {
                loadPinyinDict()
            }
            SUBS_TASK -> {
                val activity = target as SubsActivity
                activity.updateStatus()
                // While a conversion is still running, only the status is refreshed, and the
                // results are picked up on a later run.
                val converting = SubsHelper.converting
                if (!converting) {
                    val msg = SubsHelper.statusMessage
                    // A non-empty status message is shown instead of results, and the list is left
                    // empty.
                    if (!TextUtils.isEmpty(msg)) {
                        activity.convertedNodes.clear()
                        activity.chipAdapter.notifyDataSetChanged()
                        UiUtils.showMessage(activity, msg)
                        return
                    }

                    val url = SubsHelper.currentUrl
                    if (!TextUtils.isEmpty(url)) {
                        // 更新订阅统计
                        for (sub in activity.subscriptions) {
                            // Only the first subscription with a matching URL is updated and
                            // saved.
                            if (sub.url.equals(url)) {
                                sub.nodeCount = SubsHelper.nodeCount
                                sub.updatedAt = System.currentTimeMillis()
                                SubscriptionStore.saveSubscription(
                                    sub
                                )
                                break
                            }
                        }
                        // 更新列表
                        activity.convertedNodes.clear()
                        activity.convertedNodes.addAll(SubsHelper.entries)
                        activity.chipAdapter.notifyDataSetChanged()
                        activity.refreshList()
                    }
                }
            }
            else -> {
                val detailActivity = target as UpdateDetailActivity
                // A null file ends the loop, because nothing reposts this runnable.
                if (detailActivity.apkFile != null) {
                    val downloaded =
                        if (detailActivity.apkFile.exists()) detailActivity.apkFile.length() else 0L
                    val now = System.currentTimeMillis()
                    val dt = now - detailActivity.startTime
                    // Speed is sampled only after at least 400 ms. For example, 200000 new bytes
                    // over 500 ms gives 200000 * 1000 / 500 = 400000 bytes per second. The max
                    // guards against a zero interval.
                    if (dt >= 400) {
                        val speedBps = (downloaded - detailActivity.bytesDone) * 1000 / Math.max(1L, dt)
                        detailActivity.downloadButton.text = "正在下载 " + FormatUtils.formatRate(speedBps)
                        detailActivity.bytesDone = downloaded
                        detailActivity.startTime = now
                    }
                    // Reposts itself every 500 ms for as long as the file reference is non-null.
                    detailActivity.handler.postDelayed(this, 500L)
                }
            }
        }
    }

    companion object {
        const val ALBUM_REQUEST = 1
        const val ALBUM_NOTICE = 2
        const val OPEN_KEYBOARD = 3
        const val LOAD_PINYIN_DICT = 4
        const val SUBS_TASK = 5
    }

    /**
     * Builds the dictionary from an asset, then swaps it into KeyboardSupport and clears its
     * loading flag.
     */
    private fun loadPinyinDict() {
        val context = target as Context
        // Pinyin syllable -> index, taken from the "#!" header lines
        val wordToPinyin = HashMap<String, Int>()
        val list = java.util.ArrayList<DictionaryEntry>()
        var br: BufferedReader? = null

        try {
            br = BufferedReader(
                InputStreamReader(
                    context.assets.open("pinyin_dict.txt"), "UTF-8"
                ),
                8192
            )
            while (true) {
                var line: String = br.readLine() ?: break
                line = line.trim()
                // Blank lines and lines starting with # are never parsed as entries; only "#!"
                // lines add syllables.
                if (line.length == 0 || line[0] == '#') {
                    // Parse header line for pinyin list
                    if (line.startsWith("#!")) {
                        val spaceIdx = line.indexOf(' ')
                        if (spaceIdx >= 0) {
                            val pyList = line.substring(spaceIdx + 1).split(" ").toTypedArray()
                            // Numbering goes on across header lines, so indexes never collide.
                            for (pinyin in pyList) {
                                // For example, "#! a ai" gives a=0 and ai=1, and a later "#! ai
                                // ang" adds only ang=2.
                                if (pinyin.length > 0 && !wordToPinyin.containsKey(pinyin)) {
                                    wordToPinyin[pinyin] = wordToPinyin.size
                                }
                            }
                        }
                    }
                    continue
                }
                // Lines for which parseEntry returns null are dropped.
                val entry = KeyboardSupport.parseEntry(line)
                if (entry != null) {
                    list.add(entry)
                }
            }
        } catch (t: Throwable) {
            // Silently ignore dictionary loading errors
        } finally {
            if (br != null) try {
                br.close()
            } catch (ignored: Throwable) {
            }
        }


        // The dictionary is built even after a read error, from whatever entries were parsed
        // before it, so it may be partial or empty.
        val newDict = CandidateDictionary(
            list.toTypedArray<DictionaryEntry>(),
            wordToPinyin
        )
        // The new dictionary and the cleared loading flag are set together under the lock, so code
        // reading both under that lock sees them change at once.
        synchronized(KeyboardSupport.lock) {
            KeyboardSupport.dictionary = newDict
            KeyboardSupport.loading = false
        }
        // Once the dictionary is published, a StartupTask is posted through UiUtils.
        UiUtils.post(StartupTask(5))


    }
}
