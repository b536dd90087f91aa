/*
 * Runs the task's follow-up action when one is set; BaseTask posts this to the activity's UI
 * thread after execute returns.
 */
package app.payment.flow;

public class ActionRunner implements Runnable {
    public final BaseTask task;

    public ActionRunner(BaseTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.action != null) {
            task.action.perform();
        }
    }
}
