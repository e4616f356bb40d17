/*
 * Fills the screen with one DetailSitePageFragment for the siteItemID extra, with 0 as its second
 * argument.
 */
package com.fenrivik.aunewspapers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The site item comes from the Intent, else the first seeded one (ID 1).
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    DetailSitePageFragment.newInstance(getIntent().getIntExtra("siteItemID", 1), 0)).commit();
        }
    }
}
