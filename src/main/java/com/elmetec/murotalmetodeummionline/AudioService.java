package com.elmetec.murotalmetodeummionline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with the platform's MediaPlayer. It is started with the PLAY,
 * PAUSE, STOP, PREV and NEXT actions, bound by the screen, and tells of every change through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.elmetec.murotalmetodeummionline.audio.action.";
    private static final String BROADCAST_PREFIX = "com.elmetec.murotalmetodeummionline.broadcast.";
    private static final String EXTRA_PREFIX = "com.elmetec.murotalmetodeummionline.extra.";

    /**
     * The running instance, for the playlist manager's static callbacks. They run on the manager's
     * worker thread, hence volatile.
     */
    private static volatile AudioService instance;

    /**
     * The track to play when a playlist handed over by the manager starts playing; autoStart
     * says whether it does.
     */
    public int startIndex;
    private boolean autoStart;
    private String pendingPlaylistId;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    private int playerType;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WeakServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);

            if (getPlayAction().equals(action)) {
                int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
                String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.ownerName))) {
                    // Played from a finished download while the service holds another playlist or
                    // none: have the manager load it, and play once it is handed over.
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                    if (loadIntent != null) {
                        pendingPlaylistId = playlistId;
                        startIndex = index;
                        autoStart = true;
                        try {
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            autoStart = false;
                        }
                    }
                } else
                    play(index);
            } else if (getPauseAction().equals(action)) {
                if (state == PlayerState.Playing) {
                    player.pause();
                    setState(PlayerState.Paused);
                }
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPrevAction().equals(action)) {
                if (playlist != null && playlist.moveToPrevious())
                    changeTrack();
            } else if (getNextAction().equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                    changeTrack();
            }
        }

        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on the manager's worker thread: the playlist goes to the running service on the main
     * thread, where it starts playing if a download's PLAY is waiting for it.
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    if (service.autoStart && loaded.ownerName != null &&
                            loaded.ownerName.equals(service.pendingPlaylistId)) {
                        service.autoStart = false;
                        service.setPlaylist(loaded);
                        service.play(service.startIndex);
                    }
                }
            });
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /**
     * True when the current track is played from its URL rather than an asset or a downloaded file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return state != PlayerState.Stopped && currentItem != null;
    }

    public String getTitle() {
        if (currentItem == null || currentItem.title == null)
            return getString(R.string.no_track);
        return currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getPosition() {
        if (state == PlayerState.Playing || state == PlayerState.Paused)
            return player.getCurrentPosition();
        return -1;
    }

    public int getDuration() {
        if (state == PlayerState.Playing || state == PlayerState.Paused)
            return player.getDuration();
        return -1;
    }

    public void seekTo(int position) {
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(position);

            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /**
     * Starts the track at index, or resumes it when it is the paused track. An invalid index means
     * the playlist's current track, or the first.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;

        if (!playlist.isValidIndex(index))
            index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index))
            index = 0;

        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        if (state != PlayerState.Stopped && AudioItem.isSameItem(item, currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }

        startTrack(item);
    }

    /**
     * After PREV or NEXT moved the playlist: the new track plays if a track was playing, else the
     * player stops on the new selection.
     */
    private void changeTrack() {
        if (state == PlayerState.Playing || state == PlayerState.Preparing)
            startTrack(playlist.getCurrentItem());
        else {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
    }

    private void startTrack(AudioItem item) {
        releasePlayer();
        currentItem = item;
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            setSource(item, playlist.folder);
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }

        setState(PlayerState.Preparing);

        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title);
        broadcast(intent);

        player.prepareAsync();
    }

    /**
     * An asset from the app's assets (under the playlist's folder), a downloaded track from its
     * cached file, any other from its URL.
     */
    private void setSource(AudioItem item, String folder) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String assetPath = item.uri;
            if (folder != null && !"".equals(folder))
                assetPath = folder + "/" + assetPath;

            AssetFileDescriptor afd = getAssets().openFd(assetPath);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            return;
        }

        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            if (path != null && new File(path).exists()) {
                player.setDataSource(path);
                return;
            }
        }

        streaming = true;
        player.setDataSource(item.uri);
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops the player and broadcasts ERROR with a message naming the track.
     */
    private void fail() {
        stop();

        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track,
                currentItem != null ? currentItem.title : ""));
        broadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;

        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player)
            return;
        player.start();
        setState(PlayerState.Playing);
    }

    /**
     * The next track follows the playlist's repeat and shuffle modes; with none left the player
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            startTrack(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail();
        return true;
    }
}
