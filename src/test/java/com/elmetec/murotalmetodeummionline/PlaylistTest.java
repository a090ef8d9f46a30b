/*
 * Checks the playlist manager by the local broadcasts it sends, which a receiver records in order
 * as short strings. The tests start the screen or the manager service and cover the following
 * paths: a saved JSON playlist that is loaded, a file that is too old, in the future or missing,
 * expansion from the screen's resource arrays, handing a playlist to a waiting AudioService, the
 * refresh progress view, and cancelling queued work. Most tests write the playlist file
 * themselves, stamped a chosen age in the past, before anything reads it.
 */
package com.elmetec.murotalmetodeummionline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Audio625027_playlist.json";
    private static final String PREFIX = "com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.";
    private static final String EXTRA = "com.elmetec.murotalmetodeummionline.PlaylistManager.extra.";
    /**
     * One hour in milliseconds. A file an hour old counts as fresh, while one 25 hours old or an
     * hour in the future is stale.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    /** The manager's broadcasts, as "ACTION" or "ACTION:STATUS". */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager is one for the JVM: earlier tests' screens must not answer here.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The action is cut after PREFIX plus "broadcast.", which is 10 characters long, and any
        // status is appended. For example, PLAYLIST_NOT_LOADED with status STALE is recorded as
        // "PLAYLIST_NOT_LOADED:STALE".
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10)
                        + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    /** Saves the screen's playlist file with one track, "Saved", stamped age ago. */
    private void saveFile(long age) throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio625027/playlist_0", null);
        expander.ownerName = Audio625027.class.getName();
        Playlist.PlaylistStore store = new Playlist.PlaylistStore(expander.withTracks(new String[] {"track2.wav"},
                new String[] {"Saved"}, new String[] {""}, new String[] {"ASSET"}).build());
        store.timestamp = System.currentTimeMillis() - age;
        store.save(app, FILE);
    }

    private Playlist.PlaylistStore loadFile() throws IOException {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, FILE);
        return store;
    }

    /** Waits for the manager's broadcasts (delivered to the screen too), checks them and clears them. */
    private void expect(String... expected) {
        // Waits up to 10 s for enough broadcasts to arrive, then compares the whole list. A
        // broadcast that is extra or out of order fails the test, and clearing the list gives the
        // next call a fresh start.
        Host.await(() -> broadcasts.size() >= expected.length, 10000);
        assertEquals(Arrays.asList(expected), broadcasts);
        broadcasts.clear();
    }

    private static List<String> titles(Audio625027 screen) {
        // Reads the titles from the adapter rather than from the views, so it needs no layout.
        PlaylistAdapter adapter = (PlaylistAdapter) screen.recyclerView.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).title);
        return titles;
    }

    private static MenuItem refreshItem(Audio625027 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void freshFileIsLoadedListedAndSavedOnStop() throws IOException {
        // Saved an hour ago, the file is fresh: the screen loads it and saves it back.
        saveFile(HOUR);
        Audio625027 screen = Host.startScreen();
        expect("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("Saved"), titles(screen));
        assertNotNull(refreshItem(screen));

        // Stopping saves the playlist again.
        assertTrue(app.getFileStreamPath(FILE).delete());
        screen.onStop();
        expect("PLAYLIST_SAVED");
        assertEquals("Saved", loadFile().items.get(0).title);
    }

    @Test
    public void staleFileIsExpandedFromResourcesAndSaved() throws IOException {
        // At 25 hours the file is stale, so the resource arrays are expanded into the three tracks
        // instead, and the file is rewritten with a new stamp.
        saveFile(25 * HOUR);
        Audio625027 screen = Host.startScreen();
        expect("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        List<String> tracks = Arrays.asList("Track 1", "Track 2", "Track 3");
        assertEquals(tracks, titles(screen));
        Playlist.PlaylistStore store = loadFile();
        assertTrue(System.currentTimeMillis() - store.timestamp < HOUR);
        Playlist saved = new Playlist(store, app);
        assertEquals(tracks.get(2), saved.getItem(2).title);
        assertEquals(AudioItem.Type.ASSET, saved.getItem(2).type);
        // The expanded playlist is still the screen's own.
        assertEquals(Audio625027.class.getName(), saved.ownerName);
    }

    @Test
    public void expansionIsHandedToAPlayerWaitingForThePlaylist() {
        // Every track lasts 3000 ms, so the player can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioService player = Host.service(AudioService.class);
        // As the screen seeds it before expanding: the manager holds the list without its tracks.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander("Audio625027/playlist_0", null);
        seed.ownerName = Audio625027.class.getName();
        Audio625027_PlaylistManager.setLoadedPlaylist(seed.build());
        // The expand intent carries the resource ids of the track arrays and an empty file name,
        // and the play intent's load intent is this expansion.
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio625027_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio625027_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio625027_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio625027_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio625027_track_types)
                .putExtra(EXTRA + "FILENAME", "");
        Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.elmetec.murotalmetodeummionline.extra.TRACK_INDEX", 1)
                .putExtra("com.elmetec.murotalmetodeummionline.extra.PLAYLIST_ID", seed.ownerName)
                .putExtra("com.elmetec.murotalmetodeummionline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, expand, PendingIntent.FLAG_IMMUTABLE));
        // The service does not hold the playlist, so it sends the expansion. It starts playing
        // only when the expanded list comes back, at index 1, which is "Track 2".
        app.startService(play);

        expect("PLAYLIST_EXPANDED");
        assertTrue(Host.await(player::isPlaying, 10000));
        assertEquals("Track 2", player.getCurrentItem().title);
    }

    @Test
    public void futureOrMissingFileIsNotLoaded() throws IOException {
        // A stamp an hour ahead of now also counts as stale, and once the file is deleted, the
        // status becomes NOT_FOUND. The same intent is sent both times.
        saveFile(-HOUR);
        Intent load = new Intent(PREFIX + "action.LOAD", null, app, Audio625027_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
        app.startService(load);
        expect("PLAYLIST_NOT_LOADED:STALE");

        assertTrue(app.getFileStreamPath(FILE).delete());
        app.startService(load);
        expect("PLAYLIST_NOT_LOADED:NOT_FOUND");
    }

    @Test
    public void refreshShowsProgressWhileExpanding() throws IOException {
        saveFile(HOUR);
        Audio625027 screen = Host.startScreen();
        expect("PLAYLIST_LOADED", "PLAYLIST_SAVED");

        MenuItem refresh = refreshItem(screen);
        // While an expansion runs, the refresh item's action view is expanded as a progress
        // indicator. It collapses after the expansion and the save.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());

        expect("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, titles(screen).size());
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        // A named pipe holds the manager's load until the test writes the file.
        File file = app.getFileStreamPath(FILE);
        // Needs the host's mkfifo. Opening a FIFO for reading blocks until a writer opens it, so
        // the manager's load stays blocked here.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        Audio625027 screen = Host.startScreen();
        // Two expansions queue behind the load.
        screen.onOptionsItemSelected(refreshItem(screen));
        screen.onOptionsItemSelected(refreshItem(screen));

        // The cancel is sent while the load is still blocked and the two expansions are waiting
        // behind it.
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio625027_PlaylistManager.class));
        Host.pump();
        // The writer unblocks the load with an empty playlist. It is a daemon so that, if nothing
        // ever opens the pipe for reading, the open that blocks cannot keep the JVM alive.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write("{\"timestamp\":0,\"items\":[],\"shuffledItems\":[]}".getBytes("UTF-8"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        writer.setDaemon(true);
        writer.start();

        // Each of the three queued jobs reports its own cancellation, and the stored status is the
        // last one, the cancelled expansion.
        expect("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING", "ERROR:CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio625027_PlaylistManager.readStatus(app));
    }
}
