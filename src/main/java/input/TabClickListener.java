/*
 * Click listener bound to one layout index; a click rebuilds the keyboard's keys for that layout
 * after flushComposing.
 */
package input;

import android.view.View;

public final class TabClickListener implements View.OnClickListener {
    public final KeyboardDialog keyboard;
    public final int layout;

    public TabClickListener(KeyboardDialog keyboard, int layout) {
        this.keyboard = keyboard;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        // Pending pinyin is kept as typed before the keys change.
        keyboard.flushComposing();
        keyboard.buildLayout(layout);
    }
}
