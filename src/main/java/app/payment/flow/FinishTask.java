/*
 * Runnable that calls dismissAndFinish on the bridge's activity when run on its UI thread.
 */
package app.payment.flow;

public class FinishTask implements Runnable {
    public final ActivityBridge bridge;

    public FinishTask(ActivityBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        this.bridge.activity.dismissAndFinish();
    }
}
