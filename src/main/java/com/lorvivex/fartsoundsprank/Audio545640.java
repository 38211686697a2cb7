/*
 * Shows a list of bundled sound tracks and lets the user play, share, cache or set them as
 * ringtone, notification or alarm sounds. The track list comes from resource arrays, either built
 * on the spot or handed to a playlist manager service that loads, expands and saves it as a JSON
 * file and reports back through local broadcasts. Playback runs in a bound audio service that
 * receives this activity's playlist and play, pause, stop, previous and next intents, and reports
 * state, position and errors back through broadcasts. Setting a sound first passes through the
 * write-settings and storage permission steps, then starts a separate service. Track details come
 * from background fetch tasks whose results reach two dialogs through shared fields that are also
 * saved across recreation.
 */
package com.lorvivex.fartsoundsprank;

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

import com.lorvivex.fartsoundsprank.Playlist.RepeatMode;
import com.lorvivex.fartsoundsprank.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Manages selection, playing, etc., of audio files.
 */
public class Audio545640 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /* Constants */

    private static final int SET_RINGTONE = 1;
    /**
     * Together with SET_RINGTONE, these values have three uses: they are the context-menu group
     * ids added in onCreateItemContextMenu, the kind stored in pendingPermissionRequest, and the
     * request code passed to requestPermissions, which onRequestPermissionsResult switches on to
     * resume the right action.
     */
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    private static final int SHARE_AUDIO = 4;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing GET_TRACK_INFO_DIALOG
     * starts the fetch; its result later swaps it for TRACK_INFO_DIALOG.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;

    /* Variables */
    private static AndromoActivity.ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Local broadcast hub created in onCreate. The three receiver fields below are registered on
     * it in onStart and unregistered in onStop; a null receiver field means that receiver is not
     * registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Stays -1 until onCreate resolves it through LabelResolver; used as the fallback label when
     * share text would otherwise be empty.
     */
    int defaultTitleIndex = -1;

    /* Retained State */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the adapter is refreshed, and the
     * flag is then cleared. onCreate sets it false, so only other code can turn it on.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause. Because the retain
     * call comes between onStop and onDestroy, onDestroy sees true during a configuration change
     * and leaves playback running.
     */
    private boolean configChangeRetained;

    /**
     * Inflated once per TRACK_INFO_DIALOG creation, filled in onPrepareDialog and read in
     * onSaveInstanceState for the current scroll offset.
     */
    private View trackInfoView;
    /**
     * These trackInfo fields hold what the info dialog displays; they are written to the
     * instance-state bundle and read back in onCreate so a recreated dialog shows the same text
     * and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. Non-null means a fetch is under way; it is saved
     * under "GettingTrackInfo" and cleared by showTrackInfo, by cancelling the progress dialog and
     * in onDestroy.
     */
    AudioItem pendingTrackItem;

    /**
     * The running detail fetch; cancelled when its progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri by isNewTrack and saved under "LastBad7Html". Being volatile, a
     * write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /* Instance State */
    protected RecyclerView recyclerView;

    /**
     * Its first fully visible row is stored under "listIndex" in the activity preferences by
     * savePlaylistScroll and scrolled back to in refreshTrackAdapter.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Built directly in onCreate when the list cannot be expanded, otherwise taken from the
     * playlist manager's broadcasts; onServiceConnected swaps in the service's instance when both
     * describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Non-null only while the options menu holds the refresh item; expanding its action view shows
     * progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that progress was requested before the options menu existed, so
     * onCreateOptionsMenu can start it as soon as the item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether the refresh item stays in the options menu; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be on screen; cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Permission flow state: the action kind and track index wait here across the rationale
     * dialog, the system settings screen and the permission prompt; -1 in both means nothing is
     * pending.
     */
    private int pendingPermissionRequest = -1;

    private int pendingTrackIndex = -1;

    private AudioCacheControl audioCacheControl;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and reused, so quick repeat-mode changes replace the shown text instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * Display rotation captured in onCreate; onPause compares against it to tell a rotation from
     * really leaving.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over autoPlayFirst and is reset after use.
     */
    private int autoPlayTrack = -1;

    /* Service connections */
    private boolean audioServiceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds, even before the connection
     * arrives, so onStart and playTrack do not bind twice.
     */
    private boolean bindRequested = false;
    /**
     * Obtained through the binder's serviceReference when connected; null before that and after
     * onDestroy. Most actions check it and do nothing when it is null.
     */
    private AudioService audioService;
    /**
     * On connect the playlists are reconciled: an empty service gets this activity's playlist, and
     * a service already on the same playlist keeps its instance, which this activity and the
     * adapter then adopt so the list shows the live playing state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();

                // A service with no tracks is not playing anything from elsewhere, so it is safe
                // to hand it this list.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playingPlaylist)) {
                    playlist = playingPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // An explicit track from the launching intent wins; both auto-play flags are
                // cleared so a reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Connects the cache service and points it at the shared cache file and this activity's own
     * cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Pass the shared and the per-activity cache file names to the cache service
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio545640_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // On disconnect the cache service reference is left as is; only the bound flag and
            // audioCacheControl are reset.
            cacheServiceBound = false;
            audioCacheControl = null;
        }
    };

    /* Broadcast receivers */
    private boolean blinkVisible = false;

    /* UI */
    private TextView currentTimeView;

    /**
     * Progress updates are skipped while this is null; onStop sets it to null.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily in showTrackTitle; playTrack and onStop clear it so the next use finds the
     * current view again.
     */
    private TextView trackTitleView;

    /**
     * Updated from onToolbarSwatchReady, which passes -1 when it has no colour.
     */
    private int toolbarColor;
    /**
     * Last text shown in the title view, saved as "StatusText" and shown again in onCreate.
     */
    private String statusText;

    /* Settings Support */
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate both building the context-menu entries and acting on them in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private static boolean trackCacheEnabled = true;

    /* Progress updating */
    private final Handler handler = new Handler();

    /**
     * Each run shows or hides the time view and then flips blinkVisible. Starting from false, the
     * first run hides the view, the second shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then schedules itself again
     * one second later while audio is playing; once playback stops the chain ends until something
     * posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the bar is still set to it and
                    // the label shows "0:00".
                    final int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        // The time view is found on first use and kept, so later runs skip the
                        // lookup.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    final boolean isPlaying = audioService.isPlaying();

                    if (isPlaying) {
                        // Posting on the seek bar ties the delay to that view's message queue;
                        // nothing runs if playback has stopped at this point.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" using only the parts that are present, and appends the
     * path for URL items. Example: title "A", artist "B", year "1999" gives "A (B, 1999)". With no
     * title, only the path is used. With neither, the result is empty.
     */
    private String buildListeningText(final AudioItem item) {
        // Stays empty for a null item, which makes the method return "" so callers can fall back
        // to their own text.
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is opened only when at least one part exists, and parts are
                // joined with ", ". Album "X" and year "2001" with no artist gives "T (X, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += (", " + artist);
                        }

                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Web links also carry their uri after a space, so a shared text includes where to
                // listen.
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                // With no title the uri alone is used, and only when non-empty.
                final String urlString = item.uri;

                if (urlString != null && urlString.length() > 0) {
                    text += item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to format string; empty text stays "".
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the action kind and track, then checks storage write permission. Without it, either
     * a rationale dialog or the system prompt is shown and the work resumes in
     * onRequestPermissionsResult; with it, the sound is set at once and the pending fields are
     * cleared.
     */
    private void requestSavePermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the platform says the user declined before; OK then
            // asks again with the stored kind as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio545640.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                        break;
                                    }

                                    // Both buttons share one listener, so any button other than OK
                                    // drops the pending request.
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() { @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code is the action kind, which onRequestPermissionsResult switches
                // on.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Only the three sound kinds have work here; SHARE_AUDIO never comes through this
            // path.
            switch (type) {
                case SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Load the playlist from a file asynchronously.
     * @param maxAge    The maximum age in milliseconds of the saved file to use.
     */
    private void loadPlaylist(final long maxAge) {
        // The manager service replies through a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // handled by PlaylistManagerReceiver.
        final Intent intent = new Intent("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.action.LOAD", null, this, Audio545640_PlaylistManager.class);

        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545640_playlist.json");
        // A saved file older than maxAge is not used. onCreate passes 86400000, one day in
        // milliseconds, or 0 while track info is being restored.
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Called with a fetch result. The fetch task and pending item are released first, then the
     * dialog work is posted to handler, which was created with the looper of the thread that built
     * the activity, so the UI changes run on that thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    // TrackMetadata.empty() is compared by identity, so only that exact object
                    // counts as having no stream details.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String newline = System.getProperty("line.separator");

                        // When the stream reports a song title it follows the track title after a
                        // blank line: "Name" plus "Song" gives "Name", empty line, "Song".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;

                        // Five lines of stream status: online or offline, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * Stores the text first so it survives recreation even when the title view is not found.
     */
    private void showTrackTitle(final String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null every
     * non-null uri counts as new.
     */
    private boolean isNewTrack(final String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise asks
     * the file system whether the cache path exists.
     */
    private boolean cacheFileExists(final String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Applies the mode to the service and the playlist when present, stores its enum name under
     * REPEAT_MODE, and shows msg only when it is non-empty.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Preserve the repeat mode.
        final SharedPreferences settings = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity", MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode called right after already sees
                // the new value.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0 && msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Explains the need, then opens the system screen that allows this package to change settings;
     * the result returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new  DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.lorvivex.fartsoundsprank"));

                            startActivityForResult(intent, 50);

                            break;
                        }

                        default: {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new  DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Before Android M the permission is granted at install, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Both buttons report to the same listener; it tells them apart by the which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new  AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Marks the track as current, then sends the service a play intent carrying the index. An
     * index the adapter has no item for, or a missing adapter, ends the call after the index was
     * set. A play request made while unbound also binds.
     */
    private void playTrack(final int trackIndex) {
        // Ensure the current playlist item is set.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is set in onCreate, so this must not be called earlier.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item == null) {
            return;
        }

        if (audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Forces the next title update to look the view up again.
            trackTitleView = null;

            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and for ringtones a phone radio. Each failure shows a toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type, and reports
     * through SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Can't set streams.
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();

                    return;
                }

                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    // Ringtone not supported on tablets, etc.
                    Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi),
                            Toast.LENGTH_LONG).show();

                    return;
                }

                final Intent i = new Intent(this, SetRingtoneService.class);

                i.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_ITEM", item);
                i.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_TYPE", soundType);

                startService(i);
            } else {
                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are mapped; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    // Expand the track lists from the resource arrays into a playlist that also includes metadata.
    private void startPlaylistExpand() {
        // A playlist holding only name, source, modes and id is parked in the manager, then the
        // manager is sent the resource array ids to expand into tracks with metadata. It saves the
        // result to the JSON file and broadcasts PLAYLIST_EXPANDED.
        final Intent intent = new Intent("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545640_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio545640/playlist_987297_856181_545640";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio545640_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545640_track_files);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545640_track_titles);

        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545640_track_descriptions);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545640_track_types);

        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545640_playlist.json");

        // Saving right after expanding lets the next onCreate or onRestart load the file instead
        // of expanding again.
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Update the menu bar progress.
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll row, then handles any pending auto play. Returns early while recyclerView is missing.
     */
    void refreshTrackAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545640));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list to the previous saved position.
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            // Row 0 is used when no scroll row has been saved yet.
            final int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play starts only when the service is stopped, or paused on another playlist, so a
        // track already playing or paused from this list is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the flags need no clearing.
                return;
            }

            // Reached after either auto-play branch, so track 0 is not replayed on the next
            // refresh.
            autoPlayFirst = false;
        }
    }

    /**
     * Reads the stored REPEAT_MODE name, defaulting to OFF. A stored name that is not a RepeatMode
     * constant makes valueOf throw. The fallback chain below runs only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatMode;

        final SharedPreferences settings = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity", MODE_PRIVATE);

        repeatMode = settings != null
                ? RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()))
                : null;

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The variable starts as SEQUENTIAL, so that is the returned mode; the branches below run
        // only for a null value.
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistScroll() {
        // Persist the scroll position of the list so it can be restored later.
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or no row fully visible, is stored as
            // row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            final SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service holds the same playlist, by isSamePlaylist,
     * as this activity.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
     * telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item exists, progress starts now; otherwise the request is kept for
     * onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any request waiting for the menu to exist.
     */
    void clearRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The manager saves whatever playlist it holds as current, so this activity's list is parked
     * there before the save intent is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.action.SAVE", null, this, Audio545640_PlaylistManager.class);

        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545640_playlist.json");

        Audio545640_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place: if the
     * service plays another instance of the same playlist, the new list's current index is moved
     * onto the service's current track and the resume position is copied. A service playing a
     * different playlist is left untouched.
     */
    private void passPlaylistToService(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.ensureInitialized();

                if (!svcPlaylist.isSameAs(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is on some other playlist, so its playback must not be
                        // replaced.
                        return;
                    }

                    // Make sure the new playlist's list index is on the current track, if possible.
                    int newListIndex = svcPlaylist.getCurrentIndex();

                    // The service index is trusted only when it points at the track the service is
                    // actually playing. Otherwise the track is looked up in the new list by item,
                    // then by uri, giving -1 when neither matches.
                    if (newListIndex == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(newListIndex), audioService.getCurrentItem())) {
                        final AudioItem svcItem = audioService.getCurrentItem();

                        if (svcItem != null) {
                            newListIndex = newPlaylist.indexOf(svcItem);

                            // Fall back to matching the current track by its path.
                            if (newListIndex == -1) {
                                newListIndex = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            newListIndex = -1;
                        }
                    }

                    // An unmatched index leaves the new list's own current index as it was.
                    if (newPlaylist.isValidIndex(newListIndex)) {
                        newPlaylist.setCurrentIndex(newListIndex);
                    }
                }

                // Copied even when the service already holds this activity's playlist instance.
                newPlaylist.resumePosition = audioService.getResumePosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Plays the tapped row. Negative indices come from the heading row and are ignored.
     */
    @Override
    public final void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {    // ignore the heading row
            return;
        }

        // Play the selected track.
        playTrack(trackIndex);

        // Analytics event details; not reported anywhere.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Build the context menu for a long-clicked track.
     * @param   contextMenu     Menu to fill.
     * @param   itemIndex       Index of the track.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int itemIndex) {
        // A null playlist or invalid index leaves the menu empty, so no menu appears.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        final AudioItem item = playlist.getItem(itemIndex);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setAsSound.
        if (ringtoneMenuEnabled && hasTelephony()) {
            // Group id carries the action and item id carries the track index;
            // onContextItemSelected decodes both.
            contextMenu.add(SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            contextMenu.add(SET_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            contextMenu.add(SET_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            contextMenu.add(SHARE_AUDIO, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545640_activity_title);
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
        // Class names from R.array.activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /* Activity */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the permission is
        // now granted the stored action continues into the storage permission step; if not, the
        // pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestSavePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        // Other request codes go to the base class unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator; play, pause and stop need a
     * connected service and otherwise do nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();

            // Play hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local current index moves and the list redraws to show it.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances when playing this list, otherwise
                // the local index moves as a manual advance.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    final String msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    final String msg = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
                // naming the new mode.
                final RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handle long clicks of the menu items.
     * @param item <code>MenuItem</code> that was selected.
     * @return <b>true</b> if the selection was handled, <b>false</b> to invoke the default handling for the menu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu. An id of -1 is not a
        // track entry and goes to the default handling.
        final int trackIndex = item.getItemId();

        // Item id -1 cannot be a track index, so such items go to the base handling.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        // Group 6 shows the track information.
        if (groupId == 6) {
            // The fetch starts in onPrepareDialog from pendingTrackItem, so it must be set before
            // showDialog.
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }

            return true;
        }

        // Set by the actions that count as analytics events, download-and-play and play.
        boolean trackActionDone = false;

        switch (groupId) {
            case SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Write-settings is checked first; without it the settings screen comes first
                    // and storage permission follows from onActivityResult.
                    if (canWriteSettings()) {
                        requestSavePermission(SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE, trackIndex);
                    }

                    // Reported as handled even though only a permission step may have started.
                    return true;
                }
                break;

            case SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(SET_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION, trackIndex);
                    }

                    return true;
                }
                break;

            case SET_ALARM:
                if (alarmMenuEnabled) {

                    if (canWriteSettings()) {
                        requestSavePermission(SET_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM, trackIndex);
                    }

                    return true;
                }
                break;

            case SHARE_AUDIO:
                if (shareMenuEnabled) {
                    // Share text comes from the chosen track; when that gives nothing, the
                    // listening_to text with the default label is used, as in the options-menu
                    // share.
                    String text = "";
                    Intent shareIntent = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            text = buildListeningText(audioItem);

                            // Format the text the same as the menu share action.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, LabelResolver.getLabel(this, defaultTitleIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }

                    // Without an intent, after a toast, the case falls through to the common
                    // handled return.
                    if (shareIntent != null) {
                        startActivity(shareIntent);

                        return true;
                    }
                }
                break;

            // Builds a play intent for the service as a PendingIntent and gives it to the cache
            // download so playback starts when the file arrives. A second PendingIntent that
            // reloads the saved playlist travels inside the play intent.
            case 11: {    // download the track, then play it
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents with the same intent and request code would be the same
                        // object, so fresh request codes from IdGenerator keep each download's
                        // intents separate.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.lorvivex.fartsoundsprank.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_MANAGER_PREFIX", Audio545640_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TITLE", title);
                        }

                        final Intent loadIntent = Audio545640_PlaylistManager.createLoadIntent(this, "Audio545640_playlist.json");

                        playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // Without a PendingIntent the download is not started; the toast explains
                        // and the item counts as handled.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();

                            return true;
                        }

                        // A connected cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent carrying the autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            final Intent downloadIntent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY_INTENT", autoplayIntent);

                            startService(downloadIntent);
                        }

                        trackActionDone = true;
                    }
                }
                break;
            }

            case 12: {    // download the track
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    // Only cacheable, non-live items are downloaded, through the bound service or
                    // a DOWNLOAD intent without autoplay.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);

                            return true;
                        }

                        final Intent downloadIntent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", false);

                        startService(downloadIntent);

                        return true;
                    }
                }
                break;
            }

            case 13: {    // cancel the download
                // Cancelling needs the bound cache service; without it the case falls through to
                // the handled return.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);

                        return true;
                    }
                }
                break;
            }

            // Both menu ids play the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                trackActionDone = true;
                break;

            case 16:    // pause
                // Pause and stop apply only when the service plays this playlist and the chosen
                // row is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                    return true;
                }
                break;

            case 17:    // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                    return true;
                }
                break;

            // Resetting a track sets its stored cache progress to 0; for the service's current
            // track the service's resume position is also cleared.
            case 18: {    // reset the play position
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.clearResumePosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    // The list redraws so the reset position shows; without an adapter the case
                    // falls through to the common return.
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }
                break;
            }

            case 19: {    // delete the cached file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // The bound service deletes directly; otherwise a DELETE intent asks the
                        // cache service to do it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);

                            return true;
                        }

                        final Intent deleteIntent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                        deleteIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", audioItem.uri);

                        startService(deleteIntent);

                        return true;
                    }
                }
                break;
            }

            // Group ids with no case here, and group 6 above, are the only paths to the base
            // handling besides item id -1.
            default:
                return super.onContextItemSelected(item);
        }

        if (trackActionDone) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        // Any case that breaks out arrives here and reports the item handled, including disabled
        // actions and missing items.
        return true;
    }

    /**
     * Sets up the list, restores saved dialog and menu state, reads the auto-play extra, and then
     * starts the playlist in one of three ways: load or expand through the manager, build it
     * directly from resources, or attach to a manager run already in progress.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545640_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Checked against -1 so an index already set is kept.
        if (defaultTitleIndex == -1) {
            defaultTitleIndex = LabelResolver.getIndex(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was in progress, so the info dialog counts as
            // being restored.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Shows the last status text again as soon as the view exists.
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent; used when the service connects or the adapter
            // refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is already loading or expanding for this activity, no new run is started;
        // its broadcast will deliver the playlist.
        if (!Audio545640_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expand the list of resources into a playlist with metadata.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545640_track_types, R.array.Audio545640_track_files);

            if (playlistExpandable) {
                // Accept a saved playlist up to a day old unless track information is being restored.
                final long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

                // Start updating the menu bar progress.
                needRefreshAction = true;

                // Try to load the playlist from a previous run asynchronously.
                loadPlaylist(maxAge);
            } else {
                // Create a playlist with the saved or default values
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio545640/playlist_987297_856181_545640";

                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio545640_track_files, R.array.Audio545640_track_titles, R.array.Audio545640_track_descriptions, R.array.Audio545640_track_types);

                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();

                refreshTrackAdapter();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start computes them again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio545640_track_types, R.array.Audio545640_track_files);
            }

            // Update the menu bar progress.
            if (Audio545640_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is recorded for the leave check in onPause.
        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds the info dialog around a freshly inflated view that onPrepareDialog fills, or the
     * indeterminate progress dialog shown while details load.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                    // Inflate the track information layout.
                    final LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel both mark the info dialog closed so it is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                    dialog = builder.create();

                break;
            }

            case GET_TRACK_INFO_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog so
                        // the next showDialog builds and prepares it again. With no task running,
                        // cancelling has no further effect here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }

            default:
                // Ids other than these two go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows share as an action when enabled and keeps the refresh item only while a refresh may be
     * needed, starting its progress if it was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Show the share item as an action.
        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base call gets the inflater and the menu together with a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback on a real finish; during a configuration change configChangeRetained is true
     * and playback continues.
     */
    @Override
    protected void onDestroy() {

        if (audioService != null && !configChangeRetained && audioService.isPlaying()) {
            // Stop the service unless the configuration is changing
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // Drops the service reference; the binding itself is released in onStop.
        audioService = null;

        super.onDestroy();
     }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // The current-track item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll row is saved first so refreshTrackAdapter can return to it once the
                // new list arrives.
                savePlaylistScroll();

                // Expand the playlist again in case it has changed.
                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share: {
                handled = true;

                String text = "";

                // While the service is active the share text comes from its now-playing text,
                // skipping the no_track placeholder, plus the uri for web links. Otherwise the
                // playlist's current item is described, provided one is set.
                if (audioService != null && audioService.isActive()) {
                    final String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }

                // If the text is empty for some reason, show who they are listening to.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, LabelResolver.getLabel(this, defaultTitleIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final RepeatMode repeatMode = RepeatMode.OFF;
                    // A null message sets the mode without a toast; the menu checkmark already
                    // shows it.
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            default: {
                handled = false;
            }
        }

        // Anything unhandled here, including the shuffle items, goes to the base class.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Stops playback when leaving unless the display rotation differs from the one seen in
     * onCreate. Example: started at ROTATION_0; turning to ROTATION_90 gives a different value, so
     * playback continues through the recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();

            if (display != null) {
                final int rotation = display.getRotation();

                // Stop playback unless the display rotation has changed.
                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        // The scroll row is saved on every pause so a later refresh or restart can restore it.
        savePlaylistScroll();
        // Reset here so only a retain call that follows this pause marks the coming destroy as a
        // configuration change.
        configChangeRetained = false;
    }

    /**
     * For the info dialog, fills the view from the trackInfo fields. For the progress dialog,
     * starts the detail fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (text != null) {
                        // An empty or null title shows the track_has_no_title text.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section (artist, album, year, stream status, description) shows its
                    // heading, divider and text only when its text is non-empty, and hides all
                    // three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the new text
                                // has been laid out; scrolling now would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio545640.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case GET_TRACK_INFO_DIALOG: {
                final AudioItem audioItem = pendingTrackItem;

                // No item to fetch, for example after recreation without one: the progress dialog
                // is swapped for the info dialog with its restored text. Posted so the swap
                // happens after this prepare call returns.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        });
                    }

                    return;
                } else if (audioItem.type.isLiveStream()) {
                    // Live streams get status metadata when the uri is new; otherwise the info
                    // dialog opens at once with empty metadata.
                    if (isNewTrack(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        MetadataFetchTask.Callback callback = new Audio545640TrackMetadataCallback(this, audioItem);

                        final MetadataFetchTask task = new MetadataFetchTask(callback);

                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;

                    TrackInfoListener callback = new Audio545640TrackInfoCallback(this, audioItem);

                    // Asset tracks are read from a descriptor, other tracks by uri; both report
                    // through the same callback.
                    if (audioItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);

                        trackInfoTask = task;

                        try {
                            String assetName = audioItem.uri;
                            final String playlistFolder = playlist != null ? playlist.folder : null;

                            // The playlist folder prefixes the asset name: folder "sounds" with
                            // uri "a.mp3" opens "sounds/a.mp3".
                            if (playlistFolder != null && !playlistFolder.equals("")) {
                                assetName = playlistFolder + "/" + assetName;
                            }

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        } catch (IOException x) {
                            // If the asset cannot be opened, the fetch is dropped and a fallback
                            // runnable for the item is posted instead.
                            x.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio545640TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        final AudioFetchTask task = new AudioFetchTask(callback);

                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode each time the menu opens; an
     * unknown mode marks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();

                int menuId;

                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                final MenuItem repeatSelection = repeatMenu.findItem(menuId);

                if (repeatSelection != null) {
                    repeatSelection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the action kind set in requestSavePermission. Only the first grant
     * result is checked, since one permission is asked for. The pending fields are cleared on
     * every path, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, returning to the activity refreshes the data: an expanded list is
     * expanded again, a saved one is reloaded if under a day old. Other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Audio545640_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the expanded list as long as it is not too old.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; see onDestroy and
        // onUserLeaveHint.
        configChangeRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info text, dialog flags, fetch state, menu progress flags and status text
     * that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate reads its default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard service with its START action and registers the three local receivers;
     * each is registered only if its field is null, and onStop clears them, so a start after a
     * stop registers them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Player type comes from the stored preference on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindRequested) {
            // Bind to the soundboard audio service.
            bindRequested = true;

            final Intent intent = new Intent("com.lorvivex.fartsoundsprank.soundboard.action.START", null, this, SoundboardService.class);

            intent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED");

            filter.addAction("com.lorvivex.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvivex.fartsoundsprank.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvivex.fartsoundsprank.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving or expanding for
        // this activity.
        if (playlistExpandable) {
            if (!Audio545640_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was asked for is released, also one whose connection has not arrived yet.
        if (bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and its field cleared so onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views cached by the progress code are dropped, and any menu progress is cleared along
        // with the pending request.
        trackTitleView = null;
        seekBar = null;
        clearRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int backgroundColor) {
        // -1 means no colour was found, so the previous value stays.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    /**
     * Called when the user chooses to leave, such as pressing Home; playback stops at that point.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configChangeRetained && audioService.isPlaying()) {
            // Stop the service unless the configuration is changing
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /* Setup */

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* Broadcast Receivers */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every service broadcast unless the service is playing this activity's playlist.
     * State changes redraw the list, position changes move the seek bar and time, and errors
     * replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.STATE");
                final int playerType = intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    final int seekPosition = intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.lorvivex.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.lorvivex.fartsoundsprank.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvivex.fartsoundsprank.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.ERROR_MESSAGE");

                // Show the error as the status text.
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     *  Receives notifications when the ringtone has been set.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     *  Receives notifications when the playlist has loaded or saved.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives results from the playlist manager. A loaded or expanded list replaces this
         * activity's playlist, takes the stored repeat and shuffle modes, goes to the service and
         * the adapter, and a loaded list is saved again. A list that could not be loaded starts an
         * expansion, and an expansion error ends the menu progress.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares against the old list; a
                // service with no playlist also counts.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio545640.this.playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the playlist through its static current-playlist slot;
                // nothing happens if the slot is empty.
                final Playlist playlist = Audio545640_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio545640.this.playlist = playlist;
                    Audio545640.this.playlist.repeatMode = repeatMode;
                    Audio545640.this.playlist.shuffleMode = shuffleMode;

                    // Pass the playlist on to the audio service.
                    passPlaylistToService(Audio545640.this.playlist);

                    refreshTrackAdapter();
                    savePlaylist();

                    // Keep the service on the updated playlist.
                    if (isPlaying) {
                        audioService.setPlaylist(Audio545640.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist.
                startPlaylistExpand();
            } else if ("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save, because the expand request already
                // asked the manager to save.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio545640.this.playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlist = Audio545640_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio545640.this.playlist = playlist;
                    Audio545640.this.playlist.repeatMode = repeatMode;
                    Audio545640.this.playlist.shuffleMode = shuffleMode;

                    // Pass the playlist on to the audio service.
                    passPlaylistToService(Audio545640.this.playlist);

                    refreshTrackAdapter();

                    // Keep the service on the updated playlist.
                    if (isPlaying) {
                        audioService.setPlaylist(Audio545640.this.playlist);
                        audioService.playerType = 1;
                    }
                }

                // Progress ends whether or not a playlist came back.
                clearRefreshMenu();
            } else if ("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorvivex.fartsoundsprank.Audio545640.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String playlistStatus = intent.getStringExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS");

                if (playlistStatus != null) {
                    // The status travels as an enum name; a name that is not a PlaylistStatus
                    // makes valueOf throw.
                    final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Update the menu bar progress.
                            clearRefreshMenu();
                            break;
                    }
                }
            }
        }
    }

    /**
     *  Checks and updates the cache state of the playlist tracks in the background.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be set before execute; doInBackground reads the playlist and services through it.
         */
        Audio545640 activity;

        @Override
        protected final Object doInBackground(final Object... params) {
            boolean changedState = false;

            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                // Cached files count as usable only while Wi-Fi is connected.
                final boolean cacheAvailable = NetworkState.isWifiConnected();
                final boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    final boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty() to decide isCurrent.
                    final AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        final String audioFile = audioItem.uri;
                        final boolean isCurrent = audioItem.isSameAs(currentItem);

                        // Marked cached but file missing or no Wi-Fi: mark not cached. Downloaded
                        // but not marked cached: mark cached if the file is usable, else reset to
                        // NONE.
                        if (activity.audioCacheService.isDownloaded(audioFile)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(audioFile);

                            if (cacheItem.cached) {
                                if (!(cacheAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setInCache(audioFile, false);
                                    changedState = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setInCache(audioFile, true);
                                } else {
                                    activity.audioCacheService.setStatus(audioFile, CacheItem.CacheState.NONE);
                                }

                                changedState = true;
                            }

                            final CacheItem.CacheState state = cacheItem.state;

                            // Queued downloads resume when downloading is allowed. An item showing
                            // PLAYING or STREAMING that is not the service's current track is set
                            // to STOPPED.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                // Resume downloading.
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingPlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(audioFile, CacheItem.CacheState.STOPPED);
                                changedState = true;
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isPlayingPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(audioFile, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(audioFile, CacheItem.CacheState.PLAYING);
                                }

                                changedState = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(audioFile, CacheItem.CacheState.PAUSED);
                                changedState = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached and downloaded flags are reconciled;
                    // playback states are left as they are.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        final String audioFile = audioItem.uri;

                        if (activity.audioCacheService.isDownloaded(audioFile)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(audioFile);

                            if (cacheItem.cached) {
                                if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setInCache(audioFile, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setInCache(audioFile, true);
                                } else {
                                    activity.audioCacheService.setStatus(audioFile, CacheItem.CacheState.NONE);
                                }
                            }

                            changedState = true;
                        }
                    }
                }
            }

            // Boxed so it passes through the Object result type.
            return new Boolean(changedState);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changedState = (Boolean)result;

            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list as
            // it is.
            if (!isCancelled()) {
                if (changedState && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
