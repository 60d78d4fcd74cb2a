/*
 * Thread that hands the accumulated command text to grantAndReadVoltages, reading the builder only
 * when run starts.
 */
package ccc71.cpu;

final class CpuTuner$2 extends Thread {
	CpuTuner$2(CpuTuner tuner, StringBuilder commands) {
		super();
		cpuTuner = tuner;
		builder = commands;
	}

	@Override
	public final void run() {
		super.run();
		cpuTuner.grantAndReadVoltages(builder.toString());
	}

	final CpuTuner cpuTuner;
	final StringBuilder builder;
}
