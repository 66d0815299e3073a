/*
 * Gives TV screens usable D-pad focus in two layers. setupFocusNavigation wraps the activity's
 * window callback and can register a layout listener on the content view. linkFocusOrder gathers
 * the focusable views under a root and keeps one per nested group through removeNestedViews. It
 * then measures each view once in screen coordinates, asks findNextFocus for the best neighbour in
 * each of the four directions and stores the result as nextFocus ids. showChoiceDialog builds its
 * own list of focusable option buttons and starts focus on the first one.
 */
package app.focus;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ui.callbacks.BackCancelKeyListener;
import app.ui.callbacks.DialogChoiceClickListener;
import app.ui.callbacks.DpadFocusWindowCallback;
import app.ui.callbacks.FocusRetryLayoutListener;
import app.ui.callbacks.OnChoiceListener;
import app.ui.callbacks.UiUtils;
import app.ui.callbacks.ViewActionRunnable;

/**
 * D-pad focus for TV screens: UI scale, the window callback that corrects focus moves, geometric
 * nextFocus links, and a focusable choice dialog.
 */
public final class FocusHelper {
    /** Direction codes used by DpadFocusWindowCallback and findNextFocus. */
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    private FocusHelper() {
    }

    public static void applyUiScale(Activity activity) {
        CommonUtils.applyUiScale(activity);
    }

    /**
     * Wraps the window callback in DpadFocusWindowCallback. With autoLink, the content's focusable
     * views are linked by geometry on its first layout passes.
     */
    public static void setupFocusNavigation(Activity activity, boolean autoLink) {
        Window window = activity.getWindow();
        // Without a window there is nothing to wrap, and the auto-link step is skipped as well.
        if (window == null) return;
        Window.Callback cb = window.getCallback();
        // The instanceof check keeps a second call from wrapping an already wrapped callback, so
        // key events pass through a single DpadFocusWindowCallback.
        if (!(cb instanceof DpadFocusWindowCallback)) {
            window.setCallback(new DpadFocusWindowCallback(cb, activity));
        }
        if (autoLink) {
            View content = activity.findViewById(android.R.id.content);
            if (content != null) {
                // A fresh one-element array per call gives each registered listener its own
                // mutable cell, starting at 3.
                content.getViewTreeObserver().addOnGlobalLayoutListener(
                        new FocusRetryLayoutListener(new int[]{3}, content));
            }
        }
    }

    /** Sets nextFocusUp/Down/Left/Right of the focusable views under root to their geometric neighbours. */
    public static void linkFocusOrder(View root) {
        if (root == null) return;
        ArrayList<View> collected = new ArrayList<>();
        CommonUtils.collectFocusableViews(root, collected);
        ArrayList<View> items = removeNestedViews(collected);
        // With fewer than two targets there is no neighbour to link, so no nextFocus id is
        // changed.
        if (items.size() < 2) return;
        Rect[] rects = new Rect[items.size()];
        // Rects are computed once up front because findNextFocus compares each view against all
        // the others. Unlaid views get null and are skipped both as source and as target.
        for (int i = 0; i < rects.length; i++) rects[i] = getViewScreenRect(items.get(i));
        // A third of 30 dp: at density 2.0 that is 60 px / 3 = 20 px, so a neighbour's centre must
        // lie more than 20 px ahead.
        int minOffset = minFocusMovePx(root) / 3;
        for (int i = 0; i < items.size(); i++) {
            View v = items.get(i);
            if (rects[i] == null) continue;
            // Relies on UP..RIGHT being the consecutive codes 1..4.
            for (int dir = UP; dir <= RIGHT; dir++) {
                View next = findNextFocus(items, rects, i, dir, minOffset);
                // With no candidate, the existing link for that direction is left as it was.
                if (next == null) continue;
                // nextFocus links work by view id, so a target without one gets a generated id
                // before it is referenced.
                if (next.getId() == View.NO_ID) next.setId(View.generateViewId());
                switch (dir) {
                    case UP: v.setNextFocusUpId(next.getId()); break;
                    case DOWN: v.setNextFocusDownId(next.getId()); break;
                    case LEFT: v.setNextFocusLeftId(next.getId()); break;
                    default: v.setNextFocusRightId(next.getId()); break;
                }
            }
        }
    }

