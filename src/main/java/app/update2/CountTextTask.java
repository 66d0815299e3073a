package app.update2;

import android.app.Activity;
import android.widget.TextView;

import com.quavolix.partner.R;

public final class CountTextTask implements Runnable {
    public final int mode;
    public final TextView textView;
    public final Activity activity;
    public final int count;

    /**
     * The argument order selects the mode. Mode 0 skips the write once the activity is finishing,
     * while mode 1 always writes.
     */
    public CountTextTask(Activity activity, TextView textView, int count) {
        this.mode = 0;
        this.activity = activity;
        this.textView = textView;
        this.count = count;
    }

    public CountTextTask(TextView textView, Activity activity, int count) {
        this.mode = 1;
        this.textView = textView;
        this.activity = activity;
        this.count = count;
    }

    @Override
    public final void run() {
        TextView textView = this.textView;
        Activity activity = this.activity;
        int count = this.count;
        switch (mode) {
            case 0:
                if (!activity.isFinishing()) {
                    // The download percentage is formatted with count as its argument.
                    textView.setText(activity.getString(R.string.update_downloading_percent, Integer.valueOf(count)));
                }
                break;
            default:
                textView.setText(activity.getString(R.string.update_downloading_percent, Integer.valueOf(count)));
                break;
        }
    }
}
