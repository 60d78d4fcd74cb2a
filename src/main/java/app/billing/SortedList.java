/*
 * Keeps a LinkedList ordered by its comparator: add inserts in place, appendRaw appends without
 * ordering, and sort reorders the whole list.
 */
package app.billing;

import java.util.Comparator;
import java.util.LinkedList;

public class SortedList<K> extends LinkedList<K> {
    protected Comparator<K> comparator;

    public SortedList(Comparator<K> theComparator) {
        super();
        comparator = theComparator;
    }

    @Override
    public boolean add(K obj) {
        // Scans from the end while obj sorts before the element, so equal items go after existing
        // ones; adding 4 to [1, 3, 5] stops at index 2.
        int i;

        // find point to insert obj
        for (i = super.size(); i > 0
                && comparator.compare(obj, get(i - 1)) < 0; i--);

        super.add(i, obj);

        return true;
    }

    public final boolean appendRaw(K obj) {
    	super.add(obj);

    	return true;
    }
    
    public final synchronized void sort() {
    	Object[] copy = toArray();
    	int size = copy.length;
		
		// For 100 items the gaps are 45, 20, 9, 4, then 1.
		if (size > 80) {
			Object[] result = copy;
			Comparator<K> comp = comparator;
			int n = result.length;
			int h = n;
			int hi = n - 1;
			// shell sort with gaps shrinking by a factor of about 5/11
			while (h > 1) {
				if (h < 5) {
					h = 1;
				} else {
					h = (h * 5 - 1) / 11;
				}
				for (int jj = hi - h; jj >= 0; jj--) {
					Object v = result[jj];
					int lim = jj + h;
					while (lim <= hi
							&& comp.compare((K) v, (K) result[lim]) > 0) {
						result[lim - h] = result[lim];
						lim += h;
					}
					result[lim - h] = v;
				}
			}
			// removeAll(this) empties the list before the sorted items are added back.
			removeAll(this);
			for (Object item : result) {
				super.add((K) item);
			}
		} else {
			removeAll(this);
			// small lists: re-insert each item at its sorted position
			for (Object item : copy) {
				add((K) item);
			}
		}
    }
}
