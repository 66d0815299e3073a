/*
 * Entry points for the in-app keyboard: binding a field so clicks open it, opening it over a view,
 * and starting the one-time dictionary load. Clicks go through a Worker posted by UiUtils. The
 * load runs on its own thread with the application context.
 */
package input;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.install.InstallActions;
import app.ui.callbacks.UiUtils;
import app.ui.input.MessageForwarder;

import java.util.WeakHashMap;

import R.Worker;

/** Opens the in-app keyboard for text fields and starts the pinyin dictionary load. */
public final class InputHelper {
    /** Fields filled from outside the keyboard (the phone page). */
    public static final WeakHashMap<EditText, Boolean> trackedInputs = new WeakHashMap<>();

    /** A click (touch or D-pad OK) on the field opens the keyboard with its text. */
    public static void setupEditText(EditText field) {
        field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening is posted as a Worker task instead of running inside the click.
                UiUtils.post(new Worker(v, Worker.OPEN_KEYBOARD));
            }
        });
    }

    /** Opens the keyboard seeded with the view's text; OK writes the result back to the view. */
    public static void open(Context context, TextView view, MessageForwarder forwarder) {
        new KeyboardDialog(context, view.getText().toString(), new InstallActions(0, view, forwarder)).show();
    }

    /** Starts loading the pinyin dictionary once, off the main thread. */
    public static void prepare(Activity activity) {
        synchronized (KeyboardSupport.lock) {
            // Check and set happen under one lock, so two screens preparing at once start only one
            // load; loading stays true until the dictionary is in place.
            if (KeyboardSupport.dictionary != null || KeyboardSupport.loading) return;
            KeyboardSupport.loading = true;
        }
        // Only the application context goes to the thread, not the activity.
        new Thread(new Worker(activity.getApplicationContext(), Worker.LOAD_PINYIN_DICT), "pinyin-dict").start();
    }

    public static void log(String message) {
        Log.d("TvKeyboard", message);
    }
}
