/*
 * Handles each request on the IntentService's single worker thread. onStartCommand runs on the
 * main thread first, so it can set a volatile cancel flag that the worker's read loop checks. A
 * request is checked first, then either skipped because its target exists or opened with redirects
 * resolved by hand. The response is then checked for status and content type, copied into a
 * ".part" file and renamed to the target. AUTOPLAY is not used here; it is only passed back in
 * each broadcast. Every download request that reaches the validity check ends with a DOWNLOADED,
 * CANCELLED or ERROR broadcast.
 */
package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Downloads extra FROM_URI over HTTP to extra TO_PATH, one download at a time, and broadcasts
// DOWNLOADING (with PROGRESS in percent, -1 when the size is unknown), DOWNLOADED, CANCELLED or ERROR
// (with ERROR_MESSAGE). Action CANCEL with FROM_URI stops the running download of that URI.
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.obmelix.nada.adzan.kids.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * After five redirects, the sixth 3xx response is returned as it is and then fails the 2xx
     * check.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Both fields are written on the main thread in onStartCommand and read on the worker thread,
     * so they are volatile.
     */
    private volatile String currentFrom;
    private volatile boolean cancelRequested;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        CacheSettings.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel must reach the running download at once, not after it in the queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            // Only the download running now can be cancelled; a cancel for a URI still waiting in
            // the queue doesn't touch it.
            if (from != null && from.equals(currentFrom)) {
                cancelRequested = true;
            }
        }
        // The cancel intent still goes into the queue, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false);
        String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
        // The error is still broadcast, possibly with a null URI or path, so listeners learn the
        // request ended.
        if (from == null || from.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(from, toPath, autoplay, "Nothing to download");
            return;
        }
        File target = new File(toPath);
        // A file at the target path is always a finished download (it is written under another name first)
        if (!overwrite && target.isFile()) {
            // The progress is -1 here because nothing was downloaded.
            broadcast("DOWNLOADED", from, toPath, autoplay, -1, null);
            return;
        }
        // These are set before the connection opens, so a cancel that arrives while connecting
        // already counts.
        currentFrom = from;
        cancelRequested = false;
        // Partial data goes to a sibling file such as "a.mp3.part", which is deleted on a cancel
        // or an error.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            broadcast("DOWNLOADING", from, toPath, autoplay, 0, null);
            connection = open(from, accept);
            int code = connection.getResponseCode();
            // open() has already followed redirects, so a 3xx here means too many redirects or a
            // missing Location.
            if (code < 200 || code >= 300) {
                broadcastError(from, toPath, autoplay, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            if (isUnacceptable(mimeType, unacceptable)) {
                broadcastError(from, toPath, autoplay, "Unacceptable content type " + mimeType);
                return;
            }
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            // This is -1 when the server sends no length. Then only the first DOWNLOADING
            // broadcast, with 0, is sent.
            long length = connection.getContentLength();
            long done = 0;
            int reported = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The flag is checked after each read, so a cancel takes effect once the next
                    // buffer arrives, and that buffer is discarded.
                    if (cancelRequested) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (length > 0) {
                        // The product is computed as a long to avoid overflow. For example, length
                        // 1,000,000 and done 52,000 give 5, which is broadcast; the next broadcast
                        // needs at least 10.
                        int percent = (int) (done * 100 / length);
                        if (percent >= reported + 5) {
                            reported = percent;
                            broadcast("DOWNLOADING", from, toPath, autoplay, percent, null);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checking the flag again catches a cancel that arrived after the last read.
            if (cancelled || cancelRequested) {
                part.delete();
                broadcast("CANCELLED", from, toPath, autoplay, -1, null);
                return;
            }
            // A known length that wasn't reached is an error; for example, 400 of 1,000 bytes
            // throws.
            if (length > 0 && done < length) {
                throw new IOException("Download ended after " + done + " of " + length + " bytes");
            }
            // With OVERWRITE an older file may be at the path; it is removed so the rename puts
            // the new file there.
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast("DOWNLOADED", from, toPath, autoplay, 100, null);
        } catch (Exception e) {
            part.delete();
            if (cancelRequested) {
                broadcast("CANCELLED", from, toPath, autoplay, -1, null);
            } else {
                String message = e.getMessage();
                broadcastError(from, toPath, autoplay, (message != null) ? message : e.toString());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing these keeps a late cancel from hitting the next queued download.
            currentFrom = null;
            cancelRequested = false;
        }
    }

    // Opens the connection, following redirects (also between http and https)
    private static HttpURLConnection open(String from, String accept) throws IOException
    {
        URL url = new URL(from);
        // Each Location is resolved against the current URL, so relative redirects work. Redirects
        // are followed by hand because automatic following doesn't cross between http and https.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                url = new URL(url, location);
                continue;
            }
            return connection;
        }
    }

    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable)
    {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        String mimeType = contentType.split(";")[0].trim().toLowerCase();
        for (String type : unacceptable) {
            if (type == null) {
                continue;
            }
            String refused = type.trim().toLowerCase();
            if (refused.equals(mimeType)
                    || (refused.endsWith("/*") && mimeType.startsWith(refused.substring(0, refused.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    private void broadcastError(String from, String toPath, boolean autoplay, String message)
    {
        broadcast("ERROR", from, toPath, autoplay, -1, message);
    }

    private void broadcast(String what, String from, String toPath, boolean autoplay, int progress, String errorMessage)
    {
        // The action is the prefix plus "FileDownloader.broadcast." plus the outcome, for example
        // "...FileDownloader.broadcast.ERROR".
        Intent broadcastIntent = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting the package keeps delivery inside this app.
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra(PREFIX + "extra.FROM_URI", from);
        broadcastIntent.putExtra(PREFIX + "extra.TO_PATH", toPath);
        broadcastIntent.putExtra(PREFIX + "extra.AUTOPLAY", autoplay);
        broadcastIntent.putExtra(PREFIX + "extra.PROGRESS", progress);
        if (errorMessage != null) {
            broadcastIntent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(broadcastIntent);
    }
}
