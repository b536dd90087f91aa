package app.ui;

import com.veldenia.mpos.WelcomeActivity;

/**
 * Этот класс реализует задержку закрытия окна приветствия.
 */
public class SplashDelayThread extends Thread {

    /**
     * Окно приветствия, которое закрывается после задержки.
     */
    public final WelcomeActivity activity;

    /**
     * Конструктор.
     *
     * @param host Окно приветствия, которое закрывается после задержки.
     */
    public SplashDelayThread(WelcomeActivity host) {
        this.activity = host;
    }

    @Override
    public void run() {
        WelcomeActivity host = activity;
        try {
            // 1000 * 2 = 2000 ms of splash delay.
            sleep(1000 * 2);
        } catch (InterruptedException e) {
            // An interrupt only cuts the delay short; the welcome screen is still closed below.
            e.printStackTrace();
        }
        // finish() is posted to the UI thread instead of being called from this worker thread.
        host.runOnUiThread(new FinishActivityRunnable(this, host));
    }
}
