/*
 * Keeps the app's SQLite store. The SiteItem table of feed URLs is seeded from a string array when
 * the database is first made, and the FeedData table holds stored items. Reads give one site item
 * with its newest load time, or its items newest first. Writes add one item, and CheckFeedExists
 * counts a link that is already stored.
 */
package com.fenrivik.aunewspapers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenrivik.aunewspapers.Model.FeedData;
import com.fenrivik.aunewspapers.Model.SiteItem;
import com.fenrivik.aunewspapers.R;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept for onCreate, which SQLiteOpenHelper runs on the first open of the database, not in
     * this constructor.
     */
    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, "aunewspapers.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE SiteItem (ID INTEGER PRIMARY KEY AUTOINCREMENT, SiteID INTEGER, URL TEXT, Encoding TEXT)");
        db.execSQL("CREATE TABLE FeedData (ID INTEGER PRIMARY KEY AUTOINCREMENT, SiteID INTEGER, SiteItemID INTEGER, Title TEXT, Description TEXT, Link TEXT, LinkImage TEXT, PubDate TEXT, LoadTime INTEGER)");
        // Each seed is SiteID|URL|Encoding, and the pipe is escaped because split takes a regex.
        // Rows get IDs 1, 2 and so on in array order, so the first seed becomes ID 1. A bad number
        // or a short entry throws, and the creation transaction rolls back.
        for (String seed : context.getResources().getStringArray(R.array.seed_site_items)) {
            String[] fields = seed.split("\\|");
            ContentValues values = new ContentValues();
            values.put("SiteID", Integer.parseInt(fields[0]));
            values.put("URL", fields[1]);
            values.put("Encoding", fields[2]);
            db.insert("SiteItem", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Its loaded time is the newest LoadTime of its feed rows. */
    public SiteItem getSiteItemsByID(int siteItemID) {
        // The subquery gives NULL for a site with no feed rows, and an unknown ID makes the method
        // return null. The cursor closes on return.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT ID, SiteID, URL, Encoding, "
                + "(SELECT MAX(LoadTime) FROM FeedData WHERE SiteItemID = SiteItem.ID) FROM SiteItem WHERE ID = ?",
                new String[]{String.valueOf(siteItemID)})) {
            return cursor.moveToFirst() ? new SiteItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                    cursor.getString(3), cursor.getLong(4)) : null;
        }
    }

    public ArrayList<FeedData> getFeedDatabySiteItemID(int siteItemID) {
        ArrayList<FeedData> feeds = new ArrayList<>();
        // ORDER BY ID DESC puts the latest insert first: rows stored as Older and then Newer list
        // as Newer, Older. Only these five columns are read, so the IDs, load time and type stay
        // 0.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT Title, Description, Link, LinkImage, PubDate FROM FeedData WHERE SiteItemID = ? ORDER BY ID DESC", new String[]{String.valueOf(siteItemID)})) {
            while (cursor.moveToNext()) {
                FeedData feed = new FeedData();
                feed.setTitle(cursor.getString(0));
                feed.setDescription(cursor.getString(1));
                feed.setLink(cursor.getString(2));
                feed.setLinkImage(cursor.getString(3));
                feed.setPubDateString(cursor.getString(4));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    public void InsertFeedData(FeedData feed) {
        ContentValues values = new ContentValues();
        values.put("SiteID", feed.getSiteID());
        values.put("SiteItemID", feed.getSiteItemID());
        values.put("Title", feed.getTitle());
        values.put("Description", feed.getDescription());
        values.put("Link", feed.getLink());
        values.put("LinkImage", feed.getLinkImage());
        values.put("PubDate", feed.getPubDateString());
        values.put("LoadTime", feed.getLoadTime());
        getWritableDatabase().insert("FeedData", null, values);
    }

    public int CheckFeedExists(String link, int siteItemID) {
        // A null link would fail to bind as a selection argument, so it counts as 0 without a
        // query. Otherwise this counts rows with the link under this site item only, so the same
        // link under another item counts 0.
        return link == null ? 0 : (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "FeedData",
                "Link = ? AND SiteItemID = ?", new String[]{link, String.valueOf(siteItemID)});
    }
}
