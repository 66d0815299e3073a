/*
 * Shared static helpers for toasts, view visibility, dp sizes and main-thread work. Every toast
 * method ends in showToastInternal, which picks a context and then either shows the toast at once
 * or posts it to mainHandler. The methods in each group behave alike and differ only in name:
 * toast/showToast and their long forms, setVisible and its four aliases,
 * post/postToMain/postToUi/submit, and runOnMain/runOnUi/runOnUiThread. The post family always
 * queues the work, while the runOnMain family runs it inline when the caller is already on the
 * main thread.
 */
package app.ui.callbacks;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import app.transfer.FileStore;

/**
 * Toasts, visibility setters, dp conversions and main-thread posting shared by every screen.
 * Toasts may be asked for from worker threads; they are then posted to the main thread.
 */
public final class UiUtils {
    /**
     * Bound to the main Looper when the class loads, so work posted here runs on the UI thread
     * whichever thread posts it. Every queued task in this class goes through this one handler.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UiUtils() {
    }

    /**
     * A worker thread without a Looper gets null here, so it counts as off the main thread.
     */
    private static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static void showToastInternal(Context context, CharSequence text, int duration) {
        // A null activity falls back to the application context.
        final Context ctx = context != null ? context : FileStore.appContext;
        // With no context at all, or a null text, the call does nothing.
        if (ctx == null || text == null) return;
        Runnable r = () -> {
            // Any failure while making or showing the toast is swallowed, so a toast request
            // cannot throw into the caller.
            try {
                Toast.makeText(ctx, text, duration).show();
            } catch (Throwable ignored) {
            }
        };
        // On the main thread the toast shows inline; from a worker it is queued and appears once
        // the main thread gets to it.
        if (onMainThread()) r.run(); else mainHandler.post(r);
    }

    public static void showToast(Context context, CharSequence text) {
        showToastInternal(context, text, Toast.LENGTH_SHORT);
    }

    public static void toast(Context context, String text) {
        showToastInternal(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, CharSequence text) {
        showToastInternal(context, text, Toast.LENGTH_LONG);
    }

    public static void toastLong(Context context, String text) {
        showToastInternal(context, text, Toast.LENGTH_LONG);
    }

    /** Longer texts and the fallback of a dialog that could not be shown. */
    public static void showMessage(Context context, String text) {
        showToastInternal(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Same long toast as showMessage; a null activity falls back to the application context like
     * any other context.
     */
    public static void showError(Activity activity, String text) {
        showToastInternal(activity, text, Toast.LENGTH_LONG);
    }

    public static void showHint(Activity activity, String text) {
        showToastInternal(activity, text, Toast.LENGTH_LONG);
    }

    /** VISIBLE when shown, GONE otherwise; a null view is ignored. */
    public static void setVisible(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Aliases of setVisible, with the same null check and the same GONE rule.
     */
    public static void setViewVisible(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setShown(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setPanelVisible(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static void setVisibleIf(View view, boolean visible) {
        setVisible(view, visible);
    }

    public static int dp(Context context, float dp) {
        // Scales by display density and rounds to the nearest pixel: 16 dp at density 1.5 gives
        // 24, and 1 dp at 2.75 gives 3. context must not be null.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, float dp) {
        return dp(context, dp);
    }

    /** Queues r on the main thread. */
    public static void post(Runnable r) {
        // Unlike runOnMain, this queues r even when the caller is already on the main thread, so r
        // runs after the current work returns.
        mainHandler.post(r);
    }

    public static void postToMain(Runnable r) {
        mainHandler.post(r);
    }

    public static void postToUi(Runnable r) {
        mainHandler.post(r);
    }

    /** Queued task that refreshes views on the main thread. */
    public static void submit(Runnable r) {
        mainHandler.post(r);
    }

    /** Runs r at once when already on the main thread, otherwise posts it there. */
    public static void runOnMain(Runnable r) {
        if (onMainThread()) r.run(); else mainHandler.post(r);
    }

    public static void runOnUi(Runnable r) {
        runOnMain(r);
    }

    public static void runOnUiThread(Runnable r) {
        runOnMain(r);
    }

    public static boolean isTvDevice(Context context) {
        try {
            UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            // A television UI mode is enough; otherwise the leanback system feature decides. Any
            // failure, such as a missing service, counts as not a TV.
            if (ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        } catch (Throwable t) {
            return false;
        }
    }

    /** True when the system has an enabled input method. */
    public static boolean isImeAvailable(Context activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Counts only when the manager exists and lists at least one enabled method; any
            // exception counts as none.
            return imm != null && !imm.getEnabledInputMethodList().isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }
}
