/*
 * Non-cancellable progress dialog that is created and shown in one static call; a null message
 * falls back to the please_wait_ string resource.
 */
package com.zennelio.app.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import com.zennelio.app.R;

public class WaitDialog extends ProgressDialog
{
	/**
	 * Private, so instances come only from show.
	 */
	private WaitDialog(Context context)
	{
		super(context);
	}
	
	public static WaitDialog show(Context context)
	{
		return WaitDialog.show(context, null);
	}
	
	public static WaitDialog show(Context context, String message)
	{
		WaitDialog dialog = new WaitDialog(context);
		dialog.setMessage(message != null ? message : context.getString(R.string.please_wait_));
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
