/*
 * Builds an on-screen keyboard inside a dialog anchored to the bottom of the screen, with three
 * layout tabs, a grid of key rows, a bottom row of special keys, an optional OK button and a
 * candidate panel. Typed text lives in two buffers: composing holds pending input that is matched
 * against KeyboardSupport.dictionary, and committed holds accepted text. flushComposing moves the
 * first buffer into the second, and commit flushes, dismisses the dialog and hands the trimmed
 * text to the ResultCallback. buildLayout rebuilds the grid for a tab and links focus between the
 * tabs, the grid and the bottom keys. The constructor creates the tabs and bottom keys before its
 * first buildLayout call, and it registers a handle to itself as KeyboardSupport.activeKeyboard.
 */
package input;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.album.ClickHandler;
import app.album.ClickListener;
import app.album.StartupTask;
import app.ui.callbacks.UiUtils;
import com.quavolix.partner.R;
import dictionary.CandidateDictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public final class KeyboardDialog {


    public final Context context;


    public final ResultCallback listener;


    /**
     * Text already accepted. updateInputView shows it, and commit returns it trimmed.
     */
    public final StringBuilder committed = new StringBuilder();


    /**
     * Input that is not yet committed. updateCandidates shows it in pinyinView and uses it,
     * lowercased and trimmed, as the dictionary prefix.
     */
    public final StringBuilder composing = new StringBuilder();


    /**
     * Chooses the label of the "py" key. When false, updateCandidates shows the pinyin-off
     * message, and letter keys may be shown uppercase.
     */
    public boolean pinyinEnabled = true;


    /**
     * Changes letter labels only while pinyinEnabled is false. It also chooses the label of the
     * "upper" key.
     */
    public boolean upperCase = false;


    /**
     * Index into KeyLayouts.rows of the grid on screen. Only index 0 ever gets dictionary
     * candidates.
     */
    public int layoutIndex = 0;


    /**
     * keyGrid[r][c] is the key view at row r, column c of the current layout. buildLayout replaces
     * the whole array.
     */
    public View[][] keyGrid = new View[0][];


    public final TextView inputView;


    public final TextView pinyinView;


    public final LinearLayout tabContainer;


    public final LinearLayout keyRowsContainer;


    public final LinearLayout bottomContainer;


    public final CandidatePanel candidatePanel;


    public View[] tabButtons = new View[0];


    public View[] bottomKeys = new View[0];


    /**
     * Together with focusCol, this is the grid cell that restoreFocus tries first. It is kept
     * across layout changes.
     */
    public int focusRow = 0;


    public int focusCol = 4;


    public final Dialog dialog;


    public final View rootView;


    /**
     * Holds one horizontal LinearLayout per grid row. buildLayout clears and refills it.
     */
    public final ArrayList rowLayouts = new ArrayList();


    /**
     * Width given to keys created outside the grid when the width argument is zero or less.
     */
    public int defaultKeyWidth;


    /**
     * Null when the inflated layout has no container for it. The focus wiring in the constructor
     * checks for that.
     */
    public final TextView okButton;


    public KeyboardDialog(Context context, String initialText, ResultCallback resultCallback) {
        this.context = context;
        this.listener = resultCallback;
        if (initialText != null) {
            this.committed.append(initialText);
        }
        this.dialog = new Dialog(context);
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int keyMargin = context.getResources().getDimensionPixelSize(R.dimen.kb_key_margin);
        int keySize = context.getResources().getDimensionPixelSize(R.dimen.ic_op_by);
        int dialogPad = context.getResources().getDimensionPixelSize(R.dimen.kb_dialog_pad);
        int doubleMargin = keyMargin * 2;
        // Space left for each of four key rows after padding, the top bar and the bottom rows
        int rowSpace = (screenHeight - (dialogPad * 2 + doubleMargin + (keySize + doubleMargin + keySize * 3))) / 4
                - doubleMargin;
        // The width is keySize, capped at the space per row and raised to at least
        // kb_key_min_width. Example: height 1080, pad 20, margin 4 and keySize 80 give (1080 - (40
        // + 8 + 328)) / 4 - 8 = 168. min(80, 168) is 80, and with a minimum of 60 the width stays
        // 80.
        this.defaultKeyWidth = Math.max(context.getResources().getDimensionPixelSize(R.dimen.kb_key_min_width), Math.min(keySize, rowSpace));
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null parent normally leaves the root without layout params, so the
        // first branch below creates them with the height from calcHeight.
        this.rootView = inflater.inflate(R.layout.layout_main_activity, null);
        ViewGroup.LayoutParams params = this.rootView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, calcHeight());
        } else {
            params.height = calcHeight();
        }
        this.rootView.setLayoutParams(params);
        this.inputView = this.rootView.findViewById(R.id.keyword_input);
        this.pinyinView = this.rootView.findViewById(R.id.keyword_spinner);
        this.tabContainer = this.rootView.findViewById(R.id.shortcutLayout);
        this.keyRowsContainer = this.rootView.findViewById(R.id.grid_search_container);
        this.bottomContainer = this.rootView.findViewById(R.id.search_suggestions);
        LinearLayout candidateBar = this.rootView.findViewById(R.id.imagesLayout);
        ImageButton candPrev = this.rootView.findViewById(R.id.back_button);
        ImageButton candNext = this.rootView.findViewById(R.id.more_img);
        FrameLayout okContainer = this.rootView.findViewById(R.id.constraintLayout);
        // The panel receives the page buttons and the candidate bar, plus a KeyboardHandle and a
        // KeyboardFocusTask that both refer back to this dialog.
        this.candidatePanel = new CandidatePanel(context, candPrev, candNext, candidateBar,
                new KeyboardHandle(this), new KeyboardFocusTask(this, 0));
        if (okContainer != null) {
            TextView okBtn = KeyboardSupport.makeButton(context, context.getString(R.string.action_ok),
                    R.drawable.ic_common_checkbox_mark, true, context.getResources().getDimensionPixelSize(R.dimen.kb_key_height));
            okBtn.setOnClickListener(new ClickListener(this, 1));
            okContainer.addView(okBtn);
            this.okButton = okBtn;
        } else {
            this.okButton = null;
        }
        // Always three layout tabs
        View[] tabBtns = new View[3];
        for (int i = 0; i < 3; i++) {
            TextView tabBtn = KeyboardSupport.makeButton(context, KeyLayouts.labels[i], 0, false,
                    context.getResources().getDimensionPixelSize(R.dimen.kb_key_height));
            tabBtn.setBackgroundResource(R.drawable.orange_gradient_btn);
            // Each tab's listener is built with that tab's index, 0 to 2.
            tabBtn.setOnClickListener(new TabClickListener(this, i));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            int marginPx = this.context.getResources().getDimensionPixelSize(R.dimen.kb_key_margin);
            lp.setMargins(marginPx, marginPx, marginPx, marginPx);
            this.tabContainer.addView(tabBtn, lp);
            tabBtns[i] = tabBtn;
        }
        this.tabButtons = tabBtns;
        KeyboardSupport.linkRow(tabBtns);
        View[] bottomViews = new View[KeyLayouts.bottom.length];
        int kbHeight = context.getResources().getDimensionPixelSize(R.dimen.kb_key_height);
        for (int i = 0; i < KeyLayouts.bottom.length; i++) {
            // A row of -1 keeps bottom keys out of the grid tags, and the positive kbHeight is
            // used as their width.
            TextView bv = createKeyView(KeyLayouts.bottom[i], -1, -1, kbHeight);
            bottomViews[i] = bv;
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            int marginPx = this.context.getResources().getDimensionPixelSize(R.dimen.kb_key_margin);
            lp2.setMargins(marginPx, marginPx, marginPx, marginPx);
            this.bottomContainer.addView(bv, lp2);
        }
        this.bottomKeys = bottomViews;
        KeyboardSupport.linkRow(bottomViews);
        // Focus moving down from OK goes to the last bottom key. Pointing left, right and up at
        // OK's own id keeps focus on it in those directions.
        if (this.okButton != null && this.bottomKeys.length > 0) {
            this.okButton.setNextFocusDownId(this.bottomKeys[this.bottomKeys.length - 1].getId());
            this.okButton.setNextFocusLeftId(this.okButton.getId());
            this.okButton.setNextFocusRightId(this.okButton.getId());
            if (this.okButton != null) {
                this.okButton.setNextFocusUpId(this.okButton.getId());
            }
        }
        // This call has to come after tabButtons and bottomKeys are filled, because it links the
        // grid to both and selects tab 0. It also runs updateCandidates and restoreFocus, so it
        // needs inputView, pinyinView and candidatePanel to exist already.
        buildLayout(0);
        updateInputView();
        this.dialog.setContentView(this.rootView);
        this.dialog.setCancelable(true);
        this.dialog.setOnKeyListener(new KeyListener(this));
        // A static slot, so the dialog built most recently replaces any earlier handle.
        KeyboardSupport.activeKeyboard = new KeyboardHandle(this);
        if (KeyboardSupport.dictionary != null) {
            UiUtils.submit(new StartupTask(4));
        }
    }


    /**
     * Pending input is flushed first so it becomes part of the result. Example: committed " hi"
     * and composing "x" produce "hix". A null listener means the text is not passed anywhere after
     * dismissal.
     */
    public final void commit() {
        flushComposing();
        this.dialog.dismiss();
        if (this.listener != null) {
            this.listener.onMessage(this.committed.toString().trim());
        }
    }


    /**
     * Does nothing when composing is empty. Otherwise it appends composing, clears it and redraws
     * inputView.
     */
    public final void flushComposing() {
        if (this.composing.length() <= 0) {
            return;
        }
        this.committed.append(this.composing);
        this.composing.setLength(0);
        updateInputView();
    }


    /**
     * Type 1 keys are function keys, labelled and given icons by their code, and a code not listed
     * here keeps the code itself as its label with no icon. Any other key shows its text,
     * uppercased only when upperCase is on and pinyin is off.
     */
    public final TextView createKeyView(KeySpec key, int row, int col, int width) {
        int drawableRes;
        String label;
        String code = key.code;
        if (key.type == 1) {
            label = code;
            if (("py".equals(code))) {
                label = this.pinyinEnabled ? "\u62fc\u97f3\u5f00" : "\u62fc\u97f3\u5173";
            } else if (("upper".equals(code))) {
                label = this.upperCase ? "\u5927\u5199\u5f00" : "\u5927\u5199\u5173";
            } else if (("space".equals(code))) {
                label = "\u7a7a\u683c";
            } else if (("back".equals(code))) {
                label = "\u9000\u683c";
            } else if (("clear".equals(code))) {
                label = "\u6e05\u7a7a";
            } else if (("cancel".equals(code))) {
                label = "\u53d6\u6d88";
            } else if (("ok".equals(code))) {
                label = "\u5b8c\u6210";
            }
            drawableRes = 0;
            if (("space".equals(code))) {
                drawableRes = R.drawable.ic_op_space;
            } else if (("back".equals(code))) {
                drawableRes = R.drawable.ic_common_back;
            } else if (("clear".equals(code))) {
                drawableRes = R.drawable.ic_common_warning;
            } else if (("ok".equals(code))) {
                drawableRes = R.drawable.ic_common_checkbox_mark;
            } else if (("cancel".equals(code))) {
                drawableRes = R.drawable.ic_common_circle_clear_sign;
            } else if (("py".equals(code))) {
                drawableRes = R.drawable.ic_edit_search_fill;
            } else if (("upper".equals(code))) {
                drawableRes = R.drawable.ic_common_arrow_up;
            }
        } else {
            String text = key.text;
            if (this.upperCase && !this.pinyinEnabled) {
                text = text.toUpperCase();
            }
            label = text;
            drawableRes = 0;
        }
        // The "py" and "upper" keys show text only. The other function keys get the icon chosen
        // above.
        int compoundDrawable = (key.type == 1 && (("py".equals(code)) || ("upper".equals(code)))) ? 0 : drawableRes;
        boolean isOkKey = ("ok".equals(code));
        // These two toggle keys get a smaller text size and horizontal padding.
        boolean isSpinnerLike = (key.type == 1 && (("py".equals(code)) || ("upper".equals(code))));
        // Grid keys (row >= 0) get -1 and take their width from the row weights. Other keys use a
        // positive width argument, or defaultKeyWidth when it is zero or less.
        int calcWidth = row >= 0 ? -1 : (width > 0 ? width : this.defaultKeyWidth);
        Context ctx = this.context;
        TextView keyView = KeyboardSupport.makeButton(ctx, label, compoundDrawable, isOkKey, calcWidth);
        if (isSpinnerLike) {
            keyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimensionPixelSize(R.dimen.kb_key_text_spinner));
            keyView.setPadding(ctx.getResources().getDimensionPixelSize(R.dimen.kb_spinner_pad_h),
                    0,
                    ctx.getResources().getDimensionPixelSize(R.dimen.kb_spinner_pad_h), 0);
        }
        if (row >= 0) {
            // Grid keys are tagged row * 100 + col, so row 2, column 7 gives 207. A tag stays
            // distinct as long as a row has fewer than 100 keys.
            keyView.setTag(Integer.valueOf(row * 100 + col));
        }
        keyView.setOnClickListener(new ClickHandler(2, this, key));
        return keyView;
    }


    /**
     * Window attributes are set once before the dialog appears and again after it. The second pass
     * replaces WRAP_CONTENT with the height from calcHeight.
     */
    public final void show() {
        Window window = this.dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the system soft keyboard from opening over this
            // dialog.
            lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
            window.setAttributes(lp);
        }
        this.dialog.setOnDismissListener(new DismissListener());
        this.dialog.show();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = calcHeight();
            lp.gravity = Gravity.BOTTOM;
            window.setAttributes(lp);
        }
        if (this.rootView != null) {
            // One focus task is posted to run after the view is laid out, and restoreFocus also
            // runs immediately.
            this.rootView.post(new KeyboardFocusTask(this, 1));
        }
        restoreFocus();
    }


    /**
     * On screens up to 1400 px tall the dialog takes the height minus both pads, so 1080 with a
     * pad of 20 gives 1040. Taller screens get 55 percent of the height, so 2160 gives 1188.
     */
    public final int calcHeight() {
        int screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
        int padPx = this.context.getResources().getDimensionPixelSize(R.dimen.kb_dialog_pad);
        return screenHeight <= 1400 ? screenHeight - padPx * 2 : (int) (screenHeight * 0.55f);
    }


    /**
     * The checks run in order: a layout other than 0, pinyin off, empty input, then no dictionary.
     * The first check that fails puts its message on the panel and stops the method.
     */
    public final void updateCandidates() {
        this.pinyinView.setText(this.composing.toString());
        this.pinyinView.setVisibility(this.composing.length() == 0 ? View.GONE : View.VISIBLE);
        if (this.layoutIndex != 0) {
            this.candidatePanel.showMessage(this.context.getString(R.string.kb_abc_not_supported));
            return;
        }
        if (!this.pinyinEnabled) {
            this.candidatePanel.showMessage(this.context.getString(R.string.kb_pinyin_off));
            return;
        }
        if (this.composing.length() == 0) {
            this.candidatePanel.showMessage(this.context.getString(R.string.kb_pinyin_hint));
            return;
        }
        if (KeyboardSupport.dictionary == null) {
            this.candidatePanel.showMessage(this.context.getString(R.string.kb_engine_not_ready));
            return;
        }
        ArrayList matches = new ArrayList();
        CandidateDictionary dict = KeyboardSupport.dictionary;
        if (dict != null) {
            // A composing buffer of only spaces trims to an empty prefix. That produces no
            // matches, so the no-suggestion message is shown.
            String prefix = this.composing.toString().toLowerCase().trim();
            if (prefix.length() != 0) {
                ArrayList wordMatches = new ArrayList();
                ArrayList pinyinMatches = new ArrayList();
                ArrayList initialsMatches = new ArrayList();
                ArrayList lowPriorityMatches = new ArrayList();
                HashSet seen = new HashSet();
                // Each entry goes into at most one group, with the weight given here
                for (DictionaryEntry entry : dict.entries) {
                    if (entry.lowPriority) {
                        if (entry.pinyin.startsWith(prefix)) {
                            KeyboardSupport.addCandidate(lowPriorityMatches, seen, entry, 8);
                        }
                    } else if (entry.matchWord) {
                        if (entry.word.startsWith(prefix)) {
                            KeyboardSupport.addCandidate(wordMatches, seen, entry, 24);
                        }
                    } else if (entry.pinyin.startsWith(prefix)) {
                        KeyboardSupport.addCandidate(pinyinMatches, seen, entry, 40);
                    } else if (prefix.length() >= 2 && entry.initials.startsWith(prefix)) {
                        KeyboardSupport.addCandidate(initialsMatches, seen, entry, 12);
                    }
                }
                // Only the word, pinyin and initials groups are sorted by the dictionary weights,
                // and only when a group holds at least two entries. Low-priority matches keep
                // dictionary order.
                if (wordMatches.size() >= 2) {
                    Collections.sort(wordMatches, new CandidateComparator(dict.weights));
                }
                if (pinyinMatches.size() >= 2) {
                    Collections.sort(pinyinMatches, new CandidateComparator(dict.weights));
                }
                if (initialsMatches.size() >= 2) {
                    Collections.sort(initialsMatches, new CandidateComparator(dict.weights));
                }
                // The final order is word matches, then pinyin, then initials, then low-priority
                // matches.
                KeyboardSupport.appendCandidates(matches, wordMatches);
                KeyboardSupport.appendCandidates(matches, pinyinMatches);
                KeyboardSupport.appendCandidates(matches, initialsMatches);
                KeyboardSupport.appendCandidates(matches, lowPriorityMatches);
            }
        }
        if (matches.isEmpty()) {
            this.candidatePanel.showMessage(this.context.getString(R.string.kb_no_suggestion));
        } else {
            CandidatePanel panel = this.candidatePanel;
            // The panel's list is replaced, and the page goes back to 0 before refresh, so a new
            // search always starts on its first page.
            ArrayList shown = panel.candidates;
            shown.clear();
            shown.addAll(matches);
            panel.pageIndex = 0;
            panel.refresh();
        }
    }


    /**
     * Needs keyGrid to have at least one row. If focusRow or focusCol lies outside the grid, focus
     * goes to the middle key of row 0, so a 9-key row gives index 4.
     */
    public final void restoreFocus() {
        View target = null;
        if (this.focusRow < this.keyGrid.length && this.focusCol < this.keyGrid[this.focusRow].length) {
            target = this.keyGrid[this.focusRow][this.focusCol];
        }
        if (target == null) {
            View[] defaultRow = this.keyGrid[0];
            target = defaultRow[defaultRow.length / 2];
        }
        target.requestFocus();
    }


    /**
     * Each call rebuilds the grid for one KeyLayouts entry and rewires focus. The saved focus cell
     * is reused, so switching tabs keeps the same row and column whenever the new layout has them.
     */
    public final void buildLayout(int layoutIdx) {
        this.layoutIndex = layoutIdx;
        this.keyRowsContainer.removeAllViews();
        this.rowLayouts.clear();
        KeySpec[][] layout = KeyLayouts.rows[layoutIdx];
        this.keyGrid = new View[layout.length][];
        for (int r = 0; r < layout.length; r++) {
            Context ctx = this.context;
            LinearLayout rowView = new LinearLayout(ctx);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            View[] rowViews = new View[layout[r].length];
            for (int c = 0; c < layout[r].length; c++) {
                TextView btn = createKeyView(layout[r][c], r, c, 0);
                rowViews[c] = btn;
                // Every key and spacer gets weight 1 and width 0, so each slot in a row takes an
                // equal share of the row's width.
                LinearLayout.LayoutParams weightLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                int marginPx = ctx.getResources().getDimensionPixelSize(R.dimen.kb_key_margin);
                weightLp.setMargins(marginPx, marginPx, marginPx, marginPx);
                rowView.addView(btn, weightLp);
            }
            // Pad every row to ten slots so keys keep the same width
            for (int s = layout[r].length; s < 10; s++) {
                View spacer = new View(ctx);
                LinearLayout.LayoutParams weightLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                int marginPx = ctx.getResources().getDimensionPixelSize(R.dimen.kb_key_margin);
                weightLp.setMargins(marginPx, marginPx, marginPx, marginPx);
                rowView.addView(spacer, weightLp);
            }
            this.keyGrid[r] = rowViews;
            this.rowLayouts.add(rowView);
            // Each row has height 0 and weight 1, so the rows share the container height equally.
            this.keyRowsContainer.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        }
        if (this.keyGrid != null) {
            for (View[] row : this.keyGrid) {
                KeyboardSupport.linkRow(row);
            }
            for (int linkRow = 0; linkRow + 1 < this.keyGrid.length; linkRow++) {
                KeyboardSupport.linkRows(this.keyGrid[linkRow], this.keyGrid[linkRow + 1]);
            }
        }
        // The tabs are linked to the first grid row, and the last grid row is linked to the bottom
        // keys.
        KeyboardSupport.linkRows(this.tabButtons, this.keyGrid[0]);
        KeyboardSupport.linkRows(this.keyGrid[this.keyGrid.length - 1], this.bottomKeys);
        if (this.bottomKeys != null) {
            for (View bk : this.bottomKeys) {
                if (bk != null) {
                    // Each bottom key points down at its own id, so focus moving down stays on
                    // that key.
                    bk.setNextFocusDownId(bk.getId());
                }
            }
        }
        for (int tabIdx = 0; tabIdx < this.tabButtons.length; tabIdx++) {
            // Only the tab whose index matches layoutIdx is marked selected.
            this.tabButtons[tabIdx].setSelected(tabIdx == layoutIdx);
        }
        // Candidates are refreshed after layoutIndex changes because only layout 0 can show
        // suggestions.
        updateCandidates();
        restoreFocus();
    }


    /**
     * Only committed text appears in inputView. Composing input appears in pinyinView through
     * updateCandidates.
     */
    public final void updateInputView() {
        this.inputView.setText(this.committed.toString());
    }
}
