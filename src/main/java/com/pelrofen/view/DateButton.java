package com.pelrofen.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Button that holds an event date as its text ("yyyy-MM-dd", the form the vCard event data uses).
 * A click opens a date picker on the shown date, or on today when there is none; the picked date
 * becomes the new text, so text watchers on the button see the change.
 */
public class DateButton extends Button implements View.OnClickListener {
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public DateButton(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public DateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public DateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
    }

    /**
     * Shows the date as given; null shows an empty text.
     */
    public void setDate(String date) {
        setText(date == null ? "" : date);
    }

    public String getDate() {
        return getText().toString();
    }

    @Override
    public void onClick(View v) {
        final Calendar calendar = Calendar.getInstance();
        String date = getDate();
        if (!TextUtils.isEmpty(date)) {
            try {
                calendar.setTime(new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                picked.set(year, month, dayOfMonth);
                setDate(new SimpleDateFormat(DATE_PATTERN, Locale.US).format(picked.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
