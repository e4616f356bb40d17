/*
 * Drives the whole feed screen under Robolectric against a real local HTTP server. Each test sets
 * what the server answers (site, image); then start() stores a SiteItem pointing at the server
 * plus optional feed rows, launches MainActivity for that ID and waits for the progress bar to go.
 * The server counts requests in hits and picks its answer by User-Agent, so tests can tell which
 * client fetched.
 */
package com.fenrivik.aunewspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenrivik.aunewspapers.Model.FeedData;
import com.fenrivik.aunewspapers.Model.Utitlites;
import com.fenrivik.aunewspapers.database.DatabaseHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = new DatabaseHelper(app);
    private final SharedPreferences settings = app.getSharedPreferences("settings", 0);
    /**
     * Used as the load time, this marks stored rows as loaded just now, inside the refresh
     * interval, so nothing is fetched.
     */
    private final long now = Utitlites.ConvertDateToLong(new Date());
    // Answers by user agent; null is a 404.
    private Function<String, byte[]> site = agent -> null;
    /**
     * Body served for /image.png; null answers 404.
     */
    private byte[] image;
    /**
     * Every request counts, so 0 proves that nothing was fetched.
     */
    private int hits;
    private int siteItemID;
    private HttpServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Ads are blocked by default so that lists hold feed rows only; the ad test clears this.
        settings.edit().putBoolean("isAdsBlocked", true).commit();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            hits++;
            // Every path except /image.png gets the site answer, so item links on this server get
            // it too.
            byte[] body = exchange.getRequestURI().getPath().equals("/image.png") ? image
                    : site.apply(exchange.getRequestHeaders().getFirst("User-Agent"));
            // A length of -1 tells HttpServer that no body follows; 0 would mean chunked.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            exchange.getResponseBody().write(body == null ? new byte[0] : body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void serve(String body) {
        site = agent -> body.getBytes();
    }

    private String rss(String... titles) {
        String items = "";
        for (String title : titles) {
            // Each link is this server plus /title, so stories with equal titles share a link.
            items += "<item><title>" + title + "</title><link>" + url("/" + title) + "</link></item>";
        }
        return "<rss><channel>" + items + "</channel></rss>";
    }

    /**
     * Adds a SiteItem for /site with the given charset and SiteID left NULL, stores the titles as
     * its rows with that load time (a row titled Image gets /image.png), then launches the
     * activity and waits for loading to end.
     */
    private ListView start(String encoding, long loadTime, String... storedTitles) throws InterruptedException {
        ContentValues values = new ContentValues();
        values.put("URL", url("/site"));
        values.put("Encoding", encoding);
        // insert returns the new rowid, which is the AUTOINCREMENT ID and comes after the seeded
        // rows.
        siteItemID = (int) db.getWritableDatabase().insert("SiteItem", null, values);
        for (String title : storedTitles) {
            FeedData feed = new FeedData();
            feed.setSiteItemID(siteItemID);
            feed.setTitle(title);
            feed.setLink(url("/" + title));
            feed.setLinkImage(title.equals("Image") ? url("/image.png") : null);
            feed.setLoadTime(loadTime);
            db.InsertFeedData(feed);
        }
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("siteItemID", siteItemID)).setup();
        await(() -> view(R.id.progessBar).getVisibility() == View.GONE);
        return (ListView) view(R.id.listFeed);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds. Each round runs what background threads
        // posted to the paused main looper, such as FeedAdapter's image post, and the final assert
        // fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            FeedData feed = (FeedData) list.getItemAtPosition(i);
            titles.add(feed.getType() == 1 ? "ad" : feed.getTitle());
        }
        return titles;
    }

    private static String row(ListView list, int position) {
        FeedData feed = (FeedData) list.getItemAtPosition(position);
        // String.join writes null fields as "null".
        return String.join("|", feed.getTitle(), feed.getDescription(), feed.getPubDateString(), feed.getLink(), feed.getLinkImage());
    }

    @Test
    public void startShowsTheFetchedRssItemsInFeedOrder() throws Exception {
        serve(rss("First story", "Second story"));
        assertEquals(List.of("First story", "Second story"), titles(start("utf-8", 0)));
    }

    @Test
    public void rssItemsGetPlainTextResolvedLinksAndTheirImageInOrder() throws Exception {
        // Three items follow the RDF <items/> element. Row 0 expects a title collapsed from CDATA
        // and double entities, a resolved relative link and enclosure, and the enclosure chosen
        // over the thumbnail.
        serve("<rdf:RDF><items/><item><title>A &amp;amp; <![CDATA[<b>BC</b>]]></title><link>/news/1</link>"
                + "<description>&lt;p&gt;D&lt;/p&gt;</description><dc:date>2026</dc:date><enclosure url=\"/images/e.jpg\"/>"
                + "<media:thumbnail url=\"http://x.org/t.jpg\"/></item><item><title>Thumbnail</title><link>http://x.org/2</link>"
                + "<media:thumbnail url=\"http://x.org/t.jpg\"/>http://x.org/i.jpg</item><item><title>Gif</title>"
                + "<description>http://x.org/a.gif &lt;img src=&quot;http://x.org/d.png&quot;&gt;</description></item></rdf:RDF>");
        ListView list = start(null, 0);
        assertEquals("A & BC|D|2026|" + url("/news/1") + "|" + url("/images/e.jpg"), row(list, 0));
        // With no enclosure the thumbnail is used, not the bare jpg URL in the item body.
        assertEquals("Thumbnail|null|null|http://x.org/2|http://x.org/t.jpg", row(list, 1));
        // This item has no link; the description keeps the bare gif URL as text, while the image
        // comes from the escaped img tag.
        assertEquals("Gif|http://x.org/a.gif|null|null|http://x.org/d.png", row(list, 2));
        // The short title is shown but not stored.
        assertEquals(2, db.getFeedDatabySiteItemID(siteItemID).size());
    }

    @Test
    public void atomEntriesShowWithTheirLinkAndEnclosureImage() throws Exception {
        serve("<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>Atom one</title><link rel=\"enclosure\" href="
                + "\"http://x.org/1.png\"/><link href=\"http://x.org/1\"/><updated>2026-12-02</updated><summary>S</summary></entry></feed>");
        // The enclosure link gives the image and the plain link gives the link; updated is used
        // because published is missing.
        assertEquals("Atom one|S|2026-12-02|http://x.org/1|http://x.org/1.png", row(start("utf-8", 0), 0));
    }

    @Test
    public void sitemapUrlsShowTheirLinkTitleAndDate() throws Exception {
        serve("<urlset><url><loc>http://x.org/1</loc><news:news><news:title>News one</news:title><news:publication_date>"
                + "2026-12-03</news:publication_date></news:news></url><url><loc>http://x.org/2</loc><lastmod>2026-12-04</lastmod></url></urlset>");
        ListView list = start("utf-8", 0);
        assertEquals("News one|null|2026-12-03|http://x.org/1|null", row(list, 0));
        // The second url has no news elements, so it has a null title and lastmod as its date.
        assertEquals("null|null|2026-12-04|http://x.org/2|null", row(list, 1));
    }

    @Test
    public void storedRowsShowNewestFirstAndARecentLoadFetchesNothing() throws Exception {
        // A load time of now means no fetch, so hits stays 0; Older was inserted first, so ID DESC
        // lists Newer above it.
        assertEquals(List.of("Newer", "Older"), titles(start("utf-8", now, "Older", "Newer")));
        assertEquals(0, hits);
    }

    @Test
    public void pullToRefreshAddsFiftyItemsAtMostOnTopAndSkipsStoredLinks() throws Exception {
        serve(rss("Story 1"));
        ListView list = start("utf-8", 0);
        // Story 1 is already stored by the first load. Of the 60 served stories, 49 new rows are
        // expected (Story 0 and Stories 2 to 49) above Story 1, and none of Stories 50 to 59.
        serve(rss(IntStream.range(0, 60).mapToObj(i -> "Story " + i).toArray(String[]::new)));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.activity_main_swipe_refresh_layout);
        // Calls the refresh listener held in the private mListener field directly. Refreshing is
        // set first, so waiting for it to clear means that the refresh has finished.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await(() -> !swipe.isRefreshing());
        List<String> shown = titles(list);
        assertEquals(List.of("Story 0", "Story 2"), shown.subList(0, 2));
        assertEquals(List.of("Story 49", "Story 1"), shown.subList(48, 50));
        assertEquals(50, shown.size());
    }

    @Test
    public void aFirstAnswerWithNoFeedIsReadAgainWithOkHttp() throws Exception {
        // Only agents starting with okhttp, OkHttp's default, get the RSS; any other client gets a
        // page with no feed.
        site = agent -> (agent.startsWith("okhttp") ? rss("Second try") : "<html/>").getBytes();
        assertEquals(List.of("Second try"), titles(start("utf-8", 0)));
    }

    @Test
    public void aSiteThatTheAppCannotReadComesThroughTheApi() throws Exception {
        // Only agents starting with Java, the default of the java.net.URL fetch in ApiServer, get
        // a body, and it is in ISO-8859-1. The accented title must survive that server's
        // re-encoding.
        site = agent -> agent.startsWith("Java") ? rss("Café à Sydney").getBytes(StandardCharsets.ISO_8859_1) : null;
        // Started on the port of the app's base_url resource.
        HttpServer api = apistandin.ApiServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        try {
            assertEquals(List.of("Café à Sydney"), titles(start("ISO-8859-1", 0)));
        } finally {
            api.stop(0);
        }
    }

    @Test
    public void noBodyShowsTheErrorTextAndABodyWithNoFeedOnlySetsTheUpdateFlag() throws Exception {
        // With no answer and no stored rows, the list is empty, the error text is shown and
        // checkUpdate is set.
        assertEquals(0, start("utf-8", 0).getCount());
        assertEquals(View.VISIBLE, view(R.id.txtError).getVisibility());
        assertTrue(settings.getBoolean("checkUpdate", false));

        settings.edit().putBoolean("checkUpdate", false).commit();
        serve("<html>No feed</html>");
        // An old load time forces a fetch. The page holds no feed, yet the stored row stays, the
        // error text is hidden and checkUpdate is set again.
        assertEquals(List.of("Stored"), titles(start("utf-8", 20200101000000L, "Stored")));
        assertEquals(View.GONE, view(R.id.txtError).getVisibility());
        assertTrue(settings.getBoolean("checkUpdate", false));
    }

    @Test
    public void theButtonBringsTheFirstRowBack() throws Exception {
        ListView list = start("utf-8", now, Collections.nCopies(40, "Stored").toArray(new String[0]));
        // With forty stored rows, selecting row 30 moves the first visible row past 0.
        list.setSelection(30);
        await(() -> list.getFirstVisiblePosition() > 0);
        view(R.id.fab).performClick();
        await(() -> list.getFirstVisiblePosition() == 0);
    }

    @Test
    public void theAdGoesInAtSevenTwentyOneAndThirtyAndLeavingDestroysIt() throws Exception {
        // Clearing the settings unblocks ads, since the flag defaults to false.
        settings.edit().clear().commit();
        String[] stored = Collections.nCopies(25, "Stored").toArray(new String[0]);
        ListView list = start("utf-8", now, stored);
        List<String> titles = titles(list);
        assertEquals(28, titles.size());
        // 25 stored rows plus three ads make 28 rows, with the ads expected at positions 7, 22 and
        // 27, the last row.
        assertEquals(List.of("ad", "ad", "ad"), List.of(titles.get(7), titles.get(22), titles.get(27)));
        View adRow = list.getAdapter().getView(7, null, list);
        assertEquals("Sample ad", ((TextView) adRow.findViewById(R.id.txtTitle)).getText().toString());

        // Taken before destroy, while the fragment manager still lists the fragment.
        Object fragment = controller.get().getSupportFragmentManager().getFragments().get(0);
        controller.pause().stop().destroy();
        Field executor = DetailSitePageFragment.class.getDeclaredField("executorService");
        executor.setAccessible(true);
        // After destroy, the fragment's executorService must be shut down and the ad row's
        // headline must be null.
        assertTrue(((ExecutorService) executor.get(fragment)).isShutdown());
        assertEquals(null, ((FeedData) list.getItemAtPosition(7)).getNativeAd().getHeadline());

        settings.edit().putBoolean("isAdsBlocked", true).commit();
        // With ads blocked again, a fresh launch shows only the 25 stored rows.
        assertEquals(25, start("utf-8", now, stored).getCount());
    }

    @Test
    public void aRowShowsItsImageAtTheThumbnailSize() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        // A 300x200 PNG, so the width check below proves that it was scaled to the thumbnail size.
        image = png.toByteArray();
        // Without is inserted last, so it is row 0 and Image is row 1.
        ListView list = start("utf-8", now, "Image", "Without");
        ImageView thumbnail = list.getChildAt(1).findViewById(R.id.imgThumbnail);
        await(() -> thumbnail.getDrawable() != null);
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size),
                ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.imgThumbnail).getVisibility());
    }
}
