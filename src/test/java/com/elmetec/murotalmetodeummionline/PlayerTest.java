/*
 * Drives the audio player through the screen the way a user would, with a real AudioService bound
 * and the media player faked so every track lasts 3000 ms. Each helper ends with Host.pump, so the
 * checks that follow run after the action has taken effect. The shared MediaInfo is mutable: a
 * test that changes it, like the error test, has to do so before the screen starts. The media info
 * provider also records every data source the player opens, so a test can check which source was
 * opened last, a file or a URL.
 */
package com.elmetec.murotalmetodeummionline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player through the screen's rows, buttons and menu, with the real AudioService bound and
 * the host's media player (every track 3 s long).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String EXTRA = "com.elmetec.murotalmetodeummionline.extra.";
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * Duration 3000 ms and no preparation delay, so each track is ready at once and completes
     * after exactly 3000 ms of elapsed looper time.
     */
    private MediaInfo info = new MediaInfo(3000, 0);
    private Audio625027 activity;
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source the player opens is appended here, in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return info;
        });
        service = Host.service(AudioService.class);
    }

    private void startScreen() {
        activity = Host.startScreen();
    }

    /**
     * The list is measured and laid out first because a RecyclerView creates no view holders until
     * layout, and the holder lookup would then return null. The position is zero-based, so row 1
     * is "Track 2".
     */
    private void tapRow(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.pump();
    }

    /**
     * Advances the main looper's clock, which runs the progress updates, blinking and completions
     * that fall due within the given time.
     */
    private void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fails unless the service is playing, then returns the title the controls show.
     */
    private String playing() {
        assertTrue(service.isPlaying());
        return text(R.id.track_title);
    }

    /**
     * Play and pause take turns: while playing, only pause is visible, and when not playing, only
     * play is.
     */
    private void assertButtons(boolean playing) {
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsShowIt() {
        startScreen();
        tapRow(1);

        assertEquals("Track 2", playing());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertButtons(true);
        // The total is the 3000 ms duration shown as m:ss, and the seek bar's maximum is that
        // duration in milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        elapse(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTimeAndPlayResumes() {
        startScreen();
        tapRow(0);
        elapse(1000);
        click(R.id.pause);

        // While paused, the current time blinks every 500 ms: it is hidden after one half-period
        // and shown again after the next.
        assertTrue(service.isPaused());
        assertButtons(false);
        View time = activity.findViewById(R.id.time_current);
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        int position = service.getPosition();

        click(R.id.play);
        assertEquals("Track 1", playing());
        // One second had elapsed before the pause, so the kept position is at least 1000, and
        // resuming must not move it back.
        assertTrue(service.getPosition() >= position && position >= 1000);
        assertButtons(true);
        // 1500 ms is an odd number of 500 ms half-periods, so a blink still running after resume
        // would leave the time hidden.
        elapse(1500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPreviousMoveTheSelectionOrThePlayback() {
        startScreen();
        // With nothing playing, next only moves the playlist's current index and loads no track.
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertFalse(service.hasTrack());

        tapRow(1);
        // Once a track is playing, next and previous switch playback: from Track 2, next gives
        // Track 3, and two previous steps give Track 1 at index 0.
        click(R.id.next);
        assertEquals("Track 3", playing());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Track 1", playing());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void repeatAndShuffleDecideWhatFollowsACompletedTrack() {
        startScreen();
        tapRow(2);
        // With repeat off, completing the last track stops playback and no track stays loaded.
        elapse(3000);
        assertFalse(service.hasTrack());

        // Each click on the repeat indicator steps the mode. The first step, ONE_TRACK, restarts
        // Track 3 from the beginning when it completes.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(2);
        elapse(3000);
        assertEquals("Track 3", playing());
        assertTrue(service.getPosition() < 1000);

        // The second step wraps around: Track 3 completing is followed by Track 1.
        click(R.id.indicator_repeat);
        elapse(3000);
        assertEquals("Track 1", playing());

        // The third step turns repeat back OFF, and Track 1 completing is still followed by Track
        // 2.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        elapse(3000);
        assertEquals("Track 2", playing());

        menu(R.id.repeat_mode_all);
        click(R.id.indicator_shuffle);
        Playlist list = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // With shuffle on, each completion plays the next item of shuffledItems, wrapping at 3.
        // For example, a current item at shuffled index 2 gives (2 + 1) % 3 = 0.
        for (int i = 0; i < 3; i++) {
            int next = (list.shuffledItems.indexOf(service.getCurrentItem()) + 1) % 3;
            elapse(3000);
            assertEquals(list.shuffledItems.get(next).title, playing());
        }
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        startScreen();
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 2000 ms; the service, the bar and
        // the "0:02" label all have to follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        Host.pump();

        assertEquals(2000, service.getPosition());
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void stopFromTheMenu() {
        startScreen();
        tapRow(0);
        menu(R.id.stop);

        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        // After a stop, the service reports position -1, while the screen resets its time to
        // "0:00" and clears the title.
        assertEquals(-1, service.getPosition());
        assertButtons(false);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shareFromTheMenuNamesThePlayingTrack() {
        startScreen();
        tapRow(1);
        menu(R.id.share);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aMediaErrorStopsThePlayerAndShowsTheMessage() {
        // Schedules a failure 1000 ms into playback on the shared info before anything plays, so
        // the elapse below reaches it.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        startScreen();
        tapRow(0);
        elapse(1000);

        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertButtons(false);
        assertEquals("Unable to play Track 1", text(R.id.track_title));
    }

    /**
     * A finished download's PLAY for a playlist the service doesn't hold: the load intent goes
     * out, only that playlist starts when the manager hands it over, and the downloaded track
     * plays from its file while the others stream from their URLs.
     */
    @Test
    public void aDownloadsPlayWaitsForItsPlaylistAndPlaysTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String a = "http://localhost/files/a.wav";
        String b = "http://localhost/files/b.wav";
        // Marks b as cached under a file name and creates that file at the cache's path, so the
        // service can find a local copy of b but not of a.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setCached(b, true);
        cache.setFileName(b, "b.wav");
        File file = new File(cache.getPath(b));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Cleared again after the handover below, so this cache registration does not carry into
        // other tests.
        AudioCacheService.registerCache("audio_cache.dat", cache);

        // The two playlists hold the same URIs; only "mine" has the screen's class name as owner,
        // which the play intent names as its playlist id.
        Playlist other = playlist("Other", a, b);
        Playlist mine = playlist(Audio625027.class.getName(), a, b);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", mine.ownerName);
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, new Intent("LOAD", null, app, Audio625027_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE));
        // The service does not hold the requested playlist, so it fires the load intent and waits:
        // it neither prepares nor plays yet.
        service.onStartCommand(play, 0, 1);
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        assertFalse(service.isPreparing() || service.isPlaying());

        // Hands both playlists over from another thread, with the wrong one first. Idling the main
        // looper then runs whatever the service posted in response.
        Thread manager = new Thread(() -> {
            AudioService.onPlaylistLoaded(other);
            AudioService.onPlaylistLoaded(mine);
        });
        manager.start();
        manager.join();
        shadowOf(Looper.getMainLooper()).idle();
        AudioCacheService.registerCache("audio_cache.dat", null);

        assertSame(mine, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(1, mine.getCurrentIndex());
        // Track index 1 is b, which is cached, so the last source opened is the local file and the
        // service is not streaming.
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
        assertFalse(service.isStreaming());

        // Next moves to a, which has no cached copy, so its URL is opened and the service streams.
        service.onStartCommand(new Intent(service.getNextAction()), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(a), sources.get(sources.size() - 1));
        assertTrue(service.isStreaming());
    }

    /**
     * Builds an unexpanded playlist of two URL tracks titled "A" and "B" with empty descriptions,
     * owned by the given name.
     */
    private static Playlist playlist(String owner, String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", null);
        expander.ownerName = owner;
        String[] types = {"URL", "URL"};
        return expander.withTracks(uris, new String[]{"A", "B"}, new String[]{"", ""}, types).build();
    }
}
