/*
 * Loads a category tree once from a raw JSON resource and caches it statically. It resolves
 * slash-separated key paths against that tree and builds breadcrumb rows of labels for a category
 * and its ancestors. Each JSON node carries a key under "k", a label under "l" and a child array
 * under "v". On the Amazon build, nodes whose key is in ContentFilter.FILTERED_KEYS are dropped
 * together with their whole subtree. The public findCategory logs any failure and returns null.
 */
package com.draravel.deviantart.core;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravel.deviantart.R;
import com.draravel.deviantart.model.Category;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryRegistry {

	/**
	 * Null until the first getRootCategory call parses the resource; it is never reset here.
	 */
	private static Category ROOT;

	/**
	 * Rebuilds parent as a clickable breadcrumb: it adds the category label first, then inserts
	 * each ancestor label and a divider at index 0. For the path a/b/c the row reads a, divider,
	 * b, divider, c. The loop stops before the root, and category.parent must be non-null, so the
	 * root itself cannot be passed.
	 */
	public static void buildCategoriesDetailsView(LayoutInflater inflater,
			LinearLayout parent, Category category,
			final CategorySelectedListener listener) {
		parent.removeAllViews();
		TextView label = (TextView) inflater.inflate(
				R.layout.category_details_label, null);
		initCategoryLabel(category, label, listener);
		parent.addView(label);

		Category parentCategory = category.parent;
		while (!parentCategory.isRoot()) {
			parent.addView(
					inflater.inflate(R.layout.category_details_divider, null),
					0);
			label = (TextView) inflater.inflate(
					R.layout.category_details_label, null);
			initCategoryLabel(parentCategory, label, listener);
			parent.addView(label, 0);

			parentCategory = parentCategory.parent;
		}
	}

	/**
	 * This is the same breadcrumb, but the category's own label is grey and not clickable. The
	 * loop runs until a null parent, so the root's label is included.
	 */
	public static void buildCategoriesView(LayoutInflater inflater,
			LinearLayout parent, Category category,
			final CategorySelectedListener listener) {
		parent.removeAllViews();
		TextView label = (TextView) inflater.inflate(R.layout.category_label,
				null);
		label.setText(category.label);
		label.setTextColor(parent.getResources().getColor(
				android.R.color.secondary_text_light));
		parent.addView(label);

		Category parentCategory = category.parent;
		while (parentCategory != null) {
			parent.addView(
					inflater.inflate(R.layout.category_divider, null), 0);
			label = (TextView) inflater.inflate(R.layout.category_label, null);
			initCategoryLabel(parentCategory, label, listener);
			parent.addView(label, 0);

			parentCategory = parentCategory.parent;
		}
	}

	/**
	 * Builds a node recursively and attaches only non-null children. It returns null for a
	 * filtered node so the parent skips it. Every node needs a "v" array, even an empty one, or
	 * get throws JSONException.
	 */
	private static Category convertToCategory(Category category,
			JSONObject object) throws JSONException {
		Category result = new Category(category, object.getString("k"),
				object.getString("l"));

		if (Utils.isAmazonVersion() && ContentFilter.FILTERED_KEYS.contains(result.key)) {
			result = null;
		} else {
			// check the child
			JSONArray array = (JSONArray) object.get("v");
			int length = array.length();
			if (length > 0) {

				for (int i = 0; i < length; i++) {
					Category child = convertToCategory(result, (JSONObject) array.get(i));
					if (child != null) {
						result.addChild(child);
					}
				}
			}
		}

		return result;
	}

	public static Category findCategory(Context context, String path) {
		Category result = null;
		try {
			result = findCategory(getRootCategory(context), path);
		} catch (Exception e) {
			Log.e(Constants.TAG, "Error when finding category: " + path, e);
		}
		return result;
	}

	/**
	 * Resolves one segment per call: "a/b/c" looks up child a, then recurses with "b/c", then
	 * resolves "c" by getChild. A missing segment yields null, which the next call returns.
	 */
	private static Category findCategory(Category category, String path) {
		if (category == null || path == null)
			return null;

		int index = path.indexOf('/');
		if (index == -1) {
			return category.getChild(path);
		}

		String next = path.substring(0, index);
		String rest = path.substring(index + 1);
		Category nextCat = category.getChild(next);

		return findCategory(nextCat, rest);
	}

	/**
	 * The inverse of findCategory: for c under b under a it gives "a/b/c". The root's key is never
	 * included.
	 */
	public static String getCategoryPath(Category category) {
		StringBuilder builder = new StringBuilder();
		builder.append(category.key);

		Category parent = category.parent;
		while (!parent.isRoot()) {
			builder.insert(0, '/').insert(0, parent.key);
			parent = parent.parent;
		}
		return builder.toString();
	}

	/**
	 * Concatenates the resource's lines without separators and parses the result once.
	 */
	public static Category getRootCategory(Context context) throws Exception {
		if (ROOT == null) {
			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.categories), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			try {
				for (String str; (str = buffer.readLine()) != null;) {
					builder.append(str);
				}
			} finally {
				buffer.close();
			}

			JSONObject json = new JSONObject(builder.toString());
			ROOT = convertToCategory(null, json);
		}

		return ROOT;
	}

	private static void initCategoryLabel(final Category category,
			TextView label, final CategorySelectedListener categorySelectedListener) {
		label.setText(category.label);
		label.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (categorySelectedListener != null)
					categorySelectedListener.onSelected(category);
			}
		});
	}
}
