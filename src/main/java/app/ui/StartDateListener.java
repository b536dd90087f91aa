package app.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.veldenia.mpos.SelectHistoryPeriodActivity;

import java.util.Calendar;

/**
 * Обработчик выбора начальной даты истории платежей.
 */
public class StartDateListener implements DatePickerDialog.OnDateSetListener {

    /**
     * Активность, для которой мы используем слушатель событий.
     */
    public final SelectHistoryPeriodActivity activity;

    /**
     * Конструктор.
     *
     * @param host Активность, в которой мы находимся; это нужно нам для того, чтобы получить доступ к полям этой
     *             активности и формату выводимой даты.
     */
    public StartDateListener(SelectHistoryPeriodActivity host) {
        this.activity = host;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // getInstance() starts at the current moment, and set() keeps that time of day, so the
        // stored millis include the hour and minute of the selection.
        Calendar calendar = Calendar.getInstance();
        // monthOfYear is zero-based in both DatePicker and Calendar, so picking 5 March gives 2
        // here and needs no shift.
        calendar.set(year, monthOfYear, dayOfMonth);
        SelectHistoryPeriodActivity.getFromDateField(activity)
                .setText(SelectHistoryPeriodActivity.getDateFormat(activity).format(calendar.getTime()));
        // The field text and startMillis come from the same Calendar, so they always show the same
        // day.
        activity.customPeriod.startMillis = calendar.getTimeInMillis();
    }
}
