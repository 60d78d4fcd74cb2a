/*
 * Keeps a LinkedList in comparator order: add inserts each element after the last one that
 * compares less or equal, so equal elements keep insertion order. appendUnsorted adds at the end
 * without ordering, and sort restores order afterwards.
 */
package app.support;

import java.util.Comparator;
import java.util.LinkedList;

public class SortedList<K> extends LinkedList<K> {
	protected Comparator<K> comparator = null;

	public SortedList(Comparator<K> comp) {
		comparator = comp;
	}

    /**
     * Scans from the tail and counts larger elements: adding 4 to [1,3,5] counts 5, stops at 3
     * with i=1 and inserts at index 2.
     */
    public boolean add(K obj) {
    	int i = 0;
    	for (int cnt=super.size();cnt>0;cnt--){
    		if (comparator.compare( obj, get(cnt-1) )>=0){
    			break;
    		}
			else {
				i++;
    		}
    	}
    	super.add(super.size() - i, obj);
    	return true;
    }

	public final boolean appendUnsorted(K obj) {
		super.add(obj);
		return true;
	}

	public final synchronized void sort() {
		final Object[] objectArray = toArray();
		// Lists over 80 elements are gap-sorted in the array; shorter ones are re-added one at a
		// time through add.
		if (objectArray.length > 80) {
			final Comparator comparator = this.comparator;
			int last = objectArray.length - 1;
			int gap = objectArray.length;
			// shell sort with a shrinking gap
			while (gap > 1) {
				if (gap < 5) {
					gap = 1;
				} else {
					// For 100 elements the gaps are 45, 20, 9, 4 and then 1; the final gap-1 pass
					// is a plain insertion sort, which leaves the array fully ordered.
					gap = (gap * 5 - 1) / 11;
				}

				for (int j = last - gap; j >= 0; j--) {
					Object obj = objectArray[j];
					int t = j + gap;
					while (t <= last && comparator.compare(obj, objectArray[t]) > 0) {
						objectArray[t - gap] = objectArray[t];
						t += gap;
					}
					objectArray[t - gap] = obj;
				}
			}
			removeAll(this);
			for (int length = objectArray.length, k = 0; k < length; ++k) {
				super.add((K)objectArray[k]);
			}
		} else {
			removeAll(this);
			for (final Object o : objectArray) {
				this.add((K) o);
			}
		}
	}
}
