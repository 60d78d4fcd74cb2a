/*
 * A thread base class that stores an optional data object, sets its priority (minimum by default)
 * and starts itself as soon as it is constructed.
 */
package ccc71.utils.android;

public abstract class PriorityThread extends Thread {

    protected Object data;
    
    public PriorityThread() {
        this(Thread.MIN_PRIORITY,null);
    }
    public PriorityThread(Object data) {
        this(Thread.MIN_PRIORITY,data);
    }
    public PriorityThread(int priority) {
        this(priority,null);
    }
    private PriorityThread(int priority,Object data) {
        this.data = data;
        this.setPriority(priority);
        this.start();
    }
}
