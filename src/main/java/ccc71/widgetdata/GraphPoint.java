/*
 * Plain pair of integer coordinates for a graph.
 */
package ccc71.widgetdata;

public final class GraphPoint {
	public GraphPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
	public GraphPoint() {	}
	
	public int x;
	public int y;
	
}
