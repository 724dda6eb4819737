package com.obmelix.nada.adzan.kids;

import com.obmelix.nada.adzan.kids.CacheItem.CacheState;

// Told when the state of a cache entry (named by its URI) changes
public interface CacheListener
{
    void onStatusChange(String filename, CacheState status);
}
