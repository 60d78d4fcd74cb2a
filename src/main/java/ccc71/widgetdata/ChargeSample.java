/*
 * One battery reading with its time, level, voltage, temperature, rate and charging state.
 */
package ccc71.widgetdata;

import android.os.BatteryManager;

import java.util.Date;

public final class ChargeSample {
	public int id;
	public int level;
	public int voltage;
	public int count;
	public Date timestamp;
	public boolean isFull;
	public boolean isCharging;
	public float rate;
	public byte status;
	public boolean plugged;
	public boolean isPlugged;
	public boolean isDischarging;
	public int temperature;
	public int minLevel;
	public int maxLevel;
	public String source;
	
	public ChargeSample(Date timestamp, int id) {
		// The date is cloned so later changes to the caller's Date object do not change this
		// sample.
		this.timestamp = (Date) timestamp.clone();
		this.id = id;
	}
	
	public ChargeSample(long timestamp, int level, int temperature, float rate, int id, byte status, boolean plugged, int voltage, int minLevel, int chgstat) {
		this.timestamp = new Date(timestamp);
		this.id = id;
		this.minLevel = minLevel;
		this.level = level;
		this.voltage = voltage;
		this.temperature = temperature;
		this.rate = rate;
		this.status = status;
		this.plugged = plugged;
		// isPlugged is true only when the plug state equals the AC constant, so other plug types
		// leave it false.
		isPlugged = chgstat == BatteryManager.BATTERY_PLUGGED_AC;
		isDischarging = chgstat == 2;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof ChargeSample) {
			ChargeSample sample = (ChargeSample) other;
			return sample.level == level &&
					sample.temperature == temperature &&
					sample.rate == rate &&
					sample.id == id &&
					sample.voltage == voltage &&
					sample.minLevel == minLevel &&
					sample.plugged == plugged &&
					sample.status == status;
		}
		return false;
	}	
}
