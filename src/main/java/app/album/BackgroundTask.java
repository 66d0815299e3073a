/*
 * Performs work chosen by kind, using two untyped slots, first and second, that each case casts to
 * its own types. The cases are: deleting album files and clearing caches, applying a performance
 * tier, binding a thumbnail, converting a proxy subscription and saving it, serving one local HTTP
 * request, and scrolling a ScrollView so a child becomes visible. Cases 0 and 3 report back
 * through UiUtils.postToMain, using a UiTask and a Worker respectively. Callers must supply first
 * and second of the types the chosen case casts to, or run throws ClassCastException.
 */
package app.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.quavolix.partner.R;
import com.quavolix.partner.cast.AlbumActivity;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import app.proxy.subscription.ProxyUtils;
import app.proxy.subscription.SubscriptionStore;
import app.proxy.subscription.SubsHelper;
import R.Worker;
import app.transfer.FileStore;
import app.transfer.LocalProxyServer;
import app.ui.callbacks.UiUtils;

/**
 * Runnable whose work is selected by {@code kind}.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Chooses the branch in run. Any value from 5 upward falls to the scrolling default.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public BackgroundTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Fills the same fields as the other constructor, with the order of the arguments changed.
     */
    public BackgroundTask(Object second, Object first, int kind, boolean dummy) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AlbumActivity a = (AlbumActivity) this.first;
                int deleted = 0;
                // Iterates over a copy, so changes to a.items during deletion do not disturb the
                // loop. A file counts only when deleteEntry returns a positive value, and a
                // failure is logged before moving on to the next file.
                for (MediaItem f : new ArrayList<MediaItem>(a.items)) {
                    try { if (FileStore.deleteEntry(f.source) > 0) deleted++; }
                    catch (Throwable t) { Log.w("AlbumActivity", "clear cast file", t); }
                }
                // 文件删除后，同时清空两个缓存。
                try { if (a.mainCache != null) a.mainCache.clearCache(); } catch (Throwable ignored) {}
                try { if (a.thumbCache != null) a.thumbCache.clearCache(); } catch (Throwable ignored) {}
                // UiTask kind 0 runs on the main thread and reads the activity from first and a
                // text from second, which it shows together with the deleted count.
                UiUtils.postToMain(new UiTask(this, deleted));
                break;
            case 1:
                AlbumActionRunnable tierProbe = (AlbumActionRunnable) this.first;
                AlbumActivity activity = tierProbe.activity;
                // 仅在等级变化时应用。
                if (activity.destroyed) break;
                // second is an InputState whose position is the tier. Example: tier 2 while the
                // activity is already at 2 does nothing; tier 1 while at 2 stores 1 and applies
                // it.
                int tier = ((InputState) this.second).position;
                if (tier != activity.tier) {
                    activity.tier = tier;
                    activity.applyTier(tier);
                }
                break;
            case 2:
                ThumbnailTask thumb = (ThumbnailTask) this.first;
                // 仅在本 ViewHolder 仍指向同一路径时更新。
                if (thumb.path.equals(thumb.holder.itemView.getTag())) {
                    Bitmap bmp = (Bitmap) this.second;
                    try { if (bmp != null) thumb.holder.thumbnail.setImageBitmap(bmp); }
                    catch (Throwable t) { /* ignore */ }
                }
                break;
            case 3:
                Context context = (Context) this.first;
                String conversionStatus;
                try {
                    // Results are published to static SubsHelper fields. In cfg, position is the
                    // node count, count is the skipped count and text is the config content.
                    String body = SubscriptionStore.fetchUrl((String) this.second);
                    ArrayList nodes = ProxyUtils.parseSubscription(body);
                    InputState cfg = ProxyUtils.buildClashConfig(nodes);
                    SubsHelper.entries = nodes;
                    SubsHelper.nodeCount = cfg.position;
                    SubsHelper.skippedNodeCount = cfg.count;
                    SubsHelper.clashContent = cfg.text;
                    SubsHelper.v2Content = ProxyUtils.buildShareLinks(nodes);
                    SubsHelper.currentUrl = (String) this.second;
                    // Format detection: an empty body is treated as nodes, and text containing
                    // proxies: is clash-yaml. Anything else is Base64-decoded and checked the same
                    // way, and a null decode result counts as nodes.
                    String trimmed = body.trim();
                    String contentKind = "";
                    if (trimmed.isEmpty()) contentKind = "nodes";
                    else if (trimmed.contains("proxies:")) contentKind = "clash-yaml";
                    else {
                        String decoded = ProxyUtils.decodeBase64(trimmed);
                        contentKind = (decoded != null && decoded.contains("proxies:")) ? "clash-yaml" : "nodes";
                    }
                    SubsHelper.currentFormat = contentKind;
                    SubsHelper.selectedPackage = "";
                    // 将配置与订阅文本写入 filesDir/subs。
                    File cf = new File(new File(context.getFilesDir(), "subs"), "config.yaml");
                    if (!cf.getParentFile().exists()) cf.getParentFile().mkdirs();
                    SubsHelper.writeText(SubsHelper.clashContent, cf);
                    File sf = new File(new File(context.getFilesDir(), "subs"), "sub.txt");
                    if (!sf.getParentFile().exists()) sf.getParentFile().mkdirs();
                    SubsHelper.writeText(Base64.encodeToString(ProxyUtils.buildShareLinks(nodes).getBytes(), Base64.NO_WRAP), sf);
                    // The status is empty on success, or the no-nodes message when zero nodes were
                    // counted.
                    conversionStatus = (cfg.position == 0) ? context.getString(R.string.status_no_nodes) : "";
                } catch (Exception e) {
                    // On any exception, the failure message includes the exception message, or the
                    // exception's simple class name when the message is null or empty. SubsHelper
                    // fields assigned before the failure keep their new values.
                    conversionStatus = context.getString(R.string.status_convert_failed,
                            (conversionStatus = e.getMessage()) == null || conversionStatus.isEmpty() ? e.getClass().getSimpleName() : conversionStatus);
                }
                // converting is cleared on both paths. A registered activity is then told to
                // refresh through a Worker of kind 5 on the main thread.
                SubsHelper.statusMessage = conversionStatus;
                SubsHelper.converting = false;
                if (SubsHelper.activity != null)
                    UiUtils.postToMain(new Worker(SubsHelper.activity, 5));
                break;
            case 4:
                Socket s = (Socket) this.second;
                LocalProxyServer server = (LocalProxyServer) this.first;
                try {
                    // The 30 s read timeout bounds how long a silent client can hold this thread.
                    s.setSoTimeout(30_000);
                    s.setTcpNoDelay(true);
                    InputStream in = s.getInputStream();
                    String requestLine = LocalProxyServer.readLine(in);
                    if (requestLine == null || requestLine.length() == 0) {
                        LocalProxyServer.closeQuietly(s);
                        break;
                    }
                    // Split on single spaces. Example: GET /f?name=a%20b.jpg HTTP/1.1 gives method
                    // GET and path /f?name=a%20b.jpg. Missing parts default to GET and /.
                    String[] parts = requestLine.split(" ");
                    String method = parts.length > 0 ? parts[0] : "GET";
                    String path = parts.length > 1 ? parts[1] : "/";
                    String range = null;
                    String line;
                    // Headers are read up to the blank line or the end of the stream. Only Range
                    // is kept, its name is matched in any case, and if it appears twice the last
                    // value wins.
                    while ((line = LocalProxyServer.readLine(in)) != null && line.length() > 0) {
                        int colon = line.indexOf(':');
                        if (colon > 0) {
                            String n = line.substring(0, colon).trim().toLowerCase(Locale.US);
                            if ("range".equals(n)) range = line.substring(colon + 1).trim();
                        }
                    }
                    if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
                        LocalProxyServer.writeResponse(s, "HTTP/1.1 405 Method Not Allowed");
                        LocalProxyServer.closeQuietly(s);
                        break;
                    }
                    String file = null;
                    try {
                        // Takes the first name= pair in the query and URL-decodes it, so a%20b.jpg
                        // becomes a b.jpg. If decoding throws, file keeps the raw, undecoded
                        // value.
                        int q = path.indexOf('?');
                        if (q >= 0) {
                            for (String p : path.substring(q + 1).split("&")) {
                                int eq = p.indexOf('=');
                                if (eq >= 0 && "name".equals(p.substring(0, eq))) {
                                    file = p.substring(eq + 1);
                                    file = URLDecoder.decode(file, "UTF-8");
                                    break;
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                    if (file == null || file.length() == 0) {
                        LocalProxyServer.writeResponse(s, "HTTP/1.1 400 Bad Request");
                        LocalProxyServer.closeQuietly(s);
                        break;
                    }
                    // Passes the Range value and a HEAD flag. The finally block closes the socket
                    // on every path, including after the early closes above.
                    server.serveFile(s, file, range, "HEAD".equalsIgnoreCase(method));
                } catch (Throwable t) {
                    Log.w("LocalProxy", "handle", t);
                } finally {
                    LocalProxyServer.closeQuietly(s);
                }
                break;
            default:
                View child = (View) this.first;
                ScrollView scroll = (ScrollView) this.second;
                try {
                    if (scroll.getChildCount() == 0) break;
                    // 累加各级父视图的偏移，求出子视图在 ScrollView 内容中的顶部位置。
                    int top = child.getTop();
                    View p = (child.getParent() instanceof View) ? (View) child.getParent() : null;
                    while (p != null && p != scroll) {
                        top += p.getTop();
                        p = (p.getParent() instanceof View) ? (View) p.getParent() : null;
                    }
                    int maxScroll = Math.max(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
                    int target = top - scroll.getHeight() / 4;
                    if (target < 0) target = 0;
                    if (target > maxScroll) target = maxScroll;
                    if (Math.abs(scroll.getScrollY() - target) > 2) {
                        scroll.smoothScrollTo(0, target);
                    }
                } catch (Throwable ignored) {}
                break;
        }
    }
}
