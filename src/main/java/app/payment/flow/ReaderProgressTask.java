/*
 * Runs on an AsyncTask: onPreExecute shows a progress dialog on the UI thread that cannot be
 * cancelled. doInBackground reads the reader's battery and sends data only when the level is at
 * least minBattery. onPostExecute, again on the UI thread, replaces the progress dialog with an
 * alert that reports either low battery or a finished load with a restart. Its button is wired to
 * ProgressDialogClickListener, which reads lowBattery back through isLowBattery.
 */
package app.payment.flow;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.emv.flow.ReaderController;
import by.mtbank.mpos.R;

public class ReaderProgressTask extends AsyncTask<Void, Void, Void> {

    public byte[] data;
    public Activity activity;
    public Dialog progressDialog = null;
    public String details = null;
    /**
     * Written on the background thread and read in onPostExecute and the click listener, both
     * after doInBackground finishes.
     */
    public boolean lowBattery = false;
    /**
     * Percent threshold; a level below it blocks the send.
     */
    public int minBattery = 30;

    public ReaderProgressTask(Activity activity, byte[] data, String details) {
        this.data = data;
        this.activity = activity;
        this.details = details;
    }

    @Override
    public void onPreExecute() {

        progressDialog = new Dialog(activity, R.style. FullHeightDialog);
        progressDialog.setContentView(R.layout.layout_dialog_progress_no_button);
        TextView text = (TextView)progressDialog.findViewById(R.id.progressText);
        text.setText(activity.getString(R.string.msg_please_wait));
        TextView details_t = (TextView)progressDialog.findViewById(R.id.progressTextDetails);
        details_t.setText(details);

        ImageView imageViewIndef = (ImageView)progressDialog.findViewById(R.id.imageViewProgress);
        if (imageViewIndef != null)
            imageViewIndef.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_image_indef));

        // With cancel disabled, the dialog closes only in onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public Void doInBackground(Void... values) {

        // Example: level 25 with minBattery 30 sets lowBattery and skips the send; level 30 sends.
        lowBattery = ReaderController.getInstance().readBatteryLevel() < minBattery;
        if (lowBattery) {
            return null;
        }
        ReaderController.getInstance().send(data);
        return null;
    }

    @Override
    public void onPostExecute(Void values) {
        progressDialog.dismiss();
        // Cleared after dismissal so the finished dialog is not reached through this field again.
        progressDialog = null;

        Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.layout_dialog_alert);
        dialog.setCancelable(false);
        dialog.setCancelable(false);
        TextView text = (TextView)dialog.findViewById(R.id.progressText);
        TextView details_t = (TextView)dialog.findViewById(R.id.progressTextDetails);

        if (lowBattery) {
            // The level is read a second time for display, so the shown number may differ from the
            // one tested; %% prints a literal percent sign.
            text.setText(String.format("Низкий заряд батареи %1$d %%!",
                    ReaderController.getInstance().readBatteryLevel()));

            details_t.setText("Терминал нуждается в обновлении.\n" +
                    "Для для обновления зарядите терминал.\n" +
                    "Уровень заряда должен быть не менее " + minBattery + "%.");
        } else {
            text.setText("Загрузка завершена.");
            details_t.setText(
                    "Терминал будет перезагружен. "
                            + "Потребуется повторное подключение к устройству. "
                            + "Для продолжения нажмите Ок."
            );
        }
        Button progressButton = (Button)dialog.findViewById(R.id.progressButton);
        // The listener gets this task so it can tell, after the click, whether data was sent.
        progressButton.setOnClickListener(new ProgressDialogClickListener(this, dialog));
        ImageView imageViewIndef = (ImageView)dialog.findViewById(R.id.imageViewProgress);
        if (imageViewIndef != null)
            imageViewIndef.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_image_indef));
        dialog.show();

    }

    /**
     * Static accessor that ProgressDialogClickListener uses to choose whether to reset the reader.
     */
    public static boolean isLowBattery(ReaderProgressTask task) {
        return task.lowBattery;
    }
}
