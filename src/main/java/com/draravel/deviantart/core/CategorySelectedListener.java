/*
 * A callback that CategoryRegistry invokes with the category whose breadcrumb label was tapped.
 */
package com.draravel.deviantart.core;

import com.draravel.deviantart.model.Category;

public interface CategorySelectedListener {
	public void onSelected(Category category);
}
