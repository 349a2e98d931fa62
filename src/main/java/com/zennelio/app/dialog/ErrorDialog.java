/*
 * Builds and shows a standard alert with a red "Oops!" title, the given message and one button,
 * and offers a short toast as a lighter option.
 */
package com.zennelio.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.Toast;

public class ErrorDialog extends Dialog{

	private ErrorDialog(Context context){
		super(context);
	}

	public static Dialog show(Context context, String message){
		return show(context, message, "OK", null);
	}

	public static Dialog show(Context context, String message, String buttonText, DialogInterface.OnClickListener onOkClick){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Html.fromHtml("<font color=red>Oops!</font>")).setMessage(message).setPositiveButton(buttonText, onOkClick);
		
		// Without a click listener the dialog cannot be dismissed with Back, only through its
		// button; the two-argument show takes this path with an "OK" button.
		if(onOkClick == null)
			builder.setCancelable(false);

		Dialog d = builder.create(); 
		d.show();
		
		return d;
	}
	
	public static void showToast(Context context, String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
