/*
 * Single-method callback that ActionRunner runs on the UI thread after a task's execute.
 */
package app.payment.flow;

public interface TaskStep {
    void perform();
}
