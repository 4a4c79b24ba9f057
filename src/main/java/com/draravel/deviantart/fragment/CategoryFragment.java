/*
 * Lets the user browse a category tree: a non-leaf category lists its children, and a leaf
 * category loads media from a URI built from its path. A background thread picks the starting
 * category, which is the path saved in state if there is one and otherwise the root. It then posts
 * MSG_INIT, and handleMessage either shows that category or toasts the error. List clicks,
 * breadcrumb clicks, back(), refresh() and the init message all go through setInput, which updates
 * currentCategory, the breadcrumb strip and either the list or the media grid. A non-root path is
 * saved with the instance state and read back in onCreate.
 */
package com.draravel.deviantart.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.deviantart.R;
import com.draravel.deviantart.core.CategoryRegistry;
import com.draravel.deviantart.core.CategorySelectedListener;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.ContentFilter;
import com.draravel.deviantart.core.POJOListAdapter;
import com.draravel.deviantart.core.StaticHandler;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.model.Category;
import com.draravel.deviantart.network.UriConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryFragment extends MediaFragment implements StaticHandler.MessageHandler, IRefreshFragment {

	/**
	 * Bundle key for the current category's path; onSaveInstanceState writes it only for non-root
	 * categories.
	 */
	private static final String STORE_CATEGORY = "store_category";
	/**
	 * Posted once the starting-category lookup ends, on success and on failure alike.
	 */
	private static final int MSG_INIT = 1;

	private HorizontalScrollView horizontalView;
	private LinearLayout categoriesView;
	private View divider;
	private ListView listView;
	private POJOListAdapter<Category> categoryAdapter;

	private StaticHandler handler = new StaticHandler(this);

	private Category currentCategory;

	/**
	 * Read from saved state in onCreate and consumed once by the loader thread, which resets it to
	 * null so a later onCreateView starts from the root.
	 */
	private String storedPath;

	/**
	 * Returns the root's children whose key is not in ContentFilter.FILTERED_CATEGORIES, in their
	 * original order; a null children list gives an empty list.
	 */
	private List<Category> filterRootCategories(Category category) {
		List<Category> results = new ArrayList<Category>();
		if (category.children != null) {
			for (Category child : category.children) {
				if (!ContentFilter.FILTERED_CATEGORIES.contains(child.key)) {
					results.add(child);
				}
			}
		}
		return results;
	}

	/**
	 * Reads currentCategory without a null test, so callers check canBack first; at the root the
	 * parent is null and setInput ignores it.
	 */
	public void back() {
		setInput(currentCategory.parent);
	}

	public boolean canBack() {
		// False while the starting category is still loading or failed to load.
		if (currentCategory == null) {
			return false;
		}
		return currentCategory.parent != null;
	}
	
	public Category getCurrentCategory() {
		return currentCategory;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MSG_INIT) {
			// The loader thread leaves currentCategory null only when the lookup threw, and in
			// that case msg.obj holds the exception.
			if (currentCategory != null) {
				setInput(currentCategory);
			} else {
				// toast error message
				Utils.ToastError(getActivity(), R.string.categoryError, (Exception) msg.obj);
			}
		}
	}

	@Override
	protected void hideLoadingCircle() {
		// don't hide loading circle if it's not leaf category
		if (currentCategory != null && currentCategory.isLeaf()) {
			super.hideLoadingCircle();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null on first creation, so storedPath stays null and the loader starts from the root.
		if (savedInstanceState != null) {
			storedPath = savedInstanceState.getString(STORE_CATEGORY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.categories, null);

		horizontalView = (HorizontalScrollView) v.findViewById(R.id.horizontalView);
		categoriesView = (LinearLayout) v.findViewById(R.id.categories);

		divider = v.findViewById(R.id.divider);

		listView = (ListView) v.findViewById(R.id.listview);

		// Starts with an empty list; setInput fills it once the starting category is known.
		categoryAdapter = new POJOListAdapter<Category>(getActivity(), R.layout.listitem,
				Collections.<Category> emptyList()) {
			@Override
			protected void bindView(View view, Context context, Category item) {
				ViewHolder holder = (ViewHolder) view.getTag();

				// A non-leaf row shows its child count: a category labelled "Art" with 3 children
				// reads "Art (3)".
				if (item.isLeaf()) {
					holder.nameText.setText(item.label);
				} else {
					holder.nameText
							.setText(item.label + " (" + item.children.size() + ")");
				}
			}

			@Override
			protected View newView(ViewGroup parent, int viewType) {
				View view = super.newView(parent, viewType);

				ViewHolder holder = new ViewHolder();
				holder.nameText = (TextView) view.findViewById(R.id.title);

				view.setTag(holder);

				return view;
			}

			final class ViewHolder {
				TextView nameText;
			}
		};
		listView.setAdapter(categoryAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Category item = (Category) parent.getItemAtPosition(position);
				if (item != null) {
					setInput(item);
				}
			}
		});
		listView.setLongClickable(false);
		onCreateGrid(v);

		// The category lookup runs off the UI thread and hands its result back through the handler
		// instead of touching views here; currentCategory is set on this thread and read later in
		// handleMessage.
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					Category category = CategoryRegistry.getRootCategory(getActivity());

					// A stored path takes priority over the root, so after recreation the user
					// returns to the same subcategory.
					if (storedPath != null) {
						currentCategory = CategoryRegistry.findCategory(getActivity(), storedPath);
						storedPath = null;
					} else {
						currentCategory = category;
					}
				} catch (Exception e) {
					currentCategory = null;
					msg.obj = e;
				}
				msg.what = MSG_INIT;
				handler.sendMessage(msg);
			}
		}.start();

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The root is not saved; a missing key makes the next load start from the root.
		if (currentCategory != null && !currentCategory.isRoot()) {
			outState.putString(STORE_CATEGORY, CategoryRegistry.getCategoryPath(currentCategory));
		}
	}

	@Override
	public void refresh() {
		setInput(currentCategory);
	}

	public void setInput(Category category) {
		if (category != null) {
			currentCategory = category;

			// At the root there is no path to show, so the breadcrumb strip and its divider are
			// hidden.
			if (currentCategory.isRoot()) {
				horizontalView.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			} else {
				horizontalView.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);

				FragmentActivity activity = getActivity();
				// With no activity attached it returns early, which skips the breadcrumb and also
				// the list or grid update below.
				if (activity == null) {
					return;
				}

				CategoryRegistry.buildCategoriesView(LayoutInflater.from(activity), categoriesView, currentCategory,
						new CategorySelectedListener() {

							@Override
							public void onSelected(Category category) {
								setInput(category);
							}
						});

				// The 100 ms delay lets the rebuilt breadcrumb be laid out before scrolling to its
				// right end, which keeps the deepest level in view.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						horizontalView.fullScroll(View.FOCUS_RIGHT);
					}
				}, 100);
			}

			// A leaf hides the list and loads media for the category; any other category hides the
			// grid and lists its children instead.
			if (category.isLeaf()) {
				listView.setVisibility(View.INVISIBLE);
				String uri = generateUri(category);
				loadData(uri);
			} else {
				hideGridViewAndLoadingCircle();

				listView.setVisibility(View.VISIBLE);

				// Only the root's children pass through the content filter; deeper levels are
				// listed as they are.
				if (category.isRoot()) {
					categoryAdapter.setInput(filterRootCategories(category));
				} else {
					categoryAdapter.setInput(category.children);
				}
				categoryAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Prepends each ancestor key until it reaches the root, whose key is left out. For example,
	 * leaf "b" under "a" under the root gives "a/b", which is passed to getCategoryUri together
	 * with the saved sort mode.
	 */
	private String generateUri(Category category) {
		StringBuilder s = new StringBuilder();
		s.append(category.key);
		Category parent = category.parent;
		while (!parent.isRoot()) {
			s.insert(0, "/");
			s.insert(0, parent.key);
			parent = parent.parent;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// DEFAULT_SORT_ALL is used when the preference was never set.
		int mode = prefs.getInt(Constants.PREF_CATEGORY_SORT, Constants.DEFAULT_SORT_ALL);

		return UriConstants.getCategoryUri(s.toString(), mode);
	}

}
