/*
 * Shows a soundboard screen: a list of audio tracks played through a bound AudioService, with
 * per-track actions to set a track as a ringtone, notification or alarm sound, share it, show its
 * info, or download or delete its cached copy. An expandable playlist is loaded or expanded by
 * Audio545612_PlaylistManager and arrives as local broadcasts to PlaylistManagerReceiver, while a
 * fixed one is built from resource arrays in onCreate. onStart binds the service and registers the
 * receivers, and onStop undoes both. Showing the track info progress dialog makes onPrepareDialog
 * start a background fetch, and showTrackInfo later swaps it for the info dialog. A set-as-sound
 * request waits in fields across the write-settings and storage permission steps.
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
import android.content.res.AssetManager;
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

import com.lorvivex.fartsoundsprank.CacheItem.CacheState;

/**
 * Serves as the PlaylistAdapter's item-click and item-context-menu listener and as the click
 * listener for the player views handled in onClick; refreshAdapter passes this activity for those
 * roles when it creates the adapter.
 */
public class Audio545612 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Group ids for track context menu entries. onCreateItemContextMenu adds each entry with one
     * of these as its group and the track index as its item id, and onContextItemSelected switches
     * on the group to pick the action, so the values must stay distinct. onCreateItemContextMenu
     * adds the ringtone, notification, alarm and share groups; the other groups are handled
     * whenever a menu entry carries them.
     */
    private static final int MENU_TYPE_RINGTONE = 1;
    private static final int MENU_TYPE_NOTIFICATION = 2;
    private static final int MENU_TYPE_ALARM = 3;
    private static final int MENU_TYPE_SHARE = 4;
    private static final int MENU_TYPE_TRACK_INFO = 6;
    private static final int MENU_TYPE_STREAM_DOWNLOAD_TO_PLAY = 11;
    private static final int MENU_TYPE_DOWNLOAD = 12;
    private static final int MENU_TYPE_REMOVE_CACHE_FILE = 13;
    private static final int MENU_TYPE_PLAY = 14;
    private static final int MENU_TYPE_PLAY_STREAM = 15;
    private static final int MENU_TYPE_PAUSE = 16;
    private static final int MENU_TYPE_STOP = 17;
    private static final int MENU_TYPE_END_TIME_AND_DURATION = 18;
    private static final int MENU_TYPE_DELETE_CACHE_FILE = 19;

    /**
     * Managed dialog ids for onCreateDialog and onPrepareDialog. Showing
     * TRACK_INFO_PROGRESS_DIALOG_ID starts the info fetch, and showTrackInfo then removes it and
     * shows TRACK_INFO_DIALOG_ID.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    private static boolean initialFlag = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Taken from the binder in audioConnection and cleared in onDestroy. It is null until the bind
     * completes, so code using it checks for null first. onStop does not clear it, which is why
     * playTrack looks at serviceBound, not this field, to decide whether to bind again.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. While audioCacheService is null, the download and delete actions
     * send intents to AudioCacheService instead of calling it, and cacheFileExists reports false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Local broadcast receivers registered in onStart and unregistered and set to null in onStop;
     * a null field is what tells onStart to register that receiver again.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it while
     * the dialog is showing, onPrepareDialog reapplies it, and every newly shown result resets it
     * to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog's sections. onPrepareDialog hides a section whose text is
     * null or empty; setTrackInfo and the fallback runnables in onPrepareDialog write them, and
     * they survive recreation through the TrackInfo keys of the saved state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is set while the progress dialog's task runs, saved as
     * a parcelable so a recreated activity knows a fetch was under way, and cleared when the
     * result is shown or the progress dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream URI by isNewBadHtml; a match makes onPrepareDialog skip the
     * metadata fetch and show empty metadata. It is saved and restored under LastBad7Html, and
     * volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list comes from the playlist manager rather than straight from resource
     * arrays; it enables the refresh on restart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both the playlist and the service are available;
     * onCreate sets it to false and the code that acts on it clears it afterwards.
     */
    private boolean autoStartPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs during a configuration change
     * after onPause, and reset at the next onPause. While it is true, onDestroy and
     * onUserLeaveHint leave playback running, so audio continues across a rotation.
     */
    private boolean retainingConfiguration;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item from the options menu, or null when the menu has no refresh item. If
     * startRefreshProgress runs before the menu exists, showRefreshProgress records the request
     * and onCreateOptionsMenu starts the animation once the item is found.
     */
    private MenuItem refreshMenuItem;
    private boolean showRefreshProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and kept across recreation.
     */
    private boolean needsRefresh;
    /**
     * True while the info dialog should show the fetched text; its OK button and cancel clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows and hands to the service. It can be replaced by a loaded or
     * expanded list, or by the service's own list object in onServiceConnected, after which both
     * share one current index.
     */
    private Playlist playlist;
    private AudioCacheControl cacheControl;

    /**
     * Views looked up lazily by their setters and then kept; onStop clears trackTitleView and
     * seekBar so the next use looks them up again. progressUpdater and the position broadcast move
     * seekBar only while it is non-null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Last toolbar colour reported by onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, including error messages from the service; saved as
     * StatusText and reapplied in onCreate.
     */
    private String statusText;

    /**
     * Index handed to LabelResolver.getLabel for the share text used when no track label can be
     * built.
     */
    int defaultTitleIndex = -1;

    /**
     * Hold one set-as-sound request across the write-settings screen, the storage permission
     * prompt and their results. Type 1, 2 or 3 means ringtone, notification or alarm, and -1 means
     * no request; the type also serves as the permission request code, so
     * onRequestPermissionsResult knows which sound to set. They are not in the saved state, so a
     * recreated activity starts at -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by setRepeatMode, so a quick series of mode changes updates the same toast
     * instead of creating a new one each time.
     */
    private Toast statusToast = null;

    private int defaultFlags = -536870913;
    private int savedFlags = -536870913;

    /**
     * bindRequested is true from a bindService call until onStop unbinds; serviceBound is true
     * only once onServiceConnected has run. onStart checks both so a bind that is still connecting
     * is not requested twice, and onStop unbinds only when bindRequested is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gate the track context menu entries and their handlers; showShareAction decides whether the
     * toolbar share item is pinned as an action or removed.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Toggled by blinkTimer each time it runs; it starts false, so the first run hides the
     * current-time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so its posts run on the main thread; background callbacks go
     * through it to show and remove dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation when this instance was created. onPause stops playback only when the
     * rotation is unchanged: created at ROTATION_0 and paused at ROTATION_90, the pause belongs to
     * a rotation and the audio keeps playing.
     */
    private int initialRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. onServiceConnected or
     * refreshAdapter plays it, whichever finds both the playlist and the service, and then resets
     * it to -1 so it plays once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the audio service. On connect it reconciles the activity's playlist with the
     * one the service already holds and then starts any requested auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        /**
         * Service connected.
         *
         * @param className the class name
         * @param binder the binder
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is a ServiceBinder holding a reference to its service, read once here and
            // cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            refreshPlayerViews();

            // Nothing is reconciled until the playlist exists; a playlist that arrives later is
            // handed to the service by PlaylistManagerReceiver.
            if ((playlist != null) && (audioService != null)) {

                final Playlist serviceList = audioService.getPlaylist();

                if ((serviceList != null) && (serviceList.size() != 0)) {

                    // A non-empty service list that matches this playlist wins: the activity
                    // adopts the service's object so both share the current track, and the adapter
                    // switches to it. A non-empty list that does not match is left untouched.
                    if (playlist.isSamePlaylist(serviceList)) {

                        playlist = serviceList;
                        audioService.playerType = 1;
                        // setAutoPlay receives the result of refreshCacheViews, which is false, so
                        // auto-play is turned off.
                        audioService.setAutoPlay(refreshCacheViews());
                        refreshCacheViews();

                        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (plAdapter != null) {

                            plAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {

                    // A missing or empty service list is replaced by this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(refreshCacheViews());
                }

                refreshCacheViews();

                // An explicit track from the intent takes precedence over autoStartPending; both
                // are cleared so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoStartPending = false;
                    return;
                }

                if (autoStartPending) {

                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        /**
         * Service disconnected.
         *
         * @param className the class name
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service; on connect it sets the service's cache file names
     * and refreshes the cache views, and on disconnect it drops cacheControl.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Service connected.
         *
         * @param className the class name
         * @param binder the binder
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio545612_cache.dat");
            refreshCacheViews();
        }

        /**
         * Service disconnected.
         *
         * @param className the class name
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {

            cacheServiceBound = false;
            cacheControl = null;
            refreshCacheViews();
        }
    };

    // Toggles the visibility of the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {

            // The view is looked up lazily by setTimeCurrent, so until that runs there is nothing
            // to blink.
            if (timeCurrentView != null) {

                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Flipped after applying, so successive runs alternate: hidden, shown, hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    // getCurrentPosition returns -1 when there is no position; the bar is then
                    // given -1 and the time reads 0:00.
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {

                        seekBar.setProgress(position);
                        setTimeCurrent(formatTime(position));
                    } else {

                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    // Reposts itself one second later only while playing, so the updates stop when
                    // playback stops and need a new post to restart.
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                    // With a seek bar present the method ends here; refreshPlayerViews runs only
                    // when the bar is missing.
                    return;
                }

                refreshPlayerViews();
            }
        }
    };

    /**
     * Format track string.
     *
     * @param item the item
     * @return the string
     */
    private String formatTrackLabel(AudioItem item) {

        // Builds title (artist, album, year) from the non-empty parts, with ", " between them and
        // no parentheses when all three are empty, appends the URI for web links, and falls back
        // to the bare URI when there is no title. For example, title Boom with only album Loud
        // gives Boom (Loud). A non-empty result is wrapped in the listening_to string.
        String sValue = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {

            String track = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            if (hasArtist || hasAlbum || hasYear) {

                String sFormat = track + " (";
                String sSuffix = ", ";

                if (hasArtist) {

                    sFormat += artist;

                    if (hasAlbum) {
                        sFormat += sSuffix + album;
                    }

                    if (hasYear) {
                        sFormat += sSuffix + year;
                    }
                } else {

                    if (hasAlbum) {

                        sFormat += album;

                        if (hasYear) {
                            sFormat += sSuffix + year;
                        }
                    } else if (hasYear) {

                        sFormat += year;
                    }
                }

                sFormat += ")";

                track = sFormat;
            }

            // Web links carry their URI in the label, after a space when text comes before it.
            if (item.isWebLink()) {

                if (track.length() > 0) {
                    track += " ";
                }

                track += item.uri;
            }

            sValue = track;
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            sValue = item.uri;
        }

        // With nothing to show the result stays empty, and the share handlers replace it with the
        // default label.
        return sValue.length() > 0 ? getString(R.string.listening_to, sValue) : "";
    }

    /**
     * Request storage access for a set operation.
     *
     * @param type the request type (1 ringtone, 2 notification, 3 alarm)
     * @param trackIndex the track index
     */
    private void requestStorageForSet(int type, int trackIndex) {

        // Stored first because the explanation dialog and the permission result arrive later and
        // read these fields.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        // Without storage permission the request is asked for, with an explanation dialog first
        // when the platform says one should be shown; both paths return and leave the pending
        // fields for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(Audio545612.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio545612.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The pending type, 1 to 3, is the request code, which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio545612.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        // Declining drops the pending request, since no permission
                                        // result will follow.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

                return;
            } else {

                ActivityCompat.requestPermissions(Audio545612.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                return;
            }
        }

        // Permission is already granted, so the sound is set now, mapping 1, 2 and 3 to ringtone,
        // notification and alarm; other types do nothing.
        switch (type) {

            case 1:

                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:

                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:

                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared because this request is finished.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ask the user to allow writing system settings.
     *
     * @param type the request type
     * @param trackIndex the track index
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {

        // Stored so onActivityResult can continue the request after the settings screen closes.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                // Opens the system screen where the user lets this package change
                                // system settings; request code 50 is what onActivityResult
                                // matches to resume the request.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names the app whose toggle the settings screen
                                // shows.
                                intent.setData(Uri.parse("package:com.lorvivex.fartsoundsprank"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Load or reload the playlist if the stored one is too old.
     *
     * @param maxAgeMillis the max age in milliseconds
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {

        // Asks the playlist manager to load the stored playlist file, passing the file name and
        // maxAgeMillis; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // and not loaded makes PlaylistManagerReceiver call expandPlaylist. Callers pass one day,
        // 1000 x 60 x 60 x 24 = 86,400,000 ms, or 0.
        Intent intent = new Intent("com.lorvivex.fartsoundsprank.Audio545612.PlaylistManager.action.LOAD", null,
                Audio545612.this, Audio545612_PlaylistManager.class);

        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545612_playlist.json");
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Fill the track info fields from a stream's metadata.
     *
     * @param item the item
     * @param metadata the metadata
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {

        // With metadata, the song title goes under the item title after a blank line and
        // trackShoutcast gets lines for status, current and unique listeners, peak, max and
        // bitrate; without it only the item title is used. Artist, album and year are emptied in
        // both cases, so onPrepareDialog hides those sections.
        String shoutcast;

        if ((metadata != null) && (metadata != TrackMetadata.empty())) {

            String lineSeparator = System.getProperty("line.separator");

            // For example, item title Radio and song title Tune give Radio, a blank line, then
            // Tune; an empty song title leaves just Radio.
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;

            // A non-zero streamStatus reads as online, zero as offline.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {

            trackTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Show the track info dialog for the given item.
     *
     * @param item the item
     * @param metadata the metadata
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        // The fetch is over, so the task and pending item are dropped before the dialog switch.
        // Posting through mainHandler runs the dialog calls on the main thread, whatever thread
        // calls this.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {

            mainHandler.post(new Runnable() {

                @Override
                public final void run() {

                    // removeDialog drops the managed progress dialog entirely, so it is neither
                    // reused nor restored after a recreation.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private static boolean refreshPlayerViews() {
        return false;
    }

    private static boolean refreshNowPlayingText() {
        return false;
    }

    private static boolean refreshCacheViews() {
        return false;
    }

    private static boolean refreshPlaylistViews() {
        return false;
    }

    /**
     * Checks whether a cached file exists.
     *
     * @param fileName the cached file name
     * @return true, if it exists
     */
    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty, so getCachePath
        // only sees a usable name; otherwise checks for the file at the path the service gives for
        // that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean isNewBadHtml(String url) {
        // A null URL is never new, so a live stream without a URI shows empty metadata instead of
        // fetching.
        return (url != null) && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Hand the given playlist to the audio service, keeping the current track if possible.
     *
     * @param newPlaylist the playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Hands a loaded playlist to the service while keeping the service's current track
        // selected in it and carrying over its resume position. For example, if the service's
        // index does not point at its current item X and the new list holds X at index 6, indexOf
        // finds 6 and the new list's current index becomes 6; if indexOf finds nothing, indexOfUri
        // is tried with X's URI.
        if ((audioService != null) && (newPlaylist != null)) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.ensureInitialized();

                // Index matching runs only when isSameAs says the service holds a different list
                // from this activity's.
                if (!servicePlaylist.isSameAs(playlist)) {

                    // A service list that isSamePlaylist rejects ends the method without calling
                    // setPlaylist, so the service keeps its own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {

                        return;
                    }

                    int itemPosition = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when it points at the item the service
                    // is actually on; otherwise that item is searched for in the new list.
                    if (itemPosition == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(itemPosition), audioService.getCurrentItem())) {

                        AudioItem track = audioService.getCurrentItem();

                        if (track != null) {

                            itemPosition = newPlaylist.indexOf(track);

                            if (itemPosition == -1) {

                                itemPosition = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {

                            itemPosition = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(itemPosition)) {

                        newPlaylist.setCurrentIndex(itemPosition);
                    }
                }

                // Copied whenever the service held a list, so playback can resume at the same
                // position with the new list object.
                newPlaylist.resumePosition = audioService.getResumePosition();
            }

            // A service with no list gets the new list directly, without index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void setTrackTitle(String text) {

        // Stored even when the view is missing, so onSaveInstanceState can keep it.
        statusText = text;

        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {

            trackTitleView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {

        if (timeCurrentView == null) {

            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {

            timeCurrentView.setText(text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545612_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the title index as not resolved yet, so the label lookup runs only once per
        // instance.
        if (defaultTitleIndex == -1) {

            defaultTitleIndex = LabelResolver.getIndex(this);
        }

        // Combines the restored showing flag with an in-progress fetch, so either one switches the
        // playlist load below to a max age of 0.
        boolean bShowingTrackInfo = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            bShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restored so the fetch state carries over; bShowingTrackInfo counts it as showing.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            bShowingTrackInfo |= (pendingTrackInfoItem != null);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {

                setTrackTitle(statusText);
            }

            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {

            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // When the manager is idle, this chooses between an expandable playlist, requested
        // asynchronously, and a fixed one built at once from resource arrays. When the manager is
        // already loading or expanding, its broadcasts will deliver the list, so only the flags
        // and the refresh spinner are set here.
        if (!Audio545612_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545612_track_types,
                    R.array.Audio545612_track_files);

            if (playlistExpandable) {

                needsRefresh = true;

                // One day in milliseconds: 1000 x 60 x 60 x 24 = 86,400,000.
                long maxAge = 1000L * 60L * 60L * 24L;

                // While track info is showing or being fetched, a max age of 0 is passed instead.
                if (showingTrackInfo || bShowingTrackInfo) {

                    maxAge = 0;
                }

                loadPlaylistIfStale(maxAge);
            } else {

                // Parallel resource arrays give each track's file, title, description and type.
                // The name and id set here match the ones expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio545612/playlist_987297_856181_545612";

                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio545612_track_files,
                        R.array.Audio545612_track_titles, R.array.Audio545612_track_descriptions,
                        R.array.Audio545612_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();

                // Attaches the adapter and starts any pending auto-play if the service is already
                // bound.
                refreshAdapter();
            }
        } else {

            // Only a fresh start recomputes the flags; after recreation the restored values stand.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio545612_track_types,
                        R.array.Audio545612_track_files);
                needsRefresh = playlistExpandable;
            }

            // Resumes the spinner when an expansion is already running.
            if (Audio545612_PlaylistManager.isExpanding(this)) {

                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(Audio545612.this, bannerLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {

            // Recorded for onPause, which compares it with the rotation at pause time.
            initialRotation = display.getRotation();
        }
    }

    /**
     * Create the track info dialog and its progress dialog.
     *
     * @param id the id
     * @return the dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // The platform calls this the first time an id is shown and again after removeDialog;
        // onPrepareDialog then sets content on each show.
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {

            case TRACK_INFO_DIALOG_ID:

                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's child
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // OK and cancel both clear the flag, so a later saved state does
                                // not record the dialog as showing.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                               @Override
                               public void onCancel(DialogInterface dialog) {

                                   // Cancelling interrupts the running fetch and removes the
                                   // dialog so it is created afresh next time; with no task, only
                                   // the default cancel happens.
                                   if (trackInfoTask != null) {

                                       trackInfoTask.cancel(true);
                                       trackInfoTask = null;
                                       pendingTrackInfoItem = null;

                                       removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                   }
                               }
                           }
                );

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;

    }

    /**
     * Inflate the menu.
     *
     * @param menu the menu
     * @return true, if successful
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share item is pinned as an always-visible action with its icon, or removed when
        // showShareAction is false.
        if (showShareAction) {

            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {

                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {

                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needsRefresh is set, and a spinner requested before the
        // menu existed starts now.
        if (needsRefresh) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showRefreshProgress) {

                startRefreshProgress();
            }
        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when the delayed ad should be loaded.
     */
    @Override
    public void onDelayedAdLoad() {

        // Loads the banner into the same container onCreate filled.
        super.onDelayedAdLoad();

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(Audio545612.this, bannerLayout);
    }

    /**
     * Clean up any resources.
     */
    @Override
    protected void onDestroy() {

        // Stops playback when the activity really ends; during a configuration change
        // retainingConfiguration is true and audio keeps playing.
        if ((audioService != null) && !retainingConfiguration) {

            if (audioService.isPlaying()) {

                // Playback is stopped by sending the service its stop action through startService,
                // as the stop controls do.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        // A fetch still running is cancelled so its work ends along with the activity.
        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Dropped so nothing calls into the service after this point.
        audioService = null;

        super.onDestroy();
    }

    /**
     * On options item selected.
     *
     * @param item the item
     * @return true, if successful
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue = false;

        String name = null;

        switch (item.getItemId()) {

            case R.id.goto_current_track:

                // This item shows the no_current_track message in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                retValue = true;
                break;

            case R.id.refresh:

                // Saves the scroll position before rebuilding, so refreshAdapter can scroll back
                // to it.
                saveListIndex();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                retValue = true;
                break;

            // Menu choices pass a null name, so the mode is saved without a toast; without a
            // playlist nothing changes and the item falls through to the base class.
            case R.id.repeat_mode_all:

                if (playlist != null) {

                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);

                    retValue = true;
                }

                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {

                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);

                    retValue = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);

                    retValue = true;
                }

                break;

            case R.id.share:

                // Prefers the service's now-playing text when the service is active and the text
                // is not the no_track placeholder, adding the URI for web links; otherwise the
                // playlist's current item is formatted.
                name = "";

                if ((audioService != null) && audioService.isActive()) {

                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {

                        name = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem sharedItem = audioService.getCurrentItem();

                    if ((sharedItem != null) && sharedItem.isWebLink()) {

                        if (name.length() > 0) {
                            name += " ";
                        }

                        name += sharedItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

                    name = formatTrackLabel(playlist.getCurrentItem());
                }

                // When neither the service nor the list yields a label, the share text falls back
                // to the label resolved from the default title index.
                if (name.length() == 0) {

                    name = getString(R.string.listening_to, LabelResolver.getLabel(this, defaultTitleIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(intent);

                retValue = true;
                break;

            case R.id.shuffle_mode_off:

                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:

                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.stop:

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                retValue = true;
                break;

            default:

                break;
        }

        // Items not handled here, including repeat items without a playlist, go to the base class.
        if (!retValue) {

            if (super.onOptionsItemSelected(item)) {

                return true;
            } else {

                retValue = false;
            }
        }

        return retValue;
    }

    /**
     * Stop playback when leaving without a rotation, and remember the list position.
     */
    @Override
    protected void onPause() {

        super.onPause();

        // Stops playback when the screen pauses in the rotation it was created in; a changed
        // rotation means a configuration change, so the audio continues.
        if (audioService != null) {

            if (audioService.isPlaying()) {

                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                if (display != null) {

                    int rotation = display.getRotation();

                    if (initialRotation == rotation) {

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
        }

        // Saved on each pause so refreshAdapter restores the scroll position next time.
        saveListIndex();

        // Reset here; during a configuration change onRetainCustomNonConfigurationInstance sets it
        // again after this, before onDestroy reads it.
        retainingConfiguration = false;
    }

    /**
     * Prepare dialog.
     *
     * @param id the id
     * @param dialog the dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // The info dialog copies the stored text into its sections; the progress dialog starts the
        // fetch for pendingTrackInfoItem.
        switch (id) {

            default:
                break;

            case TRACK_INFO_DIALOG_ID:

                // While showingTrackInfo is false the view keeps whatever it showed before.
                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {

                        String text = trackTitle;

                        // An empty title shows the track_has_no_title string instead of a blank
                        // row.
                        if ((text == null) || (text.length() <= 0)) {

                            text = getString(R.string.track_has_no_title);
                        }

                        textView.setText(text);
                    }

                    // Each optional section is a heading, a divider line and a text view shown or
                    // hidden together: VISIBLE with the text when the value is non-empty, GONE
                    // otherwise so the layout closes up. The album, year, trackShoutcast and
                    // description sections below follow the same pattern.
                    View detailsView = trackInfoView.findViewById(R.id.artist_heading);
                    View borderView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackArtist != null) && (trackArtist.length() > 0)) {

                        if (detailsView != null) {
                            detailsView.setVisibility(View.VISIBLE);
                        }

                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {

                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (detailsView != null) {
                            detailsView.setVisibility(View.GONE);
                        }

                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    detailsView = trackInfoView.findViewById(R.id.album_heading);
                    borderView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {

                        if (detailsView != null) {
                            detailsView.setVisibility(View.VISIBLE);
                        }

                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {

                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (detailsView != null) {
                            detailsView.setVisibility(View.GONE);
                        }

                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    detailsView = trackInfoView.findViewById(R.id.year_heading);
                    borderView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackYear != null) && (trackYear.length() > 0)) {

                        if (detailsView != null) {
                            detailsView.setVisibility(View.VISIBLE);
                        }

                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {

                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (detailsView != null) {
                            detailsView.setVisibility(View.GONE);
                        }

                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    detailsView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    borderView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // Apart from restored state, only setTrackInfo puts text here, and only when
                    // stream metadata arrived.
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {

                        if (detailsView != null) {
                            detailsView.setVisibility(View.VISIBLE);
                        }

                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {

                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (detailsView != null) {
                            detailsView.setVisibility(View.GONE);
                        }

                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    detailsView = trackInfoView.findViewById(R.id.description_heading);

                    borderView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackDescription != null) && (trackDescription.length() > 0)) {

                        if (detailsView != null) {
                            detailsView.setVisibility(View.VISIBLE);
                        }

                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {

                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the dialog has laid out its content; this restore happens only
                            // when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {

                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {

                        if (detailsView != null) {
                            detailsView.setVisibility(View.GONE);
                        }

                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:

                AudioItem item = pendingTrackInfoItem;

                boolean processed = false;

                if (item != null) {

                    // Live streams fetch stream metadata by URL, unless the URL matches
                    // lastBadHtml, in which case the dialog shows empty metadata at once.
                    if (item.type.isLiveStream()) {

                        processed = true;
                        final AudioItem fItem = item;

                        if (isNewBadHtml(fItem.uri)) {

                            pendingTrackInfoItem = item;

                            // Stored so cancelling the progress dialog or destroying the activity
                            // can stop it; the callback receives the activity and the item.
                            MetadataFetchTask task = new MetadataFetchTask(new Audio545612TrackMetadataCallback(this, fItem));
                            trackInfoTask = task;

                            String url = fItem.uri;
                            task.execute(new String[]{url});
                        } else {

                            showTrackInfo(fItem, TrackMetadata.empty());
                        }
                    } else {

                        processed = true;
                        final AudioItem fItem = item;

                        pendingTrackInfoItem = item;

                        TrackInfoListener listener = new Audio545612TrackInfoCallback(this, fItem);

                        // Asset tracks are opened from the app's assets, under the playlist folder
                        // when one is set; for example, folder sounds and URI a.mp3 open
                        // sounds/a.mp3.
                        boolean assetRef = item.isAsset();

                        if (assetRef) {

                            AssetManager am = getAssets();

                            AssetInfoTask aTask = new AssetInfoTask(listener);

                            trackInfoTask = aTask;

                            try {

                                String file = fItem.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                String path = file;

                                if ((dir != null) && !"".equals(dir)) {
                                    path = dir + "/" + file;
                                }

                                AssetFileDescriptor afd;
                                afd = am.openFd(path);
                                aTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {

                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (mainHandler != null) {

                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                                            trackTitle = fItem.title;

                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = fItem.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {

                            // Tracks that are neither live streams nor assets are fetched by URL
                            // with AudioFetchTask.
                            AudioFetchTask task = new AudioFetchTask(listener);
                            trackInfoTask = task;

                            String url = fItem.uri;
                            task.execute(new String[]{url});
                        }
                    }
                }

                // With no pending item there is nothing to fetch, so the info dialog opens with
                // the no_track title and empty sections.
                if (!processed) {

                    if (mainHandler != null) {

                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                                trackTitle = getString(R.string.no_track);

                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                                trackShoutcast = "";
                                trackDescription = "";

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG_ID);

                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Prepare the menu.
     *
     * @param menu the menu
     * @return true, if successful
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the repeat submenu entry for the stored mode; OFF, and any mode without a case,
        // check repeat_mode_off.
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {

            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {

                Playlist.RepeatMode repeat = getRepeatMode();

                int checkId = R.id.repeat_mode_off;

                switch (repeat) {

                    default:
                        break;

                    case OFF:
                        break;

                    case ONE_TRACK:

                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        checkId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkItem = subMenu.findItem(checkId);

                if (checkItem != null) {

                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // The request code is the pending type from requestStorageForSet; on a grant the stored
        // track index is set as that kind of sound. An empty grantResults, as when the prompt is
        // interrupted, sets nothing.
        switch (requestCode) {

            case 1:  // ringtone set

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:  // notification set

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:  // alarm set

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, so a later result cannot reuse a stale index.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write settings screen
        if (requestCode == 50) {

            // A grant continues into the storage check for the stored request, and a refusal drops
            // it. Both fields must still be set; a recreation while the settings screen was open
            // leaves them at -1.
            if (canWriteSettings()) {

                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {

                    requestStorageForSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {

                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reload or expand the playlist depending on its stored status.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists refresh on restart: an EXPANDED status expands again, SAVED
        // reloads with the one-day max age, and other statuses keep the current list.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio545612_PlaylistManager.readStatus(Audio545612.this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {

                long maxAge = 1000L * 60L * 60L * 24L;
                loadPlaylistIfStale(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Handle configuration change with retained objects.
     *
     * @return the object
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks this teardown as a configuration change for onDestroy and onUserLeaveHint.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Override to save the browsing state.
     *
     * @param outState the out state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; onCreate reads it back and treats track info as
        // showing.
        if (pendingTrackInfoItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it shows; otherwise nothing is
        // stored and onCreate restores 0.
        if (showingTrackInfo) {

            if (trackInfoView != null) {

                View tempView = trackInfoView.findViewById(R.id.scrollview);

                if (tempView != null) {

                    trackInfoScrollY = tempView.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Flags onCreate reads back to rebuild the refresh item, its spinner and the expandable
        // state without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Bind to the soundboard service and register the broadcast receivers.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Read on every start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start: bindRequested keeps a second bind from being issued while the
        // first is still connecting, and onStop unbinds. BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            Intent serviceIntent = new Intent("com.lorvivex.fartsoundsprank.soundboard.action.START", null, this,
                    SoundboardService.class);
            // Player type 1 is the same value the rest of this activity writes to
            // playerType.
            serviceIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers use LocalBroadcastManager, so only broadcasts sent inside this app reach
        // them. Each is registered only while its field is null and unregistered and nulled in
        // onStop, which keeps registrations paired.
        if (audioServiceReceiver == null) {

            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED");

            statusIntentFilter.addAction("com.lorvivex.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.lorvivex.fartsoundsprank.broadcast.TRACK_CHANGED");

            statusIntentFilter.addAction("com.lorvivex.fartsoundsprank.broadcast.ERROR");

            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {

                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        // Listens for the two SetRingtoneService actions; setAsRingtone is what starts that
        // service.
        if (setRingtoneReceiver == null) {

            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR");

            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {

                localBroadcastManager.registerReceiver(setRingtoneReceiver, statusIntentFilter);
            }
        }
        // Receives every outcome of the load, save and expand requests sent to
        // Audio545612_PlaylistManager.
        if (playlistManagerReceiver == null) {

            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.lorvivex.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_LOADED");

            statusIntentFilter.addAction("com.lorvivex.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.lorvivex.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.lorvivex.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.lorvivex.fartsoundsprank.Audio545612.PlaylistManager.broadcast.ERROR");

            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {

                localBroadcastManager.registerReceiver(playlistManagerReceiver, statusIntentFilter);
            }
        }
    }

    /**
     * Save the playlist, unbind from the service and unregister the receivers.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding;
        // expandPlaylist asks the manager to save after expanding.
        if (playlistExpandable) {

            if (!Audio545612_PlaylistManager.isSavingOrExpanding(this)) {

                savePlaylist();
            }
        }

        // Cancelled so its loop, which checks isCancelled on each step, stops once the screen is
        // hidden.
        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService throws for a connection that was never bound, so it runs only after a bind
        // request.
        if (bindRequested) {

            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Views are dropped here and looked up again on their next use.
        trackTitleView = null;
        seekBar = null;

        // Also clears a pending spinner request.
        stopRefreshProgress();
    }

    /**
     * Called when the toolbar swatch is ready or changed.
     *
     * @param backgroundColor the toolbar colour, or -1 when there is none
     * @param textColor the text colour
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        // -1 means no swatch colour, so the previous colour is kept.
        if (backgroundColor != -1) {

            toolbarSwatchColor = backgroundColor;
        }
    }

    /**
     * On user leave hint.
     */
    @Override
    protected void onUserLeaveHint() {

        // Runs when the user leaves by choice, such as pressing Home; playback stops unless a
        // configuration change is under way.
        if ((audioService != null) && !retainingConfiguration) {

            if (audioService.isPlaying()) {

                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * onclick.
     *
     * @param view the view
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            String name = null;

            int id = view.getId();

            // Play hands this list to the service and starts its play action at the list's current
            // index, or 0 without a list.
            if (id == R.id.play) // Play

            {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio545612.this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    serviceIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", trackIndex);

                    serviceIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);

                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) // Pause
            {
                if (audioService != null) {

                    startService(new Intent(audioService.getPauseAction(), null, Audio545612.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) // Stop
            {
                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, Audio545612.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) // Previous
            {
                // When the service holds this list, previous and next are sent to it; otherwise
                // only the list's current item moves and the rows redraw, without starting
                // playback.
                if (isPlaylistPlaying()) {

                    startService(new Intent(audioService.getPrevAction(), null, Audio545612.this,
                            audioService.getClass()));
                } else {

                    if (playlist != null) {

                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) // Next
            {
                if (isPlaylistPlaying()) {

                    startService(new Intent(audioService.getNextAction(), null, Audio545612.this,
                            audioService.getClass()));
                } else {

                    if (playlist != null) {

                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                Playlist.ShuffleMode shuffle = getShuffleMode();

                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {

                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    name = getString(R.string.audio_shuffle_is_on);
                } else {

                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    name = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {

                // Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // saving the new mode and showing a toast that names it.
                Playlist.RepeatMode repeat = getRepeatMode();

                switch (repeat) {

                    case OFF:

                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        name = getString(R.string.repeating_current_song);

                        setRepeatMode(repeat, name);
                        break;

                    case ONE_TRACK:

                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        name = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeat, name);
                        break;

                    case ALL_TRACKS:

                        repeat = Playlist.RepeatMode.OFF;
                        name = getString(R.string.repeat_is_off);
                        setRepeatMode(repeat, name);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * On context item selected.
     *
     * @param item the item
     * @return true, if successful
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id holds the track index, as set in onCreateItemContextMenu. The group id
        // holds the menu type.
        final int trackIndex = item.getItemId();

        // An item id of -1 carries no track index, so the base class handles the entry.
        if (trackIndex == -1) {

            return super.onContextItemSelected(item);
        }

        AudioItem audioItem = null;
        Intent intent;
        String name = null;

        int groupId = item.getGroupId();

        // Track info stores the item and shows the progress dialog, whose onPrepareDialog starts
        // the fetch; the event counts as handled even without a playlist.
        if (groupId == MENU_TYPE_TRACK_INFO) {

            if (playlist != null) {

                audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {

                    audioItem.type.isLiveStream();

                    pendingTrackInfoItem = audioItem;

                    showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                }
            }

            return true;
        }

        switch (groupId) {

            // Copy to ringtone
            case MENU_TYPE_RINGTONE:

                // When system settings may be written, the request goes straight to the storage
                // check; otherwise that right is asked for first. Types 1 to 3 match the cases in
                // requestStorageForSet, and both paths store the pending request.
                if (showRingtoneMenu) {

                    if (canWriteSettings()) {

                        requestStorageForSet(1, trackIndex);
                    } else {

                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                break;

            // Copy to notification sound
            case MENU_TYPE_NOTIFICATION:

                if (showNotificationMenu) {

                    if (canWriteSettings()) {

                        requestStorageForSet(2, trackIndex);
                    } else {

                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                break;

            // Copy to alarm sound
            case MENU_TYPE_ALARM:

                if (showAlarmMenu) {

                    if (canWriteSettings()) {

                        requestStorageForSet(3, trackIndex);
                    } else {

                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                break;

            // Share
            case MENU_TYPE_SHARE:

                // Shares the selected track's label, falling back to the default label; a missing
                // item or playlist shows an error toast instead.
                if (showShareMenu) {

                    intent = null;

                    if (playlist != null) {

                        audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {

                            name = formatTrackLabel(audioItem);

                            if (name.length() == 0) {

                                name = getString(R.string.listening_to, LabelResolver.getLabel(this, defaultTitleIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, name);
                        } else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if ((intent != null)) {

                        startActivity(intent);
                    }
                }

                break;

            case MENU_TYPE_STREAM_DOWNLOAD_TO_PLAY:

                // Only cacheable tracks that are not live streams qualify. A play intent for this
                // track and playlist is wrapped in a PendingIntent and handed to the cache service
                // with the download request.
                if (playlist != null) {

                    AudioItem dItem = playlist.getItem(trackIndex);

                    if ((dItem != null) && dItem.isCacheable() && !dItem.type.isLiveStream()) {

                        // Request codes from IdGenerator keep these PendingIntents apart; the
                        // platform reuses an existing PendingIntent whose request code and intent
                        // match.
                        int requestCode = IdGenerator.next();

                        final Playlist downloadPlaylist = playlist;

                        String trackTitle = dItem.title;

                        Intent playIntent = new Intent("com.lorvivex.fartsoundsprank.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);

                        if (downloadPlaylist != null) {

                            playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_ID", downloadPlaylist.id);
                        }

                        playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio545612_PlaylistManager.getActionPrefix());

                        if ((trackTitle != null) && !trackTitle.isEmpty()) {

                            playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TITLE", trackTitle);
                        }

                        // A PendingIntent that loads this playlist file travels inside the play
                        // intent.
                        Intent loadIntent = Audio545612_PlaylistManager.createLoadIntent(this, "Audio545612_playlist.json");

                        playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {

                            // A bound cache service gets a direct call; otherwise the same request
                            // goes to it as a DOWNLOAD intent with the auto-play extras.
                            if (audioCacheService != null) {

                                audioCacheService.download(dItem.uri, false, true, pendingIntent);
                            } else {

                                intent = new Intent(
                                        "com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", dItem.uri);

                                intent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", true);

                                intent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case MENU_TYPE_DOWNLOAD:

                if (playlist != null) {

                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    // A plain download without auto-play, limited to cacheable tracks that are not
                    // live streams.
                    if ((cacheItem != null) && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {

                        if (audioCacheService != null) {

                            String uri = cacheItem.uri;
                            audioCacheService.downloadFile(uri);
                        } else {

                            Intent aIntent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            aIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", cacheItem.uri);
                            aIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", false);

                            startService(aIntent);
                        }
                    }
                }

                break;

            case MENU_TYPE_REMOVE_CACHE_FILE:

                // Calls cancelDownload for the track's URI, and only while the cache service is
                // bound.
                if ((playlist != null) && (audioCacheService != null)) {

                    AudioItem cacheItem = playlist.getItem(trackIndex);

                    if (cacheItem != null) {

                        String uri = cacheItem.uri;
                        audioCacheService.cancelDownload(uri);
                    }
                }

                break;

            case MENU_TYPE_PLAY:
            case MENU_TYPE_PLAY_STREAM:

                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            case MENU_TYPE_PAUSE:

                // Pause and stop act only when the selected row is the current track of the list
                // the service holds; auto-play is switched off first.
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {

                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case MENU_TYPE_STOP:

                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {

                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case MENU_TYPE_END_TIME_AND_DURATION:

                // Clears saved playback progress: for the service's current track the service's
                // resume position too, for other tracks only the cache service's progress, which
                // needs the cache service bound. Rows redraw only when something was reset.
                if ((audioService != null) && (playlist != null)) {

                    boolean reset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        audioService.clearResumePosition();

                        if (audioCacheService != null) {

                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        reset = true;
                    } else if (audioCacheService != null) {

                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }

                    if (reset) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes the cached copy directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case MENU_TYPE_DELETE_CACHE_FILE:

                if (playlist != null) {

                    AudioItem cacheItem = playlist.getItem(trackIndex);

                    if (cacheItem != null) {

                        if (audioCacheService != null) {

                            String uri = cacheItem.uri;
                            audioCacheService.deleteCached(uri);
                        } else {

                            Intent aIntent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            aIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", cacheItem.uri);

                            startService(aIntent);
                        }
                    }
                }

                break;

            default:

                // Unknown groups go to the base class instead of returning true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The Class AudioServiceReceiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receiver.
         *
         * @param context the context
         * @param intent the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's list, so events for
            // another playlist leave this screen untouched.
            if (!isPlaylistPlaying()) {

                return;
            }

            // State changed?
            if ("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.STATE");
                intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 0);

                // Redraws all rows so their play states follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }

            // Position?
            else if ("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // Moves the seek bar and time to the broadcast position, 0 when the extra is
                    // missing.
                    int pos = intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setTimeCurrent(formatTime(pos));
                } else {

                    refreshPlayerViews();
                }
            }

            // Now playing text?
            else if ("com.lorvivex.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                refreshNowPlayingText();
            }

            // Track changed?
            else if ("com.lorvivex.fartsoundsprank.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // Error
            else if ("com.lorvivex.fartsoundsprank.broadcast.ERROR".equals(action)) {

                // Service errors replace the track title text.
                String errorMessage = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.ERROR_MESSAGE");

                if (errorMessage != null) {

                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The Class SetRingtoneReceiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receiver.
         *
         * @param context the context
         * @param intent the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET".equals(action)) {

                "com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The Class CacheSyncTask.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose fields the task reads and whose list it redraws; it must be set before
         * execute.
         */
        Audio545612 activity;

        /**
         * Bring the cache states in line with the files and the playing track.
         *
         * @param params the params
         * @return whether the list needs to be redrawn
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            // Runs on a background thread and reads the activity's playlist and services through
            // activity; isCancelled is checked on each loop step so onStop can end it early.
            final Audio545612 self = activity;

            Playlist cachePlaylist = self.playlist;
            boolean invalidate = false;

            if ((cachePlaylist != null) && (self.audioCacheService != null)) {

                // autoCache holds NetworkState.isWifiConnected() and wifiOnly holds
                // NetworkState.isDownloadAllowed(). A cached file counts as present only when
                // autoCache is true and the file exists.
                boolean autoCache = NetworkState.isWifiConnected();
                boolean wifiOnly = NetworkState.isDownloadAllowed();

                if (self.audioService != null) {

                    // When the service holds another list, the comparison item is
                    // AudioItem.empty() instead of the service's current item.
                    boolean cachePlaylistMatch = self.playlist.isSamePlaylist(self.audioService.getPlaylist());

                    final AudioItem menuItem = cachePlaylistMatch ? self.audioService.getCurrentItem() : AudioItem.empty();

                    int cacheCount = self.playlist.size();

                    for (int i = 0; (i < cacheCount) && !isCancelled(); i++) {

                        AudioItem item = self.playlist.getItem(i);

                        if (item != null) {

                            String fileName = item.uri;
                            boolean trackMatch = item.isSameAs(menuItem);

                            // Only entries the cache service reports as downloaded are reconciled.
                            if (self.audioCacheService.isDownloaded(fileName)) {

                                CacheItem cItem = self.audioCacheService.getItem(fileName);

                                // Items flagged as cached lose the flag when their file does not
                                // count as present.
                                if (cItem.cached) {

                                    boolean exists = autoCache && self.cacheFileExists(cItem.fileName);

                                    if (!exists) {

                                        self.audioCacheService.setInCache(fileName, false);
                                        invalidate = true;
                                    }
                                } else {

                                    // A DOWNLOADED item not yet flagged is flagged when its file
                                    // is present, or reset to NONE when it is not.
                                    if (cItem.state == CacheState.DOWNLOADED) {

                                        boolean exists = autoCache && self.cacheFileExists(cItem.fileName);

                                        if (exists) {

                                            self.audioCacheService.setInCache(fileName, true);
                                        } else {

                                            self.audioCacheService.setStatus(fileName, CacheState.NONE);
                                        }

                                        invalidate = true;
                                    }
                                }

                                CacheState cState = cItem.state;

                                // Queued items start downloading when wifiOnly is true, limited to
                                // cacheable tracks that are not live streams.
                                if (wifiOnly && (cState == CacheState.QUEUED)) {

                                    if (item.isCacheable() && !item.type.isLiveStream()) {

                                        self.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cState == CacheState.PLAYING) || (cState == CacheState.STREAMING)) {

                                    boolean isCacheItemPlaying = trackMatch && cachePlaylistMatch;

                                    if (!isCacheItemPlaying) {

                                        self.audioCacheService.setStatus(fileName, CacheState.STOPPED);
                                        invalidate = true;
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; otherwise it is not changed
                            // here.
                            if (trackMatch && cachePlaylistMatch) {

                                if (self.audioService.isPlaying()) {

                                    if (self.audioService.isStreaming()) {

                                        self.audioCacheService.setStatus(fileName, CacheState.STREAMING);
                                    } else {

                                        self.audioCacheService.setStatus(fileName, CacheState.PLAYING);
                                    }

                                    invalidate = true;
                                } else if (self.audioService.isPaused()) {

                                    self.audioCacheService.setStatus(fileName, CacheState.PAUSED);
                                    invalidate = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without the audio service only the cached flags are reconciled; play states
                    // are left alone.
                    int playlistCount = self.playlist.size();

                    for (int i = 0; (i < playlistCount) && !isCancelled(); i++) {

                        AudioItem item = self.playlist.getItem(i);

                        if (item != null) {

                            String fileName = item.uri;

                            if (self.audioCacheService.isDownloaded(fileName)) {

                                boolean cleanUpInvalidCache;
                                CacheItem cacheItem = self.audioCacheService.getItem(fileName);

                                if (cacheItem.cached) {

                                    // Here the flag holds whether the file is present; false
                                    // clears the cached mark.
                                    cleanUpInvalidCache = autoCache && self.cacheFileExists(cacheItem.fileName);

                                    if (!cleanUpInvalidCache) {

                                        self.audioCacheService.setInCache(fileName, false);
                                        invalidate = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {

                                    cleanUpInvalidCache = autoCache && self.cacheFileExists(cacheItem.fileName);

                                    if (cleanUpInvalidCache) {

                                        self.audioCacheService.setInCache(fileName, true);
                                    } else {

                                        self.audioCacheService.setStatus(fileName, CacheState.NONE);
                                    }

                                    invalidate = true;
                                }
                            }
                        }
                    }
                }
            } else if (self.playlist != null) {

                AudioCacheService audioCacheService = self.audioCacheService;
            }

            // True when any status changed, which tells onPostExecute to redraw.
            return new Boolean(invalidate);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * On post execute.
         *
         * @param result the result
         */
        @Override
        protected final void onPostExecute(Object result) {

            // Runs on the main thread; a cancelled task or an unchanged result skips the redraw.
            boolean update = ((Boolean) result).booleanValue();

            if (!isCancelled()) {

                if (update) {

                    if (activity.recyclerView != null) {

                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The Class AudioCacheServiceReceiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Receiver.
         *
         * @param context the context
         * @param intent the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            refreshCacheViews();
        }
    }

    /**
     * The Class PlaylistManagerReceiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receiver.
         *
         * @param context the context
         * @param intent the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Playlist loaded?
            if ("com.lorvivex.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced, so it compares the service's list with the
                // previous one: true when the service has no list or the same playlist, meaning it
                // takes the new list object below.
                boolean bServicePlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored repeat and shuffle modes override whatever the loaded list carries.
                Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager passes the loaded list through its static current-playlist holder;
                // null leaves the screen as it was.
                Playlist savedPlaylist = Audio545612_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {

                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // The loaded list is sent back to the manager to be saved to its file.
                    savePlaylist();

                    if (bServicePlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    refreshPlaylistViews();
                    refreshPlayerViews();
                    refreshCacheViews();
                }

            }
            // Playlist not loaded?
            else if ("com.lorvivex.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When no stored list could be loaded, it is built by expansion instead.
                expandPlaylist();
            }

            // Playlist expanded?
            else if ("com.lorvivex.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a loaded list minus the save, since expandPlaylist already asks the
                // manager to save after expanding; the spinner stops whether or not a list
                // arrived.
                boolean bServicePlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist savedPlaylist = Audio545612_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {

                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (bServicePlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    refreshCacheViews();
                }

                stopRefreshProgress();
            }

            // Playlist saved?
            else if ("com.lorvivex.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }

            // Error?
            else if ("com.lorvivex.fartsoundsprank.Audio545612.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS");

                if (status != null) {

                    // Enum.valueOf throws IllegalArgumentException for a status name it does not
                    // know.
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);

                    switch (plStatus) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only expansion errors stop the spinner, since expandPlaylist is what
                        // starts it.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }


            }
        }
    }

    /**
     * Repeat mode.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeat = null;

        // The mode lives in the SoundBoardActivity preferences file under REPEAT_MODE, shared with
        // setRepeatMode, with OFF as the default. Enum.valueOf throws if the stored name is not a
        // RepeatMode.
        SharedPreferences prefs = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {

            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeat == null) {

            if (playlist != null) {

                return playlist.repeatMode;
            } else if (audioService != null) {

                return audioService.getRepeatMode();
            } else {

                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Set repeat mode
     *
     * @param repeat the repeat mode
     * @param name the mode name
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String name) {

        // Applies the mode to the service, the list and the preferences, so getRepeatMode and the
        // options menu check agree later; commit writes synchronously. A non-empty name is also
        // shown in the shared toast.
        if (audioService != null) {

            audioService.setRepeatMode(repeat);

        }

        if (playlist != null) {

            playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if ((name != null) && (name.length() > 0)) {

            if ((name != null) && (name.length() > 0)) {

                if (statusToast == null) {

                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (statusToast != null) {

                    statusToast.setText(name);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Gets the shuffle mode.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffle == null) {

            if (playlist != null) {

                return playlist.shuffleMode;
            } else if (audioService != null) {

                return audioService.getShuffleMode();
            } else {

                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Show confirm dialog
     *
     * @param title the dialog text
     * @param listener the listener
     * @param cancelListener the cancel listener
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by its which argument;
        // cancelling the dialog goes to cancelListener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio545612.this);

        builder.setMessage(title).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Save current playlist.
     */
    private void savePlaylist() {

        // The intent carries only the action and the file name, so the list is handed over through
        // setCurrentPlaylist before the service is started.
        Intent intent = new Intent("com.lorvivex.fartsoundsprank.Audio545612.PlaylistManager.action.SAVE",
                null, Audio545612.this, Audio545612_PlaylistManager.class);

        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545612_playlist.json");

        Audio545612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expand current playlist.
     */
    private void expandPlaylist() {

        // Places a list built without tracks, with the usual name, id and modes, as the manager's
        // current playlist, then asks the manager to fill it from the track resource arrays and
        // save it to the playlist file. The result comes back as a PLAYLIST_EXPANDED or ERROR
        // broadcast, and the spinner runs until then.
        Intent intent = new Intent("com.lorvivex.fartsoundsprank.Audio545612.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio545612_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio545612/playlist_987297_856181_545612";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio545612_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545612_track_files);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545612_track_titles);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545612_track_descriptions);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545612_track_types);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545612_playlist.json");
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Refresh adapter.
     */
    void refreshAdapter() {

        // Creates the adapter on the first call and only swaps its list later, so one adapter
        // keeps the listeners.
        if (recyclerView == null) {

            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {

            // The adapter gets this activity as context and as both listeners, plus the row layout
            // for this screen.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio545612));
        } else {

            PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;

            if (plAdapter != null) {

                plAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListIndex, or 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {

            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on a different list, so it
        // does not interrupt playback, and a track of this list paused in the service stays
        // paused.
        if ((playlist != null) && (audioService != null)) {

            if (autoPlayTrack >= 0) {

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {

                    playTrack(autoPlayTrack);
                }

                // Reset whether or not it played, so an intent's track is tried only once.
                autoPlayTrack = -1;
            } else if (autoStartPending) {

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {

                    playTrack(0);
                }
            } else {

                // No auto-play was requested, so autoStartPending stays as it is.
                return;
            }

            autoStartPending = false;
        }
    }

    /**
     * Save list index.
     */
    private void saveListIndex() {

        if (layoutManager != null) {

            // Records the first fully visible row; -1, when no row is fully visible, is stored as
            // 0.
            int nPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (nPosition == -1) {

                nPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", nPosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks if is playlist playing.
     *
     * @return true, if is playlist playing
     */
    private boolean isPlaylistPlaying() {

        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        boolean playing = false;

        if ((audioService != null) && (playlist != null)) {

            Playlist savedPlaylist = audioService.getPlaylist();
            playing = playlist.isSamePlaylist(savedPlaylist);
        }

        return playing;
    }

    /**
     * Checks whether the app can write system setting
     * 
     * @return true, if it can
     */
    private boolean canWriteSettings() {
        // Before API 23 apps need no runtime grant to write settings, so the answer is true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Checks whether the device has a phone radio.
     *
     * @return true, if it has one or it cannot be determined
     */
    private boolean hasPhoneService() {

        // A missing telephony service counts as having a phone; a phone type of NONE, as on
        // Wi-Fi-only tablets, counts as not having one.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean phoneService = true;

        if (tm != null) {

            phoneService = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return phoneService;
    }

    /**
     * Start refresh animation
     */
    private void startRefreshProgress() {

        // Expands the refresh item's action view when the menu exists; otherwise records the
        // request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {

            showRefreshProgress = true;
        }
    }

    /**
     * Stop refresh animation
     */
    void stopRefreshProgress() {

        // Collapses the action view if the item exists and clears any pending start.
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        showRefreshProgress = false;
    }

    @Override
    public final void onItemClick(final int position) {


        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {

            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * On create context menu.
     *
     * @param menu the menu
     * @param menuTrackIndex the track index
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuTrackIndex) {

        // Each entry uses its menu type as the group id and the track index as the item id, which
        // onContextItemSelected reads back. An invalid index adds no entries, and the ringtone
        // entry also needs a phone radio.
        if (playlist != null) {

            if (playlist.isValidIndex(menuTrackIndex)) {

                AudioItem item = playlist.getItem(menuTrackIndex);

                if (item != null) {

                    menu.setHeaderTitle(item.title);
                } else {

                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneMenu) {

                    if (hasPhoneService()) {

                        menu.add(Audio545612.MENU_TYPE_RINGTONE, menuTrackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (showNotificationMenu) {

                    menu.add(Audio545612.MENU_TYPE_NOTIFICATION, menuTrackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmMenu) {

                    menu.add(Audio545612.MENU_TYPE_ALARM, menuTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareMenu) {

                    menu.add(Audio545612.MENU_TYPE_SHARE, menuTrackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Play track.
     *
     * @param playlistIndex the playlist index
     */
    private void playTrack(int playlistIndex) {

        // The current index is set even when no service is bound, so the selection still moves.
        if (playlist != null) {

            playlist.setCurrentIndex(playlistIndex);
        }

        AudioItem item = null;

        // The item comes from the adapter; the play request is sent only when both it and the
        // service exist.
        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (plAdapter != null) {

            item = plAdapter.getItem(playlistIndex);
        }

        if ((item != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", playlistIndex);

            startService(intent);

            // Dropped so the title view is looked up again on its next update.
            trackTitleView = null;

            // If the connection was lost or unbound while audioService is still set, the same play
            // intent is used to bind again, and bindRequested lets onStop unbind it.
            if (!serviceBound) {

                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {

        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and a phone radio for ringtones. Each failure shows its own toast; success
        // starts SetRingtoneService with the item, the playlist folder and the type, and
        // SetRingtoneReceiver listens for that service's broadcasts.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mounted) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {

                    if (!item.type.isLiveStream()) {

                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                            Toast.makeText(Audio545612.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            Intent vIntent = new Intent(Audio545612.this, SetRingtoneService.class);

                            vIntent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_ITEM", item);
                            vIntent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                            vIntent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(vIntent);
                        }
                    } else {

                        Toast.makeText(Audio545612.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {

                    Toast.makeText(Audio545612.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(Audio545612.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(Audio545612.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the ringtone type name.
     *
     * @param ringtoneType the ringtone type
     * @return the ringtone type name
     */
    private String getRingtoneTypeName(int ringtoneType) {

        String typeName = null;

        // Only the three RingtoneManager types have names and any other value throws;
        // setAsRingtone is called only with these three.
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:

                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:

                typeName = getString(R.string.alarm_sound);
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Get the analytics event name.
     *
     * @return the event name
     */
    private static String getAnalyticsEventName() {
        // Lowercases the type name and adds a suffix, giving soundboard_event.
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Get the activity title for analytics.
     *
     * @return the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545612_activity_title);
    }

    /**
     * Returns whether to handle the custom window color.
     *
     * @return the handle custom window color
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns whether this is supposed to be a detail activity.
     *
     * @return the detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns whether the parent is reachable from here.
     *
     * @return the parent reachable
     */
    @Override
    protected boolean isParentReachable() {

        return activityHelper.isParentReachable(this, "material");
    }

    /**
     * Get the parent class names.
     *
     * @return the parent class names array
     */
    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether this is supposed to display the toolbar.
     *
     * @return true.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
