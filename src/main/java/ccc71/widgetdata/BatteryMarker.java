/*
 * Holds counters, battery levels and current figures for one marked span of battery history.
 * toString renders them as a single readable line.
 */
package ccc71.widgetdata;

import app.billing.FormatUtils;

public final class BatteryMarker {
	public long startTime;
	public int position;
	public String label;
	public long energyCounter;
	public long wifiCounter;
	public long mobileCounter;
	public long cpuCounter;
	public long screenCounter;
	public int offMa;
	public int offTotal;
	public int onMa;
	public int onTotal;
	public int startLevel;
	public int endLevel;
	public int minValue;
	public int maxValue;
	public int level;
	public int index;
	public int tickCount;
	public int sampleCount;
	public int flagCount;
	public int rateCount;
	
	@Override
	public String toString() {
		// The energy, wifi, mobile and cpu counters are added up into one duration, and the screen
		// counter is shown as a second one.
		return "Marker "+label+" ("+position+" - "+index+") - "+
			FormatUtils.formatDuration(energyCounter + wifiCounter + mobileCounter + cpuCounter)+" - "+FormatUtils.formatDuration(screenCounter)+" / "+
			"mA OFF "+offMa+" - "+offTotal+" - ON "+onMa+" - "+onTotal+" - "+
			"OFF "+FormatUtils.formatPercent(startLevel)+" - "+FormatUtils.formatPercent(endLevel)+" - ON "+FormatUtils.formatPercent(minValue)+" - "+FormatUtils.formatPercent(maxValue);
	}
	
	private static int sampleCounts[];
	
}
