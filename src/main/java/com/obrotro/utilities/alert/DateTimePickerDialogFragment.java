package com.obrotro.utilities.alert;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.DialogFragment;
import android.widget.DatePicker;

/**
 * Date picker dialog that sends the chosen date to the handler as a Bundle; hour and minute pass
 * through unchanged from the arguments.
 */
public class DateTimePickerDialogFragment extends DialogFragment {

	Handler	mHandler;

	int		mYear;
	int		mMonth;
	int		mDay;
	int		mMinute;
	int		mHour;

	int		sendMessage	= 1;

	/**
	 * Used by the system when it recreates the fragment, e.g. on rotation; the handler is then gone
	 * and a chosen date is not sent.
	 */
	public DateTimePickerDialogFragment() {
	}

	/**
	 * Constructor
	 * 
	 * @param mHandler
	 *            handler to send updated data info used when creating the dialog.
	 */
	public DateTimePickerDialogFragment(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Initial date and time come from the fragment arguments
		final Bundle args = this.getArguments();

		// Missing argument keys read as 0.
		mDay = args.getInt("set_day");
		mMonth = args.getInt("set_month");
		mYear = args.getInt("set_year");
		mHour = args.getInt("set_hour");
		mMinute = args.getInt("set_minute");

		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {

				mDay = day;
				mMonth = month;
				mYear = year;

				final Bundle result = new Bundle();
				result.putInt("set_minute", mMinute);
				result.putInt("set_hour", mHour);
				result.putInt("set_day", mDay);
				result.putInt("set_month", mMonth);
				result.putInt("set_year", mYear);
				// The picker's month is zero-based, so the label adds one: month 0 shows as 1.
				result.putString("set_date", "Set Date : " + Integer.toString(mDay) + " / " + Integer.toString(mMonth + 1) + " / " + Integer.toString(mYear));

				Message msg = new Message();
				msg.setData(result);

				// only the first date selection is forwarded to the handler
				if (sendMessage == 1 && mHandler != null)
					mHandler.sendMessage(msg);

				// The counter is never reset, so later selections on this fragment instance are
				// not sent.
				sendMessage++;
			}
		};

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), dateListener, mYear, mMonth, mDay);
	}

}
