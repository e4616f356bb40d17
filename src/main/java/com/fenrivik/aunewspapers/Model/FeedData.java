/*
 * Holds one list row: either a fetched or stored feed item (texts, links, site IDs, load time) or,
 * with type 1, an ad row carrying a NativeAd that FeedAdapter shows instead of the texts.
 */
package com.fenrivik.aunewspapers.Model;

import com.google.android.gms.ads.nativead.NativeAd;

public class FeedData {

    /**
     * It is 0 from the no-arg constructor, and since there is no setter it is fixed when the
     * object is made.
     */
    private int type;
    private int siteID;
    private int siteItemID;
    private String title;
    private String description;
    private String link;
    private String linkImage;
    private String pubDateString;
    /**
     * DatabaseHelper takes the MAX of this column as the site's loaded time, so a larger value
     * must mean a later load; the tests store yyyyMMddHHmmss digits.
     */
    private long loadTime;
    /**
     * FeedAdapter reads this for every type 1 row, so such rows need it set before they are
     * displayed.
     */
    private NativeAd nativeAd;

    public FeedData() {
    }

    /** Type 1 is an ad row. */
    public FeedData(int type) {
        this.type = type;
    }

    public int getType() { return type; }

    public int getSiteID() { return siteID; }

    public void setSiteID(int siteID) { this.siteID = siteID; }

    public int getSiteItemID() { return siteItemID; }

    public void setSiteItemID(int siteItemID) { this.siteItemID = siteItemID; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getLink() { return link; }

    public void setLink(String link) { this.link = link; }

    public String getLinkImage() { return linkImage; }

    public void setLinkImage(String linkImage) { this.linkImage = linkImage; }

    public String getPubDateString() { return pubDateString; }

    public void setPubDateString(String pubDateString) { this.pubDateString = pubDateString; }

    public long getLoadTime() { return loadTime; }

    public void setLoadTime(long loadTime) { this.loadTime = loadTime; }

    public NativeAd getNativeAd() { return nativeAd; }

    public void setNativeAd(NativeAd nativeAd) { this.nativeAd = nativeAd; }
}
