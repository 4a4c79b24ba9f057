/*
 * Generic BaseAdapter over a List. getView reuses convertView or calls newView to inflate the
 * layout, then passes the item to the subclass's bindView. Positions double as item ids. getItem
 * returns null past the end of the list, and bindView is skipped in that case. setInput only swaps
 * the list reference, so views reflect the new list after notifyDataSetChanged.
 */
package com.draravel.deviantart.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

public abstract class POJOListAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater mInflater;
	protected List<T> items;
	protected int mLayout;

	public POJOListAdapter(Context context, int layout) {
		// The list is empty and immutable, so adding through getItems throws until setInput
		// supplies another list.
		this(context, layout, Collections.<T> emptyList());
	}

	public POJOListAdapter(Context context, int layout, List<T> data) {
		mContext = context;
		items = data;
		mLayout = layout;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected abstract void bindView(View view, Context context, T item);

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return position < getCount() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<T> getItems() {
		return this.items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = newView(parent, position);
		}
		T item = getItem(position);
		if (item != null)
			bindView(view, mContext, item);
		return view;
	}

	protected View newView(ViewGroup parent, int position) {
		// Passing attachToRoot as false lets the AdapterView attach the row itself while the row
		// still gets parent's layout params.
		return mInflater.inflate(mLayout, parent, false);
	}

	public void setInput(List<T> data) {
		items = data;
	}

}
