package net.jalvovia;

import java.util.ArrayList;

/**
 * position starts at 0 and only callers advance it. hasNext holds while position is below the list
 * size.
 */
public final class IndexedIterator {
    public int position;
    public final ArrayList values;

    public IndexedIterator(ArrayList values) {
        this.values = values;
    }

    public final boolean hasNext() {
        return this.position < this.values.size();
    }
}
