package com.draravel.deviantart.core;

import com.draravel.deviantart.model.MediaItem;

/**
 * MediaAdapter draws title and description in yellow for items this reports selected.
 */
public interface MediaSelectDetector {
	public boolean isSelected(MediaItem item);
}