    /** The view's bounds in screen coordinates; null for a missing or unlaid view. */
    public static Rect getViewScreenRect(View view) {
        // Zero width or height means the view is not laid out; such views get null and drop out of
        // linking.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        int[] loc = new int[2];
        // Screen coordinates let views in different parents and scroll containers be compared on
        // one plane.
        view.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
    }

    /** 30 dp in pixels: how far a focus move must go to count as a move in its direction. */
    public static int minFocusMovePx(View view) {
        // Without a view it falls back to the system display metrics. At density 1.5, for example,
        // 30 dp becomes 45 px.
        android.util.DisplayMetrics dm = view != null ? view.getResources().getDisplayMetrics()
                : android.content.res.Resources.getSystem().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, dm));
    }

    /**
     * Keeps one focus target per nested group: a view inside a listed ancestor that takes focus
     * before its descendants (or blocks them) is dropped, and a listed container that hands focus on
     * to its descendants (e.g. a RecyclerView around its focusable tiles) is dropped in their favour.
     */
    public static ArrayList<View> removeNestedViews(ArrayList<View> views) {
        // The result keeps the input order.
        ArrayList<View> out = new ArrayList<>();
        for (View v : views) {
            boolean drop = false;
            boolean hasListedDescendant = false;
            for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
                // Example: a listed focusable card with FOCUS_BEFORE_DESCENDANTS around a listed
                // button keeps the card and drops the button.
                if (views.contains(p) && ((ViewGroup) p).getDescendantFocusability()
                        != ViewGroup.FOCUS_AFTER_DESCENDANTS) {
                    drop = true;
                    break;
                }
            }
            // Only a container that defers focus to its children is tested here. If any listed
            // view sits inside it, the container is dropped and that descendant stays.
            if (!drop && v instanceof ViewGroup
                    && ((ViewGroup) v).getDescendantFocusability() == ViewGroup.FOCUS_AFTER_DESCENDANTS) {
                for (View other : views) {
                    if (other == v) continue;
                    for (ViewParent p = other.getParent(); p instanceof View; p = p.getParent()) {
                        if (p == v) {
                            hasListedDescendant = true;
                            break;
                        }
                    }
                    if (hasListedDescendant) break;
                }
            }
            // A deferring container with no listed descendant is kept, since it is then the only
            // target for its area.
            if (!drop && !hasListedDescendant) out.add(v);
        }
        return out;
    }

    /**
     * The nearest view from items[current] in direction dir (1 up, 2 down, 3 left, 4 right) whose
     * centre lies more than minOffsetPx ahead. Views that overlap the current one across the
     * direction come first; then distance along the direction, then sideways.
     */
    public static View findNextFocus(List<View> items, Rect[] rects, int current, int dir, int minOffsetPx) {
        // An index out of range or an unlaid current view yields no neighbour.
        if (current < 0 || current >= rects.length || rects[current] == null) return null;
        Rect cur = rects[current];
        View best = null;
        boolean bestInBeam = false;
        long bestScore = Long.MAX_VALUE;
        // Bounded by both lengths, so an item list and rects array of different sizes never index
        // past either.
        for (int i = 0; i < rects.length && i < items.size(); i++) {
            Rect r = rects[i];
            if (i == current || r == null) continue;
            int dx = r.centerX() - cur.centerX();
            int dy = r.centerY() - cur.centerY();
            int major;
            int minor;
            boolean inBeam;
            switch (dir) {
                // For up and down, inBeam means the candidate overlaps the current view's
                // horizontal extent; edges that only touch do not count.
                case UP: major = -dy; minor = Math.abs(dx); inBeam = r.right > cur.left && r.left < cur.right; break;
                case DOWN: major = dy; minor = Math.abs(dx); inBeam = r.right > cur.left && r.left < cur.right; break;
                // For left and right, the overlap is tested on the vertical extent instead.
                case LEFT: major = -dx; minor = Math.abs(dy); inBeam = r.bottom > cur.top && r.top < cur.bottom; break;
                case RIGHT: major = dx; minor = Math.abs(dy); inBeam = r.bottom > cur.top && r.top < cur.bottom; break;
                // An unknown direction code returns null at once, whatever the candidates.
                default: return null;
            }
            // Views behind, level with, or no more than minOffsetPx ahead are ignored, so a slight
            // misalignment does not count as a move.
            if (major <= minOffsetPx) continue;
            // Along-axis distance is weighted 13 times, in long arithmetic so squares of large
            // pixel distances cannot overflow int. Moving right from centre (100,100): (300,100)
            // scores 13*200^2 = 520000, and (150,300) scores 13*50^2 + 200^2 = 72500.
            long score = 13L * major * major + (long) minor * minor;
            // Being in beam beats any score: if (300,100) is in beam and (150,300) is not,
            // (300,100) wins despite its higher score. Equal scores keep the earlier item.
            if (best == null || (inBeam && !bestInBeam) || (inBeam == bestInBeam && score < bestScore)) {
                best = items.get(i);
                bestInBeam = inBeam;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * A dialog with a title, a message and one focusable button per option. The picked index goes
     * to cb; Back cancels. A long option list scrolls within update_dialog_max_height.
     */
    public static void showChoiceDialog(Activity activity, String title, String msg, ArrayList<String> options,
            OnChoiceListener cb) {
        // A missing or finishing activity shows nothing, and cb is never called.
        if (activity == null || activity.isFinishing()) return;
        Dialog dialog = new Dialog(activity);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = UiUtils.dp(activity, 20f);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        root.addView(titleView);
        // A null or empty message adds no view, so no blank padded gap appears.
        if (msg != null && !msg.isEmpty()) {
            TextView msgView = new TextView(activity);
            msgView.setText(msg);
            msgView.setPadding(0, UiUtils.dp(activity, 8f), 0, UiUtils.dp(activity, 8f));
            root.addView(msgView);
        }
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        Button first = null;
        for (int i = 0; i < options.size(); i++) {
            Button b = new Button(activity);
            // Gives each button an id of its own for focus handling.
            b.setId(View.generateViewId());
            b.setText(options.get(i));
            b.setAllCaps(false);
            b.setGravity(Gravity.CENTER);
            b.setFocusable(true);
            // The listener holds the option's index i, which is what cb receives.
            b.setOnClickListener(new DialogChoiceClickListener(dialog, cb, i));
            list.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Remembers the first option as the initial focus target; it stays null when there are
            // no options.
            if (first == null) first = b;
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        // The dialog is three fifths of the screen width: a 1920 px wide screen gives 1152 px.
        int width = activity.getResources().getDisplayMetrics().widthPixels * 3 / 5;
        // Measures the list at its natural height within the dialog's inner width (width minus
        // both paddings, at least 1 px). The ScrollView then starts as tall as its content instead
        // of collapsing.
        list.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, width - 2 * pad), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With no options the measured height is 0, and the scroll view falls back to
        // WRAP_CONTENT.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                list.getMeasuredHeight() > 0 ? list.getMeasuredHeight() : ViewGroup.LayoutParams.WRAP_CONTENT));
        // Caps the option list at update_dialog_max_height once the dialog is laid out.
        scroll.post(new ViewActionRunnable(scroll, 2));
        dialog.setContentView(root);
        dialog.setOnKeyListener(new BackCancelKeyListener(0));
        dialog.show();
        Window w = dialog.getWindow();
        // The layout is set after show() so the fixed width applies to the window that is showing;
        // the height follows the content.
        if (w != null) w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus goes to the first option so the D-pad starts inside the list; with no options no
        // focus is requested.
        if (first != null) first.requestFocus();
    }
}
