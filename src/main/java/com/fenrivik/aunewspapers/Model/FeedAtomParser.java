/*
 * Reads fields of one Atom entry from its raw text by regex through Utitlites. ParseLink writes
 * the link and image into the FeedData, while the other methods return strings, preferring
 * published over updated and summary over content.
 */
package com.fenrivik.aunewspapers.Model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads one Atom entry. Each method gives null where its tag is missing. */
public class FeedAtomParser {

    /** Sets the entry's link, and its image from an enclosure link. */
    public static void ParseLink(String item, FeedData feed) {
        Matcher matcher = Pattern.compile("<link\\s[^>]*>").matcher(item);
        while (matcher.find()) {
            String rel = Utitlites.TagAttribute(matcher.group(), "link", "rel");
            String href = Utitlites.TagAttribute(matcher.group(), "link", "href");
            // Each enclosure link overwrites the image, so the last one wins.
            if ("enclosure".equals(rel)) {
                feed.setLinkImage(href);
            } else if (feed.getLink() == null && (rel == null || rel.equals("alternate"))) {
                feed.setLink(href);
            }
        }
    }

    public static String ParseTitle(String item) {
        return Utitlites.TagText(item, "title");
    }

    public static String ParsePubDate(String item) {
        String date = Utitlites.TagText(item, "published");
        return date != null ? date : Utitlites.TagText(item, "updated");
    }

    public static String ParseDescription(String item) {
        String summary = Utitlites.TagText(item, "summary");
        return summary != null ? summary : Utitlites.TagText(item, "content");
    }
}
