package com.obmelix.nada.adzan.kids;

import com.obmelix.nada.adzan.kids.CacheItem.CacheState;

// The download cache as its users see it: entries keyed by the URI of the remote track
public interface CacheConnection
{
    void setListener(CacheListener l);

    // The directory of the cached files (not getCacheDir: a Service implementing this is a Context)
    String getCacheDirPath();

    boolean contains(String key);

    CacheItem getItem(String key);

    void setItemProgress(String key, int progress);

    void setItemStatusAt(String key, int progress, CacheState status);

    void setItemStatus(String key, CacheState status);

    void setItemPath(String key, String path);

    void setItemComplete(String key, boolean value);

    boolean isCached(String key);

    CacheState getStatus(String key);

    String getPath(String key);

    String getFileName(String key);

    String newTempName(String key);
}
