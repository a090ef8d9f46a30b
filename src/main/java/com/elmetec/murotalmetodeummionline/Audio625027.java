/*
 * Lists the tracks of one playlist in a RecyclerView and drives their playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies. On create the playlist
 * is either requested from Audio625027_PlaylistManager, which loads a saved JSON file or expands
 * the resource arrays, or built directly from string-array resources. Results come back as local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new playlist and hands it to the
 * service. onStart binds both services and registers three local receivers, and onStop saves,
 * cancels, unbinds and unregisters them, so those two methods must stay paired. Player changes
 * reach the screen through AudioServiceReceiver and a one-second progressUpdater chain, and
 * context-menu groups set sounds, share, show track info or manage cache downloads. Shuffle and
 * repeat modes are persisted in SharedPreferences and read from there first.
 */
package com.elmetec.murotalmetodeummionline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the list of tracks of a playlist and controls their playback.
 */
public class Audio625027 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sRetainPlaylist = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

    /**
     * File name handed to the playlist manager for every load, save and expand request, so all
     * three work on the same stored playlist.
     */
    private static final String MediaFileName = "Audio625027_playlist.json";
    /**
     * Name of a saved cache file that is merged into the main cache when the cache service
     * connects; the merge intent asks for it to be deleted afterwards.
     */
    private static final String CacheFilename = "Audio625027_cache.dat";
    /**
     * Key in the activity's own preferences (getPreferences, not getPrefs) for the first fully
     * visible row; written by saveListPosition and read by restoreListPosition.
     */
    private static final String ListIndexKey = "listIndex";
    /**
     * This key and the track-info, progress, refresh, expandable and status keys below name
     * entries in the instance-state bundle written by onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
    private static final String TrackInfoTitleKey = "TrackInfoTitle";
    private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String TrackInfoArtistKey = "TrackInfoArtist";
    private static final String TrackInfoYearKey = "TrackInfoYear";
    private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
    private static final String TrackInfoScrollYKey = "TrackInfoScrollY";
    /**
     * Holds the parcelable pendingItem, so a lookup that was running when the activity was
     * recreated is started again by the progress dialog.
     */
    private static final String GettingInfoKey = "GettingTrackInfo";
    private static final String LastBad7HtmlKey = "LastBad7Html";
    private static final String ProgressKey = "StartProgressWhenActionReady";
    private static final String RefreshKey = "NeedRefreshAction";
    private static final String ListExpandableKey = "PlaylistIsExpandable";
    private static final String StatusKey = "StatusText";
    /**
     * Intent extra read in onCreate; its value is the index of a track to start as soon as both
     * the playlist and the service are ready.
     */
    private static final String AutoPlayTrackArg = "AutoPlayTrack";

    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog builds each one and
     * onPrepareDialog fills or starts it every time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Request codes for the storage permission; each maps to one RingtoneManager type in
     * onRequestPermissionsResult and setSoundWithPermission, and is carried in
     * pendingPermissionRequest while a request is open.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * sound request.
     */
    private static final int WRITE_SETTINGS_CODE = 50;

    /**
     * Background color taken from the toolbar swatch and applied to the music-controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; kept even when the title view is missing so saved state
     * and the no_track comparisons still see it.
     */
    private String statusText;
    /**
     * Set from the binder when the player connects and cleared in onDestroy; until then it is
     * null, which is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache service connecting and its unbinding in onStop or its disconnect
     * callback.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created anew on each cache-service connection and cancelled in onStop; it holds a direct
     * reference to the activity through its activity field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onSaveInstanceState reads
     * the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below are filled by showTrackInfo, rendered by onPrepareDialog and
     * saved to the bundle so a rotated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set by the track-info menu action before
     * PROGRESS_DIALOG is shown, and cleared when the result is shown or the lookup is cancelled or
     * fails.
     */
    AudioItem pendingItem;
    /**
     * The running detail loader, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    DelayedTask infoLoadTask;
    /**
     * Uri of the last item whose lookup produced nothing; isNewHtml compares against it so that
     * item is not queried again. Declared volatile, so a write from a callback is visible to the
     * next reader on any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when a saved playlist file exists; in that case the playlist is saved in onStop and
     * reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistAdapter consume and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null when the menu was not created yet or refresh is
     * not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner that arrived before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is, or should be, on screen; cleared by its OK button or
     * cancel.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; it may be replaced by the service's copy to pick up its
     * shuffled order, or by a newly loaded or expanded playlist.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from the theme once.
     */
    int accentColor = -1;
    /**
     * Both fields hold -1 when no permission request is pending; otherwise the request code and
     * list position to resume once permission arrives.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaylistSource playerType = PlaylistSource.STREAM;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the toast
     * already showing.
     */
    private Toast toast = null;
    /**
     * Both colors keep this starting value until applyTheme resolves theme colors or receives a
     * swatch color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the connection callbacks; serviceBindRequested is set as soon as
     * bindService is called so a second onStart before the connection arrives does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each flag gates both the context-menu entry and its action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the blinking time label, flipped on every blink tick.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so runnables posted through it run on the activity's thread and
     * may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int screenRotation = -1;
    /**
     * Track index from the AutoPlayTrackArg extra, or -1 for none; cleared after it has been used
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * Player connection: takes the service reference, brings the controls up to date, reconciles
     * which playlist object the service and the list share, then runs any pending autoplay
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service is taken from the WeakServiceBinder's serviceRef; the null checks that
            // follow cover the case where it yields null.
            audioService = (AudioService) ((WeakServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Run before the playlist is reconciled so the seek bar, times and buttons show the
            // service's current state straight away.
            updateSeekAndControls();

            // Blink the current time when the player is paused
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused)
                startTitleBlink();

            // An empty service receives our playlist without autostart; a service already holding
            // the same playlist is kept, and its object, possibly in shuffled order, replaces
            // ours. A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Update ourselves with the shuffled order from a resumed service
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Refresh UI components with the updated playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the intent wins over autoPlayPending; both are cleared
                // afterwards so autoplay runs only once. For example, AutoPlayTrack=3 plays index
                // 3 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed last because the playlist object, and so its modes, may have
            // just changed.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection: points the cache service at audio_cache.dat, starts a merge of
     * CacheFilename if that file is present, and then reconciles the playlist rows with the cache
     * in a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((WeakServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            AudioCacheService service = audioCacheService;
            String fileName = "audio_cache.dat";

            // Three cases: no cache yet, switch directly; a cache never loaded by name, switch
            // with true; a named cache, save it, reload it and switch with false. A cache already
            // on the same file is left untouched.
            if (fileName.length() > 0) {
                if (service.cache != null) {
                    // Only switch the cache if it differs from the current cache
                    if (!fileName.equals(service.currentFile)) {
                        // setCurrentFile is given true only when the current cache was never loaded
                        // from a named file.
                        if (service.currentFile == null || service.currentFile.length() <= 0) {
                            // Don't save current cache if it was never loaded by name
                            service.setCurrentFile(fileName, true);
                        } else {
                            // The current cache has been named so it needs to be saved
                            service.saveCache(service.currentFile);

                            // Reload it from its file and then switch to the new file
                            service.startLoader(service.currentFile);
                            service.setCurrentFile(fileName, false);
                        }
                    }
                } else {
                    // There is no current cache - just use the new file
                    service.setCurrentFile(fileName, false);
                }
            }

            service = audioCacheService;
            String mergeFileName = CacheFilename;

            // The merge runs as a separate AudioCacheLoader service started on the cache service's
            // context, so it continues after this callback returns.
            if (mergeFileName.length() > 0) {
                // The merge is started only when isNotFound reports false for the merge file and
                // that file is not already the active cache. MERGE_AND_DELETE asks the loader to
                // remove the file afterwards.
                if (!AudioCacheService.isNotFound(service, mergeFileName) &&
                        !mergeFileName.equals(service.currentFile)) {
                    // Trigger startup merge of saved cache into the main cache
                    Intent intent = new Intent(service, AudioCacheLoader.class);
                    intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME", mergeFileName);
                    intent.putExtra("com.elmetec.murotalmetodeummionline.extra.MERGE_AND_DELETE", true);

                    service.startService(intent);
                }
            }

            // Run after the file switch and merge requests so the pass works with the service
            // already pointed at its cache file; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio625027.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags and loader reference are reset here; the audioCacheService field
            // keeps its last value.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Blink of the current-time label used while playback is paused; startTitleBlink schedules its
     * ticks and stopTitleBlink cancels them and leaves the label visible.
     */
    private DelayedRunnable titleBlinker = new DelayedRunnable(
        new Runnable() {
            public void run() {
                // Visibility is set from titleVisible before flipping it, so consecutive ticks
                // alternate between VISIBLE and INVISIBLE.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        }
    );

    /**
     * Moves the seek bar and time label to the service's position; while the service reports
     * playing it reposts itself one second later, so the chain ends on pause, stop, or once onStop
     * has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, and the label shows "0:00" instead
                // of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);

                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Keep updating every second until we're paused or stopped
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Cancels any running detail lookup and drops pendingItem before the superclass teardown;
     * clearing audioService makes later guarded calls do nothing.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player source is re-read on every start so a changed preference takes effect after
        // returning to the screen.
        playerType = PodcastPreferences.getPlayerSource(this);

        // Both services are bound in this one guarded block, so the cache binding follows the
        // player's bindRequested flag; onStop relies on that when it unbinds.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The START action carries player type 0; the same connection object is later used by
            // unbindService, so it must not be replaced.
            Intent intent = new Intent("com.elmetec.murotalmetodeummionline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.elmetec.murotalmetodeummionline.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the process-local LocalBroadcastManager created in
        // onCreate; each is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.elmetec.murotalmetodeummionline.broadcast.STATE_CHANGED");
            filter.addAction("com.elmetec.murotalmetodeummionline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elmetec.murotalmetodeummionline.broadcast.POSITION_CHANGED");
            filter.addAction("com.elmetec.murotalmetodeummionline.broadcast.TRACK_CHANGED");
            filter.addAction("com.elmetec.murotalmetodeummionline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.elmetec.murotalmetodeummionline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elmetec.murotalmetodeummionline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Receives the playlist manager's outcomes: loaded, not loaded, saved, expanded or error.
        if (playlistReceiver == null) {

            IntentFilter filter =
                    new IntentFilter("com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs even when already bound, so returning to the screen shows the service's current
        // position and buttons.
        updateSeekAndControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only playlists that came from a saved file, and only when the manager reports no
        // save or expand in progress.
        if (playlistExpandable && !Audio625027_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling here makes the sync loop stop at its next isCancelled check and skips its
        // adapter refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A requested binding is unbound too, even before it has connected.
        boolean bindRequested = serviceBindRequested;
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Uses the copy taken before serviceBindRequested was cleared above, so a player bind that
        // was requested but not yet connected still leads to unbinding the cache connection made
        // with it.
        if (cacheBound || bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on the next use; a null seekBar also ends the
        // progressUpdater chain.
        titleView = null;
        seekBar = null;
        // Also clears progressActive, so a spinner request is not replayed when the menu is
        // rebuilt.
        hideRefreshItem();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625027_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false leaves window coloring to the superclass.
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main must provide the music_controls stub, the recycler and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background pass that reconciles each playlist row's cache entry with the files on storage
     * and, when the player is known, with the player's state; its result tells onPostExecute
     * whether the list needs redrawing. It reads the activity's playlist and service fields from
     * the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio625027 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean uiChanged = false;

            // Without a playlist or a cache service there is nothing to reconcile and the result
            // stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // True if the SD card is mounted, either writable or read-only
                final boolean storageAvailable;
                {
                    String state = Environment.getExternalStorageState();
                    storageAvailable = (Environment.MEDIA_MOUNTED.equals(state)
                            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                }

                // True if the network is not online
                final boolean offline = !ConnectivityUtil.isAvailable();

                AudioItem currentItem;
                boolean activePlaylist;

                // With a player the pass also repairs playing statuses and restarts queued
                // downloads; without one it only checks that cached files still exist.
                if (activity.audioService != null) {
                    activePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When our playlist is not the one the service holds, no row counts as current
                    // and every stale playing status gets reset.
                    if (activePlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.none();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked for each track so a cancel from onStop ends the pass early;
                        // changes already written to the cache stay.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String uri = item.uri;

                        // Uris are normalized and compared ignoring case, and both must be
                        // non-null; for example "A.mp3" and "a.mp3" match.
                        boolean currentTrack = (currentItem != null
                                && item.uri != null && currentItem.uri != null &&
                                AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(currentItem.uri)));

                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // Kept items lose their cached flag when storage is unavailable or the
                            // file has gone.
                            if (cacheItem.keep) {
                                boolean exists = storageAvailable && activity.cachedFileExists(cacheItem.path);

                                if (!exists) {
                                    activity.audioCacheService.setCached(uri, false);
                                    uiChanged = true;
                                }
                            }
                            else {
                                // Non-kept DOWNLOADED entries are checked on every pass: an
                                // existing file is marked cached, a missing one is reset to NONE,
                                // and either way the list is redrawn.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean exists = storageAvailable && activity.cachedFileExists(cacheItem.path);

                                    if (exists)
                                        activity.audioCacheService.setCached(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);

                                    uiChanged = true;
                                }
                            }


                            // clean up stale entries
                            CacheItem.CacheStatus status = cacheItem.status;
                            // A QUEUED entry is restarted only online and only for downloadable
                            // non-stream items. A PLAYING or STREAMING flag left on a row that is
                            // not the current track of the active playlist is turned into STOPPED.
                            if (!offline && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isStream())
                                    activity.audioCacheService.download(item.uri);
                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) &&
                                    (!activePlaylist || !currentTrack)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                uiChanged = true;
                            }
                        }

                        // Update the status of the current track
                        if (activePlaylist && currentTrack) {
                            final CacheItem.CacheStatus newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                else
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                            } else {
                                if (activity.audioService.isPaused())
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                else
                                    continue;
                            }

                            activity.audioCacheService.setStatus(uri, newStatus);
                            uiChanged = true;
                        }
                    }
                }
                else {
                    // Player-less pass: rows whose files check out are skipped with continue, so
                    // uiChanged is set only when an entry was actually rewritten.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String uri = item.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.keep) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.path))
                                    continue;

                                activity.audioCacheService.setCached(uri, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    continue;

                                boolean exists = storageAvailable && activity.cachedFileExists(cacheItem.path);

                                if (exists)
                                    activity.audioCacheService.setCached(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }

                            uiChanged = true;
                        }
                    }
                }
            }

            return uiChanged;
        }

        @Override
        protected void onPostExecute(Boolean uiChanged) {
            // Runs on the UI thread; a cancelled task or a list view that is gone causes no
            // redraw, and a change redraws every row.
            if (!this.isCancelled() && uiChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Resolves the stored path through the cache service's getFilePath; a null or empty path, or
     * no cache service, gives false without touching storage.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Named private preferences holding the shuffle and repeat modes, separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.elmetec.murotalmetodeummionline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when a service is bound, a playlist is loaded and that playlist matches the one
     * the service holds; most control actions branch on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Checks run in order: external storage mounted, a playlist loaded, a valid index, not a live
     * stream, and a cellular radio for ringtones; each failure shows a toast and returns. On
     * success SetRingtoneService does the work, and its outcome comes back as a local broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem audioItem = null;
            if (playlist.isValidIndex(position))
                audioItem = playlist.getItem(position);

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // getSoundTypeName throws for any type other than ringtone, notification or alarm, so
            // callers must pass one of those three.
            if (audioItem.type.isStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.elmetec.murotalmetodeummionline.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.elmetec.murotalmetodeummionline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.elmetec.murotalmetodeummionline.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to our playlist and the service's copy, shuffling each when switching to
     * SHUFFLE, then updates the icon, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                // Our shuffled order is copied into the service only when the item counts agree or
                // the service list is empty, so both show the same order. For example, 10 shuffled
                // items against a 10-item service list are copied, but against 8 items the service
                // shuffles its own list.
                if (playlist != null &&
                        playlist.shuffledItems != null) {
                    if ((servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                            playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                        // A new ArrayList is used, so a later reshuffle of our list does not
                        // reorder the service's list.
                        servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        shuffled = true;
                    }
                }

                if (!shuffled)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the mode is stored before
                // the toast appears.
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SHUFFLE only recolors the button with the primary color and keeps whatever drawable it
     * shows; SEQUENTIAL and any other value reset the drawable and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then our playlist, then the icon and preferences; the toast
     * is optional, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * A missing preference falls back to SEQUENTIAL; valueOf throws IllegalArgumentException if
     * the stored text is not a ShuffleMode name. The result is null only when getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String modeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeText);
        }

        return shuffleMode;
    }

    /**
     * The stored preference wins; the playlist, the service and then SEQUENTIAL are consulted only
     * when no preference could be read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String modeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(modeText);
        }

        return repeatMode;
    }

    /**
     * Same order as getShuffleMode: stored preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only by color, secondary for OFF and primary for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both icons are driven by the stored or fallback modes rather than by any single playlist
     * object.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(ListIndexKey, 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml "x", a stream whose
     * uri is "x" gives false and its info is shown without a new query.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the task and pending item on the calling thread, then posts to the handler the UI
     * part: removing the progress dialog, filling the track-info fields and showing
     * TRACK_INFO_DIALOG.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        infoLoadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String shoutcastText;
                    // ShoutcastMetadata.empty() is compared by reference as the marker for no
                    // stream data, which leaves the Shoutcast section empty.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a song title the dialog title is the item title, two line
                        // separators and the song title; for example "Station" and "Song" give
                        // Station, a blank line, then Song.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator +
                                    separator + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // online is an int flag; any non-zero value selects the online status
                        // text.
                        String status = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        // The Shoutcast section is five lines in fixed order: status, current and
                        // unique listeners, peak, maximum and bitrate, with no separator after the
                        // last.
                        shoutcastText = "";
                        shoutcastText += status + separator;

                        String listeners = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastText += listeners + separator;

                        String peakListenersText = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        shoutcastText += peakListenersText + separator;

                        String maxListenersText = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        shoutcastText += maxListenersText + separator;

                        String bitrateText = getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        shoutcastText += bitrateText;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;

                    // A fresh result always starts the dialog scrolled to the top; only a restored
                    // dialog uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With the menu item present its action view is expanded now; otherwise progressActive records
     * the request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else
            progressActive = true;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    /**
     * Stores a placeholder playlist with the fixed id and current modes as the manager's loaded
     * playlist, then asks the manager service to rebuild it from the four resource arrays and save
     * it to MediaFileName. The result arrives as PLAYLIST_EXPANDED or an error, and the spinner
     * stays until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio625027_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The same id is used when onCreate builds the playlist directly, so both paths produce
        // the same playlist identity.
        expander.id = "Audio625027/playlist_0";
        expander.startMode = Playlist.StartMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();

        // Must happen before startService, because the manager is handed the placeholder through
        // this static setter rather than through the intent.
        Audio625027_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.elmetec.murotalmetodeummionline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio625027_track_files);
        intent.putExtra("com.elmetec.murotalmetodeummionline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio625027_track_titles);
        intent.putExtra("com.elmetec.murotalmetodeummionline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio625027_track_descriptions);
        intent.putExtra("com.elmetec.murotalmetodeummionline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio625027_track_types);
        intent.putExtra("com.elmetec.murotalmetodeummionline.PlaylistManager.extra.FILENAME", MediaFileName);
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.elmetec.murotalmetodeummionline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    /**
     * Receives Shoutcast metadata for a stream item; a null or empty result still opens the dialog
     * with the item's own fields and records the uri in lastBadHtml so the stream is not queried
     * again.
     */
    private class MetadataCallback implements MetadataLoadTask.ShoutcastCallback {
        private AudioItem item;
        private Audio625027 audioActivity;

        MetadataCallback(Audio625027 audioActivity, AudioItem audioItem) {
            this.item = audioItem;
            this.audioActivity = audioActivity;
        }

        @Override
        public void callback(ShoutcastMetadata shoutcastMetadata) {
            if (shoutcastMetadata != null && shoutcastMetadata != ShoutcastMetadata.empty()) {
                audioActivity.showTrackInfo(item, shoutcastMetadata);
            } else {
                audioActivity.showTrackInfo(item, ShoutcastMetadata.empty());
                audioActivity.lastBadHtml = item.uri;
            }
        }
    }

    /**
     * Receives tag details read from an asset or file; a null result falls back to the original
     * item and marks its uri as bad, like MetadataCallback.
     */
    private class TrackInfoCallback implements TrackInfoLoadTask.Callback {
        private AudioItem item;
        private Audio625027 audioActivity;

        TrackInfoCallback(Audio625027 audioActivity, AudioItem audioItem) {
            this.item = audioItem;
            this.audioActivity = audioActivity;
        }

        @Override
        public void callback(AudioItem audioItem) {
            if (audioItem != null) {
                audioActivity.showTrackInfo(audioItem, ShoutcastMetadata.empty());
            } else {
                audioActivity.showTrackInfo(item, ShoutcastMetadata.empty());
                audioActivity.lastBadHtml = item.uri;
            }
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item: it removes the progress
     * dialog and reopens the track-info dialog from the fields already held, for example after
     * recreation.
     */
    private static class TrackInfoResetRunnable implements Runnable {
        private Audio625027 audioActivity;

        TrackInfoResetRunnable(Audio625027 audioActivity) {
            this.audioActivity = audioActivity;
        }

        @Override
        public void run() {
            audioActivity.removeDialog(PROGRESS_DIALOG);
            audioActivity.showingTrackInfo = true;
            audioActivity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Posted when an asset cannot be opened, so the dialog still appears with the item's own
     * title, artist, album, year and description.
     */
    private static class TrackInfoErrorRunnable implements Runnable {
        private Audio625027 audioActivity;
        private AudioItem item;

        TrackInfoErrorRunnable(Audio625027 audioActivity, AudioItem audioItem) {
            this.audioActivity = audioActivity;
            this.item = audioItem;
        }

        @Override
        public void run() {
            audioActivity.showTrackInfo(item, ShoutcastMetadata.empty());
        }
    }

    /**
     * The age limit is passed in milliseconds as MAX_AGE_MILLISECS; the manager answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from
     * resources.
     */
    private void startPlaylistLoad(long ageLimit) {
        Intent intent = new Intent("com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.action.LOAD", null,
                this, Audio625027_PlaylistManager.class);

        intent.putExtra("com.elmetec.murotalmetodeummionline.PlaylistManager.extra.FILENAME", MediaFileName);
        intent.putExtra("com.elmetec.murotalmetodeummionline.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);

        startService(intent);
    }

    /**
     * Creates the adapter the first time, with the activity as click and context-menu listener,
     * and afterwards only swaps the playlist into it; then restores the scroll position and
     * handles any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Autoplay starts only when the service is preparing, or paused on a different playlist;
        // otherwise the request is dropped. For example, autoPlayTrack 2 with the service paused
        // on this same playlist plays nothing and resets autoPlayTrack to -1.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = (playlist.matches(audioService.getPlaylist()));
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = (playlist.matches(audioService.getPlaylist()));
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * Selects the index, takes the item from the adapter, so recyclerView must already exist,
     * hands our playlist to the service and sends it a play intent carrying the index;
     * startService keeps playback going independently of the binding.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.elmetec.murotalmetodeummionline.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing titleView makes updateSeekAndControls take the title from the service,
            // because its check treats a null view as an unknown title.
            titleView = null;
            // When not bound yet, the play intent doubles as the bind intent; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else
                updateSeekAndControls();
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Must be set here because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625027_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id defined inside the inflated music_controls layout instead of
            // assigning a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All buttons send clicks to onClick, which tells them apart by view id.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The recycler must exist in the layout; fixed size means item changes do not trigger a
        // re-layout of the list itself.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ThemeColorUtils.getAccentColor(this);

        boolean gettingTrackInfo;
        // A lookup counts as in progress when the dialog was showing or a pending item was saved;
        // this selects a zero age limit below.
        if (savedState != null) {
            gettingTrackInfo = savedState.getBoolean(ShowingTrackInfoKey);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedState.getString(LastBad7HtmlKey);
            pendingItem = savedState.getParcelable(GettingInfoKey);
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedState.getString(TrackInfoArtistKey);
            trackInfoYear = savedState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedState.getString(TrackInfoDescriptionKey);
            trackInfoScrollY = savedState.getInt(TrackInfoScrollYKey, 0);

            // The restored status text is shown at once, before any service connection.
            statusText = savedState.getString(StatusKey);
            if (statusText != null)
                setTrackTitle(statusText);

            progressActive = savedState.getBoolean(ProgressKey);
            refreshNeeded = savedState.getBoolean(RefreshKey);
            playlistExpandable = savedState.getBoolean(ListExpandableKey);
        } else
            gettingTrackInfo = false;

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is missing, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra(AutoPlayTrackArg, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, a saved playlist is loaded asynchronously; without one the
        // playlist is built here from resources. When the manager is busy, its result arrives
        // later through the receiver.
        if (!Audio625027_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The age limit is one day, in milliseconds. A limit of 0 is used while track info
                // is shown or pending.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist synchronously from four parallel string arrays; if any is
                // missing or their lengths differ the items stay null, though the state still
                // becomes LOADED. For example, 5 files, 5 titles, 4 descriptions and 5 types yield
                // no items.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio625027/playlist_0";
                expander.state = Playlist.PlaylistExpander.State.LOADING;

                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio625027_track_files);
                String[] titles = resources.getStringArray(R.array.Audio625027_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio625027_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio625027_track_types);

                expander.items = null;
                expander.state = Playlist.PlaylistExpander.State.LOADING;
                // The labeled block lets a cancelled expander leave without getting a timestamp or
                // the LOADED state.
                loadItems: {
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        expander.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (int i = 0; i < length; i++) {
                            if (expander.state == Playlist.PlaylistExpander.State.CANCELLED)
                                break loadItems;

                            String file = files[i];
                            // valueOf throws IllegalArgumentException if a type string is not an
                            // AudioItem.Type name.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = file;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = type;
                            AudioItem item = builder.build();
                            expander.items.add(item);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.State.LOADED;
                }

                expander.startMode = Playlist.StartMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                // The built playlist goes straight into the adapter; the service receives it when
                // it connects.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the refresh and save flags come from whether a saved playlist
            // exists; after recreation they were restored from the bundle above.
            if (savedState == null)
                refreshNeeded = playlistExpandable = Playlist.hasSavedPlaylist(this);

            if (Audio625027_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            screenRotation = display.getRotation();

        // -1 asks applyTheme to resolve colors from the toolbar theme; onToolbarSwatchReady
        // applies swatch colors later.
        applyTheme(-1);
    }

    // Widget click handler
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        final int id = view.getId();

        // Play hands our playlist to the service and plays its current index, or index 0 without a
        // playlist; it works for resuming and for starting.
        if (id == R.id.play) {
            // Use the play button to resume paused playback.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                playIntent.putExtra("com.elmetec.murotalmetodeummionline.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.elmetec.murotalmetodeummionline.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause the current playback. It can be resumed using the play button.
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(startIntent);
            }
        }
        else if (id == R.id.stop) {
            // Stop the current playback.
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(startIntent);
            }
        }
        else if (id == R.id.prev) {
            // Go to the previous track.
            if (isPlayingCurrentPlaylist()) {
                Intent startIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());

                startService(startIntent);
            }
            else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Go to the next track.
            if (isPlayingCurrentPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                startService(startIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Turn shuffle on / off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the list position;
     * onContextItemSelected decodes both. An invalid position adds no entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs a phone radio as well as the enabled flag.
        if (ringtoneEnabled && hasCellularRadio())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationSoundEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmSoundEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon when enabled and removed from the menu
        // otherwise.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when refreshing applies; a spinner request made before the
        // menu existed is replayed here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                showRefreshItem();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass overload that takes the inflater and a boolean.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked radio entries always match the stored
        // modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        // Share text: the service's title plus the uri when the item allows showing it; otherwise
        // the label of the playlist's current item; and if still empty, listening_to filled with
        // the accent-color string.
        if (id == R.id.share) {
            String nowPlaying = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTitle();

                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isUrlShown()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                nowPlaying = buildTrackLabel(audioItem);
            }

            if (nowPlaying.length() == 0) {
                // ... send the default status message
                String accentColorString = ThemeColorUtils.getAccentColor(this, accentColor);
                nowPlaying = getString(R.string.listening_to, accentColorString);
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
        }
        else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            // Shuffle entries return not handled even after acting, so the superclass also
            // receives them; repeat entries are reported unhandled only when no playlist is
            // loaded.
            handled = false;
        }
        else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            handled = false;
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
            } else
                handled = false;
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
            } else
                handled = false;
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
            } else
                handled = false;
        }
        else if (id == R.id.goto_current_track) {
            // This entry only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.refresh) {
            // The scroll position is saved first because re-expanding replaces the playlist and
            // refreshPlaylistAdapter restores the position afterwards.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        }
        else
            handled = false;

        // Unhandled items go to the superclass, whose answer becomes the result.
        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    private void showToast(String text) {
        if (text == null || text.length() == 0)
            return;

        // A single toast is created once and reused, so fast toggling updates the toast already on
        // screen.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(GettingInfoKey, pendingItem);

        outState.putString(LastBad7HtmlKey, lastBadHtml);
        outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing with a view; otherwise it is
        // absent and onCreate reads it as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
            }
        }

        outState.putString(TrackInfoTitleKey, trackInfoTitle);
        outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        outState.putString(TrackInfoArtistKey, trackInfoArtist);
        outState.putString(TrackInfoYearKey, trackInfoYear);
        outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionKey, trackInfoDescription);
        outState.putBoolean(ProgressKey, progressActive);
        outState.putBoolean(RefreshKey, refreshNeeded);
        outState.putBoolean(ListExpandableKey, playlistExpandable);

        outState.putString(StatusKey, statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row, the playlist's player state and its current index into the
        // activity preferences before the screen goes away.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only saved-file playlists are refreshed: EXPANDED status triggers a new expansion, SAVED
        // a reload with a one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus status = Audio625027_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The view is inflated per dialog creation and kept in trackInfoView; both OK and
            // cancel clear showingTrackInfo so it is not reopened after recreation.
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog;
                dialog = progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog
                // so the next show builds a fresh one; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;

                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                break;
            }

            // Other ids fall through to the superclass, which may return null.
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, including after recreation, so both the info
        // fields and the lookup start live here rather than in onCreateDialog.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Without a pending show or a view there is nothing to fill and the dialog keeps its
            // previous contents.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            String readableText;

            TextView titleItem = trackInfoView.findViewById(R.id.title_text);
            if (titleItem != null) {

                // An empty title falls back to the track_has_no_title text; every other section is
                // hidden when its text is empty.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    readableText = trackInfoTitle;
                else
                    readableText = getString(R.string.track_has_no_title);

                titleItem.setText(readableText);
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);

            TextView artistItem = trackInfoView.findViewById(R.id.artist_text);
            // Each section is shown only when its text is non-empty: artist, album and year come
            // from the tags that the load task read.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (artistItem != null) {
                    artistItem.setText(trackInfoArtist);
                    artistItem.setVisibility(View.VISIBLE);
                }
            } else { // Hiding artist section on info dialog
                if (headingView != null)
                    headingView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (artistItem != null)
                    artistItem.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);

            TextView albumItem = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (albumItem != null) {
                    albumItem.setText(trackInfoAlbum);
                    albumItem.setVisibility(View.VISIBLE);
                }
            } else { // Hiding album section on info dialog
                if (headingView != null)
                    headingView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (albumItem != null)
                    albumItem.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);

            TextView yearItem = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (yearItem != null) {
                    yearItem.setText(trackInfoYear);
                    yearItem.setVisibility(View.VISIBLE);
                }
            } else { // Hiding year section on info dialog
                if (headingView != null)
                    headingView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (yearItem != null)
                    yearItem.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);

            TextView shoutcastItem = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (shoutcastItem != null) {
                    shoutcastItem.setText(trackInfoShoutcast);
                    shoutcastItem.setVisibility(View.VISIBLE);
                }
            } else { // Hiding shoutcast section on info dialog
                if (headingView != null)
                    headingView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (shoutcastItem != null)
                    shoutcastItem.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);

            TextView descriptionItem = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (descriptionItem != null) {
                    descriptionItem.setText(trackInfoDescription);
                    descriptionItem.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scroll to the last known scroll position once the dialog has been laid out
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                // Hiding description section on info dialog
                if (headingView != null)
                    headingView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (descriptionItem != null)
                    descriptionItem.setVisibility(View.GONE);
            }
        }
        else if (id == PROGRESS_DIALOG) {
            // Streams query Shoutcast metadata unless their uri is the last bad one; assets are
            // opened from the app's assets; anything else is read as a file by uri. No pending
            // item means a restored dialog is reopened instead.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        MetadataCallback callback = new MetadataCallback(this, item);
                        MetadataLoadTask shoutcastLoadTask = new MetadataLoadTask(callback);

                        infoLoadTask = shoutcastLoadTask;

                        shoutcastLoadTask.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, ShoutcastMetadata.empty());
                }
                else { // Not a stream
                    pendingItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        TrackInfoLoadTask assetLoadTask = new TrackInfoLoadTask(callback);
                        infoLoadTask = assetLoadTask;

                        try {
                            String assetPath = item.uri;
                            // The asset path is relative to the playlist folder when one is set.
                            // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A
                            // playlist still loading after recreation gives no folder.
                            String baseFolder = (playlist != null ? playlist.folder : null);
                            if (baseFolder != null && !"".equals(baseFolder))
                                assetPath = baseFolder + "/" + assetPath;

                            // openFd throws IOException when the asset cannot be opened, which is
                            // handled below.
                            assetLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();

                            // On failure the lookup state is cleared and the item's own fields are
                            // shown through a posted runnable.
                            infoLoadTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new TrackInfoErrorRunnable(this, item));
                        }
                    }
                    else { // File
                        TrackFileLoadTask fileLoadTask = new TrackFileLoadTask(callback);
                        infoLoadTask = fileLoadTask;

                        fileLoadTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
                handler.post(new TrackInfoResetRunnable(this));
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            DelayedRunnable blinker = titleBlinker;
            // The running flag stops repeated calls from queuing extra ticks; the first tick fires
            // after intervalMillis.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tickRunnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            // The label is forced visible so a blink stopped mid-phase does not leave the time
            // hidden.
            titleBlinker.cancel();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each request code maps to one sound type. pendingPermissionPosition carries the list
     * position saved by setSoundWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // A grant resumes setAsSound with the saved position; a denial does nothing; the pending
        // fields are cleared in every case, including unknown request codes passed to the
        // superclass.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * True only for read-write mounted storage; a read-only mount counts as not mounted here.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, which it tells apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The permission flow for setting a sound. The list position is passed through to setAsSound,
     * and pendingPermissionPosition holds it while a request is pending.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;

        // Without storage permission the method either explains first or requests directly, and
        // returns with the pending fields still set for the result callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why storage access is needed
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio625027.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        return; // wait for response
                                }

                                // Any other button clears the pending request as well.
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                // No explanation needed
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // Wait for the response
            }

            return;
        }

        // Permission granted already
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSION_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // From API 23 writing system settings needs this app-level grant; on older versions it is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;

        return canWrite;
    }

    /**
     * Shows an explanation and, on OK, opens the system write-settings screen for this app's
     * package; the answer comes back through onActivityResult with WRITE_SETTINGS_CODE.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elmetec.murotalmetodeummionline"));
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);
                        return; // wait for the response
                }

                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the permission is checked again; when granted and a
        // request is pending, the storage-permission step follows, otherwise the pending request
        // is dropped.
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1)
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionPosition);
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE counts as
        // none.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position set in onCreateContextMenu; -1 marks entries that
        // are not per-track.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // The three sound groups share one flow: write-settings access first, then storage
            // permission, then setAsSound with the stored type.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_PERMISSION_RINGTONE, position);
                    else
                        requestWriteSettings(REQUEST_PERMISSION_RINGTONE, position);
                }
                break;

            case 2: // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                    else
                        requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, position);
                }
                break;

            case 3: // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_PERMISSION_ALARM, position);
                    else
                        requestWriteSettings(REQUEST_PERMISSION_ALARM, position);
                }
                break;

            // Builds a plain-text share intent with the track label, with the same accent-color
            // fallback as the options-menu share.
            case 4: {
                if (!shareEnabled)
                    break;

                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlaying = buildTrackLabel(audioItem);
                        if (nowPlaying.length() == 0) {
                            // send the default status message
                            String accentColorString = ThemeColorUtils.getAccentColor(this, accentColor);
                            nowPlaying = getString(R.string.listening_to, accentColorString);
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();

                if (intent != null)
                    startActivity(intent);
            }
            break;

            // Deletes the item's cached copy, directly through the bound service or with a DELETE
            // intent when none is bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.elmetec.murotalmetodeummionline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else
                            audioCacheService.delete(audioItem.uri);
                    }
                }
            }
            break;

            // For the current track of the active playlist the service seeks to 0 and the cache
            // entry is moved to the front; for any other track only the cache entry moves. The
            // list is redrawn when anything changed.
            case 18: {
                if (playlist != null && audioService != null) {
                    boolean changed = false;
                    boolean isCurrent = (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(position));

                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.moveToFront(playlist.getUri(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.moveToFront(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            // Stop applies only to the current track of the active playlist; other rows do
            // nothing.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(position));
                    if (!isCurrent)
                        break;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            }
            break;

            // Pause applies only to the current track of the active playlist.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(position));
                    if (!isCurrent)
                        break;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            }
            break;

            // Both groups simply play the track at this position.
            case 14:
            case 15: {
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Download with autoplay: builds a play intent for this track, adds a pending intent
            // that reloads the playlist file, wraps both in a PendingIntent and passes it to the
            // cache service's download. Streams and non-downloadable items are skipped.
            case 11: {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isStream())
                    break;

                // Fresh request codes from NotificationIdGenerator keep each PendingIntent
                // distinct, since PendingIntents that differ only in extras would otherwise be
                // treated as the same one.
                int notificationId = NotificationIdGenerator.next();
                String trackTitle = audioItem.title;

                Intent autoplayIntent = new Intent("com.elmetec.murotalmetodeummionline.audio.action.PLAY", null,
                        this, AudioService.class);
                autoplayIntent.putExtra("com.elmetec.murotalmetodeummionline.extra.TRACK_INDEX", position);
                autoplayIntent.putExtra("com.elmetec.murotalmetodeummionline.extra.PLAYER_TYPE", 0);

                if (playlist != null)
                    autoplayIntent.putExtra("com.elmetec.murotalmetodeummionline.extra.PLAYLIST_ID", playlist.ownerName);

                autoplayIntent.putExtra("com.elmetec.murotalmetodeummionline.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio625027_PlaylistManager.getActionPrefix());

                if (trackTitle != null && !trackTitle.isEmpty())
                    autoplayIntent.putExtra("com.elmetec.murotalmetodeummionline.extra.TITLE", trackTitle);

                Intent loadIntent = Audio625027_PlaylistManager.createLoadIntent(this,
                        MediaFileName);
                autoplayIntent.putExtra("com.elmetec.murotalmetodeummionline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));

                PendingIntent autoplayAction = PendingIntent.getService(this,
                        notificationId, autoplayIntent, 0);

                if (autoplayAction != null) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, autoplayAction);
                    } else { // Start cache service and keep going
                        Intent intent = new Intent("com.elmetec.murotalmetodeummionline.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.AUTOPLAY", true);

                        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.AUTOPLAY_INTENT", autoplayAction);

                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                else
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
            }
            break;

            // Plain download with the same stream and downloadable checks, without autoplay.
            case 12: {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isStream())
                    break;

                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri);
                } else { // Start cache service and keep going
                    Intent intent = new Intent("com.elmetec.murotalmetodeummionline.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.elmetec.murotalmetodeummionline.extra.AUTOPLAY", false);

                    startService(intent);
                }
            }
            break;

            // Cancels only entries whose cache status is QUEUED or DOWNLOADING by sending
            // FileDownloader a CANCEL intent with the uri, the current time and the active cache
            // file name.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Cancel a queued or running download of the item
                        AudioCacheService service = audioCacheService;
                        String uri = audioItem.uri;
                        if (service.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = service.cache.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent intent = new Intent("com.elmetec.murotalmetodeummionline.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI", uri);
                                intent.putExtra("com.elmetec.murotalmetodeummionline.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.elmetec.murotalmetodeummionline.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFile);
                                service.startService(intent);
                            }
                        }
                    }
                }
            }
            break;

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual lookup.
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
            }
            break;

            default:
                // Unknown groups go to the superclass; every group handled above returns true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void updatePlayPauseButtons(boolean requestPlaying) {
        // Shows exactly one of play and pause; pause appears only when playing was requested and
        // our playlist is the service's.
        boolean playing = requestPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved, or 0 when no row is fully visible.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            final SharedPreferences listPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (listPrefs != null) {
                SharedPreferences.Editor listEdit = listPrefs.edit();
                if (listEdit != null) {
                    listEdit.putInt(ListIndexKey, index);

                    // The playlist's player state and current index go into the same preferences
                    // file as the scroll row.
                    if (playlist != null) {
                        listEdit.putString("playerState", playlist.playerState.name());
                        listEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    listEdit.commit();
                }
            }
        }
    }

    /**
     * Builds the track label and wraps it in listening_to. For example, title "A", artist "B" and
     * album "C" give "A (B, C)", followed by the uri when the item allows showing it; an item
     * without a title uses its uri alone.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";

        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            boolean showArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
            boolean showAlbum = (audioItem.album != null && audioItem.album.length() > 0);
            boolean showYear = (audioItem.year != null && audioItem.year.length() > 0);
            trackLabel = audioItem.title;

            // Parentheses are added only when at least one of artist, album and year is present,
            // and the present values are joined with ", ".
            if (showArtist || showAlbum || showYear) {
                trackLabel += " (";
                if (showArtist) {
                    trackLabel += audioItem.artist;

                    if (showAlbum)
                        trackLabel += ", " + audioItem.album;

                    if (showYear)
                        trackLabel += ", " + audioItem.year;
                } else if (showAlbum) {
                    trackLabel += audioItem.album;

                    if (showYear)
                        trackLabel += ", " + audioItem.year;
                } else if (showYear)
                    trackLabel += audioItem.year;

                trackLabel += ")";
            }

            if (audioItem.isUrlShown()) {
                if (trackLabel.length() > 0)
                    trackLabel += " ";

                trackLabel += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            trackLabel = audioItem.uri;
        }

        return getString(R.string.listening_to, trackLabel);
    }

    private void setCurrentTimeText(String time) {
        // Views are looked up lazily and cached; after onStop cleared the fields they are found
        // again on the next call.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Returns the bar and the current-time label to zero without touching the total time.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    private void updateSeekAndControls() {
        // The seek bar is always looked up again because onStop clears the field; without it
        // nothing else is updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Our playlist in the service enables the bar and shows its position, total time and
        // title; otherwise every control is reset to the no_track state and the list is redrawn.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's title replaces the shown one only when the view was reset or the
                // status is empty or still no_track, so a title set by broadcasts is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getTitle());

                int timeProgress = audioService.getPosition();
                String timeText;
                // A position of -1 means none and shows "0:00"; a total of -1 is handled the same
                // way.
                if (timeProgress != -1) {
                    seekBar.setProgress(timeProgress);
                    timeText = TimeFormatter.format(timeProgress);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                int timeTotal = audioService.getDuration();
                if (timeTotal != -1)
                    timeText = TimeFormatter.format(timeTotal);
                else
                    timeText = "0:00";

                setTotalTimeText(timeText);

                // Starts the one-second progress chain when the service is already playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            } else
                seekBar.setProgress(0);

            // Only user drags seek, and only while our playlist is the active one; the label
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar s) {
                }
                public void onStopTrackingTouch(SeekBar s) {
                }
                public void onProgressChanged(SeekBar s, int pos, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(pos);

                        String timeText = TimeFormatter.format(pos);
                        setCurrentTimeText(timeText);
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * The body is empty, so any broadcast it receives has no effect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void setTrackTitle(final String text) {
        // Stored before the view lookup so statusText stays right even when the view does not
        // exist yet.
        statusText = text;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        // Only events for the playlist shown by this activity are handled.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless our playlist is the one the service is playing.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.elmetec.murotalmetodeummionline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.STATE");

                intent.getIntExtra("com.elmetec.murotalmetodeummionline.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to be the exact name of a PlayerState value.
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateName);

                // Preparing shows the service's title with zeroed progress; Stopped resets the bar
                // and clears a real title to ""; Playing refreshes the controls and starts the
                // progress chain; Paused shows play and starts blinking the time.
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.elmetec.murotalmetodeummionline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is read as 0.
                    int position =
                            intent.getIntExtra("com.elmetec.murotalmetodeummionline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            } else if ("com.elmetec.murotalmetodeummionline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle;

                String nowPlayingText = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and a real title is shown, so a stopped player keeps an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Blank out the title while the service is stopped
                    boolean serviceInStopMode =
                            (audioService != null &&
                                    audioService.getState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null && !statusText.equals(
                                    getString(R.string.no_track)));

                    if (serviceInStopMode)
                        newTitle = "";
                    else
                        newTitle = nowPlayingText;
                } else
                    newTitle = getString(R.string.no_track);

                setTrackTitle(newTitle);
            } else if ("com.elmetec.murotalmetodeummionline.broadcast.TRACK_CHANGED".equals(action)) {
                // No action
            } else if ("com.elmetec.murotalmetodeummionline.broadcast.ERROR".equals(action)) {
                // The error message replaces the title and stays until the next title update.
                String message =
                        intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are accepted and neither triggers any action here.
            String action = intent.getAction();

            if ("com.elmetec.murotalmetodeummionline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action
            } else if ("com.elmetec.murotalmetodeummionline.SetRingtoneService.ERROR".equals(action)) {
                // No action
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the playing track selected. When
     * the service already holds a playlist that differs from our old one, the new one must match
     * it or nothing is handed over; the playing item is then located in the new list.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.beginComparison();
                Playlist old = playlist;
                boolean same = true;
                // Field-by-field comparison of our old playlist with the service's; a null old
                // playlist fails instanceof and counts as different.
                if (old != current) {
                    if (old instanceof Playlist) {
                        if (!ObjectUtils.equal(current.id, old.id) || !ObjectUtils.equal(current.ownerName, old.ownerName)
                                || !ObjectUtils.equal(current.title, old.title) || !ObjectUtils.equal(current.folder, old.folder)
                                || !ObjectUtils.equal(current.shuffleMode, old.shuffleMode) || !ObjectUtils.equal(current.startMode, old.startMode)
                                || !ObjectUtils.equal(current.repeatMode, old.repeatMode) || !ObjectUtils.equal(current.expandedAt, old.expandedAt)
                                || !ObjectUtils.equal(current.items, old.items) || !ObjectUtils.equal(current.shuffledItems, old.shuffledItems)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    if (!current.matches(newPlaylist))
                        return;

                    // Keep the track the service is playing selected in the new playlist
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Only a valid index is applied; -1 leaves the new playlist's own selection.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes the service's player state in every case where the
                // service had a playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // Without a service playlist the new one is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist, before it is replaced, so a service that had
                // no playlist or our previous one also receives the new one.
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio625027_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Stored modes override whatever the loaded file contained, so the user's last
                    // shuffle and repeat choice survives a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // The loaded playlist, now carrying the current modes, is written back to its
                    // file.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekAndControls();

                    // Blink the current time when the player is paused
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused)
                        startTitleBlink();
                }
            } else if ("com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from the resource arrays.
                expandPlaylist();
            } else if ("com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as a load, except that no save is requested here, because
                // expandPlaylist asked the manager to save after expanding; the refresh spinner is
                // hidden at the end.
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio625027_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.elmetec.murotalmetodeummionline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Only an expansion error hides the spinner; other error statuses leave the
                    // screen as it is.
                    if (status == PlaylistStatus.ERROR_EXPANDING)
                        hideRefreshItem();
                }
            }
        }
    }

    /**
     * -1 resolves the primary color from the toolbar theme; any other value is used as is. The
     * secondary color starts as the primary and is derived from it when a toolbar theme exists;
     * play, pause, prev, next and both time labels get the primary color, shuffle and repeat the
     * secondary.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int currentTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                Context context = ThemeUtils.getThemedContext(this, currentTheme);
                primaryColor = ThemeUtils.getPrimaryColor(context);
            }
        } else
            primaryColor = color;

        secondaryColor = primaryColor;

        int currentTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            Context context = ThemeUtils.getThemedContext(this, currentTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(context, primaryColor);
        }

        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        // -1 leaves the controls' background unchanged; the text color is always reapplied, and -1
        // there makes applyTheme fall back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(primaryTextColor);
    }

    /**
     * Hands the current playlist to the manager through its static setter before starting the SAVE
     * request for MediaFileName, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elmetec.murotalmetodeummionline.Audio625027.PlaylistManager.action.SAVE", null,
                this, Audio625027_PlaylistManager.class);

        intent.putExtra("com.elmetec.murotalmetodeummionline.PlaylistManager.extra.FILENAME", MediaFileName);
        Audio625027_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }
}
