/*
 * Runs on the UI thread to create the activity's progress dialog and store it as the current
 * dialog. It then sets the please-wait message with empty details, makes the dialog non-cancelable
 * and shows it. finishTask later dismisses this same dialog.
 */
package app.ui2;

import by.mtbank.mpos.R;

public class ShowProgressRunnable implements Runnable {
    public final AsyncTaskActivity activity;

    public ShowProgressRunnable(AsyncTaskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AsyncTaskActivity.setDialog(activity, AsyncTaskActivity.createProgressDialog(activity));
        AsyncTaskActivity.reportMessage(activity, activity.getString(R.string.msg_please_wait));
        AsyncTaskActivity.updateMessage(activity, "");
        AsyncTaskActivity.getDialog(activity).setCancelable(false);
        // getDialog returns the same progressDialog that was just set.
        AsyncTaskActivity.getDialog(activity).show();}
}
