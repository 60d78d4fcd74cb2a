package ccc71.cpu;

public abstract class MountAction {
    /**
     * Subclasses override run; the base version does nothing at all.
     */
    public void run() {
        /* To be overriden */
    }
}
