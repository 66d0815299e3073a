package app.update2;

import android.app.Activity;
import android.widget.TextView;

import com.quavolix.partner.R;

public final class CountTextTask implements Runnable {
    public final int mode;
    public final TextView textView;
    public final Activity activity;
    public final int percent;

    /**
     * The argument order selects the mode. Mode 0 skips the write once the activity is finishing,
     * while mode 1 always writes.
     */
    public CountTextTask(Activity activity, TextView textView, int percent) {
        this.mode = 0;
        this.activity = activity;
        this.textView = textView;
        this.percent = percent;
    }

    public CountTextTask(TextView textView, Activity activity, int percent) {
        this.mode = 1;
        this.textView = textView;
        this.activity = activity;
        this.percent = percent;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (!activity.isFinishing()) {
                    // The download percentage is formatted with percent as its argument.
                    textView.setText(activity.getString(R.string.update_downloading_percent, Integer.valueOf(percent)));
                }
                break;
            default:
                textView.setText(activity.getString(R.string.update_downloading_percent, Integer.valueOf(percent)));
                break;
        }
    }
}
