/*
 * Wraps the private preferences file named settings: it reads isAdsBlocked, which is false when
 * never written, and stores checkUpdate with apply, which writes to disk in the background.
 */
package com.fenrivik.aunewspapers;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    private final SharedPreferences preferences;

    public Settings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean getIsAdsBlocked() {
        return preferences.getBoolean("isAdsBlocked", false);
    }

    public void setCheckUpdate(boolean checkUpdate) {
        preferences.edit().putBoolean("checkUpdate", checkUpdate).apply();
    }
}
