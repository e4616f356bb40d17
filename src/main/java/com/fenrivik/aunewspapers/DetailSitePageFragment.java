/*
 * Shows the articles of one site item in a list, reading stored rows from DatabaseHelper and
 * pulling fresh ones from the item's feed URL. onCreate loads the site item by the ID in the
 * fragment arguments. onCreateView binds the list to the stored rows and starts a download when no
 * load time is stored or the time check says so; swipe-to-refresh starts another. Downloads run on
 * one background thread: the body is fetched directly, then via OkHttp, then through the app's
 * API, then parsed as RSS, Atom or sitemap, saved, and prepended to the shared list on the UI
 * thread. When ads are allowed, one native ad is inserted at fixed slots in that same list.
 */
package com.fenrivik.aunewspapers;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenrivik.aunewspapers.Model.FeedAdapter;
import com.fenrivik.aunewspapers.Model.FeedAtomParser;
import com.fenrivik.aunewspapers.Model.FeedData;
import com.fenrivik.aunewspapers.Model.FeedRSSParser;
import com.fenrivik.aunewspapers.Model.SiteItem;
import com.fenrivik.aunewspapers.Model.SitemapParser;
import com.fenrivik.aunewspapers.Model.Utitlites;
import com.fenrivik.aunewspapers.database.DatabaseHelper;
import com.fenrivik.aunewspapers.network.APIService;
import com.fenrivik.aunewspapers.network.NetworkClientString;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DetailSitePageFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_POSITION = "position";
    private static final String ARG_SITEITEMID = "siteItemIDSelected";
    private int position;
    private int siteItemIDSelected;
    private ListView infiniteScrollListView;
    private FeedAdapter listAdapter;
    private ProgressBar progressBar;
    private int mImageThumbSize;
    private TextView txtError;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SiteItem siteItemSelected;
    /**
     * Backing list handed to listAdapter; onCreateView replaces it with the stored rows, after
     * which downloads and the ad change it in place, each change followed by notifyDataSetChanged.
     */
    private ArrayList<FeedData> feedDataArrayList;
    private Activity activity;
    private Settings settings;
    private DatabaseHelper databaseHelper;
    private NativeAd nativeAd;
    /**
     * Starts as the site item's stored load time; each download overwrites it with the current
     * time, and the parsers stamp that value on every item they build.
     */
    private long loadTime = 0;
    APIService apiService;
    /**
     * A single worker thread, so a swipe refresh made during a running download waits and runs
     * after it instead of alongside it.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public DetailSitePageFragment() {
        this.feedDataArrayList = new ArrayList<>();
    }

    /**
     * Arguments go through a Bundle rather than the constructor so the Fragment framework can
     * restore them when it recreates the fragment.
     */
    public static DetailSitePageFragment newInstance(int siteItemIDSelected, int position) {
        DetailSitePageFragment fragment = new DetailSitePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_SITEITEMID, siteItemIDSelected);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        databaseHelper = new DatabaseHelper(activity);

        // Assumes the fragment was built by newInstance; with no arguments getArguments returns
        // null and these calls throw.
        this.position = getArguments().getInt(ARG_POSITION);
        this.siteItemIDSelected = getArguments().getInt(ARG_SITEITEMID);
        this.siteItemSelected = this.databaseHelper.getSiteItemsByID(this.siteItemIDSelected);
        this.settings = new Settings(activity);

        apiService = NetworkClientString.getRetrofit("https://news.google.com").create(APIService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.activity_detail_site, container, false);

        txtError = rootView.findViewById(R.id.txtError);
        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(v -> infiniteScrollListView.setSelection(0));

        this.swipeRefreshLayout = rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        this.swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue), getResources()
                .getColor(R.color.orange), getResources().getColor(R.color.green));

        this.infiniteScrollListView = rootView.findViewById(R.id.listFeed);
        this.progressBar = rootView.findViewById(R.id.progessBar);

        this.loadTime = siteItemSelected.getLoadedTime();
        // A stored load time of 0 means the item was never loaded, so it is always fetched;
        // otherwise a fetch starts only when CompareTwoDateTime returns true.
        if(this.loadTime == 0 || Utitlites.CompareTwoDateTime(new Date(),String.valueOf(loadTime))) {
            progressBar.setVisibility(View.VISIBLE);
            // The download is started before listAdapter exists, but its result is posted to the
            // UI thread, which cannot run it until this method returns, so the adapter is set by
            // then.
            fetchDataFromUrl(this.siteItemSelected.getSiteItemURL());
        }

        this.mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

        // Reassigning the field is safe for a pending download because its UI callback reads
        // feedDataArrayList only when it runs.
        this.feedDataArrayList = this.databaseHelper.getFeedDatabySiteItemID(this.siteItemSelected.getID());
        this.listAdapter = new FeedAdapter(activity, R.layout.feed_list_rows,
                this.feedDataArrayList, this.databaseHelper, this.mImageThumbSize);

        infiniteScrollListView.setAdapter(this.listAdapter);

        // The spinner shown by the refresh gesture is turned off in the fetch callback, whether or
        // not new items arrived.
        this.swipeRefreshLayout.setOnRefreshListener(() -> {
            fetchDataFromUrl(siteItemSelected.getSiteItemURL());
        });

        if (!settings.getIsAdsBlocked()) {
            initializeAds();
        }

        return rootView;
    }

    /**
     * A failed ad load leaves the list untouched, since the listener does nothing.
     */
    private void initializeAds() {
        AdLoader adLoader = new AdLoader.Builder(activity, "ca-app-pub-3940256099942544/2247696110") // Test Ad Unit ID
                .forNativeAd(this::onNativeAdLoaded)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Failures are ignored
                    }
                })
                .withNativeAdOptions(
                        new NativeAdOptions.Builder()
                                .build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void onNativeAdLoaded(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        // Insert the ad into the feed list
        addNativeAdToList();
    }

    /**
     * Inserts the one loaded ad object at several slots, shifting each slot by the ads already
     * added. Example with 40 items: inserts at 7, then 22 (21+1), then 32 (30+2). With 10 items:
     * inserts at 7, the list grows to 11, the next slot 22 is out of range, so the ad is appended
     * and the loop stops.
     */
    private void addNativeAdToList() {
        if (nativeAd == null) {
            return;
        }
        // Create a FeedData entry for the ad and add it to the list
        FeedData adData = new FeedData(1);
        adData.setNativeAd(nativeAd);

        int[] adPositions = {7, 21, 30};
        int adsAdded = 0;

        for (int pos : adPositions) {
            int adjustedPos = pos + adsAdded; // Adjust for previously added ads

            if (adjustedPos < feedDataArrayList.size()) {
                // The same FeedData instance is inserted each time, so every slot shows the same
                // ad.
                feedDataArrayList.add(adjustedPos, adData);
                adsAdded++;
            } else {
                feedDataArrayList.add(adData); // Add ad at the end if out of range
                break;
            }
        }

        // Notify the adapter of changes
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Downloads on the worker thread, then updates the views on the UI thread, because views may
     * only be touched there.
     */
    private void fetchDataFromUrl(final String url) {

        this.executorService.execute(() -> {
            final List<FeedData> fetchedData = downloadFeeds(url);
            activity.runOnUiThread(() -> {

                progressBar.setVisibility(View.GONE);
                if (fetchedData != null && !fetchedData.isEmpty()) {
                    // downloadFeeds has already reversed the list once, so this second reverse
                    // restores parse order. Example: parsed A,B,C are stored as C,B,A, then shown
                    // at the top as A,B,C.
                    Collections.reverse(fetchedData);
                    feedDataArrayList.addAll(0,fetchedData);
                    listAdapter.notifyDataSetChanged();
                }
                // Clears the pull-to-refresh spinner, whether the fetch came from a swipe or from
                // onCreateView.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

            });
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the native ad's resources together with the fragment.
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }

        // shutdown lets a running download finish but rejects new tasks.
        this.executorService.shutdown();

        super.onDestroy();
    }

    /**
     * Tries up to three sources until checkingResultXML accepts the body, then parses and stores
     * it. Never returns null; any failure yields an empty or partial list.
     */
    private List<FeedData> downloadFeeds(String inputURL) {
        HttpURLConnection urlConnection = null;
        String xmlString = null;
        List<FeedData> feedData = new ArrayList<FeedData>();

        // Set before the request, so every item from this download carries the same load time.
        this.loadTime = Utitlites.ConvertDateToLong(new Date());
        try {

            try {

            URL url = new URL(inputURL);

            //Create a connection
            urlConnection = (HttpURLConnection) url.openConnection();

            // Enable following of redirects
            urlConnection.setInstanceFollowRedirects(true);
            // Set custom headers
            urlConnection.setRequestProperty("Accept", "application/json, text/html, application/xhtml+xml, */*");

            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36");

            //Connect to our url
            urlConnection.connect();

            //Read the response body
            xmlString = Utitlites.convertStreamToString(new BufferedInputStream(urlConnection.getInputStream()));

            // A direct response that does not look like a feed is fetched again with OkHttp using
            // default headers; failures here are only printed.
            if(this.checkingResultXML(xmlString) == false) {
                try {
                    // Create an instance of OkHttpClient
                    OkHttpClient client = new OkHttpClient();
                    // Create a request object
                    Request request = new Request.Builder().url(inputURL).build();
                    // Execute the request
                    Response response = client.newCall(request).execute();
                    // Process the response
                    if (response.isSuccessful()) {
                        xmlString = response.body().string();
                    }
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            } catch (Exception e) {
                // Ignored; the fallback below is tried instead
            }

            try {
                // Fall back to the app's own API when the feed could not be read directly
                if (this.checkingResultXML(xmlString) == false) {
                try {
                    // Builds base_url + "api/home/" + the EncryptionString2 form of the feed URL +
                    // "/" + encoding, e.g. ".../api/home/<encoded>/utf-8".
                    String url = String.format("%1$s%2$s", activity.getResources().getString(R.string.base_url), "api/home");
                    // Falls back to "utf-8" when the site item has no encoding or an empty one.
                    String encoding = (siteItemSelected.getEncoding() != null && !siteItemSelected.getEncoding().isEmpty()) ? siteItemSelected.getEncoding() : "utf-8";
                    url = String.format("%1$s/%2$s/%3$s", url, Utitlites.EncryptionString2(inputURL), encoding);
                    URL url1 = new URL(url);
                    //Create a connection
                    urlConnection = (HttpURLConnection) url1.openConnection();
                    // Set the request header
                    urlConnection.setRequestProperty("x-api-key", "YOUR_API_KEY");
                    //Read the response body
                    xmlString = Utitlites.convertStreamToString(new BufferedInputStream(urlConnection.getInputStream()));
                } catch (Exception ex) {
                    // Failures of this last attempt are only logged; the body check below then
                    // decides what happens.
                    Log.e("MY_APP_TAG_ERROR",ex.getMessage());
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    // Runs in finally, so setIsFavorite(1) is applied to the in-memory site item
                    // only when this API attempt produced a body that passes checkingResultXML.
                    if (this.checkingResultXML(xmlString) == true) {
                        this.siteItemSelected.setIsFavorite(1);
                    }
                }
                }

                // Unlike checkingResultXML, these checks are case-sensitive. If every attempt left
                // xmlString null, contains throws and the catch below shows the error text.
                if(!xmlString.contains("<rss") && !xmlString.contains("<rdf:RDF")){
                    if(xmlString.contains("<feed>") || xmlString.contains("<feed ")){
                        feedData = parseAtomFeed(xmlString);
                    }else if(xmlString.contains("urlset")){
                        feedData = parseSitemap(xmlString);
                    }else {
                        // No known format matched, so feedData stays empty and only the update
                        // flag is set.
                        this.settings.setCheckUpdate(true);
                    }
                } else {
                    feedData = parseRSSFeed(xmlString);
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("MY_APP_TAG_ERROR",e.getMessage());
                // Posted to the UI thread because this code runs on the worker thread and txtError
                // is a view.
                activity.runOnUiThread(() -> {
                    this.txtError.setVisibility(View.VISIBLE);
                    this.settings.setCheckUpdate(true);
                });
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            try {

                // Reversed so the database receives items in the opposite order from the feed;
                // fetchDataFromUrl reverses again for display.
                Collections.reverse(feedData);
                for(FeedData feed: feedData) {
                    // GetFullURL receives the site item URL as the base for each link.
                    feed.setLink(Utitlites.GetFullURL(feed.getLink(), this.siteItemSelected.getSiteItemURL()));
                    // Image links of 10 characters or fewer are left as they are.
                    if(feed.getLinkImage() != null && feed.getLinkImage().length() > 10) {
                        feed.setLinkImage(Utitlites.GetFullURL(feed.getLinkImage(),this.siteItemSelected.getSiteItemURL()));
                    }
                    // Only entries with a link longer than 10 characters and a title longer than 5
                    // are stored, yet every entry stays in the returned list and so still reaches
                    // the screen.
                    if (feed.getLink() != null && feed.getLink().length() > 10 && feed.getTitle() != null && feed.getTitle().length() > 5) {
                        this.databaseHelper.InsertFeedData(feed);
                    }
                }

            } catch (Exception ex) {
                Log.e("MY_APP_TAG_ERROR",ex.getMessage());
                activity.runOnUiThread(() -> {
                    this.txtError.setVisibility(View.VISIBLE);
                    this.settings.setCheckUpdate(true);
                });
            }

        } finally{
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return feedData;
    }

    /**
     * Walks the raw text from one "<item" to the next "</item>", reading at most 50 items; items
     * whose link is already stored still count toward the 50 but are left out of the result.
     */
    private List<FeedData> parseRSSFeed(String inputString) {
        List<FeedData> results = new ArrayList<FeedData>();

        int offset1 = inputString.indexOf("<item");
        int offset2;
        int countItem = 0;

        while(offset1 != -1 && countItem < 50) {
            countItem++;
            offset2 = inputString.indexOf("</item>", offset1);
            // Starts 6 characters in, skipping the 5-character "<item" plus the character after
            // it.
            String item = Utitlites.SubString(inputString, offset1+6, offset2);

            FeedData feed = new FeedData();
            feed.setLink(FeedRSSParser.ParseLink(item));

            // CheckFeedExists returning 0 means this link is not yet stored for this site item.
            if (this.databaseHelper.CheckFeedExists(feed.getLink(), this.siteItemIDSelected) == 0) {
                feed.setTitle(FeedRSSParser.ParseTitle(item));
                feed.setPubDateString(FeedRSSParser.ParsePubDate(item));
                feed.setLoadTime(this.loadTime);
                feed.setSiteID(this.siteItemSelected.getSiteID());
                feed.setSiteItemID(this.siteItemSelected.getID());
                String imageUrl = FeedRSSParser.ParseEnclosure(item);
                // Image source order: enclosure, then thumbnail, then any image link in the item
                // unless it contains ".gif", then an image found in the description.
                if(imageUrl != null) {
                    feed.setLinkImage(imageUrl);
                } else {
                    imageUrl = FeedRSSParser.ParseThumbnail(item);
                    if(imageUrl != null) {
                        feed.setLinkImage(imageUrl);
                    } else {
                        imageUrl = Utitlites.getAllImageLinks(item);
                        if(imageUrl != null && !imageUrl.contains(".gif")) {
                            feed.setLinkImage(imageUrl);
                        }
                    }
                }
                String desc = FeedRSSParser.ParseDescription(item);
                if(desc != null) {
                    if(feed.getLinkImage() == null) {
                        feed.setLinkImage(Utitlites.GetImageUrl(desc));
                    }
                    feed.setDescription(desc);
                }
                // Applied last, after the title, description and image have all been set.
                Utitlites.FixTitleAndDescription(feed);

                results.add(feed);
            }

            offset1 = inputString.indexOf("<item", offset2);
        }

        return results;
    }

    /**
     * Same walk as parseRSSFeed over "<entry" and "</entry>" blocks, capped at 50 entries.
     */
    private List<FeedData> parseAtomFeed(String inputString) {
        List<FeedData> results = new ArrayList<FeedData>();

        int offset1 = inputString.indexOf("<entry");
        int offset2;
        int countItem = 0;

        while(offset1 != -1 && countItem < 50) {
            countItem++;
            offset2 = inputString.indexOf("</entry>", offset1);
            // Skips the 6-character "<entry" plus one more character.
            String item = Utitlites.SubString(inputString, offset1+7, offset2);

            FeedData feed = new FeedData();
            // Fills the link directly into feed, and the duplicate check reads it back from there.
            FeedAtomParser.ParseLink(item, feed);
            if (this.databaseHelper.CheckFeedExists(feed.getLink(), this.siteItemIDSelected) == 0) {

                feed.setTitle(FeedAtomParser.ParseTitle(item));
                feed.setPubDateString(FeedAtomParser.ParsePubDate(item));
                feed.setLoadTime(this.loadTime);
                feed.setSiteID(this.siteItemSelected.getSiteID());
                feed.setSiteItemID(this.siteItemSelected.getID());
                String desc = FeedAtomParser.ParseDescription(item);
                if(desc != null) {
                    // Takes an image from the description only if the link parse left no image
                    // set.
                    if(feed.getLinkImage() == null) {
                        feed.setLinkImage(Utitlites.GetImageUrl(desc));
                    }
                    feed.setDescription(desc);
                }
                Utitlites.FixTitleAndDescription(feed);

                results.add(feed);
            }

            offset1 = inputString.indexOf("<entry", offset2);
        }
        return results;
    }

    /**
     * Reads up to 50 "<url>" blocks; sitemap items get a title, date and link but no description
     * or image.
     */
    private List<FeedData> parseSitemap(String inputString) {
        List<FeedData> results = new ArrayList<FeedData>();

        int offset1 = inputString.indexOf("<url>");
        int offset2;
        int countItem = 0;

        while(offset1 != -1 && countItem < 50) {
            countItem++;
            offset2 = inputString.indexOf("</url>", offset1);
            // "<url>" is exactly 5 characters, so the block starts right after the tag.
            String item = Utitlites.SubString(inputString, offset1+5, offset2);

            FeedData feed = new FeedData();
            // The link is parsed before the duplicate check because that check needs it.
            String link  = SitemapParser.ParseLink(item);

            if (this.databaseHelper.CheckFeedExists(link, this.siteItemIDSelected) == 0) {

                feed.setTitle(SitemapParser.ParseTitle(item));
                feed.setPubDateString(SitemapParser.ParsePubDate(item));
                feed.setLoadTime(this.loadTime);
                feed.setLink(link);
                feed.setSiteID(this.siteItemSelected.getSiteID());
                feed.setSiteItemID(this.siteItemSelected.getID());
                results.add(feed);
            }

            offset1 = inputString.indexOf("<url>", offset2);
        }
        return results;
    }

    /**
     * Accepts a body as a feed when, ignoring case, it contains "<rss", "<rdf", "<feed>" or "<feed
     * "; null yields false. Sitemaps are not accepted here, so a sitemap body still triggers the
     * fallback fetches.
     */
    private boolean checkingResultXML(String xmlString) {
        try{
            if(xmlString != null && xmlString != "") {
                if (xmlString.toLowerCase().contains("<rss") || xmlString.toLowerCase().contains("<rdf") || xmlString.toLowerCase().contains("<feed>") || xmlString.toLowerCase().contains("<feed ")) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("MY_APP_TAG_ERROR",e.getMessage());
        }
        return false;
    }

}
