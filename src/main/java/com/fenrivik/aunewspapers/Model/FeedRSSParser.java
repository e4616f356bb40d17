/*
 * Picks single fields out of one RSS or RDF item by regex through Utitlites and returns them as
 * written, so a relative link stays relative; the date falls back from pubDate to RDF's dc:date.
 */
package com.fenrivik.aunewspapers.Model;

/** Reads one RSS or RDF item. Each method gives null where its tag is missing. */
public class FeedRSSParser {

    public static String ParseLink(String item) {
        return Utitlites.TagText(item, "link");
    }

    public static String ParseTitle(String item) {
        return Utitlites.TagText(item, "title");
    }

    public static String ParsePubDate(String item) {
        String date = Utitlites.TagText(item, "pubDate");
        return date != null ? date : Utitlites.TagText(item, "dc:date");
    }

    public static String ParseEnclosure(String item) {
        return Utitlites.TagAttribute(item, "enclosure", "url");
    }

    /**
     * The url attribute of media:thumbnail, a second image source next to the enclosure.
     */
    public static String ParseThumbnail(String item) {
        return Utitlites.TagAttribute(item, "media:thumbnail", "url");
    }

    public static String ParseDescription(String item) {
        return Utitlites.TagText(item, "description");
    }
}
