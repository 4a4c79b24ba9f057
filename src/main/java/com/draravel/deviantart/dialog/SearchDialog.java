/*
 * Collects a search keyword, an optional category and an optional time limit, then opens
 * SearchActivity with a popular-deviation RSS query URL built from them. A category passed in is
 * shown read-only as its path. Otherwise a spinner lists top-level categories loaded into a shared
 * static map, with an all-categories entry at position 0. buildURI picks one of four templates
 * depending on whether a category and a time limit are chosen, and the search button stays
 * disabled until the keyword is non-blank.
 */
package com.draravel.deviantart.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draravel.deviantart.R;
import com.draravel.deviantart.SearchActivity;
import com.draravel.deviantart.core.CategoryRegistry;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.ContentFilter;
import com.draravel.deviantart.model.Category;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchDialog extends AlertDialog {
	/**
	 * Entry i here matches time spinner position i+1; position 0 means no age limit.
	 */
	private static final String[] TIME_SCOPES = { "8h", "24h", "72h", "168h", "744h" };
	/**
	 * MessageFormat templates: {0} is the encoded keyword string, {1} is the category path or the
	 * age, and {2} is the age.
	 */
	private static final String PLAIN_URI = "http://backend.deviantart.com/rss.xml?q=boost%3Apopular+{0}&type=deviation";
	private static final String CATEGORY_URI = "http://backend.deviantart.com/rss.xml?q=boost%3Apopular+{0}+in%3A{1}+sort%3Atime&type=deviation";
	private static final String CATEGORY_TIME_URI = "http://backend.deviantart.com/rss.xml?q=boost%3Apopular+{0}+in%3A{1}+max_age%3A{2}&type=deviation";
	private static final String TIME_URI = "http://backend.deviantart.com/rss.xml?q=boost%3Apopular+{0}+max_age%3A{1}&type=deviation";

	/**
	 * Static, so it is filled once per process and shared by every dialog. If loading the root
	 * category fails, the map stays empty and is loaded again the next time a dialog opens.
	 */
	private static Map<String, String> categoriesTitle2Key;

	private EditText keyword;

	private TextView categoryText;
	private Spinner categoriesSpinner;

	private Spinner timeScope;

	private Category category;

	private Activity mActivity;

	public SearchDialog(Activity context, Category category) {
		super(context);
		this.category = category;
		mActivity = context;
		// The URI is built when the button is pressed, so it reflects the final spinner
		// selections; the trimmed raw keyword is passed separately.
		this.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.search), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String uri = buildURI();

				Intent intent = new Intent();
				intent.setClass(getContext(), SearchActivity.class);
				intent.putExtra(Constants.MEDIA_URI, uri);
				intent.putExtra(Constants.KEYWORD, keyword.getText().toString().trim());
				getContext().startActivity(intent);
			}
		});

		this.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);
	}

	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.search, null, false);
		this.setView(view);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		keyword = (EditText) view.findViewById(R.id.keyword);
		keyword.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.toString().trim().length() > 0);
			}
		});

		categoriesSpinner = (Spinner) view.findViewById(R.id.categories);
		categoryText = (TextView) view.findViewById(R.id.category);

		if (category != null) {
			categoriesSpinner.setVisibility(View.GONE);

			Category temp = category;
			StringBuilder builder = new StringBuilder();
			builder.append(temp.label);
			// Walks up the parents, prepending each label, and stops before the root; e.g. a child
			// of a top-level category shows as "Parent -> Child".
			while ((temp = temp.parent) != null && !temp.isRoot()) {
				builder.insert(0, temp.label + " -> ");
			}

			categoryText.setText(builder.toString());
		} else {
			categoryText.setVisibility(View.GONE);

			initializeCategoryList();
			// The key set keeps the registry's child order because the map is a LinkedHashMap; if
			// loading failed it is empty and only the all-categories entry appears.
			List<String> categoryArray = new ArrayList<String>(categoriesTitle2Key.keySet());
			categoryArray.add(0, getContext().getString(R.string.allcategories));
			categoriesSpinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, categoryArray));
			categoriesSpinner.setSelection(0);
		}

		timeScope = (Spinner) view.findViewById(R.id.timescope);
		timeScope.setSelection(0);

		// Called last so AlertDialog installs the view set above.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The keyword starts empty, so search starts disabled until the watcher enables it.
		this.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	private String buildURI() {
		String cate = null;

		// A given category wins over the spinner; the root category, like spinner position 0,
		// means no category filter and leaves cate null.
		if (category != null) {
			if (!category.isRoot()) {
				cate = Uri.encode(CategoryRegistry.getCategoryPath(category));
			}
		} else if (categoriesSpinner.getSelectedItemPosition() != 0) {
			cate = parseCategory((String) categoriesSpinner.getSelectedItem());
		}

		int scopeIndex = timeScope.getSelectedItemPosition();
		String url;
		String keywords = parseKeyword();

		try {
			if (cate != null && scopeIndex != 0) // category and time scope
			{
				url = MessageFormat.format(CATEGORY_TIME_URI, keywords, cate, parseTimeScope(scopeIndex));
			} else if (cate == null && scopeIndex != 0) { // time scope only
				url = MessageFormat.format(TIME_URI, keywords, parseTimeScope(scopeIndex));
			} else if (cate != null && scopeIndex == 0) { // category only
				url = MessageFormat.format(CATEGORY_URI, keywords, cate);
			} else {
				url = MessageFormat.format(PLAIN_URI, keywords);
			}
		} catch (Exception e) {
			Log.e(Constants.TAG, "Error when compose search uri: ", e);
			url = MessageFormat.format(PLAIN_URI, keywords);
		}

		return url;
	}

	private void initializeCategoryList() {
		// An empty list, as a failed load leaves it, is loaded again on the next open.
		if (categoriesTitle2Key == null || categoriesTitle2Key.isEmpty()) {
			categoriesTitle2Key = new LinkedHashMap<String, String>();
			try {
				Category rootCategory = CategoryRegistry.getRootCategory(getContext());
				if (rootCategory.children == null) {
					return;
				}
				// Skips keys in the content filter, and a duplicate label overwrites the earlier
				// key.
				for (Category category : rootCategory.children) {
					if (!ContentFilter.FILTERED_CATEGORIES.contains(category.key)) {
						categoriesTitle2Key.put(category.label, category.key);
					}
				}
			} catch (Exception e) {
				Log.e(Constants.TAG, "Error when loading categories: ", e);
			}
		}
	}

	/**
	 * Returns null for a title not in the map, which buildURI then treats as no category.
	 */
	private String parseCategory(String title) {
		return categoriesTitle2Key.get(title);
	}

	private String parseKeyword() {
		String keyword = this.keyword.getText().toString().trim();

		// Splits on single spaces, so runs of spaces give empty words that are dropped; each word
		// is percent-encoded and joined with "+", e.g. "red  fox" becomes "red+fox".
		String[] words = keyword.split(" ");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < words.length; ++i) {
			String word = words[i].trim();
			if (word.length() == 0) {
				continue;
			}

			if (i > 0) {
				builder.append("+");
			}

			builder.append(Uri.encode(word));
		}

		return builder.toString();
	}

	/**
	 * Maps spinner position 1 to "8h" and 2 to "24h", up to 5 for "744h"; callers never pass
	 * position 0.
	 */
	private String parseTimeScope(int index) {
		return TIME_SCOPES[index - 1];
	}

}
