/*
 * Handles requests one at a time on the IntentService worker thread. onHandleIntent checks the
 * item and ringtone type and names the file. On API 29 and later it tries storeInMediaStore first
 * and falls back to storeFile when that returns null; both routes move the bytes through
 * openTrack, copyTrack and copy. setDefault then points the chosen default at the resulting Uri,
 * and toasts go through a main-thread handler created in onCreate.
 */
package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset, or an
 * http(s) / file track; the screens refuse live streams before starting it) into the public Ringtones,
 * Notifications or Alarms folder, registers it in MediaStore.Audio.Media and sets it as the default of that
 * kind. Says so with a toast and broadcasts ACTION_RINGTONE_SET or ACTION_ERROR (to this package, with EXTRA_RINGTONE_TYPE and, on success, EXTRA_URI).
 */
public class SetRingtoneService extends IntentService
{
    /**
     * A Parcelable AudioItem; without it the request fails.
     */
    static final String EXTRA_AUDIO_ITEM = "com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM";
    /**
     * Folder under assets for asset tracks; may be absent or empty.
     */
    static final String EXTRA_AUDIO_FOLDER = "com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER";
    /**
     * A RingtoneManager TYPE_ constant; any other value fails the request.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_URI = "com.obmelix.nada.adzan.kids.SetRingtoneService.URI";
    static final String ACTION_RINGTONE_SET = "com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR";

    /**
     * Used for both connecting and reading on http(s) tracks.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Created in onCreate, which runs before any intent is handled.
     */
    private Handler mainHandler;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The -1 default makes a missing type map to no directory and fail.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String directory = directoryFor(type);
        // With an unknown type, fail still broadcasts ACTION_ERROR but shows no toast, because
        // soundName returns null.
        if (item == null || directory == null) {
            fail(type);
            return;
        }
        try {
            String name = fileName(item);
            // An empty or missing title falls back to the file name, used in the store entry and
            // the toast.
            String title = item.title != null && item.title.length() > 0 ? item.title : name;
            Uri uri = null;
            // A null from the store route (insert refused or write failed) sends the request down
            // the file route.
            if (Build.VERSION.SDK_INT >= 29) {
                uri = storeInMediaStore(item, folder, directory, name, title, type);
            }
            if (uri == null) {
                uri = storeFile(item, folder, directory, name, title, type);
            }
            setDefault(type, uri);
            Intent done = new Intent(ACTION_RINGTONE_SET);
            done.putExtra(EXTRA_RINGTONE_TYPE, type);
            done.putExtra(EXTRA_URI, uri.toString());
            done.setPackage(getPackageName());
            sendBroadcast(done);
            toast(getString(R.string.sound_set, title, soundName(type)));
        } catch (IOException | RuntimeException e) {
            // Any IO or runtime failure in either route, or while setting the default, ends as a
            // failure broadcast.
            e.printStackTrace();
            fail(type);
        }
    }

    private void fail(int type)
    {
        Intent error = new Intent(ACTION_ERROR);
        error.putExtra(EXTRA_RINGTONE_TYPE, type);
        error.setPackage(getPackageName());
        sendBroadcast(error);
        String name = soundName(type);
        if (name != null) {
            toast(getString(R.string.unable_to_set_sound, name));
        }
    }

    private void toast(final String message)
    {
        // Toasts need a looper thread, which the worker thread lacks; the application context is
        // used because the service may stop before the post runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static ContentValues describe(String name, String title, int type)
    {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // Exactly one of the three flags is true, matching the requested kind, and IS_MUSIC is
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * Android 10 and later (scoped storage): inserts the sound into MediaStore.Audio.Media under the public
     * folder of its kind and writes it through the store. Null when that fails (then the file way is tried).
     */
    private Uri storeInMediaStore(AudioItem item, String folder, String directory, String name, String title, int type)
    {
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Stored relative paths end in a slash, so the selection below matches "Ringtones/" rather
        // than "Ringtones".
        String relativePath = directory + "/";
        // an older copy of the same sound
        deleteEntries(table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[] { name, relativePath });
        ContentValues values = describe(name, title, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // IS_PENDING 1 hides the entry from other apps until the bytes are written; it is set back
        // to 0 after the copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri;
        try {
            uri = resolver.insert(table, values);
        } catch (RuntimeException e) {
            // A refused insert returns null so the file route can try.
            return null;
        }
        if (uri == null) {
            return null;
        }
        try {
            OutputStream out = resolver.openOutputStream(uri, "w");
            if (out == null) {
                // A null stream is treated like a write error, so the pending entry is removed
                // below.
                throw new IOException("Cannot write " + uri);
            }
            copyTrack(item, folder, out);
            ContentValues ready = new ContentValues();
            ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, ready, null, null);
            return uri;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // The half-written entry is deleted so no empty sound stays in the store.
            try {
                resolver.delete(uri, null, null);
            } catch (RuntimeException ignored) {
                // nothing left to undo
            }
            return null;
        }
    }

    /**
     * Copies the sound into the public folder of its kind (replacing an older copy) and registers the file in
     * MediaStore.Audio.Media; its content Uri, or its file Uri when the store takes no entry.
     */
    private Uri storeFile(AudioItem item, String folder, String directory, String name, String title, int type)
            throws IOException
    {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Creates the public folder when missing; a path that is not, and cannot become, a
        // directory aborts the request.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new IOException("No folder for " + directory);
        }
        File file = new File(dir, name);
        // Writing to a .part file first keeps an older copy in place until the new bytes are
        // complete, e.g. ring.mp3 is replaced only after ring.mp3.part is finished.
        File part = new File(dir, name + ".part");
        try {
            copyTrack(item, folder, new FileOutputStream(part));
            if (file.exists() && !file.delete()) {
                throw new IOException("Cannot replace " + file);
            }
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            // Removes a leftover .part after any failure; after a successful rename it no longer
            // exists.
            if (part.exists()) {
                part.delete();
            }
        }
        String path = file.getAbsolutePath();
        ContentValues values = describe(name, title, type);
        // DATA carries the absolute file path, which the older-registration lookup below also
        // matches on.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // an older registration of the same file
        deleteEntries(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = null;
        try {
            uri = resolver.insert(table, values);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // With no store entry, the plain file Uri becomes the default.
        return uri != null ? uri : Uri.fromFile(file);
    }

    /** Removes the entries of the table that match the selection (those this app may remove). */
    private void deleteEntries(Uri table, String selection, String[] args)
    {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = null;
        try {
            // Only _ID is fetched; each row is deleted by its own content Uri, so one refused
            // delete does not stop the rest.
            cursor = resolver.query(table, new String[] { BaseColumns._ID }, selection, args, null);
            while (cursor != null && cursor.moveToNext()) {
                try {
                    resolver.delete(ContentUris.withAppendedId(table, cursor.getLong(0)), null, null);
                } catch (RuntimeException e) {
                    // not ours to remove
                }
            }
        } catch (RuntimeException e) {
            // the store cannot be searched
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The track's bytes: an asset (under the playlist's folder), an http(s) URL, a content Uri or a file. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        String uri = item.uri != null ? item.uri.trim() : "";
        String lower = uri.toLowerCase(Locale.US);
        if (item.isAsset()) {
            // The folder is joined to the uri, e.g. folder "sounds" and uri "a.mp3" give
            // "sounds/a.mp3"; with no folder the uri is used alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
        }
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            // getResponseCode sends the request; any status but 200, after redirects are followed,
            // fails the copy.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + uri);
            }
            return connection.getInputStream();
        }
        InputStream in;
        if (lower.startsWith("content:")) {
            in = getContentResolver().openInputStream(Uri.parse(uri));
        } else if (lower.startsWith("file:")) {
            in = new FileInputStream(Uri.parse(uri).getPath());
        } else {
            in = new FileInputStream(uri);
        }
        // openInputStream on a content Uri can return null; the check treats that like any open
        // failure.
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    /** Copies the track's bytes to out and closes it. */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException
    {
        InputStream in;
        // If the source cannot be opened, the output is closed here, because copy, which otherwise
        // closes it, is never reached.
        try {
            in = openTrack(item, folder);
        } catch (IOException | RuntimeException e) {
            closeQuietly(out);
            throw e;
        }
        copy(in, out);
    }

    /** Copies in to out and closes both. */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try {
            byte[] buffer = new byte[16 * 1024];
            int n;
            // Reads in 16 KiB chunks until read returns -1 at end of stream.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Closed inside the try so an error while flushing on close propagates as an
            // IOException instead of being swallowed by closeQuietly.
            out.close();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private void setDefault(int type, Uri uri)
    {
        // This writes the system setting; the read-back below checks whether it took effect.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            // The platform skips a sound whose MIME type the resolver cannot tell: write the setting itself
            Settings.System.putString(getContentResolver(), settingFor(type), uri.toString());
        }
    }

    private static void closeQuietly(java.io.Closeable c)
    {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its public folder; null rejects any other value, including
     * the -1 default.
     */
    private static String directoryFor(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Reached only after directoryFor accepted the type, so the default branch stands for
     * TYPE_RINGTONE.
     */
    private static String settingFor(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Settings.System.NOTIFICATION_SOUND;
            case RingtoneManager.TYPE_ALARM:
                return Settings.System.ALARM_ALERT;
            default:
                return Settings.System.RINGTONE;
        }
    }

    /**
     * Null for an unknown type, which fail uses to skip its toast.
     */
    private String soundName(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return null;
        }
    }

    /** A safe file name from the last segment of the track's uri (or its title). */
    private static String fileName(AudioItem item)
    {
        String name = item.uri != null ? item.uri : "";
        if (!item.isAsset()) {
            // For URLs and files only the decoded last path segment is kept, e.g. a uri ending in
            // /a/b%20c.mp3 gives "b c.mp3".
            String segment = Uri.parse(name).getLastPathSegment();
            name = segment != null ? segment : "";
        }
        // Asset uris may contain folders; only the part after the last slash is kept.
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        // Any character outside letters, digits, dot, underscore, hyphen and space becomes an
        // underscore, e.g. "adzan#1.mp3" becomes "adzan_1.mp3".
        name = name.replaceAll("[^A-Za-z0-9._\\- ]", "_").trim();
        // A blank or dot-leading name such as ".mp3" gets the cleaned title, or "sound", in front,
        // e.g. "sound.mp3".
        if (name.length() == 0 || name.startsWith(".")) {
            String title = item.title != null ? item.title.replaceAll("[^A-Za-z0-9._\\- ]", "_").trim() : "";
            name = (title.length() > 0 ? title : "sound") + name;
        }
        // No dot after the first character means no extension, so "alarm" becomes "alarm.mp3".
        if (name.lastIndexOf('.') <= 0) {
            name = name + ".mp3";
        }
        return name;
    }

    private static String mimeType(String fileName)
    {
        // Takes the lowercased text after the last dot; anything unrecognised is treated as
        // audio/mpeg, matching the .mp3 fallback in fileName.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "ogg":
            case "oga":
                return "audio/ogg";
            case "m4a":
            case "mp4":
            case "aac":
                return "audio/mp4";
            case "wav":
                return "audio/x-wav";
            case "flac":
                return "audio/flac";
            case "amr":
                return "audio/amr";
            case "mid":
            case "midi":
                return "audio/midi";
            default:
                return "audio/mpeg";
        }
    }
}
