/*
 * Holds only static members. volatile makes each field's latest write visible to other threads,
 * and mainHandler runs posted work on the main thread.
 */
package app.transfer;

import android.os.Handler;
import android.os.Looper;

/**
 * 手机输入弹窗的共享状态、收到文字的回调，以及主线程 Handler。
 */
public abstract class TransferState {

    public static volatile String statusText = "";
    public static volatile String addressText = "";
    public static volatile String title = "";
    public static volatile String message = "";
    public static volatile androidx.transition.TypingDialog dialogHolder;
    public static volatile MessageListener messageListener;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

}
