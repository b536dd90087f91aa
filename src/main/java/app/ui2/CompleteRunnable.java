/*
 * Posted to the UI thread after a background task ends, it calls finishTask on the task's
 * activity.
 */
package app.ui2;

public class CompleteRunnable implements Runnable {
    public final AsyncTaskActivity.BackgroundTask task;

    public CompleteRunnable(AsyncTaskActivity.BackgroundTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        AsyncTaskActivity.BackgroundTask.getActivity(task).finishTask();
    }
}
