package com.pelroto.neu.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示框与确认框
 */
public class DialogHelper {

	public static AlertDialog Alert(Context context, String title, String message, String button,
			DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setCancelable(false).setPositiveButton(button, listener).show();
	}

	public static AlertDialog Confirm(Context context, String title, String message, String yes,
			DialogInterface.OnClickListener yesListener, String no, DialogInterface.OnClickListener noListener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(yes, yesListener).setNegativeButton(no, noListener).show();
	}
}
