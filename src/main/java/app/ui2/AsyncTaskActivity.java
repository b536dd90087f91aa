package app.ui2;

import android.app.Dialog;

import app.error.CodedException;
import app.ui.BaseActivity;

/**
 * Base class for activities that process commands to be run
 * in a background thread.
 */
public class AsyncTaskActivity extends BaseActivity {
    /**
     * The action sets this through setError. finishTask reads it to choose between the error and
     * success paths. runInBackground clears it, so each task reports only its own outcome.
     */
    public Exception error = null;

    /**
     * Each task runs on its own new thread.
     */
    public void startThread(BackgroundTask task) {
        new Thread(task).start();
    }

    public void setError(Exception ex) {
        error = ex;
    }

    public void runInBackground(Runnable task) {
        error = null;
        startThread(new BackgroundTask(this, task));
    }

    public void postMessage(String msg) {
        runOnUiThread(new UpdateMessageRunnable(this, msg));
    }

    public void postError(String errorMessage) {
        runOnUiThread(new ShowErrorRunnable(this, errorMessage));
    }

    /**
     * Runs on the UI thread once the background task has finished.
     */
    public void finishTask() {
        // Returns early when there is no dialog, so onSuccess or postError runs at most once for
        // each dialog shown.
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
        progressDialog = null;

        String errorMessage = "";

        if (hasError()) {
            errorMessage = error.getMessage();
            // Any other exception without a message is still a failure, shown by its name.
            if (!(error instanceof CodedException) && (errorMessage == null || errorMessage.equals(""))) {
                errorMessage = error.toString();
            }
        }
        // A coded result whose message is null or empty goes to onSuccess, which reads its code.
        if (errorMessage == null || errorMessage.equals("")) {
            onSuccess();
        } else {
            // Queues the error dialog on the UI thread instead of showing it immediately.
            postError(errorMessage);
        }
    }

    public boolean hasError() {
        return error != null;
    }

    public Exception getError() {
        return error;
    }

    /**
     * Hook for subclasses. It is called on the UI thread after a run without errors.
     */
    public void onSuccess() {
    }

    public void showProgress() {
        runOnUiThread(new ShowProgressRunnable(this));
    }

    /**
     * Pulls together all stuff needed for running the task.
     */
    public static class BackgroundTask implements Runnable {
        public AsyncTaskActivity activity;
        public Runnable action;

        public BackgroundTask(AsyncTaskActivity activity, Runnable action) {
            this.activity = activity;
            this.action = action;
        }

        public static AsyncTaskActivity getActivity(BackgroundTask task) {
            return task.activity;
        }

        @Override
        public void run() {
            // Only posts to the UI thread, so the action may start before the dialog exists.
            activity.showProgress();
            if (action != null) {
                action.run();
            }
            // If the action throws, this line is never reached and finishTask is not posted.
            // Actions report failure through setError.
            activity.runOnUiThread(new CompleteRunnable(this));
        }
    }

    public static Dialog createProgressDialog(AsyncTaskActivity activity) {
        return activity.createProgressDialog();
    }

    /**
     * This helper and the ones below all read or write the single progressDialog field.
     */
    public static Dialog setDialog(AsyncTaskActivity activity, Dialog dialog) {
        activity.progressDialog = dialog;
        return dialog;
    }

    public static Dialog getDialog(AsyncTaskActivity activity) {
        return activity.progressDialog;
    }

    public static void reportMessage(AsyncTaskActivity activity, String msg) {
        activity.setProgressMessage(msg);
    }

    public static void updateMessage(AsyncTaskActivity activity, String msg) {
        activity.setProgressDetails(msg);
    }

    public static Dialog buildDialog(AsyncTaskActivity activity, String message, String details) {
        return activity.createMessageDialog(message, details);
    }

    public class BusyState implements Worker {
    }
}
