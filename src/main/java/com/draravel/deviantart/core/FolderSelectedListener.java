/*
 * A callback interface through which a listener is handed a chosen ArtworkFolder.
 */
package com.draravel.deviantart.core;

import com.draravel.deviantart.model.ArtworkFolder;

public interface FolderSelectedListener {
	public void onSelected(ArtworkFolder folder);
}
