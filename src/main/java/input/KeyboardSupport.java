/*
 * Shared static state and helpers for the in-app keyboard. apply records the application context
 * and starts the dictionary load through InputHelper.prepare, which uses lock and loading so only
 * one load runs. dictionary stays null until that load finishes. parseEntry turns dictionary lines
 * into entries, and makeButton builds focusable keys. linkRow and linkRows set D-pad neighbours by
 * view id, and addCandidate and appendCandidates collect unique words into capped groups.
 */
package input;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavolix.partner.R;

import dictionary.CandidateDictionary;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * State and building blocks of the in-app keyboard: the pinyin dictionary, the keyboard that is
 * open, key buttons and their D-pad links.
 */
public final class KeyboardSupport {
    /** Application context, set once a screen with keyboard fields has been prepared. */
    public static volatile Context appContext;

    public static final Object lock = new Object();
    public static volatile CandidateDictionary dictionary;
    /** Set when a load starts; R/Worker.kt clears it when the dictionary is in place. */
    public static volatile boolean loading;

    /**
     * Cleared by DismissListener when the dialog closes.
     */
    public static volatile KeyboardHandle activeKeyboard;

    /** Prepares a screen whose text fields use the in-app keyboard. */
    public static void apply(Activity activity) {
        appContext = activity.getApplicationContext();
        InputHelper.prepare(activity);
    }

    /**
     * A dictionary line is word TAB pinyin syllables separated by spaces, with an optional third
     * field of flags: w = match the word itself, l = low priority. Returns null for a line
     * without a word.
     */
    public static DictionaryEntry parseEntry(String line) {
        String[] parts = line.split("\t");
        // split drops trailing empty fields, so "\t" yields no parts at all and "" yields one
        // empty part; both return null.
        if (parts.length == 0 || parts[0].isEmpty()) return null;
        DictionaryEntry entry = new DictionaryEntry();
        entry.word = parts[0];
        StringBuilder pinyin = new StringBuilder();
        StringBuilder initials = new StringBuilder();
        if (parts.length > 1) {
            // "Ni  Hao" becomes pinyin "nihao" with initials "nh"; the empty check skips the
            // single empty piece that a blank field produces.
            for (String syllable : parts[1].trim().toLowerCase().split(" +")) {
                if (syllable.isEmpty()) continue;
                pinyin.append(syllable);
                initials.append(syllable.charAt(0));
            }
        }
        entry.pinyin = pinyin.toString();
        entry.initials = initials.toString();
        String flags = parts.length > 2 ? parts[2] : "";
        // An entry with no pinyin is always matched on its word, and such words are lower-cased,
        // so "HTTP" is stored as "http".
        entry.matchWord = flags.indexOf('w') >= 0 || entry.pinyin.isEmpty();
        if (entry.matchWord) entry.word = entry.word.toLowerCase();
        // Flags are tested per character anywhere in the field, so "wl" sets both.
        entry.lowPriority = flags.indexOf('l') >= 0;
        return entry;
    }

    /** A focusable key; sizePx above 0 sets its smallest width. */
    public static TextView makeButton(Context context, String label, int drawableRes, boolean primary, int sizePx) {
        TextView button = new TextView(context);
        // A generated id is needed because the focus links in linkRow and linkRows refer to views
        // by id.
        button.setId(View.generateViewId());
        button.setText(label);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setClickable(true);
        button.setSingleLine(true);
        button.setBackgroundResource(primary ? R.drawable.kb_key_primary_bg : R.drawable.kb_key_bg);
        button.setTextColor(ContextCompat.getColor(context, R.color.kb_key_text));
        if (drawableRes != 0) {
            button.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
        }
        if (sizePx > 0) {
            button.setMinWidth(sizePx);
            button.setMinimumWidth(sizePx);
        }
        return button;
    }

    /** Left and right links along one row; the ends point at themselves. */
    public static void linkRow(View[] row) {
        for (int i = 0; i < row.length; i++) {
            // In a row of three, key 0 links left to itself and key 2 links right to itself, so
            // focus stops at the ends.
            row[i].setNextFocusLeftId(row[Math.max(0, i - 1)].getId());
            row[i].setNextFocusRightId(row[Math.min(row.length - 1, i + 1)].getId());
        }
    }

    /** Down links from upper to lower and up links back, matched by relative position. */
    public static void linkRows(View[] upper, View[] lower) {
        // An empty side would leave nothing to link to, so no links are set at all.
        if (upper.length == 0 || lower.length == 0) return;
        for (int i = 0; i < upper.length; i++) {
            // Indices scale by the length ratio: with 10 upper and 7 lower keys, upper 9 goes down
            // to lower 9 * 7 / 10 = 6.
            upper[i].setNextFocusDownId(lower[i * lower.length / upper.length].getId());
        }
        for (int i = 0; i < lower.length; i++) {
            // Going back up, lower 6 goes to upper 6 * 10 / 7 = 8, so a down move followed by an
            // up move need not return to the same key.
            lower[i].setNextFocusUpId(upper[i * upper.length / lower.length].getId());
        }
    }

    /** Adds the entry unless its word is already offered or the group holds limit entries. */
    public static void addCandidate(ArrayList group, HashSet seen, DictionaryEntry entry, int limit) {
        // The size test comes first, so a word turned away by a full group is not marked seen and
        // can still enter a later group. A duplicate word is dropped because seen.add returns
        // false.
        if (group.size() < limit && seen.add(entry.word)) {
            group.add(entry);
        }
    }

    /** Appends the words of a group's entries. */
    public static void appendCandidates(ArrayList words, ArrayList group) {
        for (Object entry : group) {
            // Words keep their group order; the group must hold only DictionaryEntry objects.
            words.add(((DictionaryEntry) entry).word);
        }
    }
}
