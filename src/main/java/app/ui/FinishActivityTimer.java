package app.ui;

import android.os.CountDownTimer;

import app.data.ErrorReporter;
import app.settings.AppSettings;

import com.veldenia.mpos.SelectAccountTypeActivity;

/**
 * Таймер, закрывающий окно выбора типа счёта по истечении отведённого времени.
 */
public class FinishActivityTimer extends CountDownTimer {

    /**
     * Активность, в которой запущен таймер.
     */
    public final SelectAccountTypeActivity activity;

    /**
     * Конструктор.
     *
     * @param host Активность, в которой запущен таймер.
     * @param millisInFuture Количество миллисекунд до вызова onFinish.
     * @param countDownInterval Интервал миллисекунд, по истечении которого выполняется обратный отсчет.
     */
    public FinishActivityTimer(SelectAccountTypeActivity host, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        activity = host;
    }

    @Override
    public void onFinish() {
        // The report and the paymentDone flag apply only while paused; otherwise the activity just
        // closes.
        if (AppSettings.getInstance().paused) {
            // Сообщаем код 999 и помечаем платёж как завершённый.
            ErrorReporter.getInstance().report(57171, "999");
            // Both settings are written before finish(), so code running when this window closes
            // already sees paymentDone as true.
            AppSettings.getInstance().paymentDone = true;
        }
        activity.finish();
    }

    /**
     * Ticks are ignored; the timer is used only for its end.
     */
    @Override
    public void onTick(long millisUntilFinished) {
    }
}
