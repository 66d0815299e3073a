/*
 * Orders ApkItem values for a list using a sort key fixed at construction. It implements the raw
 * Comparator type, so compare casts both arguments and throws ClassCastException for anything that
 * is not an ApkItem.
 */
package app.apps;

import java.util.Comparator;

/**
 * Sort key 1 puts the newest lastModified first, and key 2 orders by name ignoring case.
 * Any other key puts the largest size first.
 */
public final class ApkItemComparator implements Comparator {
    public final int sortKey;
    @Override
    public final int compare(Object lhs, Object rhs) {
        ApkItem left = (ApkItem)lhs;
        ApkItem right = (ApkItem)rhs;
        switch (this.sortKey) {
            case 1: {
                // The arguments are swapped so larger values come first: lastModified 9 against 5
                // gives a negative result, so the newer item sorts first.
                return Long.compare(right.lastModified, left.lastModified);
            }
            case 2: {
                // A null name sorts as empty text, so it comes before all others.
                String nameA = left.name == null ? "" : left.name;
                String nameB = right.name == null ? "" : right.name;
                return nameA.compareToIgnoreCase(nameB);
            }
        }
        return Long.compare(right.size, left.size);
    }

    public ApkItemComparator(int sortKey) {
        this.sortKey = sortKey;
    }
}
