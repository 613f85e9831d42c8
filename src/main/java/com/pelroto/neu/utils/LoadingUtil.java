/*
 * Wraps one ProgressDialog with a message that defaults to "正在加载...". showLoading creates a dialog
 * only when none is held, so repeated calls do not stack dialogs. closeLoading dismisses it and
 * clears the reference only while it is showing and the context is non-null.
 */
package com.pelroto.neu.utils;

import android.content.Context;

public class LoadingUtil {

	private ProgressDialog loadingDialog;
	private CharSequence message;

	public LoadingUtil() {
		message = "正在加载...";
	}

	public LoadingUtil(CharSequence message) {
		this.message = message;
	}

	public void setMessage(CharSequence message) {
		this.message = message;
	}

	public void showLoading(Context context) {
		if (loadingDialog == null) {
			loadingDialog = ProgressDialog.show(context, message, true, true);
			loadingDialog.show();
		}
	}

	public void closeLoading(Context context) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			if (context != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}

}
