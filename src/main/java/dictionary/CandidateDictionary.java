/*
 * Holder that pairs the parsed dictionary entries with a raw map from pinyin to its Integer rank,
 * as CandidateComparator reads it.
 */
package dictionary;

import input.DictionaryEntry;

import java.util.HashMap;

/** The loaded pinyin dictionary: its entries in file order and the ranks from the "#!" lines. */
public final class CandidateDictionary {
    public final DictionaryEntry[] entries;
    public final HashMap weights;

    public CandidateDictionary(DictionaryEntry[] entries, HashMap weights) {
        this.entries = entries;
        this.weights = weights;
    }
}
