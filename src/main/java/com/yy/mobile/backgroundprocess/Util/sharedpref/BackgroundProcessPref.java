/*
 * Singleton over the private SharedPreferences file "BackgroundProcessPref". The file is reopened
 * from RuntimeContext.sApplicationContext on every call, so that context must be set before any
 * read or write.
 */
package com.yy.mobile.backgroundprocess.Util.sharedpref;

import android.content.Context;
import android.content.SharedPreferences;

import com.yy.base.env.RuntimeContext;

public class BackgroundProcessPref {
    private static final BackgroundProcessPref sInstance = new BackgroundProcessPref();

    public static BackgroundProcessPref instance() {
        return sInstance;
    }

    private SharedPreferences pref() {
        // A null application context throws NullPointerException here; Android caches preferences
        // by name, so reopening on each call is cheap.
        return RuntimeContext.sApplicationContext.getSharedPreferences("BackgroundProcessPref", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return pref().getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk asynchronously; reads through this class see the new value at once.
        pref().edit().putString(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return pref().getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return pref().getBoolean(key, defValue);
    }
}
