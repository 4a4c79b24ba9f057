/*
 * Asks the user for a new name in a text field seeded with the old one. The caller's listener runs
 * on OK and reads the result through getNewName. The OK button stays disabled until the text is
 * non-blank and differs from the old name, and Cancel simply closes the dialog.
 */
package com.draravel.deviantart.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.draravel.deviantart.R;

public class RenameDialog extends AlertDialog {

	private String oldName;

	private EditText nameText;

	public RenameDialog(Context context, String oldName, OnClickListener listener) {
		super(context);
		this.oldName = oldName;
		this.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.ok), listener);
		this.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);
	}

	/**
	 * Returns the text untrimmed, and works only after onCreate has created the field.
	 */
	public String getNewName() {
		return nameText.getText().toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.rename, null, false);
		this.setView(view);

		TextView titleText = (TextView) view.findViewById(R.id.title);
		titleText.setText(R.string.rename);

		nameText = (EditText) view.findViewById(R.id.name);
		nameText.setText(oldName);
		// Added after the initial setText, so seeding the old name does not run the check.
		nameText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.toString().trim().length() > 0 && !s.toString().equals(oldName));
			}
		});

		// Called last because AlertDialog builds its content here from the view set above.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The button exists only once the dialog has started; starting disabled matches the
		// unchanged old name.
		this.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
}
