/*
 * Runnable that puts its fixed text into the activity's details view when run; ActivityBridge
 * posts it to the UI thread.
 */
package app.payment.flow;

public class ShowDetailsTask implements Runnable {

    public final ActivityBridge bridge;
    public final String text;

    public ShowDetailsTask(ActivityBridge bridge, String text) {
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public void run() {
        this.bridge.activity.showDetails(text);
    }
}
