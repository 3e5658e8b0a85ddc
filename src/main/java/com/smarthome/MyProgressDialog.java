package com.smarthome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Spinner with a message shown while a MyAsyncTask runs. Cancelling the dialog cancels the task.
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context, final MyAsyncTask task) {
		super(context);
		setIndeterminate(true);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
	}

	public void setMsg(String msg) {
		setMessage(msg);
	}
}
