/*
 * Finishes the given welcome activity when run. SplashDelayThread posts it through runOnUiThread
 * after its two-second sleep.
 */
package app.ui;

import com.veldenia.mpos.WelcomeActivity;

/**
 * Класс, завершающий работу приветствия.
 */
public class FinishActivityRunnable implements Runnable {

    /**
     * Активность, которую мы завершаем.
     */
    public final WelcomeActivity activity;

    /**
     * The host thread argument is not kept.
     */
    public FinishActivityRunnable(SplashDelayThread host, WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
