/*
 * AsyncTask base that shows a progress dialog for the task's lifetime: onPreExecute creates and
 * shows it, and it is dismissed after doPostExecute runs or when the task is cancelled. Subclasses
 * supply doInBackground and doPostExecute, and onPostExecute is final so the dismissal cannot be
 * skipped.
 */
package com.draravel.deviantart.core;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.draravel.deviantart.dialog.DummyProgressDialog;

public abstract class ProgressTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	private Context mContext;

	private DummyProgressDialog dummyProgress;

	private boolean cancellable = true;

	public ProgressTask(Context context) {
		this(context, true);
	}

	public ProgressTask(Context context, boolean cancellable) {
		this.mContext = context;
		this.cancellable = cancellable;
	}

	protected abstract void doPostExecute(Result result);

	@Override
	protected final void onPostExecute(Result result) {
		if (!isCancelled()) {
			doPostExecute(result);

			try {
				if (dummyProgress != null) {
					dummyProgress.dismiss();
				}
			}
			catch (Throwable e) {
			}
		}
	}

	@Override
	protected void onCancelled() {
		// A task cancelled from code, not through the dialog, still takes its dialog down.
		try {
			if (dummyProgress != null) {
				dummyProgress.dismiss();
			}
		}
		catch (Throwable e) {
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Any failure while creating or showing the dialog is swallowed, so the background work
		// still starts without one.
		try {
			dummyProgress = new DummyProgressDialog(mContext, cancellable);
			if (cancellable) {
				dummyProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Backing out of the dialog cancels the task with interruption, so
						// AsyncTask calls onCancelled instead of onPostExecute.
						ProgressTask.this.cancel(true);
					}
				});
			}

			dummyProgress.show();
		}
		catch (Throwable e) {
		}
	}

}
