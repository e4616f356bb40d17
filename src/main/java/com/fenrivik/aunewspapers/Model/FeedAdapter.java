/*
 * Fills list rows from FeedData: feed rows get title, description and date, and ad rows (type 1)
 * get the native ad's headline, body and an ad label. A row with an image URL queues a download on
 * the two-thread pool. The bitmap is scaled to a thumbSize square and posted back to the UI
 * thread, where the ImageView's tag decides whether the row still wants it.
 */
package com.fenrivik.aunewspapers.Model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrivik.aunewspapers.R;
import com.fenrivik.aunewspapers.database.DatabaseHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FeedAdapter extends ArrayAdapter<FeedData> {

    private final int rowLayout;
    private final int thumbSize;
    /**
     * Shared by all rows: at most two downloads run at once, and the rest wait in the pool's
     * queue.
     */
    private final ExecutorService imageExecutor = Executors.newFixedThreadPool(2);

    public FeedAdapter(Context context, int rowLayout, ArrayList<FeedData> feeds, DatabaseHelper databaseHelper, int thumbSize) {
        super(context, rowLayout, feeds);
        this.rowLayout = rowLayout;
        this.thumbSize = thumbSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the last item's texts and image, so every view below is set
        // again.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        FeedData feed = getItem(position);
        TextView title = row.findViewById(R.id.txtTitle);
        TextView description = row.findViewById(R.id.txtDescription);
        TextView date = row.findViewById(R.id.txtDate);
        if (feed.getType() == 1) {
            title.setText(feed.getNativeAd().getHeadline());
            description.setText(feed.getNativeAd().getBody());
            date.setText(R.string.ad_label);
        } else {
            title.setText(feed.getTitle());
            description.setText(feed.getDescription());
            date.setText(feed.getPubDateString());
        }

        // The tag names the image this row wants now, so a late image of a recycled row is dropped.
        ImageView image = row.findViewById(R.id.imgThumbnail);
        String imageUrl = feed.getLinkImage();
        image.setTag(imageUrl);
        // Cleared so that a recycled row shows no old picture while the new one loads; GONE frees
        // the space when there is no image.
        image.setImageDrawable(null);
        image.setVisibility(imageUrl == null ? View.GONE : View.VISIBLE);
        if (imageUrl != null) {
            imageExecutor.execute(() -> {
                try (InputStream in = new URL(imageUrl).openStream()) {
                    // Width and height are both thumbSize, so a 300x200 image is stretched to a
                    // square. A body that does not decode gives a null bitmap, and the scaling
                    // then throws into the catch below.
                    Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in), thumbSize, thumbSize, true);
                    image.post(() -> {
                        if (imageUrl.equals(image.getTag())) {
                            image.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    Log.e("MY_APP_TAG_ERROR", String.valueOf(e));
                }
            });
        }
        return row;
    }
}
