/*
 * Stores one screen's audio cache map as JSON on the IntentService worker thread, and replaces the
 * old file only once the new text is fully on disk.
 */
package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;

// Writes the cache map (extra AUDIO_CACHE) to a screen's cache file (extra FILENAME, in the app's files dir)
// and broadcasts SAVED or ERROR
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        CacheSettings.init(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        // Needed so the parcelled AudioCacheMap in the extras is rebuilt with the app's class
        // loader; without it getParcelableExtra may fail to find the class.
        intent.setExtrasClassLoader(getClassLoader());
        String fileName = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.obmelix.nada.adzan.kids.extra.AUDIO_CACHE");
        if (fileName == null || fileName.length() == 0 || map == null) {
            broadcast("com.obmelix.nada.adzan.kids.AudioCacheSaver.broadcast.ERROR", fileName);
            return;
        }
        File file = new File(getFilesDir(), fileName);
        // The text goes to FILENAME.tmp first and is synced before the rename, so a crash while
        // writing leaves the previous cache file intact.
        File temp = new File(getFilesDir(), fileName + ".tmp");
        try {
            byte[] data = map.toJson().getBytes("UTF-8");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
                out.getFD().sync();
            } finally {
                out.close();
            }
            // When renaming over an existing file fails, the old file is deleted and the rename is
            // tried once more; a second failure is an error.
            if (!temp.renameTo(file)) {
                file.delete();
                if (!temp.renameTo(file)) {
                    throw new java.io.IOException("Unable to write " + file);
                }
            }
            broadcast("com.obmelix.nada.adzan.kids.AudioCacheSaver.broadcast.SAVED", fileName);
        } catch (Exception e) {
            // The partial temp file is removed so it is never taken for the cache file.
            temp.delete();
            broadcast("com.obmelix.nada.adzan.kids.AudioCacheSaver.broadcast.ERROR", fileName);
        }
    }

    private void broadcast(String action, String fileName)
    {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
