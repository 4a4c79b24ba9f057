/*
 * One parsed feed page: its own link, the next page's link, and its items.
 */
package com.draravel.deviantart.model;

import java.util.ArrayList;
import java.util.List;

public class MediaSet {

    public String link;

    public String nextLink;

    public List<MediaItem> items = new ArrayList<MediaItem>();

}
