/*
 * Name and icon link of an author, passed in at construction.
 */
package com.draravel.deviantart.model;

public class Author {

    public String name;
    public String iconLink;

    public Author(String name, String iconLink) {
        this.name = name;
        this.iconLink = iconLink;
    }

}
