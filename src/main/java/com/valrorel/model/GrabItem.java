/*
 * Holds the immutable name, url and size text of a found link, plus one mutable flag for the grab
 * dialog; size is kept as a String and is never parsed here.
 */
package com.valrorel.model;

/**
 * A media link found in the browser; selected is its check in the grab dialog.
 */
public class GrabItem {

    private final String name;
    private final String url;
    private final String size;
    public boolean selected;

    public GrabItem(String name, String url, String size) {
        this.name = name;
        this.url = url;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getSize() {
        return size;
    }
}
