/*
 * Shows an untitled dialog holding only a spinner on a transparent window, as a wait indicator.
 */
package com.draravel.deviantart.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

public class DummyProgressDialog extends Dialog {
	public DummyProgressDialog(Context context) {
		this(context, false);
	}

	/**
	 * When cancelable, the back key can dismiss the dialog but taps outside it cannot.
	 */
	public DummyProgressDialog(Context context, boolean cancelable) {
		super(context);

		this.setCancelable(cancelable);
		if (cancelable) {
			this.setCanceledOnTouchOutside(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because a window feature cannot be requested once
		// content has been set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		ProgressBar progressBar = new ProgressBar(getContext());
		this.setContentView(progressBar);
	}
}
