/*
 * Tracks a minimum and maximum for int and float values, each in a plain and a raw form.
 */
package stats;

public final class ValueRange {
    public int maxValue;
    public int minValue;
    public float maxFloat;
    public float minFloat;
    public int maxRaw;
    public int minRaw;
    public float maxRawFloat;
    public float minRawFloat;

    public ValueRange() {
        // Each maximum starts at the lowest value and each minimum at the highest, so the first
        // value compared replaces both.
        maxValue = Integer.MIN_VALUE;
        minValue = Integer.MAX_VALUE;
        // Float.MIN_VALUE is the smallest positive float, so the negated MAX_VALUE serves as the
        // lowest start.
        maxFloat = -Float.MAX_VALUE;
        minFloat = Float.MAX_VALUE;
        maxRaw = Integer.MIN_VALUE;
        minRaw = Integer.MAX_VALUE;
        maxRawFloat = -Float.MAX_VALUE;
        minRawFloat = Float.MAX_VALUE;
    }

}
