package app.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.veldenia.mpos.SelectHistoryPeriodActivity;

import java.util.Calendar;

/**
 * Обработчик выбора конечной даты в истории платежей.
 */
public class EndDateListener implements DatePickerDialog.OnDateSetListener {

    /**
     * Активность, для которой мы используем слушатель событий.
     */
    public final SelectHistoryPeriodActivity activity;

    /**
     * Конструктор.
     *
     * @param host Активность, в которой мы находимся; это нужно нам для того, чтобы получить доступ к полям этой
     *             активности и формату выводимой даты.
     * */
    public EndDateListener(SelectHistoryPeriodActivity host) {
        activity = host;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // getInstance() starts at the current moment and set() keeps that time of day, so
        // endMillis is not the end of the chosen day.
        Calendar calendar = Calendar.getInstance();
        // monthOfYear is zero-based in both DatePicker and Calendar; choosing 31 December passes
        // 11.
        calendar.set(year, monthOfYear, dayOfMonth);
        SelectHistoryPeriodActivity.getToDateField(activity)
                .setText(SelectHistoryPeriodActivity.getDateFormat(activity).format(calendar.getTime()));
        // The field text and endMillis come from the same Calendar, so they always match.
        activity.customPeriod.endMillis = calendar.getTimeInMillis();
    }
}
