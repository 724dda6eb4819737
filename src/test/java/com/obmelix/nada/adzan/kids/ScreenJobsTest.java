/*
 * Runs every job test once for each class in MainActivity.SCREENS, with each run named after the
 * class's simple name. setUp opens the screen the way a user would, by tapping its title in the
 * launcher list, and waits until the playlist shows six rows. The helpers tap views, options items
 * and context-menu groups, and then call Host.run so the started services and the main looper act
 * before the asserts. AudioService and AudioCacheService come from Host, so within one test they
 * outlive recreated or rebuilt activities. Host.install clears them when setUp runs again.
 */
package com.obmelix.nada.adzan.kids;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The jobs of every audio screen, each run from the app's start
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest
{
    /**
     * Each row holds the name shown for {0} and the screen class handed to the constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : MainActivity.SCREENS) {
            screens.add(new Object[]{screen.getSimpleName(), screen});
        }
        return screens;
    }

    private final Class<? extends Activity> screenClass;
    /**
     * The controller is kept so tests can pause, stop, destroy or recreate the screen they opened.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenJobsTest(String name, Class<?> screenClass)
    {
        this.screenClass = screenClass.asSubclass(Activity.class);
    }

    /**
     * setUp is also called again in the middle of downloadsPlaysFromCacheAndDeletes, where it
     * installs Host afresh and reopens the screen from the launcher.
     */
    @Before
    public void setUp() throws Exception
    {
        Host.install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        String title = main.getString(main.getResources().getIdentifier(screenClass.getSimpleName() + "_activity_title", "string", main.getPackageName()));
        // Every row whose text equals the screen's title is tapped. If none matches, no activity
        // is queued for the next line.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        // Six rows is the playlist after its m3u entry is expanded. The loading gets up to five
        // seconds of Host.run to finish.
        assertTrue(Host.run(5000, () -> rows() == 6));
    }

    private RecyclerView recycler()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private int rows()
    {
        // This stays at zero until the adapter is set, so the wait in setUp can poll before the
        // list has content.
        return recycler().getAdapter() != null ? recycler().getAdapter().getItemCount() : 0;
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService service()
    {
        return (AudioService) Host.service(AudioService.class.getName());
    }

    /**
     * The 300 ms Host.run after each tap or menu click delivers any startService it caused and
     * lets the looper handle the results.
     */
    private void click(int id)
    {
        screen.findViewById(id).performClick();
        Host.run();
    }

    private void menu(int id)
    {
        shadowOf(screen).clickMenuItem(id);
        Host.run();
    }

    // Opens the row's context menu and picks the item of that group
    private boolean contextMenu(int position, int group)
    {
        // Host.run follows only a successful pick, so false means the row's menu had no item in
        // that group.
        if (pick(position, group)) {
            Host.run();
            return true;
        }
        return false;
    }

    // Picks the item of that group in the row's context menu, leaving what it starts to run later
    private boolean pick(int position, int group)
    {
        // findViewByPosition finds only laid-out rows, so the list is scrolled there and given 100
        // ms before the row is looked up.
        recycler().scrollToPosition(position);
        Host.run(100, () -> false);
        View row = recycler().getLayoutManager().findViewByPosition(position);
        // The menu is built straight from the row, as a long press would, and the first item with
        // a matching group id goes to the activity's onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return true;
            }
        }
        return false;
    }

    private void playRow(int position)
    {
        recycler().scrollToPosition(position);
        Host.run();
        recycler().getLayoutManager().findViewByPosition(position).performClick();
        // A row tap only asks for playback, so this waits up to two seconds for the service to
        // report Playing.
        assertTrue(Host.run(2000, () -> service().getState() == AudioService.PlaybackState.Playing));
    }

    // The toolbar title, the playlist from the screen's arrays (the m3u entry expanded) and the controls
    @Test
    public void opensWithPlaylistAndControls()
    {
        assertEquals(screen.getString(screen.getResources().getIdentifier(screenClass.getSimpleName() + "_activity_title", "string", screen.getPackageName())),
                screen.getTitle().toString());
        View first = recycler().getLayoutManager().findViewByPosition(0);
        assertEquals("Adzan Subuh", ((TextView) first.findViewById(R.id.track_name)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertNotNull(screen.findViewById(R.id.seekbar));
    }

    // A tapped row plays; title, total and current time and the seek bar follow; Play and Pause swap
    @Test
    public void tapPlaysTrack()
    {
        playRow(1);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertTrue(text(R.id.track_title).contains("Adzan Maghrib"));
        // The total time is the length of the track at row 1, formatted as minutes and seconds.
        assertEquals("0:10", text(R.id.time_total));
        // Three seconds of main-looper time must move the seek bar to at least 2000. The current
        // time text must equal TimeFormatter.format of that progress.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 2000);
        assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    private void idle(int millis)
    {
        // This moves the main looper's clock forward by millis, then lets Host deliver the service
        // starts and work that follow.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    private int current()
    {
        return service().getPlaylist().getCurrentIndex();
    }

    // Pause (the current time blinks) and resume, next, previous, seeking and stop
    @Test
    public void pauseResumeSkipSeekAndStop()
    {
        playRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        View time = screen.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        // During a pause the current time blinks. After 600 ms its visibility must differ from the
        // value read before.
        idle(600);
        assertNotEquals(visibility, time.getVisibility());
        click(R.id.play);
        assertTrue(Host.run(2000, () -> service().getState() == AudioService.PlaybackState.Playing));
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals(1, current());
        click(R.id.prev);
        assertEquals(0, current());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag to 5000 would call it. The
        // service position and the 0:05 text must follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        Host.run();
        assertTrue(service().getPosition() >= 5000);
        assertEquals("0:05", text(R.id.time_current));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    // At a track's end the next one follows the repeat and shuffle modes
    @Test
    public void trackEndFollowsModes()
    {
        // Each idle(10500) runs past the end of a 0:10 track. Under the default mode, row 0 ends
        // and row 1 plays, while single repeat keeps row 1.
        playRow(0);
        idle(10500);
        assertEquals(1, current());
        menu(R.id.repeat_mode_single);
        idle(10500);
        assertEquals(1, current());
        menu(R.id.repeat_mode_off);
        // With repeat off, the end of the last row stops playback instead of moving on.
        playRow(5);
        idle(10500);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        // With repeat all and shuffle on, six track ends starting from row 5 must visit all six
        // indices, and playback must still be running afterwards.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        playRow(5);
        java.util.Set<Integer> played = new java.util.HashSet<>();
        for (int i = 0; i < 6; i++) {
            played.add(current());
            idle(10500);
        }
        assertEquals(6, played.size());
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
    }

    // The indicator buttons switch the modes with a toast, and the choice is kept for the next start
    @Test
    public void shuffleAndRepeatAreKept()
    {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The screen is destroyed, and a fresh one is built without the launcher intent, so the
        // checked modes can only come from what was stored.
        controller.pause().stop().destroy();
        Activity again = Robolectric.buildActivity(screenClass).setup().get();
        android.view.Menu options = shadowOf(again).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the items' checked state is current before it
        // is read.
        again.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    // Go to current track brings the playing row into view
    @Test
    public void goesToCurrentTrack()
    {
        playRow(0);
        // Previous on row 0 wraps round to the last row, index 5.
        click(R.id.prev);
        assertEquals(5, current());
        recycler().scrollToPosition(0);
        Host.run();
        menu(R.id.goto_current_track);
        assertNotNull(recycler().getLayoutManager().findViewByPosition(5));
    }

    // Shows the row's track info and returns the dialog's view once it shows that track
    private View trackInfo(int position, String title)
    {
        // Robolectric prepares a managed dialog only when it creates it, where Android prepares it at each showing
        screen.removeDialog(2);
        assertTrue(contextMenu(position, 6));
        // The info loads in the background, and earlier calls leave their dialogs behind. So the
        // wait lasts until the latest dialog is a showing AlertDialog whose title starts with the
        // expected track.
        assertTrue(Host.run(3000, () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text).startsWith(title)));
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String text(View view, int id)
    {
        TextView text = (TextView) view.findViewById(id);
        // Hidden text views count as empty, so a missing tag reads as "".
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    // Track info from the tags of a file, from a live stream's status, and title and description alone
    @Test
    public void showsTrackInfo()
    {
        // Robolectric's retriever returns tags only for a registered data source. This one is
        // keyed by the track's test-server URI and an empty header map.
        String uri = "http://localhost:" + TestServer.PORT + "/audio/adzan_makkah.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new java.util.HashMap<String, String>()), android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muadzin");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new java.util.HashMap<String, String>()), android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        View info = trackInfo(2, "Adzan Makkah");
        assertEquals("Adzan Makkah", text(info, R.id.title_text));
        assertEquals("Muadzin", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("Recorded in Makkah", text(info, R.id.description_text));

        // Row 3 is a live stream. Its title and its listener numbers, 12 and 8, must match what
        // TestServer serves as that stream's status.
        info = trackInfo(3, "Radio Adzan");
        assertTrue(text(info, R.id.title_text).endsWith("Adzan Makkah, live"));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 8)));

        // Row 0 has no tags, so only the title and description from the screen's arrays are shown.
        info = trackInfo(0, "Adzan Subuh");
        assertEquals("Adzan Subuh", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.artist_text));
        assertEquals("Call to the dawn prayer", text(info, R.id.description_text));
    }

    private Intent nextActivity()
    {
        return shadowOf(screen).getNextStartedActivity();
    }

    // A track becomes the default ringtone, notification or alarm sound, after the storage permission is asked for
    @Test
    public void setsTrackAsSound()
    {
        // The first request for a sound asks for WRITE_EXTERNAL_STORAGE. The grant is set on the
        // shadow app, and the answer is then passed to the screen as the system would pass it.
        assertTrue(contextMenu(0, 2));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The wait lasts until the notification sound is set and a toast has appeared.
        assertTrue(Host.run(3000, () -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null
                && ShadowToast.getTextOfLatestToast() != null));
        assertEquals(screen.getString(R.string.sound_set, "Adzan Subuh", screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(contextMenu(1, 1));
        assertTrue(Host.run(3000, () -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null));
    }

    // A live stream is refused, no ringtone without telephony, and nothing without external storage
    @Test
    public void refusesSoundsItCannotSet()
    {
        // The permission is granted first, so each refusal below comes from the stream, telephony
        // or storage check and not from a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(contextMenu(3, 3));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With PHONE_TYPE_NONE the row's menu has no item in that group, so pick returns false.
        assertFalse(contextMenu(0, 1));
        // With storage unmounted the item is still offered, but it only shows a toast, and no
        // alarm sound is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(contextMenu(0, 3));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    // A track and the playing track are shared as text
    @Test
    public void sharesTrack()
    {
        // Sharing a row starts an ACTION_SEND whose text names that row's track. The share menu
        // item does the same for the playing track.
        assertTrue(contextMenu(2, 4));
        Intent shared = nextActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Adzan Makkah"));
        playRow(1);
        menu(R.id.share);
        assertTrue(nextActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Adzan Maghrib"));
    }

    private String cacheState(int position)
    {
        // The row is scrolled into view and given 50 ms to lay out before its cache_state text is
        // read.
        recycler().scrollToPosition(position);
        Host.run(50, () -> false);
        return ((TextView) recycler().getLayoutManager().findViewByPosition(position).findViewById(R.id.cache_state)).getText().toString();
    }

    private AudioCacheService cache()
    {
        return (AudioCacheService) Host.service(AudioCacheService.class.getName());
    }

    // A remote track is downloaded, played from the cache, kept across a restart and deleted
    @Test
    public void downloadsPlaysFromCacheAndDeletes() throws Exception
    {
        String uri = "http://localhost:" + TestServer.PORT + "/audio/adzan_makkah.mp3";
        // Once the download has finished, the file at the cache service's path for the URI must
        // exist. Playing the row must then not stream.
        assertTrue(contextMenu(2, 12));
        assertTrue(Host.run(5000, () -> cacheState(2).equals("downloaded")));
        java.io.File file = new java.io.File(cache().getPath(uri));
        assertTrue(file.exists());
        playRow(2);
        assertFalse(service().isStreaming());

        // The screen and the cache service are destroyed before setUp installs Host afresh. The
        // row must still read "downloaded", which comes from the file left on disk.
        controller.pause().stop().destroy();
        cache().onDestroy();
        Host.run();
        setUp();
        assertTrue(Host.run(3000, () -> cacheState(2).equals("downloaded")));

        // After the deletion the file is gone, and the row's menu offers the download item again.
        assertTrue(contextMenu(2, 19));
        assertTrue(Host.run(3000, () -> !file.exists()));
        assertTrue(contextMenu(2, 12));
    }

    // The screen is left while a deletion runs: the cache service has ended when the deletion reports back
    @Test
    public void deletionEndsAfterTheScreenIsLeft() throws Exception
    {
        assertTrue(contextMenu(2, 12));
        assertTrue(Host.run(5000, () -> cacheState(2).equals("downloaded")));
        java.io.File file = new java.io.File(cache().getPath("http://localhost:" + TestServer.PORT + "/audio/adzan_makkah.mp3"));
        // pick leaves the deletion queued, so the screen and the cache service are destroyed
        // before it runs. The file must still go away, and the final Host.run lets any late report
        // back from the deletion run after the service has ended.
        assertTrue(pick(2, 19));
        controller.pause().stop().destroy();
        cache().onDestroy();
        assertTrue(Host.run(3000, () -> !file.exists()));
        Host.run();
    }

    // A running download (the server sends adzan_isya slowly) is cancelled
    @Test
    public void cancelsDownload()
    {
        assertTrue(contextMenu(4, 12));
        // The row must first read "downloading" and then, after the cancel item, "cancelled".
        assertTrue(Host.run(3000, () -> cacheState(4).equals("downloading")));
        assertTrue(contextMenu(4, 13));
        assertTrue(Host.run(3000, () -> cacheState(4).equals("cancelled")));
    }

    // Refresh expands the playlist again, showing its progress, and saves it
    @Test
    public void refreshesPlaylist()
    {
        // The saved playlist is a file named after the screen class. It is deleted so the
        // refresh's own save can be seen.
        java.io.File saved = screen.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json");
        assertTrue(Host.run(3000, saved::exists));
        saved.delete();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded while the playlist is expanded again. It
        // collapses once the playlist is saved.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(Host.run(5000, () -> saved.exists() && !refresh.isActionViewExpanded()));
        assertEquals(6, rows());
    }

    // A rotation keeps the status text, the list position and the service's playlist
    @Test
    public void keepsStateAcrossRotation()
    {
        playRow(5);
        // Playing row 5 scrolls the list, so the first fully visible row must be above zero. The
        // same row must be on screen after recreate.
        int first = ((android.support.v7.widget.LinearLayoutManager) recycler().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        String status = text(R.id.track_title);
        Playlist playing = service().getPlaylist();
        controller.recreate();
        screen = controller.get();
        assertTrue(Host.run(3000, () -> recycler().getLayoutManager().findViewByPosition(first) != null && first > 0));
        assertEquals(status, text(R.id.track_title));
        // The service outlives the recreated activity, so the playlist must be the same one and
        // must still be playing.
        assertTrue(playing.isSamePlaylist(service().getPlaylist()));
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
    }
}
