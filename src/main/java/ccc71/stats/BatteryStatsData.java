/*
 * Holds a battery statistics snapshot; both constructors have empty bodies.
 */
package ccc71.stats;

public final class BatteryStatsData {
	public BatteryStatsData() {}

	public BatteryStatsData(byte value) {}
}
