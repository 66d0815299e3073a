/*
 * Comparator that sorts dictionary entries by a rank looked up from their pinyin.
 */
package input;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders candidates by the rank of their pinyin in the dictionary's "#!" list, so a whole common
 * syllable comes first; pinyin not in the list goes last, in dictionary order.
 */
public final class CandidateComparator implements Comparator<DictionaryEntry> {
    public final HashMap weights;

    public CandidateComparator(HashMap weights) {
        this.weights = weights;
    }

    @Override
    public int compare(DictionaryEntry a, DictionaryEntry b) {
        // Integer.compare avoids the overflow that subtracting MAX_VALUE ranks would cause.
        return Integer.compare(rank(a), rank(b));
    }

    private int rank(DictionaryEntry entry) {
        Object rank = weights.get(entry.pinyin);
        // Missing or non-Integer values rank MAX_VALUE. Equal ranks compare as 0, so their
        // dictionary order survives only under a stable sort.
        return rank instanceof Integer ? (Integer) rank : Integer.MAX_VALUE;
    }
}
