package ccc71.widgetdata;

/**
 * Default limits span the whole range of each type, so nothing is clipped until a bound is set.
 */
public final class ValueBounds {
	public int minInt = Integer.MIN_VALUE;
	public int maxInt = Integer.MAX_VALUE;
	/**
	 * -Float.MAX_VALUE is used because Float.MIN_VALUE is the smallest positive float, not the
	 * most negative one.
	 */
	public float minFloat = -Float.MAX_VALUE;
	public float maxFloat = Float.MAX_VALUE;
	public int minLevel = Integer.MIN_VALUE;
	public int maxLevel = Integer.MAX_VALUE;
	public float minRate = -Float.MAX_VALUE;
	public float maxRate = Float.MAX_VALUE;
}
