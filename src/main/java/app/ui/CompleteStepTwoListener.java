package app.ui;

import android.view.View;

import com.veldenia.mpos.CompleteActivity;

/**
 * Opens screen 10 on click, the same as CompleteStepOneListener; the activity is not closed.
 */
public class CompleteStepTwoListener implements View.OnClickListener {

    /**
     * Активность, в которой находится слушатель событий.
     */
    public final CompleteActivity activity;

    /**
     * Конструктор.
     *
     * @param host Активность, в которой находится слушатель событий.
     */
    public CompleteStepTwoListener(CompleteActivity host) {
        this.activity = host;
    }

    @Override
    public void onClick(View view) {
        activity.openActivity(10);
    }
}
