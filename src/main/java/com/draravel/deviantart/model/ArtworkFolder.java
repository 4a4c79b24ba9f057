/*
 * A folder entry that holds child entries and points to its parent by id.
 */
package com.draravel.deviantart.model;

import java.util.ArrayList;
import java.util.List;

public class ArtworkFolder extends ArtworkBase {

    public long parentid = -1;

    public int size;

    public List<ArtworkBase> contents = new ArrayList<ArtworkBase>();

    public boolean hasParent() {
        return parentid != -1;
    }
}
