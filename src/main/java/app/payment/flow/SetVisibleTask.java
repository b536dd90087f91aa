/*
 * Carries a flag that, when run on the UI thread, sets whether the activity's cancel control is
 * visible; ProgressUi.setDetailsVisible posts it.
 */
package app.payment.flow;

public class SetVisibleTask implements Runnable {

    public final ActivityBridge bridge;
    public final boolean visible;

    public SetVisibleTask(ActivityBridge bridge, boolean visible) {
        this.bridge = bridge;
        this.visible = visible;
    }

    @Override
    public void run() {
        this.bridge.activity.setCancelVisible(visible);
    }
}
