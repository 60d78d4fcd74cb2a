package ccc71.widgetdata;

/**
 * The no-argument constructor leaves x and y at 0. WidgetHistory fills them from val and val2.
 */
public final class GraphPoint {
	public GraphPoint(int xx, int yy) {
		x = xx;
		y = yy;
	}
	public GraphPoint() {	}
	
	public int x;
	public int y;
	
}
