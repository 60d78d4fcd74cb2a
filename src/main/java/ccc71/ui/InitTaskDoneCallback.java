/*
 * Tells the task's listener that initialization finished once the purchase check answers, whatever
 * its result, unless the listener is finishing.
 */
package ccc71.ui;

final class InitTaskDoneCallback extends Callback {
    private final InitTask task;

    InitTaskDoneCallback(InitTask task) {
        this.task = task;
    }

    @Override
    public final void onResult(boolean result) {
        if (!task.listener.isFinishing()) {
            task.listener.onInitFinished();
        }
    }
}
