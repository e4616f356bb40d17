/*
 * Pulls the loc, news:title and a date from one sitemap url entry by regex through
 * Utitlites.TagText. A plain sitemap entry has no news:title, so its title comes back null.
 */
package com.fenrivik.aunewspapers.Model;

/** Reads one sitemap url. Each method gives null where its tag is missing. */
public class SitemapParser {

    public static String ParseLink(String item) {
        return Utitlites.TagText(item, "loc");
    }

    public static String ParseTitle(String item) {
        return Utitlites.TagText(item, "news:title");
    }

    /** A news sitemap's publication date, else lastmod. */
    public static String ParsePubDate(String item) {
        String date = Utitlites.TagText(item, "news:publication_date");
        return date != null ? date : Utitlites.TagText(item, "lastmod");
    }
}
