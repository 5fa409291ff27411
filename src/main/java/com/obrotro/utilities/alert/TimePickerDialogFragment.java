/*
 * Shows a TimePickerDialog and forwards the picked hour and minute to a Handler as message data.
 * It follows the same argument and cancel conventions as DatePickerDialogFragment, so one handler
 * can serve both pickers.
 */
package com.obrotro.utilities.alert;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.DialogFragment;

/**
 * Time picker dialog (24 h) starting on the set_hour / set_minute arguments; the chosen time goes
 * to the handler under the same keys. Closed without a time, it sends the handler an empty message
 * whose what is DatePickerDialogFragment.CANCELED.
 */
public class TimePickerDialogFragment extends DialogFragment {

	Handler mHandler;

	/** Used by the system when it recreates the fragment, e.g. on rotation; the handler is then gone. */
	public TimePickerDialogFragment() {
	}

	public TimePickerDialogFragment(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = this.getArguments();
		return new TimePickerDialog(getActivity(), (view, hour, minute) -> {
			Bundle result = new Bundle();
			result.putInt("set_hour", hour);
			result.putInt("set_minute", minute);
			Message msg = new Message();
			msg.setData(result);
			// Skipped when the fragment was recreated without a handler, so the pick is lost.
			if (mHandler != null) mHandler.sendMessage(msg);
		}, args.getInt("set_hour"), args.getInt("set_minute"), true);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Uses the date picker's constant, so cancels from both pickers look the same to a
		// handler.
		if (mHandler != null) mHandler.sendEmptyMessage(DatePickerDialogFragment.CANCELED);
	}
}
