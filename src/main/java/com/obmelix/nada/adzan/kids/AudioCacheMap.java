/*
 * Keeps, for each track URI, where its file goes, whether the download finished, its state and its
 * progress, guarded by the map's own lock. Download code changes entries through the
 * CacheConnection setters, which create an entry on first use, and a listener hears state changes.
 * The map is written as JSON for the cache file and read back with fromJson, which turns
 * interrupted downloads into queued or finished ones. It crosses processes as a parcel in a fixed
 * field order.
 */
package com.obmelix.nada.adzan.kids;

import android.os.Parcel;
import android.os.Parcelable;

import com.obmelix.nada.adzan.kids.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

// The cache entries of one screen, keyed by the URI of the remote track. Parcelable so the cache services can
// pass it around; it carries its cache directory so it works without a Context after unparcelling.
public class AudioCacheMap implements CacheConnection, Parcelable
{
    /**
     * A shared map whose directory stays empty, because getCacheDirPath never fills it in for this
     * instance.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap("");

    /**
     * Insertion order is kept, so the JSON file and the parcel list entries in the order they were
     * first added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    private String cacheDir;
    /**
     * Written to neither JSON nor the parcel, so a rebuilt map has no listener until setListener
     * is called.
     */
    private transient CacheListener listener;

    // The cache directory is taken from CacheSettings when first needed
    public AudioCacheMap()
    {
        this(null);
    }

    public AudioCacheMap(String cacheDir)
    {
        this.cacheDir = cacheDir;
    }

    /* CacheConnection */

    @Override
    public void setListener(CacheListener l)
    {
        listener = l;
    }

    /**
     * Synchronized because it may fill cacheDir lazily; a map built with null or an empty string
     * gets CacheSettings' directory on the first call.
     */
    @Override
    public synchronized String getCacheDirPath()
    {
        if (cacheDir == null || cacheDir.length() == 0) {
            cacheDir = (this == EMPTY) ? "" : CacheSettings.getCacheDirPath();
        }
        return cacheDir;
    }

    @Override
    public synchronized boolean contains(String key)
    {
        return key != null && items.containsKey(key);
    }

    // A copy of the entry, or an empty entry when there is none
    @Override
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        // Returning a copy keeps callers from changing the stored entry outside the lock; a
        // missing entry gives CacheItem.empty().
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    @Override
    public void setItemProgress(String key, int progress)
    {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null) {
                item.progress = progress;
            }
        }
    }

    @Override
    public void setItemStatusAt(String key, int progress, CacheState status)
    {
        // Progress is set first, so a listener called by setItemStatus already sees the new
        // progress.
        setItemProgress(key, progress);
        setItemStatus(key, status);
    }

    @Override
    public void setItemStatus(String key, CacheState status)
    {
        // Only a real change to a non-null state notifies the listener, and the call is made after
        // the lock is released, so listener code cannot hold up other threads using the map.
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null && status != null && item.state != status) {
                item.state = status;
                changed = true;
            }
        }
        // Read once into a local, so a concurrent setListener(null) cannot clear it between the
        // check and the call.
        CacheListener l = listener;
        if (changed && l != null) {
            l.onStatusChange(key, status);
        }
    }

    @Override
    public synchronized void setItemPath(String key, String path)
    {
        CacheItem item = obtain(key);
        if (item != null) {
            // A null path is stored as an empty string, which getPath and getFileName treat as no
            // file.
            item.path = (path != null) ? path : "";
        }
    }

    @Override
    public synchronized void setItemComplete(String key, boolean value)
    {
        CacheItem item = obtain(key);
        if (item != null) {
            item.complete = value;
        }
    }

    @Override
    public synchronized boolean isCached(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.complete;
    }

    @Override
    public synchronized CacheState getStatus(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.state : CacheState.NONE;
    }

    @Override
    public synchronized String getPath(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null && item.path != null) ? item.path : "";
    }

    // The name (last segment) of the entry's file
    @Override
    public String getFileName(String key)
    {
        String path = getPath(key);
        // An entry without a path gives an empty name instead of a File built from the empty
        // string.
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    // The path in the cache directory the file of this URI is downloaded to: the same for the same URI,
    // different for different URIs, keeping the URI's own file name for readability
    @Override
    public String newTempName(String key)
    {
        String name = "";
        if (key != null) {
            String path = key;
            int cut = path.indexOf('?');
            if (cut >= 0) path = path.substring(0, cut);
            cut = path.indexOf('#');
            if (cut >= 0) path = path.substring(0, cut);
            name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
            if (name.length() > 60) {
                name = name.substring(name.length() - 60);
            }
        }
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        return new File(getCacheDirPath(), hash(key) + "_" + name).getAbsolutePath();
    }

    /* Storage in the cache file */

    synchronized String toJson() throws JSONException
    {
        // Each entry becomes an object with key, path, complete, state and progress inside an
        // items array; fromJson reads the same names back.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("path", item.path);
            object.put("complete", item.complete);
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        JSONObject root = new JSONObject();
        root.put("items", array);
        return root.toString();
    }

    // Reads a cache file's text. A download that was running when the file was written is queued again,
    // or complete when its file (written only when a download succeeds) is there.
    static AudioCacheMap fromJson(String json, String cacheDir) throws JSONException
    {
        AudioCacheMap map = new AudioCacheMap(cacheDir);
        // A missing items array or an entry without a key makes this throw JSONException; the
        // other fields fall back to defaults.
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = object.optString("path", "");
            item.complete = object.optBoolean("complete", false);
            item.progress = object.optInt("progress", 0);
            try {
                // An unknown state name falls back to NONE instead of failing the whole file.
                item.state = CacheState.valueOf(object.optString("state", CacheState.NONE.name()));
            } catch (IllegalArgumentException e) {
                item.state = CacheState.NONE;
            }
            if (item.state == CacheState.DOWNLOADING || item.state == CacheState.QUEUED) {
                if (item.path.length() > 0 && new File(item.path).isFile()) {
                    item.complete = true;
                    item.state = CacheState.DOWNLOADED;
                } else {
                    item.state = CacheState.QUEUED;
                }
            }
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    /* Parcelable */

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags)
    {
        // The field order here must match createFromParcel exactly, because a parcel carries no
        // names.
        dest.writeString(cacheDir);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.complete ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap(in.readString());
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readString();
                CacheItem item = new CacheItem();
                item.path = in.readString();
                item.complete = in.readInt() != 0;
                item.state = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };

    /* Private */

    // The entry of the key, made when there is none yet
    private CacheItem obtain(String key)
    {
        // Callers hold the map's lock, since this changes items. A null or empty key is ignored,
        // so the setters do nothing for it; any other key gets a fresh CacheItem the first time it
        // is set.
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static String hash(String key)
    {
        try {
            // The first 8 bytes of the SHA-1 digest give 16 hex digits, so the same URI always
            // gets the same prefix; a null key hashes as the empty string.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key != null ? key : "").getBytes("UTF-8"));
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                text.append(String.format("%02x", digest[i] & 0xff));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // If SHA-1 or UTF-8 is unavailable, the hex form of String.hashCode is used instead,
            // with 0 for a null key.
            return Integer.toHexString(key != null ? key.hashCode() : 0);
        }
    }
}
