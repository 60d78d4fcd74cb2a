package tuner.at.data;

import android.content.Context;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Network counters: per uid (from /proc/net/xt_qtaguid/stats, else TrafficStats) and for the
 * whole device (from /proc/net/dev), with the send and receive speeds in bytes per second
 * between the last two readings.
 */
public class PowerStats {
	public static class StatsEntry {
		public long rxBytes, txBytes, rxPackets, txPackets;
	}

	public Context context;
	public long sendSpeed;
	public long receiveSpeed;
	private final SparseArray<StatsEntry> entries = new SparseArray<StatsEntry>();
	private boolean uidTable;
	private long rxTotal = -1, txTotal, lastTime;
	private long prevRxTotal = -1, prevTxTotal, prevTime;

	public PowerStats(Context context) {
		this.context = context;
		refresh();
	}

	/** Reads all counters again. */
	public void refresh() {
		updateCounters();
	}

	public void calculate() {
		updateSpeed();
	}

	public void updateCounters() {
		entries.clear();
		uidTable = false;
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/net/xt_qtaguid/stats"), 8192)) {
			String line = in.readLine(); // header
			while ((line = in.readLine()) != null) {
				String[] p = line.trim().split("\\s+");
				// idx iface acct_tag uid cnt_set rx_bytes rx_packets tx_bytes tx_packets
				if (p.length < 9 || p[1].equals("lo") || !p[2].equals("0x0"))
					continue;
				int uid = Integer.parseInt(p[3]);
				StatsEntry e = entries.get(uid);
				if (e == null)
					entries.put(uid, e = new StatsEntry());
				e.rxBytes += Long.parseLong(p[5]);
				e.rxPackets += Long.parseLong(p[6]);
				e.txBytes += Long.parseLong(p[7]);
				e.txPackets += Long.parseLong(p[8]);
			}
			uidTable = true;
		} catch (Exception e) {
			// no per-uid table: TrafficStats is asked per uid
		}

		prevRxTotal = rxTotal;
		prevTxTotal = txTotal;
		prevTime = lastTime;
		long rx = 0, tx = 0;
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/net/dev"), 4096)) {
			String line;
			while ((line = in.readLine()) != null) {
				int pos = line.indexOf(':');
				if (pos == -1 || line.substring(0, pos).trim().equals("lo"))
					continue;
				String[] p = line.substring(pos + 1).trim().split("\\s+");
				if (p.length < 10)
					continue;
				rx += Long.parseLong(p[0]);
				tx += Long.parseLong(p[8]);
			}
		} catch (Exception e) {
			rx = Math.max(0, TrafficStats.getTotalRxBytes());
			tx = Math.max(0, TrafficStats.getTotalTxBytes());
		}
		rxTotal = rx;
		txTotal = tx;
		lastTime = SystemClock.elapsedRealtime();
	}

	public void updateSpeed() {
		long span = lastTime - prevTime;
		if (prevRxTotal < 0 || span <= 0) {
			sendSpeed = receiveSpeed = 0;
			return;
		}
		receiveSpeed = (rxTotal - prevRxTotal) * 1000 / span;
		sendSpeed = (txTotal - prevTxTotal) * 1000 / span;
	}

	/** The counters of one uid, or null when it has none. */
	public StatsEntry getEntry(int uid) {
		if (uidTable)
			return entries.get(uid);
		long rx = TrafficStats.getUidRxBytes(uid);
		long tx = TrafficStats.getUidTxBytes(uid);
		if (rx < 0 && tx < 0)
			return null;
		StatsEntry e = new StatsEntry();
		e.rxBytes = Math.max(0, rx);
		e.txBytes = Math.max(0, tx);
		e.rxPackets = Math.max(0, TrafficStats.getUidRxPackets(uid));
		e.txPackets = Math.max(0, TrafficStats.getUidTxPackets(uid));
		return e;
	}
}
