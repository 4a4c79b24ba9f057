/*
 * Shared fields of stash entries; a folderid of -1 means no folder.
 */
package com.draravel.deviantart.model;

public abstract class ArtworkBase {

    public long folderid = -1;

    public String title;

    public String thumbnail;

}
