/*
 * Callback interface that marks the item at a position as selected or not.
 */
package ccc71.utils.widgets;

public interface SelectionListener {
	void setSelected(int position, boolean selected);
}
