/*
 * Plain holder for one list row: either a song from the media query or a folder built from a
 * song's parent path. It overrides no equals, so lists and contains compare rows by identity.
 */
package com.wellavan.winamp;

/**
 * A song or a folder shown in the list. A song's guid is its file's path, a folder's guid its own
 * path.
 */
public class Product {

    private long ID;
    private String title;
    private String guidId;

    public Product(long ID, String title, String guidId) {
        this.ID = ID;
        this.title = title;
        this.guidId = guidId;
    }

    public long getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public String getGuidId() {
        return guidId;
    }
}
