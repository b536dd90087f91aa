package app.ui;

import android.view.View;

import com.veldenia.mpos.TransparentActivity;

/**
 * Обработчик нажатия, пробуждающий потоки, ожидающие на объекте блокировки активности.
 */
public class SyncNotifyClickListener implements View.OnClickListener {

    /**
     * Активность, в которой находится наш слушатель событий.
     */
    public final TransparentActivity activity;

    /**
     * Конструктор.
     *
     * @param host Активность, в которой находится наш слушатель событий.
     */
    public SyncNotifyClickListener(TransparentActivity host) {
        this.activity = host;
    }

    @Override
    public void onClick(View view) {
        // notifyAll() must be called while holding the same monitor, otherwise it throws
        // IllegalMonitorStateException. Both use the one lock object.
        synchronized (activity.lock) {
            // All threads waiting on the lock are woken, not just one.
            activity.lock.notifyAll();
        }
    }
}
