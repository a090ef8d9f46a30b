/*
 * Robolectric tests of AudioCacheService against a local StreamServer that serves a copy of
 * track1.wav. They cover downloads started by intent or from the screen's context menu, refused
 * and cancelled downloads, offline refusal, saving and reloading the cache file, the one-time
 * merge of a screen cache file, and the sync of entries with files on disk. setUp starts the
 * server and resets the static state. It records the short name of each cache broadcast into
 * broadcasts, which await polls while Host delivers started intents to the real services.
 */
package com.elmetec.murotalmetodeummionline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StreamServer;

/**
 * Robolectric supplies the Android framework classes and their shadows for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The cache service's action prefix; its broadcasts add broadcast. after it.
     */
    private static final String CACHE = "com.elmetec.murotalmetodeummionline.AudioCache.";
    private static final String EXTRA = "com.elmetec.murotalmetodeummionline.extra.";
    /**
     * The main cache file name, cleared from the registry in setUp and used by the save, load and
     * merge tests.
     */
    private static final String MAIN = "audio_cache.dat";
    /**
     * Resolved against the working directory; its bytes are the expected content of every
     * completed download.
     */
    private static final File TONE = new File("src/main/assets/track1.wav");

    private Application app;
    private StreamServer server;
    /**
     * Short names of the received cache broadcasts in arrival order, held per test instance.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(app.getCacheDir(), "served");
        folder.mkdirs();
        // The server's files/tone.wav URL serves this copy, as assertDownloaded's byte comparison
        // expects.
        Files.copy(TONE.toPath(), new File(folder, "tone.wav").toPath());
        server = new StreamServer(folder);
        server.start();
        // The registry of cache maps and the broadcast manager are static: they outlive a test, with
        // the earlier tests' services still listening.
        AudioCacheService.registerCache(MAIN, null);
        // Makes the next getInstance call build a manager on this test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"})
            filter.addAction(CACHE + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips CACHE plus broadcast., which is 10 characters, so
                // ...AudioCache.broadcast.SAVED is stored as SAVED.
                broadcasts.add(intent.getAction().substring(CACHE.length() + 10));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops this test's server, and setUp starts a new one for the next test.
        server.stop();
    }

    /**
     * Returns true once the named broadcast is in the list, pumping services meanwhile, and false
     * after 10 seconds. An earlier broadcast of the same name also counts.
     */
    private boolean await(String broadcast) {
        return Host.await(() -> broadcasts.contains(broadcast), 10000);
    }

    /** The screen, listing the saved playlist: a file on the server, then its live stream, both URL tracks. */
    private Audio625027 urlScreen() throws IOException {
        // The playlist the screen loads: the served file, then the stream, both of type URL.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio625027/playlist_0", null);
        expander.ownerName = Audio625027.class.getName();
        // Saved before the screen starts, so the screen finds it when it loads its playlist.
        new Playlist.PlaylistStore(expander.withTracks(new String[] {server.url("files/tone.wav"), server.url("stream")},
                new String[] {"Tone", "Live"}, new String[] {"", ""}, new String[] {"URL", "URL"}).build())
                .save(app, "Audio625027_playlist.json");
        Audio625027 screen = Host.startScreen();
        // Waits until the list shows both tracks, so context-menu positions 0 and 1 exist.
        assertTrue(Host.await(() -> screen.recyclerView.getAdapter() != null && screen.recyclerView.getAdapter().getItemCount() == 2, 10000));
        return screen;
    }

    /**
     * The group id picks the menu action and the item id picks the row. In these tests group 11
     * downloads and plays, 12 downloads, 13 cancels and 19 deletes.
     */
    private static void select(Audio625027 screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /**
     * The live instance Host keeps, the same one whose binder the screen gets.
     */
    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    /**
     * Waits for any DOWNLOADED broadcast, then checks the status, the cached flag and that the
     * stored file is byte-identical to TONE.
     */
    private void assertDownloaded(String uri) throws IOException {
        assertTrue(await("DOWNLOADED"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().cache.getStatus(uri));
        assertTrue(cache().isCached(uri));
        assertArrayEquals(Files.readAllBytes(TONE.toPath()), Files.readAllBytes(new File(cache().getPath(uri)).toPath()));
    }

    @Test
    public void downloadIntentFetchesTheFile() throws IOException {
        String uri = server.url("files/tone.wav");
        // Only the intent is started here; the pumping inside await delivers it to the service.
        app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        assertDownloaded(uri);
    }

    @Test
    public void refusedDownloadsEndInErrorWithoutAFile() {
        AudioCacheService service = cache();
        // A missing file, and an HTML page where audio was asked for.
        for (String uri : new String[] {server.url("files/none.wav"), server.url("7.html")}) {
            // The request is accepted, and the refusal shows later as ERROR status.
            assertTrue(service.download(uri));
            // The path is taken before the failure, so the check below covers the file a download
            // would have written.
            String path = service.getPath(uri);
            assertTrue(Host.await(() -> service.cache.getStatus(uri) == CacheItem.CacheStatus.ERROR, 10000));
            assertFalse(new File(path).exists());
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void screenDownloadsThenDeletesTheFile() throws IOException {
        Audio625027 screen = urlScreen();
        String uri = server.url("files/tone.wav");
        // Downloads row 0, the served file.
        select(screen, 12, 0);
        assertDownloaded(uri);
        File file = new File(cache().getPath(uri));

        // Deletes the same row's download.
        select(screen, 19, 0);
        assertTrue(await("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));
    }

    @Test
    public void screenDownloadsThenPlaysTheFile() throws IOException {
        Audio625027 screen = urlScreen();
        String uri = server.url("files/tone.wav");
        // Downloads row 0 and then plays it.
        select(screen, 11, 0);
        // The player knows only the downloaded file, not the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().getPath(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertDownloaded(uri);
        AudioService player = Host.service(AudioService.class);
        assertTrue(Host.await(player::isPlaying, 10000));
        assertEquals("Tone", player.getCurrentItem().title);
    }

    @Test
    public void screenCancelsARunningDownload() throws IOException {
        Audio625027 screen = urlScreen();
        String uri = server.url("stream");
        // Starts downloading row 1, the stream.
        select(screen, 12, 1);
        assertTrue(Host.await(() -> cache().cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING, 10000));
        File file = new File(cache().getPath(uri));
        // Waits for the partial file so that the cancel has a file to remove.
        assertTrue(Host.await(file::exists, 10000));

        // Cancels the running download on the same row.
        select(screen, 13, 1);
        assertTrue(Host.await(() -> cache().cache.getStatus(uri) == CacheItem.CacheStatus.CANCELLED, 10000));
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));
    }

    @Test
    public void offlineDownloadIsRefused() throws IOException {
        Audio625027 screen = urlScreen();
        // A null active network stands for no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        select(screen, 12, 0);
        // Delivers whatever intents the selection started.
        Host.pump();
        // No entry at all is made for the URI.
        assertFalse(cache().contains(server.url("files/tone.wav")));
        assertFalse(broadcasts.contains("DOWNLOADING"));
        // No download runs, so no ongoing download notification is left behind.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void savedCacheLoadsBack() {
        AudioCacheService service = cache();
        service.setCurrentFile(MAIN, false);
        assertTrue(await("ERROR")); // no file yet
        // A hand-made entry, cached and DOWNLOADED, with no real file behind it.
        service.setCached("u", true);
        service.setStatus("u", CacheItem.CacheStatus.DOWNLOADED);
        // No filename extra is given, so the current file set above is written.
        app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class));
        assertTrue(await("SAVED"));

        // As in a new process: the entries are gone from memory.
        AudioCacheService.registerCache(MAIN, null);
        // A fresh empty map on the same service, so the checks below can pass only through the
        // loaded file.
        service.cache = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", MAIN));
        assertTrue(await("LOADED"));
        assertTrue(service.isCached("u"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.cache.getStatus("u"));
    }

    /**
     * Writes a cache file that holds one DOWNLOADED entry for the given URI.
     */
    private void writeCache(String filename, String uri) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        map.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        map.write(app, filename);
    }

    @Test
    public void startupMergesTheScreensCacheFileOnce() throws IOException {
        // The screen's own cache file, merged into the main map at the first start and then
        // deleted.
        String screenFile = "Audio625027_cache.dat";
        writeCache(MAIN, "main");
        writeCache(screenFile, "old");
        Host.startScreen();
        assertTrue(Host.await(() -> cache().contains("main") && cache().contains("old")
                && !app.getFileStreamPath(screenFile).exists(), 10000));

        // On a second start this file stays and its entry is not merged, which shows the merge
        // runs once.
        writeCache(screenFile, "again");
        Host.startScreen();
        // A short wait that is expected to run out.
        assertFalse(Host.await(() -> cache().contains("again"), 500));
        assertTrue(app.getFileStreamPath(screenFile).exists());
    }

    @Test
    public void cacheSyncFollowsTheFiles() throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        // Marked cached while its file gone.wav is never written, so the sync drops it.
        map.setCached("track1.wav", true);
        map.setFileName("track1.wav", "gone.wav");
        // A downloaded entry whose file is there is kept.
        map.setStatus("track2.wav", CacheItem.CacheStatus.DOWNLOADED);
        map.setFileName("track2.wav", "here.wav");
        // Creates the cache directory so the copy below can land there.
        new File(map.getDirectory()).mkdirs();
        Files.copy(TONE.toPath(), new File(map.getPath("track2.wav")).toPath());
        // Registers the map under MAIN for the service to start from.
        AudioCacheService.registerCache(MAIN, map);

        Host.startScreen();
        assertTrue(Host.await(() -> !cache().isCached("track1.wav") && cache().isCached("track2.wav"), 10000));
    }
}
