/*
 * Posts text updates to the held activity's UI thread as small Runnable tasks, so background work
 * can change the screen.
 */
package app.payment.flow;

import com.veldenia.mpos.TransparentActivity;

public class ActivityBridge {
    public TransparentActivity activity;

    public void showDetailsText(String text) {
        // activity must be set before these calls; the posted task keeps its own copy of the text.
        String text2 = new String(text);
        activity.runOnUiThread(new ShowDetailsTask(this, text2));
    }

    public void showProgressText(String text) {
        String text2 = new String(text);
        activity.runOnUiThread(new ShowProgressTask(this, text2));
    }
}
