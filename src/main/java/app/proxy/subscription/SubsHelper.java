/*
 * Holds static, process-wide conversion state that subscription screens and handlers read and
 * write across threads. startConvert marks a conversion as running and posts a UI refresh to the
 * registered activity. It then runs a BackgroundTask on a new thread. Results such as the node
 * count, generated contents, source URL and format land in the volatile fields. maskUrl and
 * writeText are stateless helpers.
 */
package app.proxy.subscription;

import android.content.Context;
import android.text.TextUtils;

import com.quavolix.partner.R;
import com.quavolix.partner.subs.SubsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.List;

import app.album.BackgroundTask;

import app.ui.callbacks.UiUtils;

import R.Worker;

/**
 * Abstract with only static members, so it is never instantiated. Every field is volatile, so
 * writes from the conversion thread become visible to the UI thread.
 */
public abstract class SubsHelper {
    /** 转换状态变化时用来刷新界面的订阅页面 */
    public static volatile SubsActivity activity;

    /** 是否有转换任务在跑 */
    public static volatile boolean converting = false;

    /** 状态提示文字 */
    public static volatile String statusMessage = "";

    /** 本次转换得到的节点数 */
    public static volatile int nodeCount = 0;

    public static volatile int progress;

    /** 候选节点 */
    public static volatile List entries = Collections.emptyList();

    /** 生成 Clash 配置时跳过的节点数 */
    public static volatile int skippedNodeCount = 0;

    /** Clash 配置全文，分享时用 */
    public static volatile String clashContent = "";

    /** 非 Clash 客户端用的订阅内容，分享时用 */
    public static volatile String v2Content = "";

    /** 当前是哪个订阅地址的转换结果 */
    public static volatile String currentUrl = "";

    /** 转换结果的来源格式，如 "nodes" 或 "clash-yaml" */
    public static volatile String currentFormat = "";

    /** 上次推送到的客户端包名 */
    public static volatile String selectedPackage = "";

    /** 以 UTF-8 写入文本文件，失败时忽略。 */
    public static void writeText(String text, File output) {
        // Null text does nothing. The stream is closed by try-with-resources even when writing
        // fails, and the output file is replaced rather than appended to.
        if (text != null) {
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(output), "UTF-8")) {
                writer.write(text);
                writer.flush();
            } catch (Exception e) {
            }
        }
    }

    /** 在后台线程转换订阅，并通知界面刷新状态。 */
    public static void startConvert(Context context, String url) {
        // With no URL only the status text changes: converting is not touched and no thread
        // starts.
        if (TextUtils.isEmpty(url)) {
            statusMessage = context.getString(R.string.subs_status_no_url);
            // The volatile field is read once into a local, so the null check and the use see the
            // same activity even if another thread clears it.
            SubsActivity current = activity;
            if (current != null) {
                UiUtils.runOnUi(new Worker(current, 5));
            }
            return;
        }
        // converting is raised and the old status cleared before the UI refresh, so the refreshed
        // screen already shows a running conversion.
        converting = true;
        statusMessage = "";
        SubsActivity current = activity;
        if (current != null) {
            UiUtils.runOnUi(new Worker(current, 5));
        }
        // The background thread gets the application context, not the caller's, so it does not
        // keep the passed activity alive.
        Context appContext = context.getApplicationContext();
        new Thread(new BackgroundTask(url, appContext, 3, false), "quavolix-subs-convert").start();
    }

    /** 遮住地址最后一段路径 */
    public static String maskUrl(String url) {
        if (url == null)
            return "";
        int slash = url.lastIndexOf('/');
        if (slash <= 8 || slash >= url.length() - 1)
            return url;
        return url.substring(0, slash + 1) + "****";
    }
}
