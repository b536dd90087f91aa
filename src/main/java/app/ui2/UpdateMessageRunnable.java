/*
 * Runs on the UI thread to set the progress dialog's details text. It does nothing when no dialog
 * is current, as after finishTask clears it.
 */
package app.ui2;

public class UpdateMessageRunnable implements Runnable {
    public final AsyncTaskActivity activity;
    public final String message;

    public UpdateMessageRunnable(AsyncTaskActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        if (AsyncTaskActivity.getDialog(activity) != null) {
            AsyncTaskActivity.updateMessage(activity, message);
        }
    }
}
