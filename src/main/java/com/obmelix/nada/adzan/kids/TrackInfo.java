package com.obmelix.nada.adzan.kids;

/** The tags of an asset or file track (empty strings for missing tags). */
final class TrackInfo
{
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year)
    {
        this.title = clean(title);
        this.artist = clean(artist);
        this.album = clean(album);
        this.year = clean(year);
    }

    private static String clean(String s)
    {
        return s != null ? s.trim() : "";
    }
}
