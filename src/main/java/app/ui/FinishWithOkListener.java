package app.ui;

import android.app.Activity;
import android.view.View;

import com.veldenia.mpos.CompleteActivity;

public class FinishWithOkListener implements View.OnClickListener {

    /**
     * Активность, в которой находится слушатель событий.
     */
    public final CompleteActivity activity;

    /**
     * Конструктор.
     *
     * @param host Активность, в которой находится слушатель событий.
     */
    public FinishWithOkListener(CompleteActivity host) {
        this.activity = host;
    }

    @Override
    public void onClick(View view) {
        // The result must be set before finish() for the caller's onActivityResult to receive
        // RESULT_OK.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
