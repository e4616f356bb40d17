/*
 * Carries one SiteItem row as getSiteItemsByID reads it, together with the newest load time of its
 * stored feed rows.
 */
package com.fenrivik.aunewspapers.Model;

public class SiteItem {

    private final int ID;
    private final int siteID;
    private final String siteItemURL;
    private final String encoding;
    /**
     * This is 0 when the site has no stored feed rows, because the MAX is then NULL and the cursor
     * reads it as 0.
     */
    private final long loadedTime;
    private int isFavorite;

    public SiteItem(int ID, int siteID, String siteItemURL, String encoding, long loadedTime) {
        this.ID = ID;
        this.siteID = siteID;
        this.siteItemURL = siteItemURL;
        this.encoding = encoding;
        this.loadedTime = loadedTime;
    }

    public int getID() { return ID; }

    public int getSiteID() { return siteID; }

    public String getSiteItemURL() { return siteItemURL; }

    public String getEncoding() { return encoding; }

    public long getLoadedTime() { return loadedTime; }

    public void setIsFavorite(int isFavorite) { this.isFavorite = isFavorite; }
}
