package com.obmelix.nada.adzan.kids;

import java.util.Locale;

/**
 * The status of a Shoutcast live stream, from its status page (stream base + "/7.html"), whose body reads
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 * (the song title may itself hold commas).
 */
final class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when the stream is up (a source is connected), 0 when it is down. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The "no info" value (compared by identity by the screens). */
    static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    String getSongTitle()
    {
        return songTitle;
    }

    /** The info in a status page, or null when the page is not a Shoutcast status line. */
    static ShoutcastInfo parse(String page)
    {
        if (page == null) {
            return null;
        }
        String text = page;
        String lower = text.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body);
            int end = lower.indexOf("</body", start);
            if (start >= 0) {
                text = text.substring(start + 1, end > start ? end : text.length());
            }
        }
        text = text.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String title = fields.length > 6 ? unescape(fields[6].trim()) : "";
        return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5], title);
    }

    private static String unescape(String s)
    {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
