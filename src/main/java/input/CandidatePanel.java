/*
 * Shows candidate words eight to a page in a bar, with prev and next buttons for paging.
 * candidates is filled from outside, and refresh redraws the current page, clamps pageIndex and
 * enables the page buttons. Every redraw ends by running hook, so the focus links are rebuilt.
 * showMessage replaces the page with plain text and disables paging.
 */
package input;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.album.ClickHandler;
import com.quavolix.partner.R;

import java.util.ArrayList;

/** The candidate bar: one page of candidate words at a time, with previous/next page buttons. */
public final class CandidatePanel implements View.OnClickListener {
    public static final int PAGE_SIZE = 8;

    public final Context context;
    public final ImageButton prev;
    public final ImageButton next;
    public final LinearLayout bar;
    public final KeyboardHandle host;
    public final KeyboardFocusTask hook;
    /**
     * Raw list that holds Strings; refresh casts each entry.
     */
    public final ArrayList candidates = new ArrayList();
    public int pageIndex;

    public CandidatePanel(Context context, ImageButton prev, ImageButton next, LinearLayout bar,
                          KeyboardHandle host, KeyboardFocusTask hook) {
        this.context = context;
        this.prev = prev;
        this.next = next;
        this.bar = bar;
        this.host = host;
        this.hook = hook;
        prev.setOnClickListener(this);
        next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // next adds one and any other view, the prev button, subtracts one; there is no bounds
        // check here because refresh clamps.
        pageIndex += v == next ? 1 : -1;
        refresh();
    }

    /** Shows a line of text instead of candidates. */
    public void showMessage(String message) {
        candidates.clear();
        pageIndex = 0;
        bar.removeAllViews();
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(ContextCompat.getColor(context, R.color.kb_key_text));
        bar.addView(text);
        prev.setEnabled(false);
        next.setEnabled(false);
    }

    public void refresh() {
        // Ceiling division with a floor of one page: 17 words give (17 + 7) / 8 = 3 pages, and no
        // words give 1.
        int pages = Math.max(1, (candidates.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Out-of-range pages are pulled back: index 3 of 3 pages becomes 2, and -1 becomes 0.
        pageIndex = Math.max(0, Math.min(pageIndex, pages - 1));
        bar.removeAllViews();
        // With 17 words on page 2, i runs from 16 to 16 and shows a single word.
        int end = Math.min(candidates.size(), (pageIndex + 1) * PAGE_SIZE);
        for (int i = pageIndex * PAGE_SIZE; i < end; i++) {
            String word = (String) candidates.get(i);
            TextView button = KeyboardSupport.makeButton(context, word, 0, false, -1);
            button.setOnClickListener(new ClickHandler(1, this, word));
            bar.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        prev.setEnabled(pageIndex > 0);
        next.setEnabled(pageIndex < pages - 1);
        // Runs after the buttons exist, so the links it sets cover the new page.
        hook.run();
    }
}
