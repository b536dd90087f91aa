package app.ui;

import android.view.View;

import com.veldenia.mpos.CompleteActivity;

/**
 * Opens the send-receipt screen on click; the activity is not closed.
 */
public class CompleteStepOneListener implements View.OnClickListener {

    /**
     * Активность, в которой находится слушатель событий.
     */
    public final CompleteActivity activity;

    /**
     * Конструктор.
     *
     * @param host Активность, в которой находится слушатель событий.
     */
    public CompleteStepOneListener(CompleteActivity host) {
        this.activity = host;
    }

    @Override
    public void onClick(View view) {
        activity.openActivity(BaseActivity.SEND_CHEQ_ACTIVITY);
    }
}
