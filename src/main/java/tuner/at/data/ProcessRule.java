/*
 * Holds one rule as a name plus before and after RuleState flag words, and writes it out as
 * "name|before|after". The static constants are single-bit values that are combined into those
 * flag words.
 */
package tuner.at.data;

import app.support.Formatter;

public final class ProcessRule {
	public static long flagValue1 = 1; 
	public static long flagValue2 = 2; 
	public static long flagValue4 = 4; 
	public static long flagValue16 = 16; 
	public static long flagValue32 = 32; 
	public static long flagValue64 = 64; 
	public static long flagValue128 = 128; 
	public static long flagValue256 = 256; 
	public static long flagValue512 = 512; 
	public static long flagValue1024 = 1024; 
	public static long flagValue4096 = 1024*4; 
	public static long flagValue8192 = 1024*8; 
	public static long flagValue16384 = 1024*16; 
	public static long flagValue32768 = 1024*32; 
	public static long flagValue65536 = 1024*64; 
	public static long flagValue131072 = 1024*128; 
	public static long flagValue262144 = 1024*256; 
	public static long flagValue524288 = 1024*512; 
	public static long flagValue1048576 = 1024*1024; 

	public String name;
	public RuleState beforeState;
	public RuleState afterState;
	public long startTime;
	/**
	 * Stays at -1 until an update time is stored.
	 */
	public long lastUpdate = -1;

	/**
	 * Empty rule
	 */
	public ProcessRule() {
		beforeState = new RuleState();
		afterState = new RuleState();
	}

	/**
	 * Unserialize a process rule from a string
	 * 
	 * @param value
	 *            the string to parse
	 */
	public ProcessRule(String value) {
		if (value != null) {
			String[] parts = Formatter.split(value, '|');
			if (parts.length > 2) {
				name = parts[0];
				if (name.equals("null"))
					name = "On boot completed";
				beforeState = new RuleState();
				beforeState.flags = Long.parseLong(parts[1]);
				afterState = new RuleState();
				afterState.flags = Long.parseLong(parts[2]);
			}
		} else {
			beforeState = new RuleState();
			afterState = new RuleState();
		}
	}

	/**
	 * Serialize to a string
	 * 
	 * @return a string flat representation of the rule
	 */
	@Override
	public final String toString() {
		return name + "|" + beforeState.toString() + "|" + afterState.toString();
	}
}
