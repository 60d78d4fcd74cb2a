/*
 * Orders ProcessStat objects for a sorted list, with nulls last. sortMode 0 sorts by rank alone.
 * Otherwise each set bit adds a key, tested in this order: nice, CPU time, start time, CPU share
 * since referenceTime, speed, received bytes, sent bytes. The first key that differs decides, and
 * name (by collator) and then key break any remaining tie.
 */
package ccc71.at.data;

import java.util.Comparator;

import app.billing.FormatUtils;

public final class ProcessComparator<K> implements Comparator<K> {
	/**
	 * Used only by the 0x20 key; it stays 0 unless code in this package sets it.
	 */
	long referenceTime = 0;
	
	public int sortMode = 0;

	@Override
	public final int compare(K object1, K object2) {
		final ProcessStat first = (ProcessStat) object1;
		final ProcessStat second = (ProcessStat) object2;
		if (first == null && second == null)
			return 0;
		if (first == null)
			return 1;
		if (second == null)
			return -1;

		int result;
		if (sortMode == 0)
			return second.rank - first.rank;

		if ((sortMode & 0x1) != 0) {
			result = (int) (second.nice - first.nice);
			if (result != 0)
				return result;
		}
		if ((sortMode & 0x8) != 0) {
			result = (int) (second.cpuTime - first.cpuTime);
			if (result != 0)
				return result;
		}
		if ((sortMode & 0x10) != 0) {
			// Unlike the other keys, start time is ascending, so earlier-started processes come
			// first.
			result = (int) (first.startTime - second.startTime);
			if (result != 0)
				return result;
		}
		if ((sortMode & 0x20) != 0) {
			if (referenceTime != first.startTime && referenceTime != second.startTime) {
				// CPU time per unit of time since start, scaled by 10000, higher first, e.g.
				// cpuTime 50 over 1000 since start gives 500. The key is skipped when either start
				// equals referenceTime, which would divide by zero.
				result = (int) ((first.cpuTime * 10000L) / (referenceTime - first.startTime));
				result = (int) ((second.cpuTime * 10000L) / (referenceTime - second.startTime)) - result;
				if (result != 0)
					return result;
			}
		}
		if ((sortMode & 0x40) != 0) {
			result = (int) (second.speed - first.speed);
			if (result != 0)
				return result;
		}
		if ((sortMode & 0x100) != 0) {
			long rx = second.rxBytes - first.rxBytes;
			if (rx != 0)
				return rx > 0 ? 1 : -1;
		}
		if ((sortMode & 0x200) != 0) {
			long tx = second.txBytes - first.txBytes;
			if (tx != 0)
				return tx > 0 ? 1 : -1;
		}
		result = FormatUtils.collator.compare(first.name, second.name);
		if (result != 0)
			return result;
		return first.key.compareTo(second.key);
	}
}
