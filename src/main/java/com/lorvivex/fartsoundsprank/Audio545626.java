/*
 * Shows a fixed soundboard playlist in a RecyclerView and drives a bound audio service, a cache
 * service, a playlist manager service and a ringtone service through intents. onCreate either
 * builds the playlist straight from resource arrays or asks the playlist manager to load or expand
 * it. The manager's answers arrive as local broadcasts in PlaylistManagerReceiver, which swaps in
 * the new list, carries the service's position over through syncPlaylist and redraws the adapter.
 * onStart binds the audio service and registers the receivers, and onStop undoes both. Setting a
 * track as a ringtone, notification or alarm passes through a write-settings step and then a
 * storage-permission step, with the pending request kept in two fields between callbacks. Playback
 * is stopped when the user leaves, but not when the activity is only being rotated.
 */
package com.lorvivex.fartsoundsprank;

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
import android.support.v7.app.AlertDialog;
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row click and row
 * context-menu listener for the PlaylistAdapter, so list taps and button taps both end in the same
 * playTrack and startService paths.
 */
public class Audio545626 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Receives local broadcasts from the audio service. A state change redraws every row, a
     * position change moves the seek bar and time label, and an error puts its message into the
     * title line. All of these are ignored unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // only process events if we are actually the current playlist
            String action = intent.getAction();

            // Without this check, events from a different playlist the service is playing would
            // repaint this list and its seek bar with unrelated state.
            if (! isPlaylistPlaying()) {
                return;
            }

            if ("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.STATE");
                intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is set to null in onStop, so position broadcasts that arrive after that
                // point are dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    // The same position value drives both the bar and the formatted time label, so
                    // the two stay in step.
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.lorvivex.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // do nothing

            } else if ("com.lorvivex.fartsoundsprank.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing

            } else if ("com.lorvivex.fartsoundsprank.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.ERROR_MESSAGE");

                // An error broadcast that has no message extra leaves the current status text as
                // it is.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    } // AudioServiceReceiver

    /**
     * Receives the result actions of the ringtone service. Success and error are both accepted
     * here without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do

            } else if ("com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the outcome of LOAD, EXPAND and SAVE requests sent to the playlist manager service.
     * LOADED and EXPANDED both adopt the manager's current playlist. NOT_LOADED falls back to
     * expanding from the resource arrays, so a missing or stale saved file still ends in a usable
     * list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, against the old list. The service is
                // handed the new list only when it holds no list or holds this same playlist, so a
                // different playlist playing in the service is left alone.
                boolean bindService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Both modes are read before the swap so that the incoming list keeps the user's
                // current settings instead of whatever values the loaded file carried.
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio545626_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    // syncPlaylist copies the service's current index and resume position onto the
                    // new list before the adapter is pointed at it, so the highlighted row matches
                    // what is playing.
                    syncPlaylist(playlist);

                    refreshAdapter();

                    // Writing the loaded list back through the manager also makes it the manager's
                    // current playlist, because savePlaylist calls setCurrentPlaylist before
                    // sending the request.
                    savePlaylist();

                    // This repeats the hand-off under the condition computed before the swap. It
                    // covers the case where syncPlaylist returned early because it compared the
                    // service's list against the new list rather than the old one. playerType is
                    // set to 1 here, the value this activity assigns in every place it sets it.
                    if (bindService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resource
                // arrays. Its result comes back here as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            } else if ("com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This branch matches the LOADED branch except that it does not save.
                // expandPlaylist already asks the manager to save after expanding, through the
                // SAVE_AFTER_EXPANDING extra.
                boolean bindService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio545626_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    if (bindService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // This runs even when the manager has no current playlist, so the refresh spinner
                // that expandPlaylist started always stops once the expand finishes.
                hideRefreshAction();

            } else if ("com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do

            } else if ("com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. valueOf throws
                // IllegalArgumentException for any other non-null string.
                String stateString = intent.getStringExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS");

                if (stateString != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);

                    switch (state) {
                        // Only an expand failure needs work on screen: the refresh action view
                        // that expandPlaylist expanded has to be collapsed again.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binding callback for the audio service. If the service has no list, it is seeded with ours.
     * If it already plays the same playlist, its instance is adopted so the rows show the
     * service's index. Then any autoplay request from the launching intent is carried out once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. If that reference has been cleared,
            // audioService becomes null and all of the playlist work below is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // tracks whether the activity is bound to the service, so we know how to clean up
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // An empty service list counts the same as no list: ours is installed with
                // autoplay turned off, and nothing starts until a play intent is sent.
                if (serviceList == null || serviceList.size() == 0) {
                    // initialize the mediaplayer with our current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // autoPlayTrack comes from the AutoPlayTrack extra, or is -1 when that extra is
                // absent. It is consumed on the first connection: for example, launching with 3
                // plays track 3 and then resets the field to -1, so a later rebind does not play
                // it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    // start with first track in playlist
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service. On connect it stores the service, selects the
     * working cache file and asks the service to load this activity's cache data if needed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio545626_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The pending cache task holder belongs to the connection and is dropped along with
            // it.
            pendingTaskHolder = null;
        }

    };

    private boolean cacheBound;

    /**
     * Polls the service position and posts itself again every 1000 ms on the seek bar's queue for
     * as long as the service reports that it is playing. Once playback stops the chain ends, and
     * it has to be posted again to restart.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int percentComplete  = audioService.getCurrentPosition();

                    // -1 means the service has no position. The bar still receives the value, but
                    // the label shows 0:00 rather than a formatted -1.
                    if (percentComplete != -1) {
                        seekBar.setProgress(percentComplete);
                        setTimeText(TimeFormatter.format(percentComplete));

                    } else {
                        seekBar.setProgress(percentComplete);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // repeat every 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each tick toggles the current-time label, and blinkVisible holds the state for the next
     * tick. Starting from false, the first tick hides the label, the second shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);

                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A background pass over the playlist that brings the cache service's records in line with the
     * network state, the files on disk and the audio service. It returns whether any record
     * changed, so onPostExecute redraws the list at most once. With a bound audio service it also
     * corrects the current item's state and starts queued downloads. Without one, it only fixes
     * the cached flag.
     */
    final class CacheUpdateTask extends AsyncTask<Void, String, Boolean> {

        /**
         * doInBackground and onPostExecute both read through this reference, so it must be set
         * before execute is called.
         */
        Audio545626 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // isConnected decides whether cached files are kept. Queued downloads are started
                // only when isDownloadAllowed returns true.
                boolean isConnected = NetworkState.isWifiConnected();
                boolean onMobile = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays a different playlist, the empty item stands in for
                    // the current item. sameAsPlaying then keeps the current-item checks below
                    // switched off for every row.
                    boolean sameAsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameAsPlaying ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int size = activity.playlist.size();
                    String uri;
                    boolean isCurrent;
                    CacheItem cacheItem;

                    // The cancellation check runs once per item, so a cancel(true) from onStop
                    // ends the pass partway through the list.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;
                            isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                // Rules for the cached flag. A cached entry stays cached only
                                // while WiFi is connected and its file exists; otherwise the flag
                                // is cleared. An uncached DOWNLOADED entry becomes cached when
                                // both hold, and is reset to NONE otherwise. For example, a
                                // DOWNLOADED entry with WiFi off becomes NONE.
                                if (cacheItem.cached) {
                                    // marked as in cache -- verify that we're still on WiFi and the file exists in the cache
                                    if (! (isConnected && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setInCache(uri, false);
                                        dataChanged = true;
                                    }

                                } else {
                                    // not marked as in cache -- if we're on WiFi and the file exists then mark as in cache
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isConnected && activity.isCachedFileExisting(cacheItem.fileName)) {
                                            activity.audioCacheService.setInCache(uri, true);

                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED entries start downloading when downloads are allowed, but
                                // only if the item is cacheable and is not a live stream.
                                if (onMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                           ! (sameAsPlaying && isCurrent)) {
                                    // should be playing/streaming but this is not the current item -- set state to stopped
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }

                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When the service is stopped,
                            // state stays null and the record is not touched.
                            if (sameAsPlaying && isCurrent) {
                                // make sure current item is showing correct playing/streaming/paused state
                                CacheItem.CacheState state = null;

                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                // Any write sets dataChanged, even when the stored state already
                                // matched. This means that while a track is playing or paused,
                                // every pass redraws the list.
                                if (state != null) {
                                    activity.audioCacheService.setStatus(uri, state);
                                    dataChanged = true;
                                }
                            }
                        }
                    }

                } else {
                    // With no audio service there is no current track to track, so only the
                    // cached-flag rules from the branch above are applied.
                    int size = activity.playlist.size();
                    String uri;
                    CacheItem cacheItem;

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    // marked as in cache -- verify that we're still on WiFi and the file exists in the cache
                                    if (! (isConnected && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setInCache(uri, false);
                                        dataChanged = true;
                                    }

                                } else {
                                    // not marked as in cache -- if we're on WiFi and the file exists then mark as in cache
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isConnected && activity.isCachedFileExisting(cacheItem.fileName)) {
                                           activity.audioCacheService.setInCache(uri, true);

                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag is boxed for the AsyncTask result type.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean dataChanged) {
            // A cancelled task skips the redraw. Otherwise the whole adapter is refreshed, because
            // any number of rows may have changed.
            if (! isCancelled()) {
                if (dataChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    } // CacheUpdateTask


    /**
     * Used as the analytics activity type, and getEventName lowercases it into an event name:
     * "soundboard_event".
     */
    public static final String ITEM_LABEL = "Soundboard";

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle: 2 is the
     * track info dialog and 3 is the progress dialog shown while info is fetched.
     */
    private static final int 对话框ID_TRACKINFO = 2;

    private static final int 对话框_TRACKINFO_PROGRESS = 3;

    /**
     * Intent extra read in onCreate. It holds the index of the track to play once the service
     * connects, and -1 when absent.
     */
    protected static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Preference key in the shared preferences file that getRepeatMode and setRepeatMode use. The
     * stored value is the name of a RepeatMode constant.
     */
    private static final String SAVED_REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Preference key in the activity's own private preferences. It holds the first fully visible
     * row, written by saveListIndex and read by refreshAdapter.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * These instance-state keys are written in onSaveInstanceState and read back in onCreate to
     * restore the status line and the track info dialog after recreation.
     */
    private static final String SAVED_STATUS_TEXT = "StatusText";

    private static final String SAVED_TRACKINFO_TITLE = "TrackInfoTitle";

    private static final String SAVED_TRACKINFO_ALBUM = "TrackInfoAlbum";

    private static final String SAVED_TRACKINFO_ARTIST = "TrackInfoArtist";

    private static final String SAVED_TRACKINFO_YEAR = "TrackInfoYear";

    private static final String SAVED_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String SAVED_TRACKINFO_DESCRIPTION = "TrackInfoDescription";

    protected static final String SAVED_TRACKINFO_LAST_HTML = "LastBad7Html";

    protected static final String SAVED_GETTING_TRACKINFO_TRACK = "GettingTrackInfo";

    private static final String SAVED_SHOWING_TRACKINFO = "ShowingTrackInfo";

    private static final String SAVED_TRACKINFO_SCROLLY = "TrackInfoScrollY";

    static private boolean isFirstRun = true;

    /**
     * Context menu group ids. Each menu entry uses one of these as its group and the row index as
     * its item id, and onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;

    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;

    private static final int CONTEXT_MENU_ALARM_SOUND = 3;

    private static final int CONTEXT_MENU_SHARE = 4;

    private static final int CONTEXT_MENU_SHOWINFO = 6;

    private static final int CONTEXT_MENU_PLAY_STREAM = 11;

    private static final int CONTEXT_MENU_DOWNLOAD_STREAM = 12;

    private static final int CONTEXT_MENU_CANCEL_STREAM = 13;

    private static final int CONTEXT_MENU_PLAY_CACHED = 14;

    private static final int CONTEXT_MENU_PLAY_ASSET = 15;

    private static final int CONTEXT_MENU_PAUSE_AUDIO = 16;

    private static final int CONTEXT_MENU_STOP_AUDIO = 17;

    private static final int CONTEXT_MENU_RESET_AUDIO = 18;

    private static final int CONTEXT_MENU_DELETE_CACHED = 19;

    /**
     * Static helper that isParentReachable uses to decide whether up navigation to a parent is
     * possible.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    /**
     * Request codes for WRITE_EXTERNAL_STORAGE. The same value is stored in permissionRequestCode,
     * sent to requestPermissions and returned to onRequestPermissionsResult, where it picks the
     * RingtoneManager type.
     */
    private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult uses it to resume the
     * set-sound flow.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Together with permissionTrackIndex, this carries a pending set-sound request across dialogs
     * and system callbacks. -1 means none is pending, and every path that finishes or drops the
     * request resets both fields.
     */
    private int permissionRequestCode = -1;

    private int permissionTrackIndex = -1;

    /**
     * Rotation recorded in onCreate. onPause compares it with the current rotation to tell a
     * rotation apart from leaving the screen.
     */
    private int displayRotation = -1;

    /**
     * The list shown by the adapter. It is replaced by playlist manager broadcasts and, when the
     * service already holds the same playlist, by the service's instance.
     */
    private Playlist playlist;

    /**
     * Set when the audio service connects and cleared in onDestroy. Every use is guarded by a null
     * check except where isPlaylistPlaying has already proven that it is set.
     */
    private AudioService audioService;

    /**
     * A single toast is reused, so quickly cycling the repeat mode replaces the shown text instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    private AudioCacheService audioCacheService;

    private int positionMarkerA = -536870913;

    private int positionMarkerB = -536870913;

    /**
     * serviceBindRequested becomes true when bindService is called, and serviceBound becomes true
     * only once the connection arrives. onStop unbinds based on the requested flag, because a bind
     * can be pending before it connects.
     */
    private boolean serviceBound = false;

    private boolean serviceBindRequested = false;

    /**
     * Track index to play after the service connects or the adapter refreshes, or -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * Requests playback from the first track. It is set false in onCreate and cleared in
     * refreshAdapter and onServiceConnected once both a playlist and a service exist.
     */
    private boolean autoPlayPending;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onCreate loads or builds the list, and it drives the refresh menu item, the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Whether the options menu keeps its refresh item. Saved in the instance state so the menu
     * looks the same after recreation.
     */
    private boolean needRefreshAction;

    /**
     * Set when a refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshProgressActive;

    /**
     * Last status message shown in the title line. It is restored after recreation.
     */
    private String statusText;

    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onCreate uses it to skip the saved playlist.
     */
    boolean showingTrackInfo;

    /**
     * These strings are the track info dialog contents. setTrackInfo fills them, onPrepareDialog
     * displays them, and the instance state carries them across recreation.
     */
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog, captured on save and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The running info fetch, if any. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The item whose info is being fetched. It is saved to the bundle so that, after recreation,
     * onCreate treats the info dialog as showing.
     */
    AudioItem gettingTrackItem;

    /**
     * The refresh item of the current options menu, or null when the menu is not built or has no
     * refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Declared volatile, so a value written on one thread is visible to reads on another. It is
     * compared against stream urls before metadata is fetched.
     */
    volatile String lastBadHtml;

    private AudioCacheControl pendingTaskHolder;

    /**
     * Refreshed from the preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags decide which set-sound and share entries the row context menu offers and which
     * selections are acted on.
     */
    private boolean canRingtone = true;

    private boolean canNotification = true;

    private boolean canAlarm = true;

    private boolean canShare = true;

    private boolean showShareItem = true;

    /**
     * Cancelled and dropped in onStop so that no pass keeps running against a stopped activity.
     */
    private CacheUpdateTask cacheUpdateTask;

    private boolean blinkVisible = false;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    private TextView trackTitleView;

    private SeekBar seekBar;

    private TextView timeCurrentView;

    /**
     * Index passed to LabelResolver to build the share text fallback when a track yields no
     * description.
     */
    int defaultTitleIndex = -1;

    private int toolbarColor;

    /**
     * Created with the thread that constructs the activity. Track info results and fallbacks are
     * posted through it so that dialog work runs on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change
     * after onStop and before onDestroy. onDestroy and onUserLeaveHint then leave playback running
     * across the rotation, and the next onPause clears the flag.
     */
    private boolean configChanging;


    /**
     * Dispatches the transport and indicator buttons by view id. Play, pause and stop become
     * intents to the audio service, previous and next act either on the service or only on the
     * local list, and the repeat indicator cycles the mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Before playing, the service is handed the current list again, because it may
                // have been replaced while the activity was stopped. The current index travels as
                // an extra, or 0 when there is no playlist.
                if (audioService != null) {
                    // initialize the mediaplayer with our current playlist (it may have changed while we were paused)
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(playIntent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

            } else if (viewId == R.id.prev) {
                // If the service holds this playlist, it moves to the previous track itself.
                // Otherwise only the local index moves and the rows are redrawn, without starting
                // playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                // This mirrors the previous button, using a MANUAL advance so the playlist can
                // tell a user skip apart from other reasons for advancing.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);

                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // determine the toggled shuffle mode; the mode itself is not applied
                Playlist.ShuffleMode mode;
                String message;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);

                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

            } else if (viewId == R.id.indicator_repeat) {
                // toggle the repeat mode indicator between off, repeat one track, and repeat all tracks
                Playlist.RepeatMode mode;
                String message;
                Playlist.RepeatMode currentMode = getRepeatMode();

                // The repeat mode cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows a
                // toast naming the new mode. An unknown value returns without any change.
                switch (currentMode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }

                setRepeatMode(mode, message);
            }
        }

    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone only makes sense on a device with telephony, so the entry is left out
            // otherwise.
            if (canRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (canNotification) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canAlarm) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545626_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ITEM_LABEL;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @param permissionRequestCode One of the STORAGE_PERMISSION_REQUEST_* codes.
     * @param trackIndex Index of the track we are setting.
     */
    private void requestStoragePermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed before asking again
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks the system using the code stored on the activity. Any
                                // other outcome drops the pending request, because no permission
                                // result will arrive to clear it.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio545626.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio545626.this.permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio545626.this.permissionRequestCode = -1;
                                        Audio545626.this.permissionTrackIndex = -1;
                                        break;

                                    default:
                                        Audio545626.this.permissionRequestCode = -1;
                                        Audio545626.this.permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio545626.this.permissionRequestCode = -1;
                                Audio545626.this.permissionTrackIndex = -1;
                            }
                        }

                );

            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }

        } else {
            // Permission already granted
            switch (permissionRequestCode) {
                // Each request code maps to its RingtoneManager type. An unknown code does
                // nothing, but the pending fields are still cleared below.
                case STORAGE_PERMISSION_REQUEST_RINGTONE:
                    saveAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                    saveAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_PERMISSION_REQUEST_ALARM:
                    saveAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     *
     * @param maxAge Maximum age (milliseconds) of the file being loaded
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager.action.LOAD", null, this,
                Audio545626_PlaylistManager.class);

        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545626_playlist.json");
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields. The title is the item title, followed by the stream's song
     * title after a blank line when one is known. The stream section lists status, current and
     * unique listeners, peak, maximum and bitrate, each on its own line. Artist, album and year
     * are always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The empty metadata is recognised by reference, so only the shared empty instance is
        // treated as having no stream info.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            trackTitle = item.title;

            if (metadata.getSongTitle().length() > 0) {
                trackTitle = trackTitle + newline + newline + metadata.getSongTitle();
            }

            String info = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            info += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            info += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            info += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            info += newline + getString(R.string.metadata_bitrate, metadata.bitrate);

            trackShoutcast = info;

        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called by info fetch callbacks. It clears the task references at once, then does all dialog
     * work in a runnable posted to uiHandler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (uiHandler != null) {
            // post the message back to the UI thread
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // get rid of progress dialog, if present
                    removeDialog(对话框_TRACKINFO_PROGRESS);
                    // setup the dialog
                    setTrackInfo(item, metadata);
                    // display with scroll position 0
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // show the info dialog
                    showDialog(对话框ID_TRACKINFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: in the service, in the local playlist and in the
     * shared preferences that getRepeatMode reads. A toast is shown only for a non-empty message;
     * the menu path passes null and shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // save the value in our preferences so we'll have the same setting across instances
        SharedPreferences settings = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(SAVED_REPEAT_MODE_KEY, mode.name());
                // commit writes synchronously, so an immediate getRepeatMode call already sees the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Displays a confirmation dialog with OK/Cancel buttons where the caller supplies the
     * OK/Cancel handler and the display message.
     *
     * @param message
     * @param onclick
     * @param oncancel
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener onclick,
        DialogInterface.OnCancelListener oncancel) {
        // The same click listener serves both buttons and tells them apart by the which argument.
        // The cancel listener covers back presses and taps outside, where neither button fires.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onclick)
                .setNegativeButton(android.R.string.cancel, onclick)
                .setOnCancelListener(oncancel);
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * @param newBadHtml URL that has failed.
     *
     * @return true if the url is different than our last saved failed url.
     */
    private boolean isNewBadHtml(String newBadHtml) {
        return newBadHtml != null && ! newBadHtml.equals(lastBadHtml);
    }

    /**
     * Resolves the name through the cache service's path. It returns false with no cache service
     * or for a null or empty name.
     */
    private boolean isCachedFileExisting(String value) {
        boolean exists = false;

        if (audioCacheService != null && value != null && value.length() > 0) {
            File file = new File(audioCacheService.getCachePath(value));

            exists = file.exists();
        }

        return exists;
    }


    /**
     * @param permissionRequestCode One of the STORAGE_PERMISSION_REQUEST_* codes.
     * @param trackIndex Index of the track we are setting.
     */
    private void requestWriteSettings(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvivex.fartsoundsprank"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio545626.this.permissionRequestCode = -1;
                                Audio545626.this.permissionTrackIndex = -1;
                                break;

                            default:
                                Audio545626.this.permissionRequestCode = -1;
                                Audio545626.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio545626.this.permissionRequestCode = -1;
                        Audio545626.this.permissionTrackIndex = -1;
                    }
                }

        );

    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track if the
     * service was playing the same list.
     */
    private void syncPlaylist(Playlist upstreamList) {
        if (audioService != null && upstreamList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When the service already holds our current list instance, the index search is
                // skipped and only the resume position moves across.
                if (! servicePlaylist.isSameAs(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(upstreamList)) {
                        // the service is playing a different list -- leave it alone
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is kept if its entry still matches the service's current
                    // item. Otherwise the item is searched for. For example, if the playing track
                    // moved from row 5 to row 2 in the new list, indexOf returns 2.
                    if (currentIndex == -1 || ! AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = upstreamList.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = upstreamList.indexOfUri(currentItem.uri);
                            }

                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that cannot be found (-1) or is out of range leaves the new list's
                    // own current index as it is.
                    if (upstreamList.isValidIndex(currentIndex)) {
                        upstreamList.setCurrentIndex(currentIndex);
                    }
                }

                upstreamList.resumePosition = audioService.getResumePosition();
            }

            audioService.setPlaylist(upstreamList);
            audioService.playerType = 1;
        }
    }

    /**
     * The view lookup is cached. onStop and playTrack clear the cache, so the next update finds
     * the view again, while the text itself is kept for the instance state.
     */
    private void setStatusText(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setTimeText(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    /**
     * @param trackIndex Positional index of track within the current playlist
     */
    private void playTrack(int trackIndex) {
        // first set the index in our playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // initialize the mediaplayer with our playlist, starting with the track at the specified index
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // The title view is dropped so that the next status update looks it up again.
            trackTitleView = null;

            // if we are not bound yet, then we need to bind to the service
            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     *
     * @param trackIndex The track index to save in the specified ringtone type.
     * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void saveAsSound(int trackIndex, int type) {
        // bail if we don't have external storage access
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeSoundType(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // bail if this is a live stream
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeSoundType(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // devices without telephony can't have a ringtone
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used by this activity have labels, and any other value
     * throws.
     */
    private String describeSoundType(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    private static String getEventName() {
        return ITEM_LABEL.toLowerCase() + "_event";
    }

    /**
     * Expand the URL-based playlist
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio545626_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio545626/playlist_987297_856181_545626";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Playlist currentPlaylist = builder.build();

        Audio545626_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545626_track_files);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545626_track_titles);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545626_track_descriptions);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545626_track_types);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545626_playlist.json");
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Creates the adapter or points the existing one at the current playlist, then scrolls to the
     * row saved by saveListIndex, or 0 if none. A pending autoplay is carried out only when the
     * service is stopped, or paused on another playlist. For example, autoPlayTrack 2 with the
     * service paused on this same playlist plays nothing, but the request is still cleared.
     */
    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // create or update the adapter
        PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545626));

        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreTheSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! playlistsAreTheSame)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean playlistsAreTheSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! playlistsAreTheSame)) {
                    playTrack(0);
                }
            }

            // The pending flag is cleared whenever a playlist and a service both exist, whether or
            // not it led to playback.
            autoPlayPending = false;
        }
    }

    /**
     * Reads the saved mode, defaulting to OFF's name. valueOf throws for a stored string that is
     * not a RepeatMode constant. The playlist and service fallbacks apply only when no value was
     * produced.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // get the value we saved in our preferences from the last time we ran
        SharedPreferences settings = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode value = null;

        if (settings != null) {
            value = Playlist.RepeatMode.valueOf(settings.getString(SAVED_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (value == null)  {
            if (playlist != null) {
                value = playlist.repeatMode;

            } else if (audioService != null) {
                value = audioService.getRepeatMode();

            } else {
                value = Playlist.RepeatMode.OFF;
            }
        }

        return value;
    }

    /**
     * Returns SEQUENTIAL, since value is initialised to that before the null check.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode value = Playlist.ShuffleMode.SEQUENTIAL;

        if (value == null)  {
            if (playlist != null) {
                value = playlist.shuffleMode;

            } else if (audioService != null) {
                value = audioService.getShuffleMode();

            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return value;
    }

    /**
     * Saves the first completely visible list position.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this same playlist, whatever its playback state. Paused and
     * stopped count as well.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 the WRITE_SETTINGS grant has to be checked at runtime. Earlier versions grant it
     * at install, so the check is skipped there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);

        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE rules it
     * out.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu is not built yet, refreshProgressActive remembers the request so
     * onCreateOptionsMenu can expand the item later. If the item exists, its action view is
     * expanded now and the flag is false.
     */
    private void updateRefreshAction() {
        refreshProgressActive = refreshMenuItem == null;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }


    /**
     * Collapses the refresh action view if it exists and always clears the pending flag, so a
     * later menu rebuild does not start it again.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressActive = false;
    }


    /**
     * Asks the manager to save the current list under the playlist file name. The list is
     * registered as the manager's current playlist before the intent is sent, so it is in place
     * when the SAVE request is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager.action.SAVE", null, this,
                Audio545626_PlaylistManager.class);

        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545626_playlist.json");
        Audio545626_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the share text for a track: title with artist/album/year details and the uri.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }

                    } else if (! hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }

                    } else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // For a web link the uri follows the title after a space, and for other items the
                // text is the title alone.
                text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;

            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The item id is the row index and the group is the action. An index equal to NO_POSITION, or
     * an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != RecyclerView.NO_POSITION) {
            Intent intent;

            switch (item.getGroupId()) {
                case CONTEXT_MENU_PLAY_STREAM:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        // Builds a play intent that plays this row after the download, wrapped in
                        // a PendingIntent. The intent carries the playlist id, the manager action
                        // prefix and a PendingIntent that reloads the playlist file, so the list
                        // can be rebuilt if needed. IdGenerator gives each PendingIntent its own
                        // request code, because PendingIntents that differ only in extras would
                        // otherwise match.
                        if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.type.isLiveStream()) {
                            PendingIntent autoplayIntent;
                            int requestCode = IdGenerator.next();
                            Playlist tempCurrentList = playlist;
                            String itemTitle = selectedItem.title;
                            Intent retryPlayIntent = new Intent("com.lorvivex.fartsoundsprank.audio.action.PLAY", null, this, AudioService.class);

                            retryPlayIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", index);
                            retryPlayIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);

                            if (tempCurrentList != null) {
                                retryPlayIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_ID", tempCurrentList.id);
                            }

                            retryPlayIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio545626_PlaylistManager.getActionPrefix());

                            if (itemTitle != null && ! itemTitle.isEmpty()) {
                                retryPlayIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Audio545626_PlaylistManager.createLoadIntent(this, "Audio545626_playlist.json");

                            retryPlayIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            autoplayIntent = PendingIntent.getService(this, requestCode, retryPlayIntent, 0);

                            if (autoplayIntent != null) {
                                // A bound cache service is called directly. Without one, the same
                                // download with autoplay is requested through a start-service
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);

                                } else {
                                    // ask the cache service to download the file and play it when done
                                    Intent downloadIntent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(Audio545626.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_DOWNLOAD_STREAM:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        // Downloading only, with no autoplay. Like the play-after-download case,
                        // it is limited to cacheable items that are not live streams.
                        if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);

                            } else {
                                intent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CANCEL_STREAM:
                    // attempt to cancel the download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_PLAY_CACHED:
                case CONTEXT_MENU_PLAY_ASSET:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PAUSE_AUDIO:
                    // only when the item is the currently playing item
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP_AUDIO:
                    // only when the item is the currently playing item
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current row of the playing list, the service's resume position is also
                // cleared. For any row, the cache service's saved progress is set to 0. Rows are
                // redrawn only if something was reset.
                case CONTEXT_MENU_RESET_AUDIO:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.clearResumePosition();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }

                            progressReset = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(selectedItem.uri);

                            } else {
                                intent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Setting a sound needs write-settings permission first, and then storage
                // permission. The second step runs at once when the first is already held.
                case CONTEXT_MENU_RINGTONE:
                    if (canRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_RINGTONE, index);

                        } else {
                            requestWriteSettings(STORAGE_PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (canNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, index);

                        } else {
                            requestWriteSettings(STORAGE_PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    if (canAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_ALARM, index);

                        } else {
                            requestWriteSettings(STORAGE_PERMISSION_REQUEST_ALARM, index);
                        }
                    }
                    break;

                // Shares the row's description through ACTION_SEND as plain text, or the default
                // label when the description is empty.
                case CONTEXT_MENU_SHARE:
                    if (canShare) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(index);

                            if (currentItem != null) {
                                String message = describeTrack(currentItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, LabelResolver.getLabel(this, defaultTitleIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);

                                startActivity(intent);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case CONTEXT_MENU_SHOWINFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        // gettingTrackItem has to be set before showDialog, because
                        // onPrepareDialog reads it to decide which fetch to start.
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            gettingTrackItem = selectedItem;
                            // show a progress dialog while waiting for track info
                            showDialog(对话框_TRACKINFO_PROGRESS);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Returning from the write-settings screen continues the stored set-sound request with the
     * storage step if the grant was made. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // write settings permission granted -- retry file access permission
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }

            } else {
                // write settings permission refused -- clear the pending permission request
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list view, restores track info and status state from the bundle, and reads the
     * autoplay extra. It then obtains the playlist in one of three ways: loading it through the
     * manager, building it directly from the resource arrays, or waiting for a manager request
     * already in progress. It finally loads the ad banner and records the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio545626_activity_title);

        recyclerView  = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleIndex == -1) {
            defaultTitleIndex = LabelResolver.getIndex(this);
        }

        boolean wasShowingTrackinfo = false;

        // if we've been here before, set up the saved UI state
        if (savedInstanceState != null) {
            showingTrackInfo = wasShowingTrackinfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACKINFO);
            lastBadHtml = savedInstanceState.getString(SAVED_TRACKINFO_LAST_HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACKINFO_TRACK);

            // A fetch that was in progress also counts as showing track info, so the saved
            // playlist file is bypassed below.
            if (gettingTrackItem != null) {
                wasShowingTrackinfo = true;
            }

            trackTitle = savedInstanceState.getString(SAVED_TRACKINFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVED_TRACKINFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVED_TRACKINFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVED_TRACKINFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVED_TRACKINFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVED_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);

            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // now check if we have been invoked with an auto play track number
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, for example after a rotation, no
        // second request is sent. The receiver registered in onStart picks up the pending result.
        if (! Audio545626_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545626_track_types, R.array.Audio545626_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // don't use cached playlist if track info is being shown
                loadPlaylist(showingTrackInfo || wasShowingTrackinfo ? 0 : 24 * DateUtils.HOUR_IN_MILLIS);
            } else {
                // build the current playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio545626/playlist_987297_856181_545626";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio545626_track_files,
                                             R.array.Audio545626_track_titles,
                                             R.array.Audio545626_track_descriptions,
                                             R.array.Audio545626_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy the flags are computed here. After
            // recreation they have already come from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio545626_track_types, R.array.Audio545626_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio545626_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adView);

        // remember the rotation so onPause can tell a rotation from leaving the activity
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Closing the info dialog through OK or cancel clears
     * showingTrackInfo, so it is not reshown after recreation. Cancelling the progress dialog
     * cancels the running fetch and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 对话框ID_TRACKINFO:
                // inflate the view and get a reference to it for displaying track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();

                break;

            case 对话框_TRACKINFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask  != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(对话框_TRACKINFO_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the menu, then keeps or removes the share item according to showShareItem and the
     * refresh item according to needRefreshAction. A spinner requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // manage the share menu item
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressActive) {
                updateRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadBanner(this, adView);
    }

    /**
     * Stops playback when the activity is really finishing, but not during a configuration change.
     * A running info fetch is cancelled and the service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && ! configChanging) {
            // if playing, just stop the audio
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the menu items. Refresh saves the scroll position before expanding, so
     * refreshAdapter can restore it. Repeat items change the mode without a toast, but only when a
     * playlist exists. Share uses the service's now-playing text when the service is active, or
     * the playlist's current item otherwise. Unhandled items, the shuffle items among them, go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;

                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;

                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;

                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.isActive()) {
                    // active service exists, either playing or paused at some track
                    String text = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as if it were a real title.
                    if (text != null && text.length() > 0 && ! text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isWebLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    message = describeTrack(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, LabelResolver.getLabel(this, defaultTitleIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

        } else {
            return true;
        }

        return false;
    }

    /**
     * Stops playback when the pause is not caused by a rotation. For example, a rotation recorded
     * as 0 in onCreate and still 0 now means the user left, so playback stops; a current rotation
     * of 1 means it keeps playing. The list position is saved in both cases.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                // stop playback unless the pause is caused by a rotation
                int rotation = display.getRotation();

                if (displayRotation == rotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            }
        }

        saveListIndex();
        // Cleared here so that a later real exit is not mistaken for a configuration change.
        configChanging = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For the info dialog, each optional
     * section's heading, divider and text are shown only when its text is non-empty; with values
     * from setTrackInfo, artist, album and year are always hidden. For the progress dialog, the
     * fetch suited to the item is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 对话框ID_TRACKINFO:
                if (! showingTrackInfo || trackInfoView == null) {
                    break;
                }
                // set the track title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);

                // set the track artist
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);

                // set the album title
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);

                // set the year
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                // set the shoutcast information
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);

                // set the track description
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the dialog has been laid
                            // out; before that, scrollTo would have no content height to scroll
                            // into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;

            // Chooses the fetch. Live streams ask the server for metadata unless the url matches
            // lastBadHtml, in which case the dialog opens at once with empty metadata. Assets are
            // read through a file descriptor, and other items are fetched by uri. With no item, an
            // error runnable is posted.
            case 对话框_TRACKINFO_PROGRESS:
                final AudioItem selectedItem = gettingTrackItem;

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        if (isNewBadHtml(selectedItem.uri)) {
                            gettingTrackItem = selectedItem;
                            // live streams have no file -- get info from the server
                            MetadataFetchTask task = new MetadataFetchTask(new TrackMetadataCallback(this, selectedItem));

                            trackInfoTask = task;
                            task.execute(new String[]{selectedItem.uri});

                        } else {
                            showTrackInfo(selectedItem, TrackMetadata.empty());
                        }

                    } else {
                        gettingTrackItem = selectedItem;
                        TrackInfoListener infoHandler = new TrackInfoCallback(this, selectedItem);

                        if (selectedItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoHandler);

                            trackInfoTask = assetTask;

                            try {
                                String fileName = selectedItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the folder and file name. For example,
                                // folder "sounds" and uri "a.mp3" give "sounds/a.mp3", while a
                                // null or empty folder gives "a.mp3".
                                String path = folder != null && ! "".equals(folder) ? folder + "/" + fileName : fileName;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // fallback posted through uiHandler shows the item's own details.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;

                                if (uiHandler != null) {
                                    // show the item's own title and description instead
                                    uiHandler.post(new TrackInfoFallbackRunnable(this, selectedItem));
                                }
                            }

                        } else {
                            // get the file attributes
                            AudioFetchTask infoTask = new AudioFetchTask(infoHandler);

                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{selectedItem.uri});
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Checks the repeat submenu entry that matches the saved mode, defaulting to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null) {
                int current = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        current = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        current = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(current);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Carries out the stored set-sound request when storage permission is granted. A denial does
     * nothing visible, and the pending fields are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case STORAGE_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Brings an expandable list up to date when the activity returns from the background: EXPANDED
     * in the manager triggers a fresh expand, and SAVED reloads the file with a 24-hour age limit.
     * Other states are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus state = Audio545626_PlaylistManager.getStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * This runs only for a configuration change, so it is where configChanging is set for
     * onDestroy to read.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The dialog's scroll position is captured only while the
     * info dialog is showing, since trackInfoView may belong to a dialog that is already closed.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // remember if we're trying to get track information
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable(SAVED_GETTING_TRACKINFO_TRACK, gettingTrackItem);
        }

        savedInstanceState.putString(SAVED_TRACKINFO_LAST_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_SHOWING_TRACKINFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            // remember the vertical scroll position of the dialog, so we can restore later
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVED_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVED_TRACKINFO_TITLE, trackTitle);
        savedInstanceState.putString(SAVED_TRACKINFO_ALBUM, trackAlbum);
        savedInstanceState.putString(SAVED_TRACKINFO_ARTIST, trackArtist);
        savedInstanceState.putString(SAVED_TRACKINFO_YEAR, trackYear);
        savedInstanceState.putString(SAVED_TRACKINFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(SAVED_TRACKINFO_DESCRIPTION, trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Refreshes the player type, binds to the service once, and registers the three local
     * receivers. The null checks pair with onStop setting each receiver to null, so each
     * start/stop cycle registers each receiver exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops a second bindService while a first is still pending. onStop
        // clears it together with the unbind.
        if (! serviceBound && ! serviceBindRequested) {
            // prevent duplicate binding
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.lorvivex.fartsoundsprank.soundboard.action.START", null, this, SoundboardService.class);

            playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.lorvivex.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvivex.fartsoundsprank.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvivex.fartsoundsprank.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvivex.fartsoundsprank.Audio545626.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart in reverse. An expandable list is saved unless the manager is already saving
     * or expanding it, the cache pass is cancelled, the service is unbound, the receivers are
     * unregistered and the cached views are dropped. The refresh spinner is also collapsed, since
     * no expand result will reach this instance after its receiver is gone.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio545626_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel any cache updating task that may be running
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * -1 means no status bar colour was supplied, so the last colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int windowColor) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
        }
    }

    /**
     * Runs when the user sends the activity to the background by their own action, such as
     * pressing Home. Playback is stopped unless a configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && ! configChanging) {
            // if playing, just stop the audio
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }
        }
    }

    /**
     * The base activity calls this hook to set the layout, and onCreate relies on it because it
     * looks up views right after super.onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
