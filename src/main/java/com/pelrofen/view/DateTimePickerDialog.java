/*
 * Builds a dialog that holds a date picker and a time picker and shows the chosen date and time as
 * a two-line title. The caller opens it through show(long), which seeds one shared Calendar and
 * both pickers before the dialog appears. After that, every picker change goes through
 * changeListener into updateDate or updateTime, which rewrite their part of the calendar and the
 * title. OK passes the pickers' current values to OnDateTimeSetListener and Cancel calls onCalcel.
 * Picker values survive recreation through Bundle keys that onSaveInstanceState and
 * onRestoreInstanceState must keep in step.
 */
package com.pelrofen.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.pelrofen.camcard.enterprise.R;

import app.res.DialogHelper;

import java.text.DateFormat;
import java.util.Calendar;

public class DateTimePickerDialog extends DialogHelper implements
		DialogInterface.OnClickListener{
	/**
	 * Shared by updateTime and updateDate, each of which sets only its own fields, so the other
	 * half stays as the previous call left it.
	 */
	private final Calendar calendar;
	private final DatePicker datePicker;
	private final TimePicker timePicker;
	private final DateFormat dateFormat;
	private final DateFormat timeFormat;
	private int year, month, day;
	int hour, minute;
	OnDateTimeSetListener listener;
	/**
	 * Last formatted date and time, joined with a newline into the title by both update methods.
	 */
	String dateText;
	String timeText;	
	boolean is24Hour;
	
	public DateTimePickerDialog(Context context, long initialDateTime,
			boolean is24Hour, OnDateTimeSetListener callBack) {
		this(context, initialDateTime, is24Hour, callBack, true);
	}

	/**
	 * When restrictNow is true, the date picker's minimum is the moment of construction; both
	 * buttons report to this object's onClick.
	 */
	public DateTimePickerDialog(Context context, long initialDateTime,
			boolean is24Hour, OnDateTimeSetListener callBack,
			boolean restrictNow) {
		super(context);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.button_ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancle_button), this);
		// A placeholder until initWithTime writes the formatted date and time.
		setTitle(" ");

		this.is24Hour = is24Hour;
		listener = callBack;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.date_time_picker_dialog,
				null);
		setView(dialogView);

		// The date uses the full style of the default locale; the time format follows the device's
		// 12/24-hour setting.
		dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		calendar = Calendar.getInstance();

		datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
		// dates before now cannot be picked
		if (restrictNow) {
			long minDate = System.currentTimeMillis();
			// A failing setMinDate is printed and ignored, so the dialog is still built without
			// the limit.
			try {
				datePicker.setMinDate(minDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		timePicker = (TimePicker) dialogView.findViewById(R.id.timePicker);
	}

	private void updateTime(int hourOfDay, int minOfhour) {
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minOfhour);
		// Example: hour 14 and minute 5 give a calendar time of 14:05, formatted per the device's
		// time format.
		timeText = timeFormat.format(calendar.getTime());
		setTitle(dateText + "\n" + timeText);
	}

	/**
	 * month is zero-based as Calendar and DatePicker use it, so 0 is January.
	 */
	private void updateDate(int year, int month, int dayOfMonth) {
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		dateText = dateFormat.format(calendar.getTime());
		setTitle(dateText + "\n" + timeText);
	}

	private void updateDateTime(int year, int month, int day, int hour,
			int minute) {
		// The time runs first while dateText may not be set yet; the following updateDate rewrites
		// the title with both parts.
		updateTime(hour, minute);
		updateDate(year, month, day);
	}

	/**
	 * One object serves both pickers because DateTimeChangedListener joins their two listener
	 * interfaces.
	 */
	DateTimeChangedListener changeListener = new DateTimeChangedListener() {

		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			updateDate(year, monthOfYear, dayOfMonth);
		}

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay,
				int minuteOfDay) {
			updateTime(hourOfDay, minuteOfDay);
		}
	};

	/**
	 * A non-positive time, such as 0, is replaced by the current time. The calendar is read back
	 * into the fields so the pickers and title start from the same values. The date picker is
	 * shown without its calendar view, and the time picker follows the is24Hour flag given to the
	 * constructor.
	 */
	void initWithTime(long time) {
		long modifyTime = time;
		if (time <= 0)
			modifyTime = System.currentTimeMillis();
		calendar.setTimeInMillis(modifyTime);

		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);

		updateDateTime(year, month, day, hour, minute);

		datePicker.init(year, month, day, changeListener);
		datePicker.setCalendarViewShown(false);
		timePicker.setIs24HourView(is24Hour);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		timePicker.setOnTimeChangedListener(changeListener);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no listener, both buttons only close the dialog.
		if (listener == null)
			return;
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Clearing focus lets a value being typed into a picker field be committed before it
			// is read.
			datePicker.clearFocus();
			timePicker.clearFocus();
			listener.onDateTimeSet(datePicker, datePicker.getYear(),
					datePicker.getMonth(), datePicker.getDayOfMonth(),
					timePicker, timePicker.getCurrentHour(),
					timePicker.getCurrentMinute());
		}
		else if(which == DialogInterface.BUTTON_NEGATIVE){
			listener.onCalcel();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reads the keys written by onSaveInstanceState; a missing key yields 0 or false from the
		// Bundle. The pickers are re-seeded and the title is rebuilt from these values.
		super.onRestoreInstanceState(savedInstanceState);
		int ye = savedInstanceState.getInt("year");
		int mon = savedInstanceState.getInt("month");
		int d = savedInstanceState.getInt("day");
		datePicker.init(ye, mon, d, changeListener);

		int h = savedInstanceState.getInt("hour");
		int min = savedInstanceState.getInt("minute");
		timePicker.setCurrentHour(h);
		timePicker.setCurrentMinute(min);
		timePicker.setIs24HourView(savedInstanceState.getBoolean("is24hour"));
		timePicker.setOnTimeChangedListener(changeListener);

		updateDateTime(ye, mon, d, h, min);
	}

	@Override
	public Bundle onSaveInstanceState() {
		// Saves the pickers' values rather than the calendar, since the pickers hold what the user
		// last chose.
		Bundle state = super.onSaveInstanceState();
		state.putInt("year", datePicker.getYear());
		state.putInt("month", datePicker.getMonth());
		state.putInt("day", datePicker.getDayOfMonth());

		state.putInt("hour", timePicker.getCurrentHour());
		state.putInt("minute", timePicker.getCurrentMinute());
		state.putBoolean("is24hour", timePicker.is24HourView());
		return state;
	}

	// shows the dialog initialized with the given time; the current time if it is not positive
	public void show(long time) {

		// Must run before super.show so the pickers and title are set when the dialog appears.
		initWithTime(time);

		super.show();
	}

	interface DateTimeChangedListener extends DatePicker.OnDateChangedListener,
			TimePicker.OnTimeChangedListener {

	}

	/**
	 * onDateTimeSet is called only for the positive button, with a zero-based month; onCalcel only
	 * for the negative one.
	 */
	public interface OnDateTimeSetListener {

		void onDateTimeSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth, TimePicker timePicker, int hourOfDay,
				int minuteOfHour);
		
		void onCalcel();
	}
	
}
