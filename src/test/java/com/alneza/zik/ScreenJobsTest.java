/*
 * Runs every job of each of sixteen audio screens, opening each one from its row in HomeActivity.
 * The jobs are listing the playlist, playback controls, shuffle and repeat, sharing, track info,
 * setting sounds through the permission flow, podcast expansion and rotation. Robolectric does not
 * run started services by themselves, so pump() drains them. It gives AudioService intents to the
 * one real service and creates the screen's playlist manager on first use, calling its
 * onHandleIntent. Intents for any other service are recorded in started. open() always closes the
 * previous screen first. ShadowArrays.arrays is static, so setUp clears it.
 */
package com.alneza.zik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Every job of an audio screen, run through the screen as the home screen opens it, with the real
 * AudioService and playlist manager. The shipped arrays hold assets; url, stream and podcast tracks
 * come from ShadowArrays and a server on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenJobsTest.ShadowArrays.class)
public class ScreenJobsTest {

    /** Each screen and its row on the home screen; a later screen adds its line here. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The number is the position clicked in HomeActivity's list, and open() checks that it
        // starts the named screen.
        return Arrays.asList(new Object[][] {
                {"Audio629004", 0},
                {"Audio629005", 1},
                {"Audio629006", 2},
                {"Audio629007", 3},
                {"Audio629008", 4},
                {"Audio629009", 5},
                {"Audio629010", 6},
                {"Audio629011", 7},
                {"Audio629012", 8},
                {"Audio629013", 9},
                {"Audio629014", 10},
                {"Audio629015", 11},
                {"Audio629016", 12},
                {"Audio629017", 13},
                {"Audio629018", 14},
                {"Audio629019", 15},
        });
    }

    /**
     * The enclosure URLs are relative paths. The podcast test only checks the titles One and Two.
     */
    private static final String FEED = "<rss><channel><item><title>One</title><enclosure url='/1.mp3'/></item>"
            + "<item><title>Two</title><enclosure url='/2.mp3'/></item></channel></rss>";
    private final String name;
    private final int row;
    /** The intents of services other than AudioService and the manager, and the manager's actions. */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Holds the last dot-separated part of each manager action, in the order pump handled them.
     */
    private final List<String> managerActions = new ArrayList<>();
    private AudioService audio;
    /**
     * Built on the first manager intent and reused for the rest of the test, across reopened
     * screens.
     */
    private Service manager;
    private HttpServer server;
    private String base;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenJobsTest(String name, int row) {
        this.name = name;
        this.row = row;
    }

