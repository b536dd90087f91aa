/*
 * Static entry point for screen updates from background tasks. Each call forwards to the shared
 * bridge, and while bridge is null every UI call silently does nothing. sleepMillis pauses the
 * current thread.
 */
package app.payment.flow;

public class ProgressUi {
    public static ActivityBridge bridge;

    public static void showProgressText(String text) {
        if (bridge != null) {
            bridge.showProgressText(text);
            return;
        }
    }

    public static void showDetailsText(String text) {
        if (bridge != null) {
            bridge.showDetailsText(text);
            return;
        }
    }

    public static void dismiss() {
        if (bridge != null) {
            // Forwards to the activity's awaitLock.
            bridge.activity.awaitLock();
        }
    }

    public static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the exception, so callers can still see the
            // interruption; the sleep simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static void setDetailsVisible(boolean isVisible) {
        if (bridge != null) {
            // Posts a SetVisibleTask, which toggles the activity's cancel control.
            bridge.activity.runOnUiThread(new SetVisibleTask(bridge, isVisible));
        }
    }

}
