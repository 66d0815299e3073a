/*
 * On focus the view is scaled to 103% and raised by 8 px of elevation. Scale 1 and elevation 0 are
 * restored when focus leaves.
 */
package app.update2;

import android.view.View;

/** Lifts a focused row a little so it stands out on a TV. */
public final class FocusElevationListener implements View.OnFocusChangeListener {
    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        float scale = hasFocus ? 1.03f : 1f;
        v.setScaleX(scale);
        v.setScaleY(scale);
        v.setElevation(hasFocus ? 8f : 0f);
    }
}
