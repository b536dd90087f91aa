/*
 * Lets the user pick a history period, shows its bounds in two read-only date fields and, when the
 * show button is pressed, starts a ResultCheckTask for that period. Three PeriodRange objects hold
 * today, the current week and a custom range. onItemClick points selectedPeriod at one of them and
 * refreshes both fields. The date fields open DatePickerDialogs whose listeners are given this
 * activity. Pressing show writes the selected range into ErrorReporter, and when the transparent
 * activity returns, the history screen opens.
 */
package com.veldenia.mpos;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import by.mtbank.mpos.R;

import app.ui.StartDateListener;
import app.ui.EndDateListener;
import app.payment.flow.ResultCheckTask;
import app.payment.flow.TaskHolder;
import app.ui.BaseActivity;
import app.mpos.ui.ItemListAdapter;
import app.mpos.ui.ListEntry;
import app.data.ErrorReporter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SelectHistoryPeriodActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private class PeriodItem extends ListEntry {
		/**
		 * Holds the string resource id of the row's title; onItemClick switches on it to pick the
		 * range.
		 */
		public int periodType = 0;
		public PeriodItem(String title, int periodType) {
			super(R.drawable.icon_clock, title);
			this.periodType = periodType;
		}
	}
	
	public class PeriodRange {
		/**
		 * Both bounds start at the object's creation time, and onCreate overwrites them.
		 */
		public long startMillis = System.currentTimeMillis();
		public long endMillis = System.currentTimeMillis();
	}
	
	public ListView listView = null;
	public ItemListAdapter periodAdapter = null;
	/**
	 * Display format for the date fields; the request built in onClick uses its own yyyy-MM-dd
	 * format.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	public EditText fromDateField;
    public EditText toDateField;
    public DatePickerDialog fromDialog;
    public DatePickerDialog toDialog;
	public Button showButton = null;

    public PeriodRange dayPeriod = new PeriodRange();
    public PeriodRange weekPeriod = new PeriodRange();
    public PeriodRange customPeriod = new PeriodRange();
    
    /**
     * Holds a reference to one of the three ranges above rather than a copy, and starts as
     * dayPeriod.
     */
    public PeriodRange selectedPeriod = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_history_period);

        setFirstNameLine();
        setSubheaderText(getString(R.string.title_activity_select_history_period));
        
        fromDateField = (EditText) findViewById(R.id.etxt_fromdate);
        // With TYPE_NULL the field takes no typed input, so its text changes through the dialogs
        // and setText.
        fromDateField.setInputType(InputType.TYPE_NULL);
        fromDateField.requestFocus();


        toDateField = (EditText) findViewById(R.id.etxt_todate);
        toDateField.setInputType(InputType.TYPE_NULL);
        
        listView = (ListView)findViewById(R.id.lvOperations);
        
        showButton = (Button)findViewById(R.id.blueButton);
        showButton.setText(getString(R.string.title_show_button));
        showButton.setOnClickListener(this);

        System.currentTimeMillis();
        
		// Today runs from local midnight to the moment the screen is created.
		dayPeriod.startMillis = startOfDay(Calendar.getInstance());
		dayPeriod.endMillis = nowMillis();

		Calendar weekStart = Calendar.getInstance();
		weekStart.setFirstDayOfWeek(Calendar.MONDAY); // else on a Sunday (en-US) the Monday after
		weekStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		// startOfDay moves the Monday found above to midnight, so the week covers Monday 00:00 up
		// to now.
		weekPeriod.startMillis = startOfDay(weekStart);
		weekPeriod.endMillis = nowMillis();
		
		// The custom range starts as an empty interval at the current moment.
		customPeriod.startMillis = nowMillis();
		customPeriod.endMillis = nowMillis();

        selectedPeriod = dayPeriod; 
        new SimpleDateFormat("yyyy-MM-dd");
        String dateString = dateFormat.format(selectedPeriod.startMillis);
        fromDateField.setText(dateString);

        dateString = dateFormat.format(selectedPeriod.endMillis);
        toDateField.setText(dateString);
        
        fromDateField.setOnClickListener(this);
        toDateField.setOnClickListener(this);
        
        Calendar cal = Calendar.getInstance();
        // Both dialogs open on today's date.
        fromDialog = new DatePickerDialog(this, new StartDateListener(this), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        toDialog = new DatePickerDialog(this, new EndDateListener(this), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        
        
        periodAdapter = new ItemListAdapter(this);
        periodAdapter.addItem(new PeriodItem(getString(R.string.title_activity_select_history_select_day),   R.string.title_activity_select_history_select_day));
        periodAdapter.addItem(new PeriodItem(getString(R.string.title_activity_select_history_select_week),  R.string.title_activity_select_history_select_week));
        periodAdapter.addItem(new PeriodItem(getString(R.string.title_activity_select_history_select_period), R.string.title_activity_select_history_select_period));

        // Single choice mode is what lets setItemChecked in onClick mark the custom-period row.
        if (listView.getChoiceMode() != ListView.CHOICE_MODE_SINGLE ){
	          listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE );                            
	    } 
        
        listView.setAdapter(periodAdapter);
        listView.setOnItemClickListener(this);

        // высота списка по суммарной высоте его пунктов
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
        	// Each row is rendered through the adapter and measured with no height limit. The list
        	// height is the sum of the rows plus one divider between each pair: three 48-pixel
        	// rows with 1-pixel dividers give 2 * 1 + 144 = 146.
        	int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        	View itemView = null;
        	int totalHeight = 0;
        	for (int i = 0; i < adapter.getCount(); i++) {
        		itemView = adapter.getView(i, itemView, listView);
        		if (i == 0) {
        			// Only the first row view gets explicit layout params; later passes hand that
        			// same view back to getView as convertView.
        			itemView.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
        		}
        		itemView.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
        		totalHeight += itemView.getMeasuredHeight();
        	}
        	ViewGroup.LayoutParams params = listView.getLayoutParams();
        	int dividerHeight = listView.getDividerHeight();
        	params.height = (adapter.getCount() - 1) * dividerHeight + totalHeight;
        	listView.setLayoutParams(params);
        	listView.requestLayout();
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		PeriodItem item = (PeriodItem)periodAdapter.getItem(position);
		
		// An unknown periodType leaves selectedPeriod unchanged, and the fields are refreshed
		// anyway.
		switch (item.periodType) {
		case R.string.title_activity_select_history_select_day:
			selectedPeriod = dayPeriod;
			break;
			
		case R.string.title_activity_select_history_select_week:
			selectedPeriod = weekPeriod;
			break;
			
		case R.string.title_activity_select_history_select_period:
			selectedPeriod = customPeriod;
			break;
			
		default:
			break;
		}
		
        String dateString = dateFormat.format(selectedPeriod.startMillis);
        fromDateField.setText(dateString);

        dateString = dateFormat.format(selectedPeriod.endMillis);
        toDateField.setText(dateString);
	}

	@Override
	public void onClick(View v) {
		// Every click, including one on a date field, marks the custom row as checked before the
		// source view is identified. This marks the row but does not change selectedPeriod.
		listView.setItemChecked(2, true);   // выбираем пункт меню (2)
		
		DatePickerDialog dialog = null;
		if (v == fromDateField) {
			dialog = fromDialog;
		} else if (v == toDateField) {
			dialog = toDialog;
		} else if (v == showButton) {
			listView.setItemChecked(2, false);  // снимаем флажок с пункта меню (2)
			
			ErrorReporter er = ErrorReporter.getInstance();
			// Resets ErrorReporter before the two bounds are written.
			er.reset();
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
			// Widens the start date to the first second of its day and the end date to the last
			// second of its day, giving yyyy-MM-ddT00:00:00 and yyyy-MM-ddT23:59:59.
			String from = dateFormat.format(selectedPeriod.startMillis) + "T00:00:00";
			String to = dateFormat.format(selectedPeriod.endMillis) + "T23:59:59";
			er.setField(57185, from);
			er.setField(57186, to);

			TaskHolder.current = new ResultCheckTask();
			
        	openActivity(TRANSPARENT_ACTIVITY);
        	return;
		}
		
		// A click on any view other than the two date fields opens no dialog.
		if (dialog != null) {
			dialog.show();
		}
	}

	
	/**
	 * These static accessors return the display format and the two date fields of a given activity
	 * instance.
	 */
	public static SimpleDateFormat getDateFormat(SelectHistoryPeriodActivity act) {
		return act.dateFormat;
	}
	
	public static EditText getFromDateField(SelectHistoryPeriodActivity act) {
		return act.fromDateField;
	}
	
	public static EditText getToDateField(SelectHistoryPeriodActivity act) {
		return act.toDateField;
	}
	
	/**
	 * Sets the given Calendar to midnight of its own day and returns that instant in epoch
	 * milliseconds.
	 */
	public final long startOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
    
	public final long nowMillis() {
		Calendar c = Calendar.getInstance();
		return c.getTimeInMillis();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the transparent activity, whatever its code, opens the history screen.
		if (requestCode == TRANSPARENT_ACTIVITY) {
			openActivity(HISTORY_ACTIVITY);
			return;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
