package com.elmetec.murotalmetodeummionline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final int TITLE = MediaMetadataRetriever.METADATA_KEY_TITLE;
    private static final int ARTIST = MediaMetadataRetriever.METADATA_KEY_ARTIST;
    private static final int ALBUM = MediaMetadataRetriever.METADATA_KEY_ALBUM;
    private static final int YEAR = MediaMetadataRetriever.METADATA_KEY_YEAR;
    private final StreamServer server = new StreamServer(new File("src/main/assets"));

    @After
    public void tearDown() {
        server.stop();
    }

    /** Saves the screen's playlist file with these tracks (uri, title, type, ...) and opens the screen on it. */
    private static Audio625027 screenWith(String... tracks) throws IOException {
        int n = tracks.length / 3;
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = tracks[3 * i];
            titles[i] = tracks[3 * i + 1];
            types[i] = tracks[3 * i + 2];
            descriptions[i] = "About " + titles[i];
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio625027/playlist_0", null);
        expander.ownerName = Audio625027.class.getName();
        new Playlist.PlaylistStore(expander.withTracks(files, titles, descriptions, types).build())
                .save(RuntimeEnvironment.getApplication(), "Audio625027_playlist.json");
        Audio625027 screen = Host.startScreen();
        assertTrue(Host.await(() -> screen.recyclerView.getAdapter() != null
                && screen.recyclerView.getAdapter().getItemCount() == n, 10000));
        return screen;
    }

    /** Chooses "Track info" in the context menu of the row at position. */
    private static void trackInfo(Audio625027 screen, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
    }

    /** The text of a view of the showing info dialog; "" when the view is hidden, null when no info dialog shows. */
    private static String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.title_text) == null)
            return null;
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Closes the info dialog as the back key does. */
    private static void closeInfo() {
        ShadowDialog.getLatestDialog().cancel();
        Host.pump();
    }

    private static void awaitInfo(String title) {
        assertTrue(Host.await(() -> info(R.id.title_text) != null, 10000));
        assertEquals(title, info(R.id.title_text));
    }

    /**
     * Waits for a second info of the screen. Robolectric's showDialog prepares a dialog only when it creates
     * it, so a re-shown dialog keeps its first text: this reads the fields onPrepareDialog shows.
     */
    private static void awaitInfoAgain(Audio625027 screen, String title, String shoutcast) {
        assertTrue(Host.await(() -> screen.showingTrackInfo, 10000));
        assertEquals(title, screen.trackInfoTitle);
        assertEquals(shoutcast, screen.trackInfoShoutcast);
    }

    /** Gives the asset track1.wav a title, artist, album and year tag. */
    private static void tagAsset() throws IOException {
        // The tag reader is keyed by the asset's offset, as the task opens it through a descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav")) {
            DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, TITLE, "Tagged One");
            ShadowMediaMetadataRetriever.addMetadata(source, ARTIST, "Singer");
            ShadowMediaMetadataRetriever.addMetadata(source, ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, YEAR, "2020");
        }
    }

    @Test
    public void assetTrackInfoComesFromTheFileTags() throws IOException {
        tagAsset();
        Audio625027 screen = Host.startScreen();
        trackInfo(screen, 0);
        awaitInfo("Tagged One");
        assertEquals("Singer", info(R.id.artist_text));
        assertEquals("Tones", info(R.id.album_text));
        assertEquals("2020", info(R.id.year_text));
    }

    @Test
    public void screenRecreatedBeforeItsPlaylistLoadsRestartsThePendingAssetInfo() throws IOException {
        tagAsset();
        Audio625027 screen = screenWith("track1.wav", "One", "ASSET");
        trackInfo(screen, 0);
        Bundle state = new Bundle();
        screen.onSaveInstanceState(state);

        // The new screen's saved playlist is still loading when the system shows the saved progress
        // dialog again (Robolectric keeps no managed dialogs, so the test does the system's part).
        Audio625027 restored = Robolectric.buildActivity(Audio625027.class).setup(state).get();
        restored.showDialog(ReflectionHelpers.getStaticField(Audio625027.class, "PROGRESS_DIALOG"));
        assertTrue(Host.await(() -> restored.showingTrackInfo, 10000));
        assertEquals("Tagged One", restored.trackInfoTitle);
    }

    @Test
    public void urlTrackInfoFromTheTagsOrThePlaylistWhenUnreadable() throws IOException {
        server.start();
        String good = server.url("files/track2.wav"), bad = server.url("files/track3.wav");
        ShadowMediaMetadataRetriever.addMetadata(good, TITLE, "Remote Two");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        Audio625027 screen = screenWith(good, "Two", "URL", bad, "Three", "URL");

        trackInfo(screen, 0);
        awaitInfo("Remote Two");
        closeInfo();

        // An unreadable file shows the playlist's info.
        trackInfo(screen, 1);
        awaitInfoAgain(screen, "Three", "");
        assertEquals("About Three", screen.trackInfoDescription);
    }

    @Test
    public void streamTrackInfoShowsTheStatusPage() throws IOException {
        server.setSongTitle("Song, with a comma");
        server.setBitrate(64);
        server.setMaxListeners(10);
        server.start();
        Audio625027 screen = screenWith(server.url("stream"), "Radio", "STREAM");
        try (InputStream listener = new URL(server.url("stream")).openStream()) {
            assertTrue(listener.read() >= 0);
            trackInfo(screen, 0);
            awaitInfo("Radio\n\nSong, with a comma");
        }
        assertEquals("Status: online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 10\n"
                + "Bitrate: 64 kbps", info(R.id.shoutcast_text));
    }

    @Test
    public void failedStatusPageShowsBasicInfoAndIsSkippedNextTime() throws IOException {
        server.setSongTitle("Song");
        server.setStatusPageBroken(true);
        server.start();
        Audio625027 screen = screenWith(server.url("stream"), "Radio", "STREAM");

        trackInfo(screen, 0);
        awaitInfo("Radio");
        assertEquals("", info(R.id.shoutcast_text));
        assertEquals("About Radio", info(R.id.description_text));
        closeInfo();

        // The page works again, but the stream's failed lookup is not repeated.
        server.setStatusPageBroken(false);
        trackInfo(screen, 0);
        assertNull(screen.infoLoadTask);
        awaitInfoAgain(screen, "Radio", "");
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoadAndOpensNothing() throws IOException {
        try (ServerSocket hanging = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            hanging.setSoTimeout(10000);
            Audio625027 screen = screenWith("http://localhost:" + hanging.getLocalPort() + "/stream", "Radio",
                    "STREAM");
            trackInfo(screen, 0);
            DelayedTask task = screen.infoLoadTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            try (Socket request = hanging.accept()) {
                // The status page is being asked for and has not answered: the user cancels.
                progress.cancel();
                Host.pump();
                assertNull(screen.infoLoadTask);
                assertTrue(task.isCancelled());
                assertFalse(progress.isShowing());
                // The page comes late; it is dropped.
                request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<body>1,1,1,9,1,64,Late</body>"
                        .getBytes(StandardCharsets.US_ASCII));
            }
            assertTrue(Host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));
            assertNull(info(R.id.title_text));
            assertFalse(screen.showingTrackInfo);
        }
    }
}
