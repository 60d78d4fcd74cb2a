/*
 * Supplies its base class with a fixed list of display gamma and color sysfs nodes and the script
 * name 99_at_gamma, and forces three control entries to 1 in the values that base class returns.
 */
package ccc71.cpu;

import android.content.Context;

public final class GammaScript extends AvailableScript {
	/**
	 * Positions are fixed: the constructor and getValues refer to entries 3 to 7 by number, so
	 * reordering this array breaks them.
	 */
	private static final String[] PATHS = new String[]{"/sys/devices/platform/mipi_lgit.1537/kgamma_r", "/sys/devices/platform/mipi_lgit.1537/kgamma_g", "/sys/devices/platform/mipi_lgit.1537/kgamma_b", "/sys/devices/platform/mipi_lgit.1537/kgamma_ctrl", "/sys/devices/platform/kcal_ctrl.0/kcal", "/sys/devices/platform/kcal_ctrl.0/kcal_ctrl", "/sys/devices/platform/mipi_lgit.1537/refresh_screen", "/sys/class/misc/colorcontrol/multiplier_disabled"};
	private final int kcalIndex;
	private final int kcalCtrlIndex;
	private final int kgammaCtrlIndex;
	private final int refreshIndex;
	public final int multiplierIndex;
	private final String kcalPath;
	private final String kcalCtrlPath;
	private final String kgammaCtrlPath;
	private final String refreshPath;
	private final String multiplierPath;

	public GammaScript(Context context) {
		super(context);
		this.kcalIndex = 4;
		this.kcalCtrlIndex = 5;
		this.kgammaCtrlIndex = 3;
		this.refreshIndex = 6;
		this.multiplierIndex = 7;
		this.kcalPath = PATHS[4];
		this.kcalCtrlPath = PATHS[5];
		this.kgammaCtrlPath = PATHS[3];
		this.refreshPath = PATHS[6];
		this.multiplierPath = PATHS[7];
	}

	@Override
	public final String[] getValues() {
		String[] values = super.getValues();
		// Entries 3, 5 and 6 are kgamma_ctrl, kcal_ctrl and refresh_screen, so those nodes get 1
		// whatever the base value was.
		values[3] = "1";
		values[5] = "1";
		values[6] = "1";
		return values;
	}

	@Override
	protected final String[] getPaths() {
		return PATHS;
	}

	@Override
	protected final String getScriptName() {
		return "99_at_gamma";
	}
}
