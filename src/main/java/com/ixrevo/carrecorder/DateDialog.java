/*
 * Dialog that lets the user pick a calendar date; after the OK button is pressed, the caller reads
 * the result through getDate.
 */
package com.ixrevo.carrecorder;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DateDialog extends Dialog {

	private DatePicker datePicker;
	private Button button_ok;
	private Context context;
	/**
	 * Stays null until OK is pressed, so getDate returns null if the dialog was closed another
	 * way.
	 */
	private Date date;

	public DateDialog(Context context) {
		super(context);
		this.context = context;
	}

	public Date getDate() {
		return date;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_date);
		datePicker = (DatePicker) findViewById(R.id.datePicker1);

		button_ok = (Button) findViewById(R.id.dialog_ok);
		button_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int year = datePicker.getYear();
				int month = datePicker.getMonth();
				int day = datePicker.getDayOfMonth();
				// Calendar.getInstance starts at the current moment, so only year, month and day
				// are replaced and the time of day stays as it is now; DatePicker months are
				// zero-based, which is what Calendar expects.
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, month, day);
				date = calendar.getTime();
				dismiss();
			}
		});
	}

}
