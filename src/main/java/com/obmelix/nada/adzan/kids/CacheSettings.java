package com.obmelix.nada.adzan.kids;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

// Where the download cache keeps its files and how it treats its entries.
// init(context) must run before use: call it early (e.g. in the activities' onCreate); the cache services call it too.
public final class CacheSettings
{
    private static final String PREFERENCES = "com.obmelix.nada.adzan.kids.cache_settings";
    private static final String KEY_AUTO_DELETE = "auto_delete";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";

    private static volatile Context appContext;

    private CacheSettings() {}

    public static void init(Context context)
    {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = (app != null) ? app : context;
        }
    }

    // The directory the downloaded tracks are stored in ("" before init)
    public static String getCacheDirPath()
    {
        Context context = appContext;
        return (context != null) ? new File(context.getFilesDir(), "audio_cache").getAbsolutePath() : "";
    }

    // True when the cache directory exists (or can be made) and can be written
    public static boolean isStorageAvailable()
    {
        String dir = getCacheDirPath();
        if (dir.length() == 0) {
            return false;
        }
        File file = new File(dir);
        return (file.isDirectory() || file.mkdirs()) && file.canWrite();
    }

    // True: a completed entry stays complete while its file exists, and only entries whose file is gone are
    // reset. False: every completed entry is reset when a screen checks its cache.
    public static boolean isAutoDeleteEnabled()
    {
        return getBoolean(KEY_AUTO_DELETE, true);
    }

    // True: entries left QUEUED are downloaded when a screen checks its cache
    public static boolean isAutoDownloadEnabled()
    {
        return getBoolean(KEY_AUTO_DOWNLOAD, true);
    }

    private static boolean getBoolean(String key, boolean defaultValue)
    {
        Context context = appContext;
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }
}
