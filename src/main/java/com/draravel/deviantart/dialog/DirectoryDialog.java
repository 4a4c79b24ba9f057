package com.draravel.deviantart.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.deviantart.R;
import com.draravel.deviantart.core.POJOListAdapter;
import com.draravel.deviantart.core.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the user walk the folder tree and pick a folder. It opens at the current download folder,
 * or its nearest existing parent. The list shows ".." for the parent, when there is one, then the
 * sub-folders sorted by name; tapping a row enters that folder, and OK reports the folder shown.
 */
public abstract class DirectoryDialog extends AlertDialog {

	private File current;

	private TextView pathText;

	private ListView listView;

	private POJOListAdapter<File> adapter;

	public DirectoryDialog(Context context) {
		super(context);
		current = getStartFolder(context);
		this.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.ok), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onDirectorySelected(current);
			}
		});
		this.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);
	}

	/**
	 * Called with the folder shown when OK is pressed. The dialog closes afterwards.
	 */
	protected abstract void onDirectorySelected(File dir);

	private static File getStartFolder(Context context) {
		File dir = Utils.getDownloadFolder(context);
		if (dir != null) {
			// Absolute, so that ".." can climb all the way to the root.
			dir = dir.getAbsoluteFile();
		}
		while (dir != null && !dir.isDirectory()) {
			dir = dir.getParentFile();
		}
		return dir != null ? dir : Environment.getExternalStorageDirectory();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.directory, null, false);
		this.setView(view);

		pathText = (TextView) view.findViewById(R.id.path);
		listView = (ListView) view.findViewById(R.id.listview);

		adapter = new POJOListAdapter<File>(getContext(), R.layout.listitem) {
			@Override
			protected void bindView(View row, Context context, File item) {
				// The parent can never also be a child, so matching it marks the ".." row.
				TextView title = (TextView) row.findViewById(R.id.title);
				title.setText(item.equals(current.getParentFile()) ? ".." : item.getName());
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				File dir = adapter.getItem(position);
				if (dir != null) {
					browse(dir);
				}
			}
		});

		browse(current);

		// Runs last because AlertDialog builds its layout in onCreate from the view set above.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Shows dir and its sub-folders. An unreadable folder lists only "..".
	 */
	private void browse(File dir) {
		current = dir;
		pathText.setText(dir.getPath());

		List<File> items = new ArrayList<File>();
		File parent = dir.getParentFile();
		if (parent != null) {
			items.add(parent);
		}

		File[] children = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		if (children != null) {
			Arrays.sort(children, new Comparator<File>() {
				public int compare(File lhs, File rhs) {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			});
			items.addAll(Arrays.asList(children));
		}

		adapter.setInput(items);
		adapter.notifyDataSetChanged();
		listView.setSelection(0);
	}
}