    @Before
    public void setUp() throws Exception {
        // Tracks set by an earlier test would otherwise replace this screen's shipped arrays.
        ShadowArrays.arrays.clear();
        // Each AsyncTask's work then runs at once on the calling thread, so a pump sees its
        // result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 5000 ms duration, hence the "0:05" total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // To the metadata retriever every asset file descriptor is the data source "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Binding to AudioService hands over this instance's binder, so the screen and the test
        // drive the same service.
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audio.onBind(null));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" answers every path. Only /feed gets the RSS, and any other path gets
        // the status page.
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/feed") ? FEED
                    : "<html><body>12,1,30,100,9,128,Jazz</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The screen is closed before the server stops.
        close();
        server.stop(0);
    }

    @Test
    public void listsItsPlaylistAndMarksTheCurrentTrack() throws Exception {
        open(-1);
        // There is one row per entry of the title array.
        assertEquals(titles().length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles()[1], text(row(1), R.id.title));
        // The current index starts at 0, so only row 0 is activated.
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
    }

    @Test
    public void playbackControlsFollowTheService() throws Exception {
        open(-1);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(titles()[0], text(screen, R.id.track_title));
        // While playing, play is gone and pause is shown.
        assertEquals("GONE VISIBLE", visibility(R.id.play) + " " + visibility(R.id.pause));
        assertNotNull(((ImageView) row(0).findViewById(R.id.state_icon)).getDrawable());
        // Advancing the clock by 1 s moves the shadow player and the screen's timer, so the
        // current time reads 0:01.
        idle(1000);
        assertEquals("0:01 0:05", text(screen, R.id.time_current) + " " + text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(1, seekBar.getProgress() / 1000);
        // fromUser true acts as a user drag to 3000 ms. The pump then delivers the seek to the
        // service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        pump();
        assertEquals(3000, audio.getCurrentPosition());
        assertEquals("0:03", text(screen, R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("VISIBLE GONE", visibility(R.id.play) + " " + visibility(R.id.pause));
        // While paused, the current time blinks: hidden after 500 ms and shown again after another
        // 500 ms.
        idle(500);
        assertEquals("INVISIBLE", visibility(R.id.time_current));
        idle(500);
        assertEquals("VISIBLE", visibility(R.id.time_current));

        click(R.id.next);
        assertEquals(titles()[1], text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals(titles()[0], text(screen, R.id.track_title));
        // Tapping a row plays that track, and the row becomes the activated one.
        row(1).performClick();
        pump();
        assertEquals(titles()[1], text(screen, R.id.track_title));
        assertTrue(row(1).isActivated());
    }

    @Test
    public void shuffleAndRepeatAreToldAndKept() throws Exception {
        open(-1);
        // The screen keeps its modes in this preferences file, under the keys PLAYLIST_MODE and
        // REPEAT_MODE.
        SharedPreferences prefs = screen.getSharedPreferences("com.alneza.zik.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // Each tap on the repeat indicator moves the mode from one track to all tracks to off, as
        // the toasts show.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals("SHUFFLE ONE_TRACK", prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", null));
        Menu menu = toolbar().getMenu();
        // Preparing the menu must check the items that match the modes just chosen.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_single).isChecked());
        // With no playlist in the service, the reopened screen builds a new one, whose modes can
        // only come from the saved preferences.
        audio.setPlaylist(null);
        open(-1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        open(-1);
        menu(R.id.share);
        // The menu shares the current track, while a row's context menu shares that row's track.
        assertEquals(screen.getString(R.string.listening_to, titles()[0]), sharedText());
        context(1, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, titles()[1]), sharedText());
    }

    @Test
    public void showsTrackInfoOfAnAssetAUrlAndAStream() throws Exception {
        // Every asset descriptor reads as the source "asset", so this artist applies to any asset
        // track.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Disc");
        open(-1);
        assertEquals(titles()[0] + "|Band||", info(0));
        // The screen now gets a URL track and a stream track. The stream's path is not /feed, so
        // it reads the status page.
        ShadowArrays.set(name, base + "/song.mp3", "url", "Song", base + "/;stream.mp3", "stream", "Radio");
        audio.setPlaylist(null);
        open(-1);
        // The URL track has an album but no artist, and shows no stream status.
        assertEquals("Song||Disc|", info(0));
        String stream = info(1);
        // For the stream, the status page's genre is added to the title after a blank line, and
        // the status field begins with the online state and listener counts.
        assertTrue(stream, stream.startsWith("Radio\n\nJazz|||Status: online\nListeners: 12 (9 unique)\n"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionChecks() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings permission is refused, so the screen must send the user to the system
        // settings first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.alneza.zik", AppOpsManager.MODE_ERRORED);
        open(-1);
        context(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        // The screen asks for the settings screen with a result, which the test answers below once
        // the permission is allowed.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.alneza.zik", AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // On that result, the screen asks for external storage next.
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // The grant is delivered with the request code the screen used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        // With both permissions held, the later sound choices open no dialog. The test expects
        // type 1 for the ringtone item, 2 for notification and 4 for alarm.
        assertEquals("1 " + titles()[0], soundSet());
        context(1, R.string.audio_context_menu_notification_sound);
        assertEquals("2 " + titles()[1], soundSet());
        context(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("4 " + titles()[1], soundSet());
    }

    @Test
    public void expandsAPodcastSavesItAndLoadsItAgain() throws Exception {
        ShadowArrays.set(name, base + "/feed", "podcast", "Feed");
        open(-1);
        // No saved file exists yet, so LOAD comes first and is followed by EXPAND.
        assertEquals("LOAD EXPAND", String.join(" ", managerActions));
        assertEquals("Two", text(row(1), R.id.title));
        // The expanded playlist is on disk even though the manager saw no SAVE action.
        assertTrue(screen.getFileStreamPath(name + "_playlist.json").exists());
        MenuItem refresh = toolbar().getMenu().findItem(R.id.refresh);
        // While refresh works, its action view stays expanded. Pumping the services finishes the
        // work and collapses it.
        toolbar().getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        // With the service's playlist cleared, reopening finds the saved file, so it loads and
        // does not expand again.
        audio.setPlaylist(null);
        managerActions.clear();
        open(-1);
        assertTrue(managerActions.contains("LOAD") && !managerActions.contains("EXPAND"));
        assertEquals("One", text(row(0), R.id.title));
    }

    @Test
    public void goesToCurrentTrackAutoPlaysKeepsStateOnRotationStopsAndGoesUp() throws Exception {
        // AutoPlayTrack 1 starts the second track as soon as the screen opens.
        open(1);
        assertEquals(titles()[1], audio.getNowPlayingText());
        idle(2000);
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Track info is opened for row 0 before the rotation, so dialog 2 is showing when the
        // screen is recreated.
        context(0, R.string.audio_context_menu_track_info);
        // recreate stands for a rotation. The activity is a new instance, so screen is taken
        // again.
        controller.recreate();
        screen = controller.get();
        pump();
        assertEquals(titles()[1], text(screen, R.id.track_title));
        // Playback went on through the rotation: after 2000 ms the position is 2 s.
        assertEquals(2, audio.getCurrentPosition() / 1000);
        // Android shows the saved dialog 2 again by itself; Robolectric keeps no managed dialogs.
        screen.showDialog(2);
        // The restored dialog still shows row 0, not the track that is playing.
        assertEquals(titles()[0], text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertTrue(row(1).isActivated());
        assertEquals("VISIBLE", visibility(R.id.pause));
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("VISIBLE", visibility(R.id.play));

        // Clicks every ImageButton in the toolbar. The screen must then start HomeActivity and
        // finish.
        for (int i = 0; i < toolbar().getChildCount(); i++) {
            if (toolbar().getChildAt(i) instanceof ImageButton) {
                toolbar().getChildAt(i).performClick();   // the Up arrow
            }
        }
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Leaves the screen. Its receivers must go: LocalBroadcastManager is a static that outlives a
     * test, and a screen left registered would answer the next tests' broadcasts.
     */
    private void close() {
        if (controller != null) {
            // pause, stop and destroy run the screen's teardown, which unregisters its receivers.
            controller.pause().stop().destroy();
        }
    }

    /** Opens the screen as a tap on its row of the home screen does, after leaving the last one. */
    private void open(int autoPlayTrack) throws Exception {
        // The home screen is set up fresh each time, and its row click yields the intent that the
        // real app would start.
        close();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(home.getListView()).performItemClick(row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("com.alneza.zik." + name, intent.getComponent().getClassName());
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        // setup() takes the screen through create, start and resume. The pump afterwards handles
        // the service intents it started.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        screen = controller.get();
        pump();
    }

    /** Runs the main looper and hands each started service intent to its service. */
    private void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The looper idles after each intent, because handling one can post work or start further
        // services.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;
                shadowOf(Looper.getMainLooper()).idle()) {
            Class<?> service = Class.forName(i.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.onStartCommand(i, 0, 1);
            } else if (service.getSimpleName().equals(name + "_PlaylistManager")) {
                if (manager == null) {
                    // The service's onCreate runs once, and later intents reuse this instance.
                    manager = Robolectric.buildService(service.asSubclass(Service.class)).create().get();
                }
                // For example, an action ending in ".LOAD" is recorded as "LOAD".
                managerActions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
                // onHandleIntent is not public, so it is found by reflection and made accessible.
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, i);
            } else {
                started.add(i);
            }
        }
    }

    private void idle(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String[] titles() {
        // The arrays are read through the screen's resources, so tracks set with ShadowArrays are
        // what the test compares against.
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name + "_track_titles", "array", "com.alneza.zik"));
    }

    private View row(int position) {
        // This returns a child index, which equals the adapter position only while the list starts
        // at its first row.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String visibility(int id) {
        int v = screen.findViewById(id).getVisibility();
        // Any value other than VISIBLE or GONE is reported as INVISIBLE.
        return v == View.VISIBLE ? "VISIBLE" : v == View.GONE ? "GONE" : "INVISIBLE";
    }

    /** The text of a view in a row, the screen or a dialog; "" when the view is hidden. */
    private static String text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id)
                : parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((Activity) parent).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    private Toolbar toolbar() {
        return (Toolbar) screen.findViewById(R.id.toolbar);
    }

    /** Picks an options menu item, a submenu's included. */
    private void menu(int id) throws Exception {
        toolbar().getMenu().performIdentifierAction(id, 0);
        pump();
    }

    /** Long-presses a row and picks the context menu item with this title. */
    private void context(int position, int title) throws Exception {
        // The long press must be handled, and the context menu then appears as an AlertDialog
        // whose adapter holds MenuItems.
        assertTrue(row(position).performLongClick());
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their shown title, so the string resource must equal the item's
            // title.
            if (screen.getString(title).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        pump();
    }

    private String sharedText() {
        // The share must be the next activity started, and it must be ACTION_SEND.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A row's track info, after the progress dialog, as "title|artist|album|stream status". */
    private String info(int position) throws Exception {
        // The count taken first limits the progress-dialog check to the dialogs shown by this
        // call.
        int before = ShadowDialog.getShownDialogs().size();
        context(position, R.string.audio_context_menu_track_info);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(shown.subList(before, shown.size()).stream().anyMatch(d -> d instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String info = text(dialog, R.id.title_text) + "|" + text(dialog, R.id.artist_text) + "|"
                + text(dialog, R.id.album_text) + "|" + text(dialog, R.id.shoutcast_text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it, Android on every show.
        screen.removeDialog(2);
        // The fields are joined with "|", and a hidden field is empty, so a missing artist shows
        // as "||".
        return info;
    }

    /** The sound type and track title of the last SetRingtoneService request. */
    private String soundSet() {
        // Taking the entry off the list means the next call checks the next request.
        Intent i = started.remove(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), i.getComponent().getClassName());
        AudioItem item = i.getParcelableExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM");
        // A missing type extra shows as -1.
        return i.getIntExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", -1) + " " + item.title;
    }

    /** Resources in which a test can give a screen its own track arrays. */
    @Implements(Resources.class)
    public static class ShadowArrays extends ShadowResources {
        /**
         * Keyed by resource id. It is static so that set(), called from a test, reaches the shadow
         * that Robolectric creates.
         */
        static final Map<Integer, String[]> arrays = new HashMap<>();
        @RealObject private Resources real;

        /** Gives the screen these tracks, each as uri, type, title (with an empty description). */
        static void set(String screen, String... tracks) {
            // The tracks come in triples, and integer division drops any trailing partial triple.
            String[][] columns = new String[4][tracks.length / 3];
            for (int i = 0; i < tracks.length / 3; i++) {
                // The input order is uri, type, title, but the columns are files, titles,
                // descriptions and types, so index 2 goes to titles and index 1 to types.
                columns[0][i] = tracks[3 * i];
                columns[1][i] = tracks[3 * i + 2];
                columns[2][i] = "";
                columns[3][i] = tracks[3 * i + 1];
            }
            String[] kinds = {"files", "titles", "descriptions", "types"};
            for (int k = 0; k < 4; k++) {
                // For example, the screen "Audio629004" and the kind "files" give the id of
                // Audio629004_track_files.
                arrays.put(RuntimeEnvironment.getApplication().getResources().getIdentifier(
                        screen + "_track_" + kinds[k], "array", "com.alneza.zik"), columns[k]);
            }
        }

        @Implementation
        protected String[] getStringArray(int id) {
            String[] array = arrays.get(id);
            // Ids without an override use the real getStringArray. @Direct calls the original
            // code, bypassing this shadow, so the call does not loop back here.
            return array != null ? array : reflector(ResourcesReflector.class, real).getStringArray(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            String[] getStringArray(int id);
        }
    }
}
