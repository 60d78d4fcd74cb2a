/*
 * Saves the recorder's data, then starts a fresh period: a new start time, a cleared archive,
 * empty process, device and system state arrays, and an incremented snapshotCountdown.
 */
package ccc71.at.schedulers;

import android.util.SparseArray;

import java.util.Date;

final class at_recorder$3 extends Thread {
	final at_recorder recorder;
	
	at_recorder$3(at_recorder at_recorder1) {
		recorder = at_recorder1;
	}
	
	@Override
	public final void run() {
		super.run();
		recorder.save(recorder.context, true);
		recorder.startTime = new Date();
		recorder.clearArchive();
		recorder.processes = new SparseArray<>();
		recorder.devices = new SparseArray<>();
		recorder.systemStates = new SparseArray<>();
		recorder.snapshotCountdown++;
			
	}
}
