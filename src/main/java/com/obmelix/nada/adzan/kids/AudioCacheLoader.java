/*
 * Loads one screen's audio cache map from its JSON file in the app's files directory on the
 * IntentService worker thread, and broadcasts it only inside this package.
 */
package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

// Reads a screen's cache file (extra FILENAME, in the app's files dir) and broadcasts the cache map:
// LOADED (an absent file gives an empty cache) or ERROR
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set up before any intent is handled, because both the parsed map and the new empty map
        // take their directory from CacheSettings.getCacheDirPath.
        CacheSettings.init(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
            broadcast("com.obmelix.nada.adzan.kids.AudioCacheLoader.broadcast.ERROR", fileName, null);
            return;
        }
        File file = new File(getFilesDir(), fileName);
        try {
            AudioCacheMap map;
            if (file.exists()) {
                map = AudioCacheMap.fromJson(readText(file), CacheSettings.getCacheDirPath());
            } else {
                map = new AudioCacheMap(CacheSettings.getCacheDirPath());
            }
            broadcast("com.obmelix.nada.adzan.kids.AudioCacheLoader.broadcast.LOADED", fileName, map);
        } catch (Exception e) {
            broadcast("com.obmelix.nada.adzan.kids.AudioCacheLoader.broadcast.ERROR", fileName, null);
        }
    }

    /**
     * Collects all the bytes before decoding them as UTF-8 once, so a multi-byte character split
     * across two 8192-byte reads is not broken.
     */
    private static String readText(File file) throws java.io.IOException
    {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private void broadcast(String action, String fileName, AudioCacheMap map)
    {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limited to this app's package, so the cache map is not delivered to other apps.
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FILENAME", fileName);
        if (map != null) {
            broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(broadcastIntent);
    }
}
