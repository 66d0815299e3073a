/*
 * Fetches subscription text over HTTP and keeps a list of subscriptions as a JSON array in a
 * preference string under "subs_urls". fetchUrl goes through the shared client and returns the
 * response body as UTF-8 text. loadSubscriptions parses the stored array. saveSubscription and
 * removeSubscription each load it, change it in memory, then rewrite it whole through
 * storeSubscriptions.
 */
package app.proxy.subscription

import android.text.TextUtils
import app.network.NetUtils
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object SubscriptionStore {
    @JvmField
    val httpClient = OkHttpClient.Builder().apply {
        connectTimeout(8, TimeUnit.SECONDS)
        readTimeout(15, TimeUnit.SECONDS)
        retryOnConnectionFailure(true)
        followRedirects(true)
    }.build()

    @JvmStatic
    @Throws(IOException::class)
    fun fetchUrl(url: String): String {
        var httpUrl = url
        if (httpUrl.startsWith("ws:", ignoreCase = true)) {
            httpUrl = "http:" + httpUrl.substring(3)
        } else if (httpUrl.startsWith("wss:", ignoreCase = true)) {
            httpUrl = "https:" + httpUrl.substring(4)
        }

        val requestBuilder = Request.Builder()
            .url(httpUrl.toHttpUrl())
        
        val headersBuilder = Headers.Builder()
        headersBuilder.add("User-Agent", "Mozilla/5.0 (Linux; Android) quavolix")
        
        requestBuilder.headers(headersBuilder.build())
        
        val request = requestBuilder.build()
        
        // `use` closes the response on every path, including both throws below.
        httpClient.newCall(request).execute().use { resp ->
            if (resp.code !in 200..299) {
                throw IOException("订阅返回 HTTP ${resp.code}")
            }
            val body = resp.body!!.bytes()
            // The limit is 4,194,304 bytes (4 MiB).
            if (body.size > 4_194_304) {
                throw IOException("订阅内容过大")
            }
            return String(body, Charsets.UTF_8)
        }
    }

    @JvmStatic
    fun loadSubscriptions(): ArrayList<Subscription> {
        val list = ArrayList<Subscription>()
        try {
            // Entries use short keys: u for url, n for name, c for node count, t for update time.
            // Entries without a url are skipped. On a parse error the entries read so far are
            // returned.
            val arr = JSONArray(NetUtils.getPrefString("subs_urls", "[]"))
            for (i in 0 until arr.length()) {
                val entry = arr.optJSONObject(i) ?: continue
                val subscription = Subscription()
                subscription.url = entry.optString("u", "")
                subscription.name = entry.optString("n", "")
                subscription.nodeCount = entry.optInt("c", 0)
                subscription.updatedAt = entry.optLong("t", 0)
                if (!TextUtils.isEmpty(subscription.url)) {
                    list.add(subscription)
                }
            }
        } catch (ignored: Exception) {}
        return list
    }

    @JvmStatic
    fun saveSubscription(subscription: Subscription) {
        // This is an upsert keyed by url: the first stored match is updated, otherwise the
        // subscription is appended.
        if (TextUtils.isEmpty(subscription.url)) return
        val list = loadSubscriptions()
        var found = false
        for (s in list) {
            if (s.url == subscription.url) {
                s.name = subscription.name
                s.nodeCount = subscription.nodeCount
                s.updatedAt = subscription.updatedAt
                found = true
                break
            }
        }
        if (!found) {
            list.add(subscription)
        }
        storeSubscriptions(list)
    }

    @JvmStatic
    fun removeSubscription(url: String) {
        val list = loadSubscriptions()
        val newList = ArrayList<Subscription>()
        // Every entry with this url is dropped. If none matches, the list is written back
        // unchanged.
        for (s in list) {
            if (s.url != url) {
                newList.add(s)
            }
        }
        storeSubscriptions(newList)
    }

    @JvmStatic
    fun storeSubscriptions(list: ArrayList<Subscription>) {
        try {
            // Writes the same keys that loadSubscriptions reads. On any exception nothing is
            // saved.
            val arr = JSONArray()
            for (s in list) {
                val entry = JSONObject()
                entry.put("u", s.url)
                entry.put("n", s.name)
                entry.put("c", s.nodeCount)
                entry.put("t", s.updatedAt)
                arr.put(entry)
            }
            NetUtils.saveString("subs_urls", arr.toString())
        } catch (ignored: Exception) {}
    }
}
