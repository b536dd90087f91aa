/*
 * Runs on the UI thread: builds a message dialog with a fixed error title and the given text,
 * makes it the activity's current dialog, and shows it.
 */
package app.ui2;

public class ShowErrorRunnable implements Runnable {
    public final AsyncTaskActivity activity;
    public final String message;

    public ShowErrorRunnable(AsyncTaskActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        AsyncTaskActivity.setDialog(activity, AsyncTaskActivity.buildDialog(activity, "Ошибка", message));
        AsyncTaskActivity.getDialog(activity).show();
    }
}
