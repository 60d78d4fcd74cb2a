/*
 * Holds the figures for one charge marker in public fields, with toString giving a one-line
 * summary. The first duration shown is the sum of chargeLow, chargeMid, chargeHigh and
 * chargeTotal. The current and voltage bounds at the end are formatted as percentages.
 */
package stats;

import app.support.Formatter;

public final class ChargeMarker {
    public int index;
    public int sequence;
    public int rowIndex;
    public int onCurrent;
    public int onVoltage;
    public int offCurrent;
    public int offVoltage;
    public int currentLow;
    public int currentHigh;
    public int voltageLow;
    public int voltageHigh;
    public long chargeLow;
    public long chargeHigh;
    public long chargeMid;
    public long chargeTotal;
    public long duration;
    public long energyIn;
    public String markerName;
    public int stepD;
    public int stepC;
    public int stepB;
    public int stepA;
    private static int[] cache = null;

    @Override
    public final String toString() {
        return "Marker " + markerName + " (" + rowIndex + " - " + index + ") - "
                + Formatter.formatDuration(chargeLow + chargeMid + chargeHigh + chargeTotal)
                + " - " + Formatter.formatDuration(duration) + " / mA OFF " + offCurrent + " - "
                + offVoltage + " - ON " + onCurrent + " - " + onVoltage + " - OFF "
                + Formatter.formatPercent(currentLow) + " - " + Formatter.formatPercent(currentHigh) + " - ON "
                + Formatter.formatPercent(voltageLow) + " - " + Formatter.formatPercent(voltageHigh);
    }

}
