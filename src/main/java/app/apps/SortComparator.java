/*
 * A single raw comparator whose kind picks the element type and the order. Kind 0 sorts AppInfo by
 * size, largest first; kind 1 sorts BoxFile by name, A to Z; kind 2 sorts FileEntry by size,
 * largest first; any other kind sorts long arrays by their first element, smallest first. Passing
 * the wrong type throws ClassCastException.
 */
package app.apps;

import app.transfer.BoxFile;
import app.transfer.FileEntry;

import java.util.Comparator;

public final class SortComparator implements Comparator {
	public final int kind;

	public SortComparator(int kind) {
		this.kind = kind;
	}

	@Override
	public final int compare(Object lhs, Object rhs) {
		switch(this.kind) {

		case 0:
			AppInfo a = (AppInfo)lhs;
			AppInfo b = (AppInfo)rhs;
			return Long.compare(b.size, a.size);

		case 1:
			BoxFile x = (BoxFile)lhs;
			BoxFile y = (BoxFile)rhs;
			// String.valueOf turns a null name into "null", which then sorts like any other text.
			return String.valueOf(x.name).compareTo(String.valueOf(y.name));

		case 2:
			FileEntry fileA = (FileEntry)lhs;
			FileEntry fileB = (FileEntry)rhs;
			return Long.compare(fileB.size, fileA.size);

		default:
			// Each array needs at least one element; only index 0 is compared.
			long[] r1 = (long[])lhs;
			long[] r2 = (long[])rhs;
			if(r1[0] < r2[0]) {
				return -1;
			}
			return r1[0] > r2[0] ? 1 : 0;
		}
	}

}
