/*
 * Callback pair BinaryParser calls per decoded section and once at end.
 */
package ccc71.binaryfile;

public interface ParseListener
{
	public void onDone();
	public void onSection(Section section);
}
