/*
 * Holds two mutable flags, enabled and paused, both starting false.
 */
package ccc71.cpu;

public final class Options {
    public boolean enabled = false;
    public boolean paused;

    public Options() {
        super();
        this.paused = false;
    }
}
