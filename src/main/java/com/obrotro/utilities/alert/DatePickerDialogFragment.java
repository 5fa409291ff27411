/*
 * Shows a DatePickerDialog and reports the outcome as a Handler Message, so callers receive the
 * date without implementing a listener. The caller must set arguments holding the start date
 * before the dialog is created. The picked date comes back in the message's data Bundle, and a
 * cancel comes back as the message code CANCELED with no data.
 */
package com.obrotro.utilities.alert;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.DialogFragment;

/**
 * Date picker dialog starting on the set_day / set_month / set_year arguments; the chosen date
 * goes to the handler under the same keys (month zero-based). Closed without a date, it sends the
 * handler an empty message whose what is CANCELED.
 */
public class DatePickerDialogFragment extends DialogFragment {

	/**
	 * TimePickerDialogFragment also uses this value, so one handler can recognise a cancel from
	 * either picker by a single value.
	 */
	public static final int CANCELED = 1;

	Handler mHandler;

	/** Used by the system when it recreates the fragment, e.g. on rotation; the handler is then gone. */
	public DatePickerDialogFragment() {
	}

	public DatePickerDialogFragment(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = this.getArguments();
		return new DatePickerDialog(getActivity(), (view, year, month, day) -> {
			Bundle result = new Bundle();
			result.putInt("set_day", day);
			result.putInt("set_month", month);
			result.putInt("set_year", year);
			Message msg = new Message();
			msg.setData(result);
			// mHandler is null after the system recreated the fragment through the empty
			// constructor, and the picked date is then dropped.
			if (mHandler != null) mHandler.sendMessage(msg);
		}, args.getInt("set_year"), args.getInt("set_month"), args.getInt("set_day"));
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (mHandler != null) mHandler.sendEmptyMessage(CANCELED);
	}
}
