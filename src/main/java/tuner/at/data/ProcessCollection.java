package tuner.at.data;

import java.util.Comparator;

/**
 * Order of the process list for the task manager's sort flags (state): 1 CPU used since the last
 * refresh, 8 CPU time, 16 start time, 32 CPU share since start against stats (the time counter
 * given at state 32), 64 memory, 128 name, 256 received bytes, 512 sent bytes. Ties go by name.
 */
public final class ProcessCollection<K> implements Comparator<K> {
	public int state = 1;
	public long stats = 0;

	@Override
	public int compare(K object1, K object2) {
		DataRecord first = (DataRecord) object1;
		DataRecord second = (DataRecord) object2;
		long result = 0;
		switch (state) {
		case 1:
			result = second.cpuTimeDelta - first.cpuTimeDelta;
			break;
		case 8:
			result = second.cpuTime - first.cpuTime;
			break;
		case 16:
			result = first.startTime - second.startTime;
			break;
		case 32:
			if (stats != first.startTime && stats != second.startTime)
				result = (second.cpuTime * 10000L) / (stats - second.startTime) - (first.cpuTime * 10000L) / (stats - first.startTime);
			break;
		case 64:
			result = second.memory - first.memory;
			break;
		case 256:
			result = second.rxBytes - first.rxBytes;
			break;
		case 512:
			result = second.txBytes - first.txBytes;
			break;
		}
		if (result != 0)
			return result > 0 ? 1 : -1;
		String name1 = first.label != null ? first.label : first.processName;
		String name2 = second.label != null ? second.label : second.processName;
		if (name1 == null || name2 == null)
			return name1 == null ? (name2 == null ? 0 : 1) : -1;
		return name1.compareToIgnoreCase(name2);
	}
}
