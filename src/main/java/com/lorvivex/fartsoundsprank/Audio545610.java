/*
 * Shows a soundboard list of audio tracks and drives their playback through a bound audio service.
 * The playlist is either built straight from resource arrays or, when those arrays are expandable,
 * loaded, expanded and saved by Audio545610_PlaylistManager, whose results come back as local
 * broadcasts handled by PlaylistManagerReceiver. Playback commands go to the service as started
 * intents, while AudioServiceReceiver mirrors the service's state into the list, seek bar and
 * title. A row's context menu offers setting the track as ringtone, notification or alarm sound
 * through SetRingtoneService after a write-settings and a storage permission step, plus sharing
 * and cache actions, and a track info dialog is filled by background tasks. onStart binds and
 * registers receivers and onStop saves, unbinds and unregisters, while the playlist, service and
 * pending-request fields carry state between these callbacks.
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
 * SoundBoard class
 */
public class Audio545610 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable delegates to it, passing this activity and
     * "material".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // ringtone types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * The three sound types are 1, 2 and 4. getSoundTypeName turns each into a label and throws
     * for any other value, and setTrackAsSound passes the value on to SetRingtoneService.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    // these represent the id of permission requests
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Codes 1 to 3 serve three roles at once: the context menu group id of each set-as-sound
     * action, the requestCode handed to requestPermissions and matched in
     * onRequestPermissionsResult, and the value kept in pendingType. Code 50 is used only for the
     * system write-settings screen and is matched in onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * the dialog for each id.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Set when serviceConnection connects and cleared in onDestroy. Code that sends commands
     * checks it for null, because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService service;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop.
     * serviceBindRequested records that bindService was called, so onStart and playTrackAt do not
     * bind a second time and onStop knows an unbindService call is owed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder handed to this connection is expected to be a ServiceBinder whose
            // serviceReference resolves to an AudioService. The reference may come back null, so
            // every use below checks for that before touching the service.
            Audio545610.this.service = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound even when the reference resolved to null; the checks below keep a null
            // service from being used.
            serviceBound = true;

            // Nothing is synchronised until both a playlist and a resolved service exist. If the
            // playlist is still loading from the manager, PlaylistManagerReceiver later hands it
            // over through setCurrentPlaylist instead.
            if (playlist != null && Audio545610.this.service != null) {
                Playlist servicePlaylist = Audio545610.this.service.getPlaylist();

                // A service that already holds tracks keeps them. If they form the same playlist
                // as ours, the activity adopts the service's own object so the list shows the
                // service's current index and state; a different playlist is left playing
                // untouched. A service with no tracks receives ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean equalPlaylists = playlist.isSamePlaylist(servicePlaylist);

                    if (equalPlaylists) {
                        playlist = servicePlaylist;

                        Audio545610.this.service.playerType = 1;
                        Audio545610.this.service.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio545610.this.service.setPlaylist(playlist);
                    Audio545610.this.service.playerType = 1;
                    Audio545610.this.service.setAutoPlay(false);
                }

                // A track index from the launching intent ("AutoPlayTrack") wins over
                // autoPlayPending, which plays the first track. Both are reset here so
                // refreshTrackList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; the service field itself is dropped in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Local receivers, created and registered in onStart and unregistered and nulled in onStop, so
     * a non-null value means registered. broadcastManager is obtained in onCreate.
     */
    private AudioServiceReceiver serviceReceiver;
    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and dropped in onStop so its background pass stops with the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each tick flips the current-time label between visible and invisible. blinkVisible starts
     * false, so the first tick hides the label and the second shows it again; while no label has
     * been found a tick does nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect, stores the cache service and prepares its data files. The cache actions in
     * onContextItemSelected call it directly while cacheService is set and otherwise start
     * AudioCacheService with intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The current file name is set before loadIfNeeded runs on the separate cache file
            // name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNeeded("Audio545610_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheJob = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * True while the track info dialog is meant to be on screen; cleared by the dialog's OK button
     * or by cancelling it, saved as "ShowingTrackInfo", and checked by onPrepareDialog before it
     * fills the view.
     */
    boolean showingTrackInfo;
    /**
     * Text for the track info dialog, written by setTrackInfo, saved and restored with the
     * instance state, and shown by onPrepareDialog, which hides each section whose value is null
     * or empty.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int infoScrollY;
    /**
     * Track whose info is being looked up behind the progress dialog. It is saved as
     * "GettingTrackInfo", so after recreation onCreate treats the lookup as still running, and it
     * is cleared when the result is shown or the progress dialog is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * A live stream uri equal to this value skips the metadata fetch in onPrepareDialog and shows
     * empty metadata instead; saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; null until that dialog is first created.
     */
    private View infoView;

    /**
     * progressPending records that the refresh spinner should start once the options menu exists;
     * refreshNeeded decides whether the refresh item stays in the menu; playlistExpandable says
     * the playlist comes from the playlist manager rather than straight from resources. All three
     * are saved with the instance state.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    private boolean playlistExpandable;

    /**
     * Receives load, expand, save and error broadcasts from Audio545610_PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set up in onCreate. Its adapter is the PlaylistAdapter created by refreshTrackList, which is
     * why code reading the adapter casts it back to that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * autoPlayPending asks refreshTrackList or the service connection to start the first track;
     * autoPlayTrack holds a specific index from the launching intent, with -1 meaning none.
     * Whichever path first sees both a playlist and a service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Set by onRetainCustomNonConfigurationInstance when the activity is being recreated for a
     * configuration change, so onDestroy and onUserLeaveHint leave playback running; onPause
     * resets it.
     */
    private boolean retainingInstance;
    /**
     * Refresh item captured in onCreateOptionsMenu; null before the menu is built or when refresh
     * was removed, in which case expandRefreshAction defers through progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Playlist shown in the list. It is replaced by the resource-built playlist in onCreate, by
     * the manager's playlist in PlaylistManagerReceiver, or by the service's matching playlist
     * when the service connects.
     */
    private Playlist playlist;

    // progress indicator
    private TextView currentTimeView;
    private boolean blinkVisible = false;

    private AudioCacheControl cacheJob;

    /**
     * Reset to null in onStop; progressUpdater and position broadcasts do nothing while it is
     * null.
     */
    private SeekBar seekBar;

    /**
     * Cached lookup of the title view, nulled in playTrackAt and onStop so the next setTitleText
     * finds the view again. statusText is the last title text, kept across recreation under
     * "StatusText".
     */
    private TextView titleView;
    private String statusText;

    /**
     * Last toolbar background colour reported by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Index handed to LabelResolver for the fallback share label; -1 until onCreate resolves it.
     */
    int defaultTitleIndex = -1;

    /**
     * Set-as-sound request waiting on a permission step: pendingType holds a request code from 1
     * to 3 and pendingIndex the playlist position, both -1 when nothing waits. They survive the
     * round trip to the permission dialog or the settings screen and are reset on grant, denial or
     * cancel.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Feature switches: each one gates both adding its context menu item and acting on that item.
     * showShareItem decides whether the share action stays in the options menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareItem = true;

    /**
     * Created on the thread that constructs the activity, so runnables posted through it, as in
     * showTrackInfo and onPrepareDialog, run on that thread and may update views and dialogs.
     */
    private final Handler handler = new Handler();

    // these support on screen toast messages
    private Toast toast = null;

    private int savedFlagsA = -536870913;
    private int savedFlagsB = -536870913;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // remember display orientation so when it is changed (which resets all views),
    // the service can be properly paused
    private int displayRotation = -1;

    /**
     * True only for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml "u1",
     * the uri "u2" gives true, while "u1" or null give false.
     */
    private boolean hasNewLastBadHtml(String newBadHtml) {
        return newBadHtml != null && !newBadHtml.equals(lastBadHtml);
    }

    /**
     * Asks Audio545610_PlaylistManager to load the saved playlist file, passing the age limit
     * through. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * latter makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylistService(long maxAgeMilliseconds) {
        Intent msgIntent = new Intent("com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.action.LOAD", null, this,
                Audio545610_PlaylistManager.class);
        msgIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545610_playlist.json");
        msgIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(msgIntent);
    }

    /**
     * Builds the "listening to" text for a track, including its extra details and web address.
     */
    private String buildNowPlayingText(AudioItem item) {
        // An empty result is returned as "", so callers fall back to a label.
        String text = "";

        // A null item leaves the text empty.
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details go in parentheses after the title, joined by ", " in artist, album, year
                // order. Example: title "T", artist "A", album "B" and year "Y" give "T (A, B,
                // Y)"; album "B" and year "Y" alone give "T (B, Y)"; a year alone gives "T (Y)".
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
                    } else if (!hasAlbum) {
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

                // Web links get their uri appended after a space, so "T (A)" becomes "T (A) "
                // followed by the uri. A track without a title falls back to its uri alone in the
                // branch below.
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
     * Fills the info fields from an item and optional stream metadata. The title gets the stream's
     * current song after a blank line when one is known, and the stream status, listener counts
     * and bitrate are joined one per line into infoShoutcast. Artist, album and year are set to
     * "", so onPrepareDialog hides those sections after every lookup.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;

        // TrackMetadata.empty() is compared by identity: that shared instance, like null, means no
        // metadata and leaves the shoutcast text empty.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            infoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle()
                    : item.title;

            // A streamStatus of 0 reads as offline, any other value as online.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            infoTitle = item.title;
            shoutcastText = "";
        }

        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Shows the result of an info lookup. The task and pendingTrack are cleared at once, so a
     * state save no longer records a lookup in progress; the dialog work is posted to the handler,
     * where the progress dialog is removed, the text stored, scrolling reset to the top and the
     * info dialog shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        currentTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(audioItem, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores its enum name under
     * REPEAT_MODE for getRepeatMode to read back, and shows a toast only when a message is given:
     * the options menu passes null, the repeat indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // One toast is created lazily and reused, so repeated taps replace its text instead of
            // queueing new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers back presses and touches outside the dialog, so callers reset their pending
     * request in both listeners.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for a null or empty path or when no cache service is connected; otherwise checks the
     * file the cache service maps the name to.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Remembers the request, then explains why the system write-settings permission is needed. OK
     * opens the system screen for this package with request code 50, and onActivityResult resumes
     * the request if access was granted; Cancel or dismissing forgets the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingType = requestCode;
        pendingIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvivex.fartsoundsprank"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands a new playlist to the service, keeping the service's current track selected.
     */
    private void setCurrentPlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist. If the service has no
        // playlist, the new one is handed over with its own index and resume position.
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When the service already holds our current playlist object, the index is not
                // recomputed and only the resume position is copied.
                if (!servicePlaylist.isSameAs(playlist)) {
                    // A service playing some other playlist is left alone: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is kept only if it still points at the item the service
                    // reports as current; otherwise that item is looked up in the new playlist,
                    // first as an item and then by uri. Example: service index 3 holds track Y
                    // while the service reports X, which sits at 5 in the new list, giving 5. An
                    // item found by neither lookup gives -1, and an invalid index leaves the new
                    // playlist's own index unchanged.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.resumePosition = service.getResumePosition();
            }

            service.setPlaylist(newPlaylist);
            service.playerType = 1;
        }
    }

    /**
     * Helper for getting the title for various track lists and track list error messages
     */
    private void setTitleText(String newTitle) {
        // Also stores the text in statusText so onSaveInstanceState can keep it. The title view is
        // looked up once and cached; if the layout has no such view, the text is only stored.
        statusText = newTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Refreshes the seek bar and current-time label from the service's position; a position of -1
     * shows "0:00". The runnable reposts itself every 1000 ms while the service plays and stops on
     * the first run after playback ends, so it must be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (service != null && seekBar != null) {
                int pos = service.getCurrentPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(pos));
                    }
                } else {
                    seekBar.setProgress(pos);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                // as long as audio is playing, update the indicator every second. the
                // delayed update will stop on the first attempt after playing stops.
                if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Marks the position as current in the local playlist, hands the playlist to the service and
     * sends it a play command carrying TRACK_INDEX. The item is fetched from the adapter, so with
     * no adapter item or no bound service only the local index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null && service != null) {
            // let service know which track should be played first
            service.setPlaylist(playlist);
            service.playerType = 1;
            service.setAutoPlay(false);

            Intent msgIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            msgIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", position);
            startService(msgIntent);

            // clear this when it can change the track title...
            titleView = null;

            // The play intent doubles as the bind intent, so a service started here also gets
            // bound and the connection callback then syncs playlists.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(msgIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Storage-permission step of setting a sound. Without write permission it asks for it, first
     * showing an explanation when the system says a rationale is due; the answer comes back
     * through onRequestPermissionsResult keyed by the request code. With permission already
     * granted it maps the code to a sound type, acts at once and clears the pending request.
     */
    private void setAsRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingType = requestCode;
        pendingIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read when OK is tapped; it still holds the
                                // request code stored above unless a newer request replaced it.
                                ActivityCompat.requestPermissions(Audio545610.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to sound types 1, 2 and 4; any other code does nothing.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setTrackAsSound(trackIndex, TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setTrackAsSound(trackIndex, TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setTrackAsSound(trackIndex, TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * trackIndex is a playlist position. The actual write is done by SetRingtoneService and
     * reported back through SetRingtoneReceiver broadcasts.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for ringtones a phone radio; each failure shows a long toast instead.
        // Otherwise SetRingtoneService receives the item, the playlist's folder and the sound
        // type, and its outcome comes back as a broadcast to SetRingtoneReceiver.
        String sdCardState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // 1 is the value of Toast.LENGTH_LONG, matching the other toasts here.
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                1
            ).show();
        }
    }

    /**
     * Return text for the sound type.
     *
     * @param ringtoneType {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM}
     * @return text string for the sound type
     */
    private String getSoundTypeName(int ringtoneType) {
        // Throws IllegalArgumentException for any value other than 1, 2 or 4, so callers pass only
        // the TYPE_ constants.
        int resId;

        switch (ringtoneType) {
            case TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private static String getEventName() {
        // Yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist built
     * from the name, id and current repeat and shuffle modes is placed in the manager's shared
     * slot first, then the EXPAND request names the arrays to read and asks for a save to
     * Audio545610_playlist.json afterwards. The refresh spinner starts now, and
     * PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio545610_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio545610/playlist_987297_856181_545610";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio545610_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545610_track_files);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545610_track_titles);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545610_track_descriptions);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545610_track_types);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545610_playlist.json");
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        expandRefreshAction();
    }

    /**
     * Binds the playlist to the list, restores the scroll position and runs any pending auto-play.
     * The first call creates the PlaylistAdapter with this activity as click and context-menu
     * listener; later calls swap its playlist. The scroll position comes from "listIndex" in this
     * activity's preferences, written by saveListIndex.
     */
    void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545610));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a bound service; without them the request stays
        // pending for the service connection callback.
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(service.getPlaylist());

                // Read as stopped, or paused on another playlist, since && binds tighter than ||.
                // Example: service paused on playlist P while ours is P, so nothing plays; paused
                // on Q, so the requested track starts.
                if (service.isStopped() || service.isPaused() && !isThisPlaylist) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With neither a requested track nor a pending request there is nothing to do.
                if (!autoPlayPending) {
                    return;
                }

                boolean isThisPlaylist = playlist.isSamePlaylist(service.getPlaylist());

                if (service.isStopped() || service.isPaused() && !isThisPlaylist) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Reads the mode stored by setRepeatMode, defaulting to OFF when none is stored. The fallbacks
     * to the playlist, then the service, then OFF apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (service != null) {
                return service.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Yields SEQUENTIAL, which onCreate, expandPlaylist and PlaylistManagerReceiver apply to the
     * playlists they set up.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (service != null) {
                return service.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under "listIndex" for refreshTrackList. When no row is
     * fully visible the layout manager reports -1, which is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service holds the same
     * playlist; prev, next and AudioServiceReceiver use it to decide whether the service is the
     * one to act on.
     */
    private boolean isPlayingThisPlaylist() {
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. A device whose phone type is
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, has none, which hides the ringtone menu entry
     * and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh spinner by expanding the refresh action view; before the menu exists it
     * sets progressPending instead, and onCreateOptionsMenu starts the spinner later.
     */
    private void expandRefreshAction() {
        boolean pending;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }

        progressPending = pending;
    }

    /**
     * Stops the spinner and clears any deferred start.
     */
    void collapseRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Puts the current playlist in the manager's shared slot, then asks the manager to write it to
     * Audio545610_playlist.json. The slot is set before the intent goes out because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.action.SAVE", null, this,
                Audio545610_PlaylistManager.class);
        intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545610_playlist.json");
        Audio545610_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The group id encodes the action (1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id is the row position, which onContextItemSelected decodes.
     * Rows outside the playlist get no items, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && hasPhoneService()) {
                menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                menu.add(REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                menu.add(REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545610_activity_title);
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
        // Class names of parent screens come from the activity_000_classes array.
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

    /**
     * Only the write-settings screen result is handled here. If access is now granted and a
     * request is waiting, the flow continues at the storage-permission step; if not, the request
     * is dropped. Every result is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAsRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play, pause and stop go to a bound service as intents;
     * prev and next go to the service only when it holds this playlist, and otherwise move the
     * local selection and redraw the rows. The repeat indicator cycles through the repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.playerType = 1;

                    Intent msgIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    // Plays from the playlist's current index, or from 0 when there is no
                    // playlist.
                    msgIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    msgIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);
                    startService(msgIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    Intent msgIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(msgIntent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent msgIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(msgIntent);
                }
            } else if (id == R.id.prev) {
                // Without this playlist in the service, stepping only changes the local playlist's
                // current index and redraws the rows; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent msgIntent = new Intent(service.getPrevAction(), null, this, service.getClass());
                    startService(msgIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent msgIntent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(msgIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else {
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // the new mode. Example: from ONE_TRACK one tap gives ALL_TRACKS with the
                    // repeating_all_songs text.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches context menu choices. The group id picks the action and the item id is the
     * playlist position set in onCreateItemContextMenu; an item id of -1 and unknown groups go to
     * the superclass, and each handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int actionId = item.getGroupId();

            // Each set-as-sound action needs the system write-settings permission first and
            // storage permission second; whichever is missing starts its own request, carrying the
            // request code and position along.
            switch (actionId) {
                case REQUEST_RINGTONE:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(REQUEST_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                        }
                    }
                    break;
                case REQUEST_NOTIFICATION:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(REQUEST_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case REQUEST_ALARM:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(REQUEST_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, itemId);
                        }
                    }
                    break;
                // Share sends the row's listening-to text as plain text, with toasts when there is
                // no playlist or no item at that position.
                case 4:
                    if (allowShare) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemId);

                            if (currentItem != null) {
                                String text = buildNowPlayingText(currentItem);

                                // An item that yields no text falls back to the label picked by
                                // defaultTitleIndex.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, LabelResolver.getLabel(this, defaultTitleIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Marks the row as the track to look up and shows the progress dialog;
                // onPrepareDialog then starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);

                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            pendingTrack = currentItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Download then play. A play intent naming the track index, playlist id, manager
                // action prefix, title and a reload callback is wrapped in a PendingIntent and
                // handed to the cache, which is to start playback after the download. Live streams
                // and items that are not cacheable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);

                        if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            // With flags 0, getService returns an existing PendingIntent that
                            // matches in action, data, component and request code, keeping its old
                            // extras; fresh request codes from IdGenerator give each request its
                            // own PendingIntent.
                            int notificationId = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String audioTitle = currentItem.title;

                            Intent serviceIntent = new Intent("com.lorvivex.fartsoundsprank.audio.action.PLAY", null, this,
                                    AudioService.class);
                            serviceIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", itemId);
                            serviceIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);

                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            serviceIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio545610_PlaylistManager.getActionPrefix());

                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                serviceIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TITLE", audioTitle);
                            }

                            // callback intent when playlist needs reload
                            Intent loadIntent = Audio545610_PlaylistManager.createLoadIntent(this, "Audio545610_playlist.json");
                            serviceIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayAction = PendingIntent.getService(this, notificationId, serviceIntent, 0);

                            // Without a PendingIntent nothing is downloaded; the failure is shown
                            // and the choice still counts as handled.
                            if (autoPlayAction == null) {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                                ).show();
                                return true;
                            }

                            // A connected cache service gets the request directly; otherwise the
                            // same request is sent as a DOWNLOAD intent that starts
                            // AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, true, autoPlayAction);
                            } else {
                                // construct intent to schedule play after download
                                Intent cacheIntent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY_INTENT", autoPlayAction);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Download only, by the same two routes but with AUTOPLAY false and no play
                // intent; live streams and items that are not cacheable are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);

                        if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(currentItem.uri);
                            } else {
                                // construct intent for download
                                Intent cacheIntent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service; there is no intent route.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem currentItem = playlist.getItem(itemId);

                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;
                // Both groups play the chosen row.
                case 14:
                case 15:
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so choosing them on another row does nothing.
                case 16:
                    if (service != null && playlist != null) {
                        boolean isThisPlaylist = playlist.isSamePlaylist(service.getPlaylist());

                        if (isThisPlaylist && playlist.isCurrentIndex(itemId)) {
                            service.playerType = 1;
                            service.setAutoPlay(false);
                            Intent msgIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                            startService(msgIntent);
                        }
                    }
                    break;
                case 17:
                    if (service != null && playlist != null) {
                        boolean isThisPlaylist = playlist.isSamePlaylist(service.getPlaylist());

                        if (isThisPlaylist && playlist.isCurrentIndex(itemId)) {
                            service.playerType = 1;
                            service.setAutoPlay(false);
                            Intent msgIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(msgIntent);
                        }
                    }
                    break;
                // Resets the saved listening progress of the row. On the current track of this
                // playlist the service's resume position is cleared as well; the cache progress is
                // set to 0 whenever a cache service is connected, and the rows are redrawn if
                // anything changed.
                case 18: {
                    boolean updated = false;

                    if (service != null && playlist != null) {
                        boolean isThisPlaylist = playlist.isSamePlaylist(service.getPlaylist());

                        if (isThisPlaylist && playlist.isCurrentIndex(itemId)) {
                            service.playerType = 1;
                            service.setAutoPlay(false);
                            service.clearResumePosition();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, directly or through a DELETE intent to
                // AudioCacheService.
                case 19: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);

                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(currentItem.uri);
                            } else {
                                // construct intent for deletion
                                Intent cacheIntent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", currentItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Groups not listed above are left to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved state and obtains the playlist. When the playlist manager
     * is idle, an expandable playlist is requested from it and any other playlist is built
     * straight from resources and shown; when the manager is busy, only the flags are worked out
     * and the spinner is shown for a running expansion. Volume keys, the banner ad and the display
     * rotation are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545610_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value other than -1 is kept.
        if (defaultTitleIndex == -1) {
            defaultTitleIndex = LabelResolver.getIndex(this);
        }

        boolean showingTrackInfo;

        // Restores what onSaveInstanceState wrote, so the keys here must match the keys there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending track means a lookup was running, which counts as showing track info
            // when the age limit is chosen below.
            if (pendingTrack != null) {
                showingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            // These saved flags decide the refresh item and the deferred spinner in
            // onCreateOptionsMenu.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1, the default, means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean autoPlayNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a requested track index can start playback after this point in onCreate.
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, the playlist is requested or built
        // now; when it is busy, its broadcast delivers the result.
        if (!Audio545610_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio545610_track_types,
                R.array.Audio545610_track_files
            );

            if (playlistExpandable) {
                refreshNeeded = true;

                // skip the age check while track info is being shown or fetched
                long maxAgeMilliseconds = !this.showingTrackInfo && !showingTrackInfo
                        ? (24L * 60L * 60L * 1000L) // day
                        : 0L;
                // The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED. The day limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                loadPlaylistService(maxAgeMilliseconds);
            } else {
                // just build the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio545610/playlist_987297_856181_545610";

                Playlist.PlaylistBuilder resourceBuilder =
                    builder.addTracks(
                        this,
                        R.array.Audio545610_track_files,
                        R.array.Audio545610_track_titles,
                        R.array.Audio545610_track_descriptions,
                        R.array.Audio545610_track_types
                    );
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                // A playlist built from resources is ready at once, so the list is filled right
                // away.
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // After recreation the restored flags stand; on a fresh start they are recomputed,
            // with the refresh item offered only for an expandable playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio545610_track_types,
                    R.array.Audio545610_track_files
                );
                refreshNeeded = playlistExpandable;
            }

            // A running expansion shows the spinner; PLAYLIST_EXPANDED later stops it.
            if (Audio545610_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // make sure audible sound streams control volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // remember display orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Kept for onPause, which stops playback only when the rotation has not changed.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds dialogs for showDialog. The track info view is inflated here and kept in infoView for
     * onPrepareDialog, and OK and cancel both clear showingTrackInfo. The progress dialog is
     * indeterminate and, when cancelled, cancels the running lookup and forgets the pending track.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // cancellation should stop the task
                        if (currentTask != null) {
                            // cancel(true) also interrupts the task's worker thread if it is
                            // running.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Inflates the options menu. The share action is forced into the toolbar with its icon, or
     * removed; the refresh item is kept only when refreshNeeded, and a spinner deferred by
     * expandRefreshAction is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // create options menu from resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // load ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * Stops playback unless the activity is only being recreated for a configuration change,
     * cancels any running lookup and drops the service reference before handing over to the
     * superclass.
     */
    @Override
    protected void onDestroy() {
        // stop audio only if service is bound, not retaining, and playing
        if (service != null && !retainingInstance && service.isPlaying()) {
            Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
            startService(intent);
        }

        // cancel track info task
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;
        service = null;

        super.onDestroy();
    }

    /**
     * Handles options menu items; each item that is not marked handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh remembers the scroll position first, then has the manager rebuild the
            // playlist from resources.
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Repeat choices take effect only with a playlist loaded, and show no toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                // currently not supported
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                // currently not supported
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.share: {
                String text = "";

                // With no active service the text comes from the playlist's current item. With
                // one, it comes from the service's now-playing text, ignoring the no_track text,
                // plus the uri of a web link. Example: now-playing "T" on a web link item gives
                // the listening_to text for "T", a space and the uri.
                if (service == null || !service.isActive()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(audioItem);
                    }
                } else {
                    String trackTitle = service.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0) {
                        String NO_TRACK = getString(R.string.no_track);

                        if (!trackTitle.equals(NO_TRACK)) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = service.getCurrentItem();

                    if (currentItem != null && currentItem.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }

                // Falls back to the listening_to text around the label picked by
                // defaultTitleIndex.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, LabelResolver.getLabel(this, defaultTitleIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (service != null) {
                    Intent msgIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(msgIntent);
                }
                handled = true;
                break;
            }
        }

        return !handled ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * Stops playback when leaving unless the display rotated since onCreate, in which case the
     * pause belongs to a rotation and playback continues. Then saves the scroll position and
     * clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // pause audio only if it is playing and the display was not rotated
        if (service != null && service.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                int rotation = display.getRotation();

                if (displayRotation == rotation) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
        }

        saveListIndex();

        // onRetainCustomNonConfigurationInstance sets it again if this pause leads to recreation
        // for a configuration change.
        retainingInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. For track info, each section shows its text, or is
     * hidden with its heading and divider when empty. For progress, the lookup for pendingTrack
     * starts: stream metadata for live streams, an asset read for bundled files and a fetch by uri
     * for the rest, with an error runnable posted when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(
            id,
            dialog
        );

        if (id == DIALOG_TRACK_INFO) {
            // The info view is filled only while track info is meant to be showing and the view
            // exists.
            if (showingTrackInfo && infoView != null) {
                TextView view;

                // title
                view = (TextView) infoView.findViewById(R.id.title_text);

                // An empty or null title shows the track_has_no_title text instead.
                if (view != null) {
                    String text =
                            (infoTitle != null &&
                             infoTitle.length() > 0)
                                ? infoTitle
                                : getString(R.string.track_has_no_title);
                    view.setText(text);
                }

                // artist
                View artistHeadingView = infoView.findViewById(R.id.artist_heading);
                View artistLineView = infoView.findViewById(R.id.artist_line);
                view = (TextView) infoView.findViewById(R.id.artist_text);

                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(infoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // album
                View albumHeadingView = infoView.findViewById(R.id.album_heading);
                View albumLineView = infoView.findViewById(R.id.album_line);
                view = (TextView) infoView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(infoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // year
                View yearHeadingView = infoView.findViewById(R.id.year_heading);
                View yearLineView = infoView.findViewById(R.id.year_line);
                view = (TextView) infoView.findViewById(R.id.year_text);

                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(infoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // shoutcast
                View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                view = (TextView) infoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(infoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // description
                View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
                View descriptionLineView = infoView.findViewById(R.id.description_line);
                view = (TextView) infoView.findViewById(R.id.description_text);

                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(infoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // send the scroll to the queue, so it happens only after
                            // the text is laid out in the TextView.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (id == DIALOG_PROGRESS) {
            final AudioItem audioItem = pendingTrack;

            if (audioItem != null) {
                // A live stream uri that is null or equals lastBadHtml skips the network fetch and
                // shows empty metadata at once.
                if (audioItem.type.isLiveStream()) {
                    // streamed file...
                    if (hasNewLastBadHtml(audioItem.uri)) {
                        pendingTrack = audioItem;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio545610TrackMetadataCallback(this, audioItem));
                        currentTask = task;
                        task.execute(new String[] { audioItem.uri });
                    } else {
                        // url is missing or known to return bad html
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrack = audioItem;

                    TrackInfoListener infoListener = new Audio545610TrackInfoCallback(this, audioItem);

                    // Assets are opened relative to the playlist folder when one is set. Example:
                    // folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        currentTask = task;

                        try {
                            String fileName = audioItem.uri;
                            String path = playlist != null ? playlist.folder : null;

                            if (path != null && !"".equals(path)) {
                                fileName = path + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch(IOException e) {
                            // An asset that cannot be opened drops the task and the pending track
                            // and posts Audio545610TrackInfoFallbackRunnable for this item
                            // instead.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Audio545610TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // treat as file path
                        AudioFetchTask task = new AudioFetchTask(infoListener);
                        currentTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // With nothing pending, for example after recreation without a track, the progress
                // dialog is removed straight away, with an error toast.
                if (handler != null) {
                    handler.post(new Audio545610TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Ticks the repeat submenu entry matching the stored repeat mode; OFF and any other mode tick
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        MenuItem item;

        // focus the appropriate repeat behavior setting
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatItem = item.getSubMenu();

            if (repeatItem != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                item = repeatItem.findItem(resId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Result of a storage permission request. Request codes 1 to 3 set the pending track as
     * ringtone, notification or alarm sound only when the first result is a grant; an empty result
     * array, as for an interrupted request, counts as denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingIndex, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a later result cannot act on it.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On coming back to an expandable playlist, refreshes the ads and re-syncs with the manager:
     * an EXPANDED status runs the expansion again, and a SAVED one reloads the file with a one-day
     * age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio545610_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(24L * 60L * 60L * 1000L); // day
            }
        }
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being recreated for a configuration change, which onDestroy and
     * onUserLeaveHint check before stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // if we're retaining the instance to support a configuration
        // change, we don't want to stop the service.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, refresh flags and title text under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a lookup runs; its presence tells onCreate that the lookup was in
        // progress.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog view only while track info shows;
        // otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to SoundboardService once and registers the three local
     * receivers. Each step is guarded, so a second onStart before onStop neither binds nor
     * registers twice, and onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the soundboard service once
        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService so playTrackAt and later onStart calls see a bind already
            // under way.
            serviceBindRequested = true;

            Intent startIntent = new Intent("com.lorvivex.fartsoundsprank.soundboard.action.START", null, this,
                    SoundboardService.class);
            startIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);

            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // register broadcast receiver
        if (serviceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts from the service,
            // handled by AudioServiceReceiver.
            filter = new IntentFilter("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvivex.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvivex.fartsoundsprank.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvivex.fartsoundsprank.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // register ringtone receiver
        if (ringtoneReceiver == null) {
            // Outcome broadcasts from SetRingtoneService.
            filter = new IntentFilter("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register playlist manager receiver
        if (playlistReceiver == null) {
            // Results of load, expand and save requests sent by loadPlaylistService,
            // expandPlaylist and savePlaylist.
            filter = new IntentFilter("com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds and unregisters everything onStart set up, drops cached views and
     * stops the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save playlist when leaving the activity
        if (playlistExpandable) {
            boolean saving = Audio545610_PlaylistManager.isSavingOrExpanding(this);

            if (!saving) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called only after a bind was requested, since unbinding a connection
        // that was never bound throws IllegalArgumentException.
        if (serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again after the next start.
        titleView = null;

        seekBar = null;

        collapseRefreshAction();
    }

    /**
     * A background colour of -1 is ignored and the previous value kept.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    /**
     * Stops playback when the user leaves for another app, as with the home key, unless the
     * activity is being recreated for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        // stop audio only if service is bound, not retaining, and playing
        if (service != null && !retainingInstance && service.isPlaying()) {
            Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache records in line with the files found and with what the
     * service plays, then redraws the list if any record changed. activity must be set before
     * execute, since every step reads the playlist, cache service and audio service through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio545610 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            // Nothing is done without both a playlist and a connected cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean obeyWifi = NetworkState.isWifiConnected();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.service != null) {
                    // isCurrent compares each row with the service's current item, or with
                    // AudioItem.empty() when the service plays another playlist.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    AudioItem audioItem = isPlaying ? activity.service.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(audioItem);

                            // Records flagged as cached lose the flag when fileExists is false;
                            // DOWNLOADED records are flagged as cached when it is true and reset
                            // to NONE otherwise.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean fileExists =
                                        obeyWifi && activity.cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.cacheService.setInCache(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;

                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists =
                                            obeyWifi && activity.cachedFileExists(cacheItem.fileName);

                                        if (fileExists) {
                                            activity.cacheService.setInCache(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A QUEUED record starts its download when downloads are allowed.
                                // A PLAYING or STREAMING record that is not the service's current
                                // track of this playlist becomes STOPPED; for example, after the
                                // service moves from row 2 to row 3, row 2's PLAYING turns into
                                // STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else
                                if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaying || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheState nextCacheState;

                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        nextCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        nextCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                if (activity.service.isPaused()) {
                                    nextCacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    nextCacheState = null;
                                }

                                if (nextCacheState != null) {
                                    activity.cacheService.setStatus(uri, nextCacheState);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-flag reconciliation runs.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean fileExists =
                                        obeyWifi && activity.cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.cacheService.setInCache(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;

                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists =
                                            obeyWifi && activity.cachedFileExists(cacheItem.fileName);

                                        if (fileExists) {
                                            activity.cacheService.setInCache(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else
            if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // A cancelled pass leaves the list untouched.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist with
     * the current repeat and shuffle modes, sync it into the service and refresh the list, and
     * LOADED also saves it; NOT_LOADED starts an expansion from resources. EXPANDED and an
     * ERROR_EXPANDING status stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check if the service is playing this playlist, or nothing
                boolean isPlaying =
                    service != null
                        ? (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist))
                        : false;

                // Modes are read before the field is replaced, so the new playlist takes on the
                // modes in force now.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The local name shadows the field, which is therefore assigned through
                // Audio545610.this.
                Playlist playlist = Audio545610_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio545610.this.playlist = playlist;
                    Audio545610.this.playlist.repeatMode = repeatMode;
                    Audio545610.this.playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylist(Audio545610.this.playlist);

                    refreshTrackList();
                    // The loaded playlist is written back through the manager at once.
                    savePlaylist();

                    // when the playlist loads, if the service was running,
                    // sync it to the new playlist.
                    if (isPlaying) {
                        service.setPlaylist(Audio545610.this.playlist);
                        service.playerType = 1;
                    }
                }
            } else
            if ("com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else
            if ("com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check if the service is playing this playlist, or nothing
                boolean isPlaying =
                    service != null
                        ? (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist))
                        : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio545610_PlaylistManager.getCurrentPlaylist();

                // isPlaying was worked out against the old playlist, before this replacement, so a
                // service with no playlist or the old one is moved to the new one below.
                if (playlist != null) {
                    Audio545610.this.playlist = playlist;
                    Audio545610.this.playlist.repeatMode = repeatMode;
                    Audio545610.this.playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylist(Audio545610.this.playlist);

                    refreshTrackList();

                    // when the playlist is expanded, if the service was running,
                    // sync it to the new playlist.
                    if (isPlaying) {
                        service.setPlaylist(Audio545610.this.playlist);
                        service.playerType = 1;
                    }
                }

                // Stops the spinner started by expandPlaylist or onCreate, even when no playlist
                // came back.
                collapseRefreshAction();
            } else
            if ("com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // NOP for now
            } else
            if ("com.lorvivex.fartsoundsprank.Audio545610.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Only ERROR_EXPANDING has an effect; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the screen from service broadcasts while the service holds this playlist: state
     * changes redraw the rows, position changes move the seek bar and time label, and error
     * messages replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlaying;

            // NOP if not this playlist
            isPlaying = isPlayingThisPlaylist();

            // Broadcasts about another playlist, or with no service bound, are dropped.
            if (!isPlaying) {
                return;
            }

            if ("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.STATE");
                int actionState = intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    int seekPosition = intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else
            if ("com.lorvivex.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // NOP for now
            } else
            if ("com.lorvivex.fartsoundsprank.broadcast.TRACK_CHANGED".equals(action)) {
                // NOP for now
            } else
            if ("com.lorvivex.fartsoundsprank.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.ERROR_MESSAGE");

                // The message replaces the title text and is kept in statusText for recreation.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Registered for ringtone-set and error broadcasts; both are received without any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // NOP
            } else
            if ("com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR".equals(action)) {
                // NOP
            }
        }
    }
}
