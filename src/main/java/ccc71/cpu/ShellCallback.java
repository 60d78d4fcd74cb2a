package ccc71.cpu;

/**
 * Shell callback - Used by {@link ShellRunner#runWithSystemRw(ShellCallback, int)}.
 */
public abstract class ShellCallback {
	/**
	 * Execute in shell.
	 */
	public void execute() {
		// nothing
	}
}
