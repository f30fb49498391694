/*
 * Builds an untitled, non-cancelable dialog holding the processing layout over a transparent
 * window background.
 */
package com.gmail.heagoo.filemon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

public class ProcessingDialog extends Dialog {

	@SuppressLint("InflateParams")
	public ProcessingDialog(Activity activity) {
		super(activity);

		// requestWindowFeature must come before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View layoutView = activity.getLayoutInflater().inflate(
				R.layout.dialog_processing, null);
		super.setContentView(layoutView);

		super.setCancelable(false);

		Window window = super.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
	}

}
