/*
 * Holds one page of artworks and the folders they belong to, and turns them into a tree under a
 * fixed root folder. After items and folders are filled, restructureArtworks is called once to put
 * artworks and folders into contents lists. getParent then walks upward by parentid through the
 * folder map and ends at root. buildFoldersView and getFolderPath both use that walk, one to show
 * a breadcrumb and one to build a slash path. Clicking an ancestor label hands that folder to the
 * listener.
 */
package com.draravel.deviantart.model;

import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravel.deviantart.R;
import com.draravel.deviantart.core.FolderSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class ArtworkSet {

    public String offset;

    public boolean hasMore;

    public List<Artwork> items = new ArrayList<Artwork>();

    // the folder map used to build the folder structure
    public LongSparseArray<ArtworkFolder> folders = new LongSparseArray<ArtworkFolder>();

    /**
     * Compared by identity in getParent and isRoot, so folders reach it through a parentid of -1
     * rather than through a map entry.
     */
    public final ArtworkFolder root = new ArtworkFolder();

    public ArtworkSet() {
        root.title = "Sta.sh";
    }

    private void initFolderLabel(final ArtworkFolder folder, TextView label, final FolderSelectedListener folderSelectedListener) {
        label.setText(folder.title);

        label.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (folderSelectedListener != null)
                    folderSelectedListener.onSelected(folder);
            }
        });
    }

    // build the folder title views and set the click listeners on the parent labels
    public void buildFoldersView(LayoutInflater inflater, LinearLayout layout, ArtworkFolder currentFolder, FolderSelectedListener folderSelectedListener) {
        // Cleared first so that repeated calls rebuild the breadcrumb instead of adding to it.
        layout.removeAllViews();

        ArtworkFolder parent = currentFolder;

        // The current folder gets a plain label in secondary colour and no click listener; only
        // ancestors are clickable.
        TextView currentLabel = (TextView) inflater.inflate(R.layout.category_label, null);
        currentLabel.setText(currentFolder.title);
        int color = layout.getResources().getColor(android.R.color.secondary_text_light);
        currentLabel.setTextColor(color);

        layout.addView(currentLabel);

        // Each ancestor goes in at index 0 after its divider, so for C under B under root the
        // layout grows [C], then [B, -, C], then [root, -, B, -, C]. The loop stops when getParent
        // returns null, at root or at an id missing from folders.
        while ((parent = getParent(parent)) != null) {
            // add separator
            View divider = inflater.inflate(R.layout.category_divider, null);
            layout.addView(divider, 0);

            TextView label = (TextView) inflater.inflate(R.layout.category_label, null);
            initFolderLabel(parent, label, folderSelectedListener);
            layout.addView(label, 0);
        }
    }

    public String getFolderPath(ArtworkFolder folder) {
        StringBuilder sb = new StringBuilder();
        sb.append(folder.title);

        ArtworkFolder parent = folder;
        while ((parent = getParent(parent)) != null) {
            // Each step prepends the parent's title and a slash, so C under B under root gives
            // rootTitle/B/C.
            sb.insert(0, '/').insert(0, parent.title);
        }

        return sb.toString();
    }

    public ArtworkFolder getParent(ArtworkFolder folder) {
        // Null and root have no parent, which ends the upward walks.
        if (folder == null || folder == root)
            return null;

        long parentid = folder.parentid;
        ArtworkFolder parent;
        // A parentid of -1 means directly under root. Any other id is looked up in folders and
        // gives null if absent, for instance after restructureArtworks removed that folder.
        if (parentid == -1)
            parent = root;
        else
            parent = folders.get(parentid);

        return parent;
    }

    public boolean isRoot(ArtworkFolder folder) {
        return folder == root;
    }

    // build the folders structure
    public void restructureArtworks() {
        // Artworks whose folderid has no entry in folders are dropped. A folder of size 1 is
        // removed from the map, and its artwork goes straight to the parent folder, or to root
        // when the folder has no parent. For example, folder 7 with size 1 and parentid -1 puts
        // its artwork in root.contents, and folder 7 never appears in the tree. Contents lists are
        // only appended to, so this runs once per set.
        for (Artwork artwork : items) {
            final long folderId = artwork.folderid;
            final ArtworkFolder folder = folders.get(folderId);

            if (folder != null) {
                // the folder size equal to 1 , we need to remove it from the folder map
                if (folder.size == 1) {
                    folders.remove(folderId);

                    // add the artwork to its parents
                    if (folder.hasParent()) {
                        final ArtworkFolder parentFolder = folders.get(folder.parentid);
                        if (parentFolder != null)
                            parentFolder.contents.add(artwork);
                    } else {
                        // add the artwork to the root
                        root.contents.add(artwork);
                    }
                } else {
                    // add the artwork to the folder
                    folder.contents.add(artwork);
                }
            }
        }

        // attach each remaining folder to its parent
        for (int i = 0; i < folders.size(); i++) {
            final ArtworkFolder folder = folders.valueAt(i);
            // Only folders still in the map are attached here; a folder whose parent id is not in
            // the map is left out of the tree.
            if (folder.hasParent()) {
                final ArtworkFolder parent = folders.get(folder.parentid);
                if (parent != null) {
                    parent.contents.add(folder);
                }
            } else {
                root.contents.add(folder);
            }
        }
    }
}
