/*
 * Shows an upload's file name, a progress bar and a "sent/total" size label. The file's length is
 * read once at construction. Callers feed the byte count of each chunk to publishProgress after
 * the dialog is created, and it accumulates them into a rounded percentage and readable sizes.
 */
package com.draravel.deviantart.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draravel.deviantart.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class UploadProgressDialog extends AlertDialog {

	private TextView percentage;
	private ProgressBar progress;

	private long length;
	private File file;

	private long copied;

	public UploadProgressDialog(Context context, File file) {
		super(context);

		this.file = file;
		this.length = file.length();
		this.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);
	}

	private static final NumberFormat sizeFormat = new DecimalFormat("0.00");
	private static final String KB = " KB";
	private static final String MB = " MB";
	private static final String GB = " GB";

	/**
	 * Units step up at 1000 rather than 1024, so KB and MB figures stay below 1000; e.g. 1,536,000
	 * bytes is 1500 KB, so it shows as 1.46 MB.
	 */
	private static String lengthToSize(long value) {
		String result;

		double ds = (double) value / 1024;

		if (ds >= 1000) {
			ds = ds / 1024;
			if (ds >= 1000) {
				ds = ds / 1024;
				result = sizeFormat.format(ds) + GB;
			} else {
				result = sizeFormat.format(ds) + MB;
			}
		} else {
			result = sizeFormat.format(ds) + KB;
		}

		return result;
	}

	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.upload, null, false);
		this.setView(view);

		TextView titleText = (TextView) view.findViewById(R.id.title);
		titleText.setText(R.string.upload);

		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(file.getName());

		progress = (ProgressBar) view.findViewById(R.id.progress);
		percentage = (TextView) view.findViewById(R.id.percentage);

		super.onCreate(savedInstanceState);
	}

	/**
	 * value is a delta, not a running total; e.g. with length 2048, a copied total of 512 gives
	 * 25.0 + 0.5, truncated to 25 percent.
	 */
	public void publishProgress(int value) {
		copied += value;
		int per = (int) (((double) copied / length * 100d) + 0.5);
		progress.setProgress(per);
		percentage.setText(lengthToSize(copied) + "/" + lengthToSize(length));
	}
}
