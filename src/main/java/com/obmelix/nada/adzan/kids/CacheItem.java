package com.obmelix.nada.adzan.kids;

// One entry of the download cache: where the file of a remote track is, whether its download is complete,
// its state and the playback position to resume from
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, PLAYING, STREAMING, PAUSED
    }

    public String path;
    public boolean complete;
    public CacheState state;
    public int progress;

    public CacheItem()
    {
        path = "";
        complete = false;
        state = CacheState.NONE;
        progress = 0;
    }

    public CacheItem(CacheItem other)
    {
        path = other.path;
        complete = other.complete;
        state = other.state;
        progress = other.progress;
    }

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
