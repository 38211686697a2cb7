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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Activity for a sound board
 */
public class Audio545598 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Ids for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
     * GET_TRACK_INFO is the indeterminate spinner shown while details are fetched, and TRACK_INFO
     * is the dialog that shows the result.
     */
    static final int PROGRESS_DIALOG_TRACK_INFO = 2;
    static final int PROGRESS_DIALOG_GET_TRACK_INFO = 3;

    /**
     * Each value does two jobs: it is the action code stored in pendingPermissionAction and the
     * request code given to requestPermissions. onRequestPermissionsResult switches on it to pick
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int REQUEST_WRITE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_WRITE_ALARM_SOUND_PERMISSION = 3;

    /** Request code used when asking for the WRITE_SETTINGS permission */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. The group selects the action in onContextItemSelected, and the menu
     * item id carries the track index. onCreateItemContextMenu adds only groups 1 to 4, while the
     * switch in onContextItemSelected handles every group listed here.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_DEQUEUE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_SELECTION = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_FORGET_RESUME_POSITION = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog, the status text and the refresh action survive recreation.
     */
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /** Reference to the audio cache service */
    private AudioCacheService audioCacheService;

    /** True if we're currently bound to the audio cache service */
    private boolean cacheServiceBound;

    private AudioCacheControl pendingLoadCallback;

    /** Reference to the audio service we're bound to */
    private AudioService audioService;

    /** Receiver used to get broadcast messages from the audio service */
    private AudioServiceReceiver audioServiceReceiver;

    /** Receiver used to get broadcast messages from the ringtone service */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Receiver used to get broadcast messages from the PlaylistManager service */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Broadcast manager for local messages */
    private LocalBroadcastManager localBroadcastManager;

    /** Task used to update the cache state of the playlist items */
    private SoundboardCacheTask soundboardCacheTask;

    /** The view shown in the track info dialog */
    private View trackInfoView;

    /**
     * Contents of the track info dialog. They are filled by fillTrackInfo or by the
     * TrackInfoListener callback in onPrepareDialog, read when the dialog is prepared, and saved
     * in the Bundle so a recreated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Item whose track info is being fetched */
    AudioItem pendingTrackItem;

    /** Task that fetches the track info */
    TrackInfoTask currentTask;

    /** Last URL whose metadata couldn't be read */
    volatile String lastBadHtml;

    /** True if the playlist should be expanded */
    private boolean playlistExpandable;

    /** True if the first track should be played once the service connects */
    private boolean autoPlayPending;

    /** True if a configuration change is in progress */
    private boolean retainingInstance;

    /** The recyclerView to display the songs in */
    protected RecyclerView recyclerView;

    /** The layout manager for the recycler view */
    protected LinearLayoutManager layoutManager;

    /** The refresh menu item */
    private MenuItem refreshMenuItem;

    /** True if the progress action should be animating when the UI is ready */
    private boolean refreshAnimating;

    /** True if the refresh menu item should be displayed */
    private boolean needRefreshAction;

    /** True if the track info dialog is being displayed */
    boolean showingTrackInfo;

    /** The playlist to play */
    private Playlist playlist;

    private AudioCacheControl cacheControl;

    /** Seek bar */
    private SeekBar seekBar;

    /** Time view */
    private TextView timeCurrentView;

    /** The title of the current track */
    private TextView trackTitleView;

    /** The toolbar color */
    private int toolbarColor;

    /** Formatted status text */
    private String statusText;

    /**
     * -1 means not yet resolved. onCreate fills it once from LabelResolver.getIndex, and the share
     * actions use the matching label as fallback text when a track cannot be described.
     */
    int defaultTitleIndex = -1;

    /**
     * -1 means no ringtone, notification or alarm request is waiting. Otherwise it holds one of
     * the REQUEST_WRITE_*_PERMISSION codes until the permission flow finishes.
     */
    private int pendingPermissionAction = -1;

    /**
     * Track index for the waiting permission request, or -1. onActivityResult only continues the
     * flow when both pending fields differ from -1.
     */
    private int pendingPermissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;

    /**
     * One Toast is reused, so quick repeat-mode changes replace the visible text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    private int toolbarBackgroundColor = -536870913;

    private int toolbarTextColor = -536870913;

    /** True if the audio service is bound to the activity */
    private boolean serviceBound = false;

    /**
     * True if the audio service has started. The service may not have
     * connected at this point.
     */
    private boolean serviceStarted = false;

    /**
     * Each flag decides whether onCreateItemContextMenu adds its entry, and it is checked again in
     * onContextItemSelected before the action runs.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /** True if the "share" action is enabled */
    private boolean shareActionEnabled = true;

    /** True if the time display is visible */
    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity (the main thread). Fetch callbacks post through it before touching
     * dialogs or fields the dialogs read.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation captured in onCreate. onPause compares it with the current rotation to tell a
     * rotation, which keeps playing, apart from leaving the screen, which stops playback.
     */
    private int displayRotation = -1;

    /** Track index to submit to the audio service */
    private int autoPlayTrackIndex = -1;

    /** Callback that manages the connection to AudioService */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder carries a reference to the service, which is read through serviceReference.get(). If
        // the service already holds a playlist that isSamePlaylist treats as this activity's, that
        // instance is adopted so the list shows the service's current index and state. Otherwise
        // this activity's playlist is handed to the service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // ServiceBinder only holds a reference, so get() can return null; everything after the
            // flag update checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            isSeekBarEnabled();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is null or empty counts as none, and this activity's
                // playlist is handed over in the else branch. A non-empty playlist that
                // isSamePlaylist rejects is left alone, so another screen's playback is not
                // replaced.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // playerType 1 is the same value this activity puts in the PLAYER_TYPE
                        // extra of its play intents, and it is set on every handoff to the
                        // service.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // A track index from the launching intent wins over autoPlayPending. The early
                // return skips the autoPlayPending check, and both values are cleared so
                // reconnecting does not play the track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);

                    // clear data
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference, so code that checks
            // it for null still sees a service until onDestroy clears it.
            serviceBound = false;
        }
    };

    /** Callback that manages the connection to AudioCacheService */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Sets the cache service's current file, then asks it to load this screen's cache file
            // if needed; the two calls use different file names.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio545598_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheControl is dropped along with the binding so nothing keeps working through a
            // disconnected service.
            cacheServiceBound = false;
            cacheControl = null;
            isCacheEnabled();
        }
    };

    /** Blink timer used to hide and show the current time display */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Sets the view from the current flag and then flips it. Starting from false, the first
        // tick hides the time, the second shows it, and so on. Nothing happens until
        // timeCurrentView has been looked up.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable that updates the progress bar
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms while the service reports it is playing, and stops
            // once playback stops. A position of -1 still goes to the seek bar but the label reads
            // "0:00". For example, 65000 is passed to TimeFormatter.format for the label.
            if (audioService == null) return;

            if (seekBar != null) {
                // Update the time
                int playerTime = audioService.getCurrentPosition();
                if (playerTime != -1) {
                    seekBar.setProgress(playerTime);
                    setCurrentTimeText(formatTime(playerTime));
                }
                else {
                    seekBar.setProgress(playerTime);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Schedule the next update in a second
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
                return;
            }

            isSeekBarEnabled();
        }
    };

    /**
     * Generates a message for a track that's suitable for sharing
     * or displaying to the user.
     *
     * @param item  the track
     *
     * @return a message describing the track
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (album, artist, year)" and leaves out any empty part. For example, title
        // "A" with album "B" and year "C" gives "A (B, C)", and title "A" with no extras gives
        // "A". A web link appends its uri after a space. With no title the uri is used alone.
        String text = "";

        if (item != null) {
            StringBuilder sb = new StringBuilder();

            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                sb.append(item.title);

                if (hasAlbum || hasArtist || hasYear) {
                    sb.append(" (");

                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) sb.append(", ").append(artist);
                        if (hasYear) sb.append(", ").append(year);
                    }
                    else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) sb.append(", ").append(year);
                    }
                    else if (hasYear) {
                        sb.append(year);
                    }

                    sb.append(")");
                }

                if (item.isWebLink()) {
                    if (sb.length() > 0) sb.append(" ");
                    sb.append(item.uri);
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                sb.append(item.uri);
            }

            text = sb.toString();
        }

        // Empty text yields "" instead of a formatted listening_to string with an empty argument,
        // so callers test for length 0 and substitute the default label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the pending request before asking, so the permission callback and the
     * settings-screen result can finish the job later. pendingPermissionAction receives the action
     * code (one of the REQUEST_WRITE_*_PERMISSION values) and pendingPermissionTrackIndex receives
     * the track index. Both return to -1 when the request is declined, cancelled or completed.
     */
    private void requestStoragePermissionThenSet(final int action, final int trackIndex) {
        pendingPermissionAction = action;
        pendingPermissionTrackIndex = trackIndex;

        // If storage permission is missing, the pending fields stay set and the work finishes in
        // onRequestPermissionsResult; otherwise it runs at once in the else branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request is made only after
            // the user confirms the dialog. Cancelling or pressing the negative button resets both
            // pending fields to -1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionAction, which holds the
                                // same value as action, so onRequestPermissionsResult can map the
                                // answer back to the sound type.
                                ActivityCompat.requestPermissions(
                                    Audio545598.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionAction);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionAction = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionAction = -1;
                            pendingPermissionTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    action);
            }
        }
        else {
            // Permission is already granted, so the sound is set right away. Any other action
            // value falls through the switch and only clears the pending fields.
            switch (action) {
            case REQUEST_WRITE_RINGTONE_PERMISSION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_WRITE_ALARM_SOUND_PERMISSION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Clear the data if it wasn't used
            pendingPermissionAction = -1;
            pendingPermissionTrackIndex = -1;
        }
    }

    /**
     * Loads the playlist
     *
     * @param maxAge    the maximum age of the playlist content in milliseconds
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        // The manager service reads the saved JSON file and answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, both handled in PlaylistManagerReceiver. maxAge is in
        // milliseconds; onCreate and onRestart pass 86400000 (24 × 60 × 60 × 1000).
        Intent intent = new Intent(
            "com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager.action.LOAD",
            null, this, Audio545598_PlaylistManager.class);

        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545598_playlist.json");
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills in the track info fields from an item and its stream metadata.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;

        // The metadata is compared by identity with the TrackMetadata.empty() instance, so only
        // that exact object counts as no data.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                // The item title and the song title are joined by two line separators. For
                // example, "Radio" and "Song X" become "Radio", a blank line, then "Song X".
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Use metadata returned by the server as the shoutcast info
            int onlineResId = metadata.streamStatus != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline;

            shoutcastInfo = getString(onlineResId) + nl +
                getString(R.string.metadata_current_listeners, new Object[] {
                    Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners)
                }) + nl +
                getString(R.string.metadata_peak_listeners, new Object[] {
                    Integer.valueOf(metadata.peakListeners)
                }) + nl +
                getString(R.string.metadata_max_listeners, new Object[] {
                    Integer.valueOf(metadata.maxListeners)
                }) + nl +
                getString(R.string.metadata_bitrate, new Object[] {
                    Integer.valueOf(metadata.bitrate)
                });
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are reset to empty so values from an earlier non-stream track do
        // not appear for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Displays the track info dialog.
     *
     * @param item      the track item whose information should be displayed
     * @param metadata  the stream metadata of the item
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Both fields are cleared in the calling thread right away. The dialog work is posted to
        // the handler so removeDialog and showDialog run on the main thread.
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner dialog is removed rather than dismissed so the next
                    // GET_TRACK_INFO request builds a fresh dialog and runs onPrepareDialog again.
                    removeDialog(PROGRESS_DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    // A newly shown dialog starts at the top. Only a recreated dialog restores a
                    // saved offset.
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(PROGRESS_DIALOG_TRACK_INFO);
                    setStatusText(item.uri);
                }
            });
        }
    }

    /**
     * Sets the repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Applies the mode to the service and to the local playlist, then stores it under
        // REPEAT_MODE in the same preferences file getRepeatMode reads, so the next loaded
        // playlist starts with it. commit writes synchronously. A null or empty toastText shows no
        // toast, which is how the options menu calls it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the change in settings so it's used when the next playlist
        // is loaded
        SharedPreferences prefs = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows an ok/cancel confirmation dialog.
     *
     * @param message       the message to show
     * @param clickListener the listener that gets a message when a button is clicked
     * @param cancelListener the listener that gets a message when the dialog is cancelled
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener gets both buttons, so callers switch on the which argument:
        // BUTTON_POSITIVE for OK, BUTTON_NEGATIVE for Cancel.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise true
        // only if a file exists at the path the cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Checks if the URL differs from the last one whose metadata couldn't be read.
     *
     * @param html  the URL to check
     * @return true if html is not null and html is not lastBadHtml
     */
    private boolean isNewHtml(String html) {
        // A null URL counts as not new, so a live stream with a null uri skips the network fetch
        // and shows empty metadata.
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The pending fields are stored before the dialog so onActivityResult can continue with the
     * storage step when the settings screen returns. Declining or cancelling resets both to -1.
     */
    private void requestWriteSettingsThenSet(final int action, final int trackIndex) {
        pendingPermissionAction = action;
        pendingPermissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen for granting write-settings access. The
                            // package URI selects this app's entry, and the result arrives in
                            // onActivityResult under REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.lorvivex.fartsoundsprank"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionAction = -1;
                            pendingPermissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionAction = -1;
                    pendingPermissionTrackIndex = -1;
                }
            });
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * service's current track selected if it's in the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping its position. If the
        // service has no playlist, the new one is handed over directly. If the service playlist
        // isSameAs the current one, only the resume position is copied. If it is a different list
        // that isSamePlaylist rejects, the method returns and the service keeps what it has.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only when the item at it matches the
                    // track the service is playing. Otherwise the playing track is searched in the
                    // new list by item, then by uri. No match leaves -1, and the new playlist's
                    // index is not changed.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                // Try by file name
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The resume position is copied in both the isSameAs and isSamePlaylist paths, so
                // playback can continue where it stopped inside the new playlist instance.
                newPlaylist.resumePosition = audioService.getResumePosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Sets the status text
     *
     * @param text  the text to display
     */
    private void setStatusText(String text) {
        // statusText is kept so onSaveInstanceState can store it. The view is looked up lazily,
        // and the cached reference is dropped in playTrack and onStop so a later call finds it
        // again.
        this.statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isNowPlayingEnabled() {
        return false;
    }

    /**
     * Plays a track
     *
     * @param trackIndex    the track index to play
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The playlist's current index changes even when the service is not connected. The
            // item itself comes from the adapter, so recyclerView must already be set up, which
            // onCreate does.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
            adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                // Autoplay is turned off because the explicit play intent below chooses the track.
                audioService.setAutoPlay(false);

                // Start playing the track immediately
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The track index travels as an extra. The service is given the whole playlist
                // first so the index refers to this list.
                intent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;

                // If no binding exists, the same intent is used to bind, and serviceStarted is set
                // so onStop knows to unbind.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Sets a track as ringtone, notification sound or alarm sound.
     *
     * @param trackIndex    the position of the track
     * @param type          the type of sound to set (RingtoneManager.TYPE_RINGTONE,
     *    RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM)
     */
    private void setAsRingtone(int trackIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for the ringtone type only, a phone radio. Each failure shows a long toast
        // and stops. On success SetRingtoneService does the work and reports back by broadcast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are still allowed on devices without
                    // telephony; only the ringtone type is refused.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private String getRingtoneTypeName(int type) {
        int id;
        // Maps a RingtoneManager type to its display name, and any other value throws
        // IllegalArgumentException. In the code shown, only the three supported types reach it,
        // through requestStoragePermissionThenSet and onRequestPermissionsResult.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private static boolean isMenuRefreshEnabled() {
        return false;
    }

    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Expands the playlist sources
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio545598_PlaylistManager.class);

        // The builder makes a playlist shell with name, source, modes and id, and nothing else. It
        // is stored in the manager's static slot before the service starts, and the EXPAND intent
        // supplies the resource arrays from which the tracks are filled in.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio545598/playlist_987297_856181_545598";

        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is the activity class name, the same id onCreate gives the playlist it builds, so
        // playlists from both paths carry one id.
        builder.id = getClass().getName();
        Audio545598_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio545598_track_files);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio545598_track_titles);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio545598_track_descriptions);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio545598_track_types);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545598_playlist.json");
        // The manager saves the expanded list to the JSON file itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh animation is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR
        // broadcast with status ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Updates the adapter based on changes to the playlist
     */
    void updateAdapter() {
        // Does nothing before onCreate has found the RecyclerView. The adapter is built on the
        // first call, and later calls only swap its playlist.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this, this, this,
                playlist, R.layout.audio_list_row_audio545598);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get the last viewed position and scroll there
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Restores the scroll position that savePlaylistPosition stored; with nothing stored it
        // scrolls to 0.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(
                    audioService.getPlaylist());

                // Auto play starts only if the service is stopped, or paused on a different
                // playlist. A paused track from this playlist is left paused.
                if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !isPlaylistPlaying))
                {
                    playTrack(autoPlayTrackIndex);
                }

                // The requested index is cleared whether or not it was played, so a later reload
                // does not act on it again.
                autoPlayTrackIndex = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                boolean isPlaylistPlaying = playlist.isSamePlaylist(
                    audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !isPlaylistPlaying))
                {
                    playTrack(0);
                }
            }

            // Reached only when the service is connected, so with no service the flags stay set
            // for onServiceConnected to handle.
            autoPlayPending = false;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Reads the mode stored by setRepeatMode, defaulting to OFF. valueOf throws
            // IllegalArgumentException if the stored text is not a RepeatMode constant. The
            // fallback below applies only when no preferences object is returned.
            String repeatModeString = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistPosition() {
        // Save the current view position
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and it is stored as 0.
            // The index goes into this activity's own preferences under listIndex, which
            // updateAdapter reads back.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached; a missing view is ignored.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private boolean isPlaylistPlaying() {
        // True only when the service holds a playlist that isSamePlaylist accepts as this one.
        // Previous and next use it to choose between the service and the local list, and
        // AudioServiceReceiver uses it to ignore broadcasts meant for other screens.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 on, writing system settings needs a separate grant that
        // Settings.System.canWrite reports. Earlier versions have no such check and are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone, and only PHONE_TYPE_NONE counts
        // as no phone service.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts animating the Refresh icon.
     */
    private void startRefreshAnimation() {
        // If the options menu is not built yet, the flag is set so onCreateOptionsMenu starts the
        // animation later. The flag is also saved in the Bundle so a rotation keeps it running.
        refreshAnimating = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Stops animating the Refresh icon
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Saves the playlist
     */
    private void savePlaylist() {
        // The manager service takes the playlist from its static slot, so setLoadedPlaylist must
        // run before startService. The answer is a PLAYLIST_SAVED or ERROR broadcast.
        Intent intent = new Intent(
            "com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager.action.SAVE",
            null, this, Audio545598_PlaylistManager.class);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545598_playlist.json");
        Audio545598_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions are ignored, such as -1 for a row no longer bound to the adapter.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // The track index doubles as the menu item id, so onContextItemSelected gets the track
        // back from getItemId while the group id selects the action.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, matching the check
            // setAsRingtone makes before it changes anything.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, itemId, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, itemId, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, itemId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, itemId, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545598_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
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
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The only intent we call for results is the one for accessing WRITE_SETTINGS
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The result code is not used; whether access was granted is read from
            // canWriteSettings. When it was granted, the flow moves on to the storage permission
            // step with the stored action and track.
            if (canWriteSettings()) {
                if (pendingPermissionAction != -1 &&
                    pendingPermissionTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingPermissionAction, pendingPermissionTrackIndex);
                }
            }
            else {
                pendingPermissionAction = -1;
                pendingPermissionTrackIndex = -1;
            }
        }

        // super runs for every request code, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play restarts the playlist's current index, or index 0 without a playlist, after
                // handing the playlist to the service.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist, the step goes to the service. Otherwise
            // only the local current index moves and the list redraws to show it. Without a
            // playlist a toast reports the error.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves to the next mode: OFF → ONE_TRACK → ALL_TRACKS → OFF. A toast names
            // the new mode.
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index, so the event goes to super.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId) {
        case MENU_GROUP_TRACK_INFO:
        {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    final boolean shoutcastMetadata = item.type.isLiveStream();

                    // pendingTrackItem must be set before showDialog, because showDialog calls
                    // onPrepareDialog, which reads it to start the fetch.
                    pendingTrackItem = item;
                    showDialog(PROGRESS_DIALOG_GET_TRACK_INFO);
                }
            }
        }
        break;

        case MENU_GROUP_RINGTONE:
        {
            if (ringtoneMenuEnabled) {
                // Two-step gate. With write-settings access the storage step runs now. Without it
                // the system settings screen opens, and onActivityResult continues with
                // requestStoragePermissionThenSet.
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(REQUEST_WRITE_RINGTONE_PERMISSION, itemId);
                }
                else {
                    requestWriteSettingsThenSet(REQUEST_WRITE_RINGTONE_PERMISSION, itemId);
                }
            }
        }
        break;

        case MENU_GROUP_NOTIFICATION_SOUND:
        {
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION, itemId);
                }
                else {
                    requestWriteSettingsThenSet(REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION, itemId);
                }
            }
        }
        break;

        case MENU_GROUP_ALARM_SOUND:
        {
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(REQUEST_WRITE_ALARM_SOUND_PERMISSION, itemId);
                }
                else {
                    requestWriteSettingsThenSet(REQUEST_WRITE_ALARM_SOUND_PERMISSION, itemId);
                }
            }
        }
        break;

        case MENU_GROUP_SHARE:
        {
            if (shareMenuEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        String text = describeTrack(item);
                        // When describeTrack has nothing to say, the text falls back to the label
                        // chosen by defaultTitleIndex.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                LabelResolver.getLabel(this, defaultTitleIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
        }
        break;

        case MENU_GROUP_CACHE_AND_PLAY:
        {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator.next(), so
                    // the play intent and the playlist-load intent do not replace each other's
                    // extras.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;

                    // The play intent names the track, player type 1, the playlist id, the manager
                    // prefix and, when present, the title. It also carries a PendingIntent that
                    // loads the same playlist file, so whoever fires the play intent can ask for
                    // the playlist to be loaded.
                    Intent playIntent = new Intent("com.lorvivex.fartsoundsprank.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio545598_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio545598_PlaylistManager.createLoadIntent(this, "Audio545598_playlist.json");
                    playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent servicePendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // Without a PendingIntent the download is not started. true is returned so the
                    // menu event still counts as handled.
                    if (servicePendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service is called directly. Otherwise the same request goes as
                    // a DOWNLOAD intent with AUTOPLAY set and the PendingIntent to fire when the
                    // download finishes.
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false, true, servicePendingIntent);
                    }
                    else {
                        Intent intent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", item.uri);
                        intent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", true);
                        intent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY_INTENT", servicePendingIntent);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
        }
        break;

        case MENU_GROUP_CACHE:
        {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    // Caching without playback takes the same route: a direct call when the cache
                    // service is bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item.uri);
                    }
                    else {
                        Intent intent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", item.uri);
                        intent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        }
        break;

        case MENU_GROUP_DEQUEUE:
        {
            // Cancelling needs a bound cache service; unlike the download paths there is no intent
            // fallback.
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
        }
        break;

        case MENU_GROUP_PLAY:
        case MENU_GROUP_PLAY_SELECTION:
        {
            // Play the track the user selected
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
        }
        break;

        case MENU_GROUP_PAUSE:
        {
            // Pause acts only on the track that is current in the playlist the service is playing,
            // so pausing another row does nothing.
            if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        break;

        case MENU_GROUP_STOP:
        {
            if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        break;

        case MENU_GROUP_FORGET_RESUME_POSITION:
        {
            if (audioService != null && playlist != null) {
                boolean changed = false;

                // For the current track of the playing playlist, the service's resume position is
                // cleared and the cached progress reset to 0. For any other track only the cached
                // progress is reset, and only when the cache service is bound. The list redraws
                // only if something changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.clearResumePosition();

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        break;

        case MENU_GROUP_DELETE_CACHE:
        {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(item.uri);
                    }
                    else {
                        Intent intent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
        }
        break;

        default:
            // Unknown groups go to super; every handled group returns true.
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Update the title
        setToolbarTitle(R.string.Audio545598_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; later onCreate calls on the same object keep the index.
        if (defaultTitleIndex == -1) {
            defaultTitleIndex = LabelResolver.getIndex(this);
        }

        boolean retainedInstance;
        if (savedInstanceState != null) {
            // retainedInstance becomes true when the track info dialog was showing or a fetch was
            // pending. In that case the load below passes a max age of 0 instead of 24 hours.
            retainedInstance = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = retainedInstance;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                retainedInstance = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The status text is reapplied so the title line shows what it showed before
            // recreation.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            retainedInstance = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. A requested index is played by onServiceConnected
            // or by updateAdapter, whichever finds both the service and the playlist ready.
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        /*
         * If the playlist manager is loading or expanding, let it keep working.
         * It will send a broadcast to us when its work is done.
         */
        if (Audio545598_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start expandability is computed here. After recreation the saved value
            // from the Bundle is kept, and the pending manager broadcast finishes the load.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio545598_track_types, R.array.Audio545598_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only expanding shows the refresh animation; a plain load does not.
            if (Audio545598_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio545598_track_types, R.array.Audio545598_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !retainedInstance ? 86400000L : 0L); // 24 hours
            }
            else {
                // Add the songs explicitly.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio545598/playlist_987297_856181_545598";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                    R.array.Audio545598_track_files,
                    R.array.Audio545598_track_titles,
                    R.array.Audio545598_track_descriptions,
                    R.array.Audio545598_track_types);

                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();
                updateAdapter();
            }
        }

        // Default behavior: if you are viewing the playlist, the volume
        // buttons change the music volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The start-up rotation is stored for the comparison in onPause.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case PROGRESS_DIALOG_GET_TRACK_INFO:
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the spinner stops the running fetch and forgets the pending item.
            // Removing the dialog means the next request creates it anew and runs onPrepareDialog
            // again.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingTrackItem = null;
                        removeDialog(PROGRESS_DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            return dialog;
        }

        case PROGRESS_DIALOG_TRACK_INFO:
        {
            // A new view is inflated each time the dialog is created and kept in trackInfoView,
            // where onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not treated
                        // as open when state is saved.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        }

        default:
        {
            return super.onCreateDialog(id);
        }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When sharing is on, the share item is always shown as an action with a share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item is kept only when the playlist can be refreshed. Storing it lets
            // startRefreshAnimation and stopRefreshAnimation expand or collapse its action view,
            // and an animation pending from before the menu existed starts here.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Continue animating the refresh action if it was animating before.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Playback stops on destroy unless a configuration change is in progress.
        // retainingInstance is set in onRetainCustomNonConfigurationInstance, which the platform
        // calls before onDestroy during a configuration change.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        // A running track info fetch is cancelled so its callback does not post dialog work for a
        // destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Unhandled items, including the shuffle entries, are passed to super.
        boolean handled = true;

        switch (menuItem.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            // The scroll position is saved first so updateAdapter can scroll back to it after the
            // PLAYLIST_EXPANDED broadcast.
            savePlaylistPosition();

            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Repeat entries act only when a playlist exists; otherwise they are marked unhandled and
        // passed to super.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.share:
        {
            String text = "";
            // While the service is active, its now-playing text is shared unless it equals the
            // no_track string, and a web link's uri is appended. Otherwise the playlist's current
            // track is described. If both give nothing, the default label is used.
            if (audioService != null && audioService.isActive()) {
                String mainText = audioService.getNowPlayingText();
                if (mainText != null && mainText.length() > 0 &&
                    !mainText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, mainText);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isWebLink()) {
                    if (text.length() > 0) text += " ";
                    text += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                    LabelResolver.getLabel(this, defaultTitleIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
        }

        case R.id.shuffle_mode_off:
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
        }

        case R.id.shuffle_mode_on:
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
            break;
        }

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        default:
            handled = false;
        }

        if (!handled) {
            // Unhandled items go to super; if super does not handle them either, false is
            // returned.
            if (!super.onOptionsItemSelected(menuItem)) return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Rotation also pauses the activity, so playback stops only when the rotation matches the
        // one stored in onCreate. For example, stored 0 and now 1 keeps playing through the
        // rotation.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    // Stop if the user navigates to another activity
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        savePlaylistPosition();

        // Reset here so an earlier configuration change does not stop onDestroy or onUserLeaveHint
        // from stopping playback later.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case PROGRESS_DIALOG_GET_TRACK_INFO:
        {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get server metadata by URL. A URL that already failed, kept in
                // lastBadHtml across recreation, is not fetched again, and empty metadata is shown
                // at once.
                if (item.type.isLiveStream()) {
                    // Fetch Shoutcast metadata
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                // A null or empty answer marks the URL as bad before the dialog
                                // shows, so reopening the info for this stream skips the network.
                                if (metadata == null || metadata == TrackMetadata.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        currentTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        // We already tried and failed with this URL. Don't try again.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    // Other tracks read tags from the file: assets through an AssetFileDescriptor,
                    // anything else by fetching the URL. Both paths report to the same listener.
                    pendingTrackItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // The task fields are cleared in the callback's thread. The field
                            // updates and the dialog swap are posted to the handler so they run on
                            // the main thread.
                            currentTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG_GET_TRACK_INFO);
                                        // An empty or missing title falls back to the item title.
                                        // Album, artist and year may stay null, and the dialog
                                        // hides null fields just as it hides empty ones.
                                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(PROGRESS_DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio545598TrackInfoFallbackRunnable(Audio545598.this, item));
                            }
                        }
                    }
                    else {
                        // Get HTTP mp3 metadata
                        AudioFetchTask fetchTask = new AudioFetchTask(callback);
                        currentTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so an error runnable is posted.
                if (handler != null) {
                    handler.post(new Audio545598TrackInfoErrorRunnable(Audio545598.this));
                }
            }
        }
        break;

        case PROGRESS_DIALOG_TRACK_INFO:
        {
            // Each section (artist, album, year, stream info, description) has a heading, a line
            // and a text view. All three are shown when the value is non-empty and set to GONE
            // otherwise, so the layout closes up around missing data.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(text);
                }

                // Artist meta data
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistView != null) artistView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                // Album meta data
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumView != null) albumView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                // Year meta data
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearView != null) yearView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                // Shoutcast meta data if the string exists
                View httpHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View httpView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView httpTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (httpHeadingView != null) httpHeadingView.setVisibility(View.VISIBLE);
                    if (httpView != null) httpView.setVisibility(View.VISIBLE);
                    if (httpTextView != null) {
                        httpTextView.setText(trackInfoShoutcast);
                        httpTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (httpHeadingView != null) httpHeadingView.setVisibility(View.GONE);
                    if (httpView != null) httpView.setVisibility(View.GONE);
                    if (httpTextView != null) httpTextView.setVisibility(View.GONE);
                }

                // Display description if not null and not the empty string
                View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descView = trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeadingView != null) descHeadingView.setVisibility(View.VISIBLE);
                    if (descView != null) descView.setVisibility(View.VISIBLE);
                    if (descTextView != null)  {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the view has been laid out;
                            // until then the scroll view has no content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descHeadingView != null) descHeadingView.setVisibility(View.GONE);
                    if (descView != null) descView.setVisibility(View.GONE);
                    if (descTextView != null) descTextView.setVisibility(View.GONE);
                }
            }
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the stored mode. For example, ONE_TRACK
                // checks repeat_mode_single, and OFF or any other mode checks repeat_mode_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * grantResults can be empty when the request is interrupted, so the length is checked before
     * index 0 is read. The track index is taken from pendingPermissionTrackIndex, which
     * requestStoragePermissionThenSet filled with the track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_WRITE_RINGTONE_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_WRITE_ALARM_SOUND_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            // Codes this activity did not request go to super.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear the data if it wasn't used
        pendingPermissionAction = -1;
        pendingPermissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists that can be expanded are reloaded. An EXPANDED status expands again,
        // SAVED reloads the file with a 24-hour max age, and any other status does nothing.
        if (!playlistExpandable) return;

        // Reset the ads
        AdHelper.refresh();

        // Restore the playlist based on the playlist status.
        PlaylistStatus status = Audio545598_PlaylistManager.loadStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED) {
            loadPlaylistWithMaxAge(86400000L); // 24 hours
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so onDestroy and onUserLeaveHint do not stop playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is running; onCreate treats its presence as
        // a retained instance.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog view, because trackInfoScrollY is
                // only updated here and when a dialog is first shown.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        podcastMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.lorvivex.fartsoundsprank.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the audio receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvivex.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvivex.fartsoundsprank.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvivex.fartsoundsprank.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the file anyway.
        if (playlistExpandable && !Audio545598_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (soundboardCacheTask != null) {
            soundboardCacheTask.cancel(true);
            soundboardCacheTask = null;
        }

        // Unbinding is keyed on serviceStarted, which onStart and playTrack set when they bind.
        // Clearing both flags lets the next onStart bind again.
        if (serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Destroy the audio receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Destroy the playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so later lookups happen against the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch color was provided, and the previous toolbarColor is kept.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Playback stops when the user leaves for another app, except during a configuration
        // change.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gets the result broadcasts of SetRingtoneService, registered in onStart and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was successfully set
            }
            else if ("com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Receiver that gets broadcasts from PlaylistManager */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is worked out against the old playlist before it is replaced. A service
                // with no playlist counts as playing this one.
                boolean playing = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playing = true;
                    }
                }

                // Get the current properties
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio545598_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio545598.this.playlist = playlist;
                    Audio545598.this.playlist.repeatMode = repeatMode;
                    Audio545598.this.playlist.shuffleMode = shuffleMode;

                    // The service gets the new instance with its position kept, then the list
                    // redraws, then the playlist is written back through the manager's static
                    // slot.
                    syncServicePlaylist(Audio545598.this.playlist);
                    updateAdapter();

                    savePlaylist();

                    if (playing) {
                        // audioService is non-null here because playing can only be true when it
                        // was non-null above.
                        audioService.setPlaylist(Audio545598.this.playlist);
                        audioService.playerType = 1;
                    }

                    isMenuRefreshEnabled();
                    isSeekBarEnabled();
                    isCacheEnabled();
                }
            }
            else if ("com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist doesn't exist or is too old. Make a new one.
                expandPlaylist();
            }
            else if ("com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playing = true;
                    }
                }

                // Get the current properties
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio545598_PlaylistManager.getLoadedPlaylist();

                if (playlist != null) {
                    Audio545598.this.playlist = playlist;
                    Audio545598.this.playlist.repeatMode = repeatMode;
                    Audio545598.this.playlist.shuffleMode = shuffleMode;
                    // Same handoff as for a loaded playlist, without savePlaylist, because the
                    // expand request asked the manager to save.
                    syncServicePlaylist(Audio545598.this.playlist);
                    updateAdapter();

                    if (playing) {
                        audioService.setPlaylist(Audio545598.this.playlist);
                        audioService.playerType = 1;
                    }

                    isCacheEnabled();
                }

                stopRefreshAnimation();
            }
            else if ("com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved. There's nothing in particular
                // that we need to do here.
            }
            else if ("com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for text that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING needs handling here, since
                    // only expanding runs the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /** Receiver that gets broadcasts from AudioCacheService */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /** Receiver that gets broadcasts from the audio service */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The audio service broadcasts to every screen, so messages are dropped unless the
            // service is playing this activity's playlist.
            if (!isPlaylistPlaying()) {
                // Ignore messages sent by the service for other activities.
                return;
            }

            if ("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.STATE");
                int eventPlayerType = intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 0);

                // A state change can move the playing marker to another row, so the whole list is
                // redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position changed, update the current time
                    int seekPos = intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(formatTime(seekPos));
                }
                else {
                    isSeekBarEnabled();
                }
            }
            else if ("com.lorvivex.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
            }
            else if ("com.lorvivex.fartsoundsprank.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lorvivex.fartsoundsprank.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the status line; a missing message leaves
                // it as it was.
                String mesg = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.ERROR_MESSAGE");
                if (mesg != null) {
                    setStatusText(mesg);
                }
            }
        }
    }

    /** Task used to bring the cache state of the playlist items up to date */
    final class SoundboardCacheTask extends AsyncTask {
        /**
         * Nothing in this class sets this field, so whoever runs the task must assign the activity
         * before execute; doInBackground reads it with no null check.
         */
        Audio545598 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didUpdateMenu = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // A cached file counts as available only on Wi-Fi; without Wi-Fi cached entries
                // are unmarked. online governs whether queued downloads may start.
                boolean wifi = NetworkState.isWifiConnected();
                boolean online = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item is used, so isSameAs
                    // matches no row.
                    AudioItem currentAudioItem = isPlaylistPlaying ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.isDownloaded(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                                // An entry marked cached is unmarked when Wi-Fi is down or its
                                // file is missing. An entry in DOWNLOADED that is not yet marked
                                // is marked cached if its file is reachable, or reset to NONE if
                                // not.
                                if (cacheItem.cached) {
                                    if (!(wifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setInCache(fileName, false);
                                        didUpdateMenu = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(fileName, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }

                                    didUpdateMenu = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading when downloads are allowed, but
                                // only cacheable files that are not live streams.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    didUpdateMenu = true;
                                }
                            }

                            // Mark the currently-playing track
                            if (isPlaylistPlaying && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(fileName, state);
                                didUpdateMenu = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached flag is reconciled, using the same
                    // Wi-Fi and file-exists test; playback states are left as they are.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;

                            if (activity.audioCacheService.isDownloaded(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                                if (cacheItem.cached) {
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setInCache(fileName, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(fileName, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }

                                didUpdateMenu = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean tells onPostExecute whether any status changed and the list needs
            // redrawing.
            return Boolean.valueOf(didUpdateMenu);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task or one that changed nothing leaves the list alone. Otherwise one
            // notifyDataSetChanged redraws every row after the whole pass.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
