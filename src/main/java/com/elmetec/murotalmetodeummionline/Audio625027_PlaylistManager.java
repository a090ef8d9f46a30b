/*
 * Runs playlist work off the main thread as a queued background service: load a playlist file with
 * a freshness check, expand the loaded playlist with tracks from string-array resources, and save
 * a playlist to a file. Requests run one at a time on a worker thread, while a cancel request is
 * acted on at once on the main thread through shared volatile flags. Every step stores its status
 * both in a field and in private shared preferences, so static helpers can ask about progress
 * without a service instance. A static field holds the current playlist across requests, and
 * results go out as local broadcasts whose status extra is read from the current status.
 */
package com.elmetec.murotalmetodeummionline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625027_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
    /**
     * The store or expander currently in use, kept in fields so that onStartCommand and onDestroy,
     * on the main thread, can cancel it while the worker is busy.
     */
    private volatile Playlist.PlaylistStore playlistStore = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set only by a CANCEL request and never cleared, so once it is set, every later request
     * handled by this instance counts as cancelled.
     */
    private volatile boolean canceled = false;
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Static, so one playlist is shared by every instance and caller; a successful load or expand
     * replaces it, and EXPAND and SAVE both read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * @return prefix shared by the actions handled by this service and the
     * broadcasts it sends.
     */
    public static String getActionPrefix() {
        return PlaylistManager_PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age, unlike the one-day
     * default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String path) {

        Intent intent = new Intent(
                PlaylistManager_PREFIX + "action.LOAD", null, context, Audio625027_PlaylistManager.class);
        intent.putExtra(PlaylistManager_EXTRA_PREFIX + "FILENAME", path);
        intent.putExtra(PlaylistManager_EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The status helpers below read the persisted status rather than the instance field, so they
     * work from any context, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper target) {
        return readStatus(target) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper target) {
        PlaylistStatus status = readStatus(target);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper target) {
        PlaylistStatus status = readStatus(target);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /*

    Helpers

     */

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored value must be an exact
     * constant name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper target) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = target.getSharedPreferences(PlaylistManager_PREFERENCES, Context.MODE_PRIVATE);
        boolean ok = preferences != null && preferences.contains(PlaylistManager_STATUS);
        if (ok) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(PlaylistManager_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public Audio625027_PlaylistManager() {

        super("Audio625027_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running save is left alone so that the file write can finish, while a pending or
        // running load is marked cancelled.
        if (this.playlistManagerStatus != PlaylistStatus.SAVING && this.playlistStore != null) {
            if (this.playlistStore.state == Playlist.PlaylistStore.State.PENDING ||
                    this.playlistStore.state == Playlist.PlaylistStore.State.RUNNING) {
                this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }

        if (this.playlistExpander != null) {
            if (this.playlistExpander.state == Playlist.PlaylistExpander.State.PENDING ||
                    this.playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            // LOAD: the status starts as LOADING, loadPlaylist replaces it with FRESH, STALE,
            // NOT_FOUND or ERROR_LOADING, and exactly one of the loaded, not-loaded or error
            // broadcasts follows.
            if ((PlaylistManager_PREFIX + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(PlaylistManager_EXTRA_PREFIX + "FILENAME");
                // Defaults to one day
                final long maxAgeMillis =
                        intent.getLongExtra(PlaylistManager_EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                Playlist result = null;

                // An empty or missing filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    result = loadPlaylist(filename, maxAgeMillis);

                    // A cancel from onStartCommand may arrive while loadPlaylist runs, so the flag
                    // and both workers are checked only after it returns.
                    if (!this.canceled &&
                            ((this.playlistStore == null || !this.playlistStore.isCancelled()) &&
                                    (this.playlistExpander == null || !this.playlistExpander.isCancelled()))) {

                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PlaylistManager_PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = result;
                            broadcast.putExtra(PlaylistManager_EXTRA_PREFIX + "FILENAME", filename);
                            broadcast.putExtra(PlaylistManager_EXTRA_PREFIX + "PLAYLIST_ID", result.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        } else {
                            // The STATUS extra tells listeners why nothing loaded, for example
                            // STALE when the file was older than the max age; if the store ends
                            // FAILED without throwing, no new status is set and LOADING is what
                            // gets sent.
                            Intent playlistNotLoadedBroadcast = new Intent();
                            playlistNotLoadedBroadcast.setAction(PlaylistManager_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedBroadcast.putExtra(PlaylistManager_EXTRA_PREFIX + "STATUS",
                                    this.playlistManagerStatus.name());
                            playlistNotLoadedBroadcast.putExtra(PlaylistManager_EXTRA_PREFIX + "FILENAME", filename);
                            this.broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ((PlaylistManager_PREFIX + "action.EXPAND").equals(action)) {

                /*

                Expands the loaded playlist with the string arrays whose resource ids
                are passed in the intent extras, optionally saving the result afterwards.

                 */

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = loadedPlaylist;
                String expandedPlaylistId = null;
                Playlist result = null;

                if (playlist != null) {

                    expandedPlaylistId = playlist.id;

                    // The four ids default to 0 and are passed straight to getStringArray, so
                    // callers must supply all four as valid string-array resources.
                    final int filesResId = intent.getIntExtra(PlaylistManager_EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(PlaylistManager_EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(PlaylistManager_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(PlaylistManager_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(PlaylistManager_EXTRA_PREFIX + "FILENAME");
                    // Only an empty string turns saving off here; a null filename with the flag
                    // set still reaches savePlaylist, which rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(PlaylistManager_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    if (this.canceled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // The expander starts from the loaded playlist's id and audience and
                            // copies its shared metadata, so the expanded result keeps the same
                            // id.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.audience);
                            if (this.playlistExpander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.playlistExpander.baseUrl = playlist.baseUrl;
                                this.playlistExpander.album = playlist.album;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.query = playlist.query;
                                this.playlistExpander.ownerName = playlist.ownerName;

                                result = this.playlistExpander.withTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a built result: if the expander was cancelled, the
                    // result is thrown away and the loaded playlist stays as it was.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before the
                        // optional save, so playback sees the expanded playlist first.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PlaylistManager_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = result;
                            broadcast.putExtra(PlaylistManager_EXTRA_PREFIX + "PLAYLIST_ID", result.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    // Reached when no playlist has been loaded yet; expandedPlaylistId is still
                    // null, so the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }

            } else if ((PlaylistManager_PREFIX + "action.SAVE").equals(action)) {

                // Saves whatever playlist is loaded now; savePlaylist reports ERROR_SAVING if
                // there is none or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(PlaylistManager_EXTRA_PREFIX + "FILENAME"));

            } else if ((PlaylistManager_PREFIX + "action.CANCEL").equals(action)) {

                //Use action CANCEL with onStartCommand().

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if ((PlaylistManager_PREFIX + "action.CANCEL").equals(action)) {

                this.canceled = true;

                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any store or expander that is
                // still pending or running.
                stopSelf();
            }
        }

        // The super call still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /*

    Operations

     */

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;
        this.playlistStore = new Playlist.PlaylistStore();

        if (this.playlistStore != null) {

            try {

                // The time is taken before reading, so a slow read does not make the file look
                // older than it is.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() &&
                        this.playlistStore.state != Playlist.PlaylistStore.State.FAILED) {
                    final long playlistAge = (now - this.playlistStore.timestamp);
                    // A max age of zero or less accepts any timestamp. Otherwise the age must lie
                    // in [0, maxAge]: with the one-day default of 86,400,000 ms, a file stamped
                    // two hours ago (age 7,200,000) is FRESH, while a timestamp in the future
                    // gives a negative age and counts as STALE.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        // Only a fresh playlist is built and handed to AudioService; a stale one
                        // leaves the result null, so the caller sends the not-loaded broadcast.
                        result = new Playlist(this.playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Shared by SAVE and by EXPAND with saving on; it ends with either SAVED and the saved
     * broadcast, or ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Assigning the store to the field lets onStartCommand mark it cancelled, although
            // onDestroy leaves it alone while the status is SAVING.
            this.playlistStore = new Playlist.PlaylistStore(playlist);

            if (this.playlistStore == null) {
                return;
            }

            try {

                this.playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                // The early return keeps a successful save from falling through to the error
                // report below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent playlistSavedBroadcast = new Intent();
        playlistSavedBroadcast.setAction(PlaylistManager_PREFIX + "broadcast.PLAYLIST_SAVED");
        playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedBroadcast.putExtra(PlaylistManager_EXTRA_PREFIX + "FILENAME", filename);
        this.broadcastManager.sendBroadcast(playlistSavedBroadcast);
    }

    /**
     * The STATUS extra is read from the current field, so callers must call setStatus before this;
     * every caller here does.
     */
    private void broadcastError(String filename, String expandedPlaylistId) {

        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(PlaylistManager_PREFIX + "broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(PlaylistManager_EXTRA_PREFIX + "STATUS",
                this.playlistManagerStatus.name());

        if (filename != null) {
            errorBroadcast.putExtra(PlaylistManager_EXTRA_PREFIX + "FILENAME", filename);
        }

        if (expandedPlaylistId != null) {
            errorBroadcast.putExtra(PlaylistManager_EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylistId);
        }

        this.broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Updates the field and the preferences together, so the static readers and the broadcasts
     * report the same status.
     */
    private void setStatus(PlaylistStatus status) {

        this.playlistManagerStatus = status;
        persistStatus(PlaylistManager_STATUS, status);
    }

    private void persistStatus(String prefKey, PlaylistStatus playlistStatus) {

        SharedPreferences preferences = getSharedPreferences(PlaylistManager_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(prefKey, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the new status can be read
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private static final String PlaylistManager_STATUS = "STATUS";

    /**
     * Names the preferences file shared by persistStatus and readStatus; both must use the same
     * name.
     */
    private static final String PlaylistManager_PREFERENCES =
            "com.sampleapps.murotalmetodeummionline.Audio625027.PlaylistManager";
    private static final String PlaylistManager_PREFIX =
            "com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.";
    /**
     * Extras use a prefix of their own, separate from the action prefix returned by
     * getActionPrefix, so listeners must build extra keys with this one.
     */
    private static final String PlaylistManager_EXTRA_PREFIX =
            "com.elmetec.murotalmetodeummionline.PlaylistManager.extra.";
}
