/*
 * Helpers for the feed code: the tag-text and attribute regexes used by the parsers, image URL
 * finders, HTML-to-text cleanup, link resolution, and yyyyMMddHHmmss time digits checked against
 * the refresh interval.
 */
package com.fenrivik.aunewspapers.Model;

import android.text.Html;
import android.util.Base64;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utitlites {

    public static final long REFRESH_INTERVAL_MILLIS = 15 * 60 * 1000;

    private static final String DATE_DIGITS = "yyyyMMddHHmmss";

    public static String convertStreamToString(InputStream inputStream) {
        // The \A delimiter makes the whole stream one token, read as UTF-8; an empty stream gives
        // "".
        Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** An end of -1 (no closing tag) runs to the end. */
    public static String SubString(String text, int start, int end) {
        return end == -1 ? text.substring(start) : text.substring(start, end);
    }

    public static String GetFullURL(String link, String siteURL) {
        try {
            // Resolves a relative link such as /news/1 against the site URL. An absolute link
            // passes through unchanged, and a malformed URL returns the link as it was.
            return link == null ? null : new URL(new URL(siteURL), link).toString();
        } catch (Exception e) {
            return link;
        }
    }

    public static String getAllImageLinks(String item) {
        // Only the first match is returned, and the lazy +? ends it at the first image extension.
        Matcher matcher = Pattern.compile("https?://[^\\s\"'<>]+?\\.(jpe?g|png|gif|webp)", Pattern.CASE_INSENSITIVE).matcher(item);
        return matcher.find() ? matcher.group() : null;
    }

    public static String GetImageUrl(String description) {
        // &amp; is decoded last, so &amp;lt; becomes the text &lt; rather than a tag opener.
        String html = description.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        Matcher matcher = Pattern.compile("<img[^>]*?src\\s*=\\s*[\"']([^\"']+)", Pattern.CASE_INSENSITIVE).matcher(html);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static void FixTitleAndDescription(FeedData feed) {
        feed.setTitle(plainText(feed.getTitle()));
        feed.setDescription(plainText(feed.getDescription()));
    }

    // Entities are decoded twice, so markup that was escaped in the feed goes out too.
    private static String plainText(String text) {
        if (text == null) {
            return null;
        }
        // Example: A &amp;amp; <b>BC</b> gives A &amp; BC and then A & BC. Likewise
        // &lt;p&gt;D&lt;/p&gt; gives <p>D</p>, which the regex cuts down to D.
        String decoded = Html.fromHtml(text).toString().replaceAll("<[^>]*>", "");
        // fromHtml leaves U+FFFC where an img tag stood, so that character is removed.
        return Html.fromHtml(decoded).toString().replace("\uFFFC", "").trim();
    }

    public static long ConvertDateToLong(Date date) {
        // The result has 14 digits, year first, so it grows with time; it uses the device's
        // default time zone.
        return Long.parseLong(new SimpleDateFormat(DATE_DIGITS, Locale.US).format(date));
    }

    /** True when the yyyyMMddHHmmss time is older than the refresh interval. */
    public static boolean CompareTwoDateTime(Date now, String dateDigits) {
        try {
            // Uses the same zone as ConvertDateToLong. A time 16 minutes back gives 960,000 >
            // 900,000 ms, so true; exactly 15 minutes gives false; unparseable text gives true.
            Date then = new SimpleDateFormat(DATE_DIGITS, Locale.US).parse(dateDigits);
            return now.getTime() - then.getTime() > REFRESH_INTERVAL_MILLIS;
        } catch (ParseException e) {
            return true;
        }
    }

    public static String EncryptionString2(String url) {
        // URL-safe Base64 without line breaks, so the result fits in one URL path segment.
        return Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The text of the first such tag, CDATA unwrapped; null if missing. */
    static String TagText(String item, String tag) {
        // DOTALL lets the text span lines, and the lazy .*? stops at the first closing tag of that
        // name.
        Matcher matcher = Pattern.compile("<" + tag + "(\\s[^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(item);
        return matcher.find() ? matcher.group(2).replace("<![CDATA[", "").replace("]]>", "").trim() : null;
    }

    static String TagAttribute(String item, String tag, String attribute) {
        Matcher matcher = Pattern.compile("<" + tag + "\\s[^>]*?\\b" + attribute + "\\s*=\\s*[\"']([^\"']*)").matcher(item);
        return matcher.find() ? matcher.group(1) : null;
    }
}
