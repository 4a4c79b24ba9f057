/*
 * A node in a category tree, linked upward by a final parent and downward by a children list
 * created on the first addChild; a node without a parent is a root.
 */
package com.draravel.deviantart.model;

import java.util.ArrayList;
import java.util.List;

public class Category {

    public final Category parent;

    public final String key;

    public final String label;

    public List<Category> children;

    public Category(Category parent, String key, String label) {
        this.parent = parent;
        this.key = key;
        this.label = label;
    }

    public void addChild(Category category) {
        if (children == null) {
            children = new ArrayList<Category>();
        }

        children.add(category);
    }

    public Category getChild(String key) {
        // Scans the children in order by key; a null key, no children or no match all give null.
        if (children == null || key == null)
            return null;

        for (Category category : children) {
            if (key.equals(category.key))
                return category;
        }

        return null;
    }

    public boolean isLeaf() {
        return children == null || children.size() == 0;
    }

    public boolean isRoot() {
        return parent == null;
    }

}
