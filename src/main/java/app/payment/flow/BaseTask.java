/*
 * Base for background steps. run shows a wait message, calls the subclass's execute, then posts
 * the optional action to the activity's UI thread. Subclasses set status to record their result
 * code.
 */
package app.payment.flow;

import app.ui.BaseActivity;

public class BaseTask implements Runnable {
    public TaskStep action;
    public BaseActivity activity;
    public int status;

    public BaseTask() {
        this.status = 0;
        this.action = null;
        this.activity = null;
    }

    @Override
    public void run() {
        ProgressUi.showProgressText("Пожалуйста, подождите");
        execute();
        // Without an activity the action is never run.
        if (this.activity != null) {
            this.activity.runOnUiThread(new ActionRunner(this));
        }
    }

    // Each task overrides this with its own step.
    public void execute() {
        // Left unoverridden, this throws NullPointerException, because throw null does.
        throw null;
    }
}
