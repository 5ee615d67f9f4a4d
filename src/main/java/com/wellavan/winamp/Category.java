/*
 * Holds the song list and folder selection that MainActivity and MusicService share through
 * MainActivity.category. The getters return the live lists. The setters copy elements into the
 * lists this object already owns, so a list reference fetched earlier stays valid. Later changes
 * to the list passed in are not seen. MusicService.playSong reads both all-folders flags to decide
 * whether to refresh the song list.
 */
package com.wellavan.winamp;

import java.util.ArrayList;

public class Category {


    /**
     * MusicService indexes into this list with songPosn, so it must hold the songs being played.
     */
    private ArrayList<Product> musicServiceProducts=new ArrayList<Product>();
    private ArrayList<Product> selectedFolders=new ArrayList<Product>();
    private Boolean isAllFolders=false;
    private String currentSongParentId;
    /**
     * Starts null, unlike isAllFolders, and is unboxed by MusicService.playSong.
     */
    private Boolean isCurrentSongAllFolders;

    public ArrayList<Product> getMusicServiceProducts() {
        return musicServiceProducts;
    }

    public void setMusicServiceProducts(ArrayList<Product> musicServiceProducts) {
        // Clearing and refilling keeps the same list object. Passing in the list returned by the
        // getter would clear it first and leave it empty.
        this.musicServiceProducts.clear();
        for(Product product:musicServiceProducts){
            this.musicServiceProducts.add(product);
        }
    }

    public ArrayList<Product> getSelectedFolders() {
        return selectedFolders;
    }

    public void setSelectedFolders(ArrayList<Product> selectedFolders) {
        this.selectedFolders.clear();
        for(Product product:selectedFolders){
            this.selectedFolders.add(product);
        }
    }

    public Boolean getIsAllFolders() {
        return isAllFolders;
    }

    public void setAllFolders(Boolean allFolders) {
        isAllFolders = allFolders;
    }

    public String getCurrentSongParentId() {
        return currentSongParentId;
    }

    public void setCurrentSongParentId(String songDirectoryId) {
        this.currentSongParentId = songDirectoryId;
    }

    public Boolean getCurrentSongAllFolders() {
        return isCurrentSongAllFolders;
    }

    public void setCurrentSongAllFolders(Boolean currentSongAllFolders) {
        isCurrentSongAllFolders = currentSongAllFolders;
    }
}
