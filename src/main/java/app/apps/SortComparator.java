package app.apps;

import app.transfer.BoxFile;
import app.transfer.FileEntry;

import java.util.Comparator;

/**
 * kind fixes the element type; comparing other types throws ClassCastException.
 */
public final class SortComparator implements Comparator {
	public final int kind;

	public SortComparator(int kind) {
		this.kind = kind;
	}

	@Override
	public final int compare(Object o1, Object o2) {
		switch(this.kind) {

		case 0:
			AppInfo a = (AppInfo)o1;
			AppInfo b = (AppInfo)o2;
			// Arguments are swapped so that larger sizes sort first.
			return Long.compare(b.size, a.size);

		case 1:
			BoxFile x = (BoxFile)o1;
			BoxFile y = (BoxFile)o2;
			return String.valueOf(x.name).compareTo(String.valueOf(y.name));

		case 2:
			FileEntry i = (FileEntry)o1;
			FileEntry j = (FileEntry)o2;
			return Long.compare(j.size, i.size);

		default:
			// Compares long arrays by their first element only, in ascending order.
			long[] r1 = (long[])o1;
			long[] r2 = (long[])o2;
			if(r1[0] < r2[0]) {
				return -1;
			}
			return r1[0] > r2[0] ? 1 : 0;
		}
	}

}
