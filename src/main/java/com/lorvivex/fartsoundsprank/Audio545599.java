/*
 * Runs a soundboard screen that lists audio tracks and plays them through a bound AudioService,
 * and lets the user set a track as ringtone, notification or alarm sound, share it, cache it or
 * view its details. The playlist is either built straight from resource arrays in onCreate or,
 * when those arrays are expandable, loaded or expanded by Audio545599_PlaylistManager, whose local
 * broadcasts reach PlaylistManagerReceiver. From there refreshPlaylistView gives the playlist to
 * the PlaylistAdapter and syncWithService gives it to the service. onStart binds the service and
 * registers the receivers and onStop undoes both, so broadcasts reach this activity only between
 * them. The playlist, audioService and the one-shot autoPlayTrack and playFirstOnConnect flags are
 * shared by the service callback and the playlist path, and whichever of the two runs once both a
 * playlist and a service exist consumes the auto-play request.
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
 * Handles clicks on the player controls in onClick, and through the this arguments passed to
 * PlaylistAdapter in refreshPlaylistView it is also the adapter's item click and context menu
 * listener, so row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio545599 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Assigned in onCreate. saveListIndex stores the layout manager's first fully visible row as
     * listIndex, and refreshPlaylistView scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Each of these menu flags is checked twice: once when its entry is added in
     * onCreateItemContextMenu and again in onContextItemSelected, so clearing one both hides the
     * entry and ignores a selection of it. shareActionEnabled instead decides whether the toolbar
     * share action is shown or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled =  true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * True when the track resource arrays must go through the playlist manager instead of being
     * built directly. It makes onCreate load rather than build, keeps the refresh action, triggers
     * savePlaylist in onStop and a reload in onRestart, and is saved in the instance state so a
     * recreated activity keeps the decision.
     */
    private boolean playlistIsExpandable;

    /**
     * Requests playback of track 0 once both a playlist and a bound service exist;
     * onServiceConnected and refreshPlaylistView clear it once they act on it.
     */
    private boolean playFirstOnConnect;
    /**
     * The list the adapter shows and the service is given. It is replaced by the service's own
     * instance when both describe the same playlist, and by the manager's loaded instance after a
     * load or expansion broadcast.
     */
    private Playlist playlist;

    /**
     * Last text written to the title view by setStatusText, kept so onSaveInstanceState can save
     * it and onCreate can restore it after recreation.
     */
    private String statusText;

    private int toolbarSwatch;

    /**
     * -1 until onCreate resolves it through LabelResolver.getIndex; the resolved index picks the
     * screen label used in the fallback share text.
     */
    int defaultTitleIndex = -1;

    /**
     * Hold the pending ringtone request while the user answers permission dialogs or visits the
     * settings screen. The code is 1, 2 or 3 for ringtone, notification or alarm, and -1 in both
     * means nothing is pending. The granted and the refused ends of the flow reset both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is kept and its text replaced, so quick repeated taps on the repeat control update
     * a single message instead of queueing several.
     */
    private Toast toast = null;


    private int emptyMarkerA = 0xDfffffff;
    private int emptyMarkerB = 0xDfffffff;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
     * true from the bindService call until onStop unbinds; it keeps onStart and playTrack from
     * binding twice and tells onStop whether unbindService is due.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once
     * and then reset to -1, so a reconnect or a later refresh does not start it again.
     */
    private int autoPlayTrack = -1;
    private AudioCacheControl pendingLoad;

    /**
     * One connection object serves both bind calls, the SoundboardService bind in onStart and the
     * play-intent bind in playTrack, so bindRequested and onStop treat them as a single binding.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference points at the
            // running service. The reference can yield null, and the check below then skips all
            // playlist work.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Three cases: a service without tracks receives this playlist; a service already
            // holding the same playlist is adopted, so the current index and state reflect what is
            // playing, and the adapter is switched to it; a service holding a different playlist
            // is left as it is here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The intent's track wins over playFirstOnConnect, and both are cleared after
                // playing, so one request causes at most one auto-play. Example: AutoPlayTrack 4
                // plays track 4 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }
    };

    private boolean cacheBound;

    /**
     * Clears pendingLoad on disconnect. On connect it stores the cache service and points it at
     * its data files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoad = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio545599_cache.dat");
        }
    };

    /**
     * These views are looked up lazily with findViewById and then cached. onStop drops
     * trackTitleView and seekBar, and playTrack drops trackTitleView, so the next use looks them
     * up again in the current layout.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * refreshMenuItem exists only while the options menu keeps its refresh entry.
     * startProgressWhenReady remembers a spinner request made before the menu was created, and
     * needRefreshAction decides whether the menu keeps that entry; both survive recreation through
     * the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * State of the track info dialogs, saved and restored across recreation. The text fields fill
     * dialog 2, pendingTrackInfoItem is the item whose details dialog 3 is fetching, trackInfoTask
     * is that fetch so it can be cancelled, and trackInfoScrollY is the scroll offset of the
     * description.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by isNewHtml. Declared volatile, so a write from any thread is
     * seen by the main thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * audioService is set when the binding connects and cleared in onDestroy. The receivers are
     * created and registered in onStart and unregistered and set to null in onStop, so null means
     * not registered.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each run flips the time label between visible and invisible. Because titleBlinkVisible
     * starts false, the first run hides the label and the next one shows it again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * from track-info callbacks run on the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the service's playback position on the seek bar and the time label, then posts itself
     * again 1000 ms later, but only while the service is playing, so a pause or stop ends the
     * cycle until something posts it anew. A position of -1 shows 0:00 on the label.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null || seekBar == null) return;
            int currentOffset = audioService.getCurrentPosition();
            if (currentOffset != -1) {
                seekBar.setProgress(currentOffset);
                String currentTime = TimeFormatter.format(currentOffset);
                if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
                if (currentTimeView != null) currentTimeView.setText(currentTime);
            } else {
                seekBar.setProgress(currentOffset);
                if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
                if (currentTimeView != null) currentTimeView.setText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Screen rotation captured in onCreate, -1 until then. onPause compares the current rotation
     * with it to tell a rotation apart from the user leaving.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for a track. With a title, the format is "Title (Album, Artist, Year)
     * uri", where the parenthesised part lists only the fields that are present and the uri is
     * added only when it is shareable. Without a title, the uri alone is used. For example, title
     * "Boom" with year "2010" gives "Boom (2010)". A null item or an empty item gives "", for the
     * caller's fallback.
     */
    private String getListeningToText(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                trackName = audioTitle;

                // album, artist and year are added in parentheses when present
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0 ? true : false;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0 ? true : false;
                boolean haveYear = trackYear != null && trackYear.length() > 0 ? true : false;
                if (haveAlbum || haveArtist || haveYear) {
                    trackName += " (";
                    if (haveAlbum) {
                        trackName += trackAlbum;
                        if (haveArtist) {
                            trackName += ", " + trackArtist;
                        }
                        if (haveYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (haveArtist) {
                        trackName += trackArtist;
                        if (haveYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        trackName += trackYear;
                    }
                    trackName += ")";
                }
                if (audioItem.isWebLink()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }
            } else {
                // Without a title the uri stands alone, even when album, artist or year are set,
                // and a web link is not appended a second time.
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackName = audioItem.uri;
                }
            }

        }
        // A non-empty name fills the placeholder of the listening_to string resource. The empty
        // string is returned as is, so callers can detect it and substitute their own label.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Runs the storage side of the ringtone flow; both callers reach it only after
     * canWriteSettings holds. Without WRITE_EXTERNAL_STORAGE it either explains and then asks, or
     * asks at once, and returns, leaving onRequestPermissionsResult to finish with the stored
     * track index. With the permission it sets the sound right away.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {

        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;

        // request the permission only if it is not granted yet
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True after the user has refused before. A confirm dialog then explains the need: OK
            // asks again with the stored code, and Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio545599.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }

            // The request code is the sound type, so onRequestPermissionsResult can tell from the
            // code alone which kind of sound to set.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
        switch (type) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared once the sound has been handed on; a type outside 1 to 3 matches no case and
        // only clears.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds: onCreate passes 0 while track info is being restored and 86,400,000, one day,
     * otherwise, and onRestart also passes one day. The outcome arrives later as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast; the second makes PlaylistManagerReceiver expand the
     * playlist from resources.
     */
    private void loadPlaylist(long maxAge) {

        Intent loadIntent = new Intent("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.action.LOAD", null, this, Audio545599_PlaylistManager.class);
        loadIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545599_playlist.json");
        loadIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Receives fetched metadata and shows the info dialog. The pending fetch state is cleared at
     * once, while the dialog work is posted to the main-thread handler: it removes progress dialog
     * 3, fills the trackInfo fields and opens dialog 2, whose onPrepareDialog copies them into
     * views.
     */
    void showTrackInfo(final AudioItem pendingItem, final TrackMetadata metadata) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Metadata is compared by reference with TrackMetadata.empty(), the value
                    // passed when no fetch ran; only real metadata adds the song title and the
                    // stream status block. Example: item "Radio" with song "Hit" gets the title
                    // "Radio", two line breaks, then "Hit".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String crLf = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                pendingItem.title + crLf + crLf + metadata.getSongTitle() :
                                pendingItem.title;
                        trackInfoShoutcast = "";
                        // The stream block has one line each for online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // joined by the platform line separator.
                        trackInfoShoutcast += getString(metadata.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackInfoShoutcast += crLf + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += crLf + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += crLf + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += crLf + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = pendingItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the playlist, persists its name under
     * REPEAT_MODE in the shared preferences file that getRepeatMode reads, and shows the message
     * if one is given. commit writes synchronously, so the stored mode is in place before the next
     * menu preparation reads it; the options menu passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal by back press or by a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     * onPrepareDialog uses it to choose between fetching stream metadata and showing the dialog
     * with empty metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs the cache service to map a stored file name to its path; a missing service or a null
     * or empty name counts as no file.
     */
    private boolean cachedFileExists(String cachedPath) {
        return audioCacheService != null && cachedPath != null && cachedPath.length() > 0 &&
                new File(audioCacheService.getCachePath(cachedPath)).exists();
    }

    /**
     * The title view is looked up only when it is not cached yet; the text is also kept in
     * statusText so it survives recreation.
     */
    private void setStatusText(String description) {
        statusText = description;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(description);
        }
    }


    /**
     * Stores the pending request and asks the user to grant the system write-settings permission.
     * OK opens the system screen for this package with request code 50, and onActivityResult
     * resumes the ringtone flow from the stored values when the permission is then present; Cancel
     * or back clears them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvivex.fartsoundsprank"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the track the service is on.
     * When the service's playlist is neither the activity's current one (isSameAs) nor the same
     * playlist as the new one (isSamePlaylist), it returns and leaves the service alone. Otherwise
     * the service's resume position is copied and the new playlist is set on the service; a
     * service without a playlist simply receives it.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is on when the same playlist was reloaded
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item matches the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item, then by uri. Example: a track playing at index 3 that moved to
                    // index 5 after reloading is found at 5. A result of -1 leaves the new list's
                    // index unchanged.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            trackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.resumePosition = audioService.getResumePosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Starts a track through the service. The playlist index is moved first, even if the track
     * then cannot play; the item comes from the adapter, and without an item or a bound service
     * nothing is sent.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?  adapter.getItem(trackIndex) : null;

        if (audioItem == null || audioService == null ) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);

        // The play intent carries the track index; it is sent, and when no binding exists yet it
        // is also bound with audioConnection, so onServiceConnected later adopts the playlist.
        Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);
        // Dropped so setStatusText looks the title view up again after the track changes.
        trackTitleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device has telephony, showing a
     * toast and stopping at the first failure. Then SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type, and it reports through RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setAsSound(final int trackIndex, final int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_ITEM", audioItem);
            setIntent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setIntent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setIntent);
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their labels. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int typeNameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }


    /**
     * Builds "soundboard_event" by lower-casing the activity type and appending a suffix.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A shell playlist
     * with the same name, source, modes and id that onCreate uses is stored in the manager first;
     * since startService only queues the intent, it is in place before the manager handles it. The
     * intent asks for a save after expanding, and PLAYLIST_EXPANDED or an ERROR with status
     * ERROR_EXPANDING stops the spinner started here.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio545599_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio545599/playlist_987297_856181_545599";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio545599_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545599_track_files);
        expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545599_track_titles);
        expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545599_track_descriptions);
        expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545599_track_types);
        expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME",
                "Audio545599_playlist.json");
        expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist. The adapter is created on the first call and given the new
     * playlist afterwards, and the list scrolls back to the row saved by saveListIndex, or to 0
     * when none was saved.
     */
    void refreshPlaylistView() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio545599));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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

        // start the requested track if the service is stopped, or paused on another playlist
        if (playlist != null && audioService != null) {
            // The condition reads isStopped() || (isPaused() && !isPlayingThis), so a service that
            // is playing anything, or is paused on this playlist, keeps its state. Example: paused
            // on this list with AutoPlayTrack 2 does not restart, and the request is still
            // consumed.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!playFirstOnConnect) {
                // With no pending request the method ends here, leaving playFirstOnConnect false
                // as it was.
                return;
            } else {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Reads the persisted mode name, OFF when nothing was stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant, and the
     * playlist and the service are consulted only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL, the mode every playlist built or loaded in this activity receives.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }



    /**
     * Stores the first fully visible row under listIndex in this activity's own preferences; -1,
     * which the layout manager returns when no row is fully visible, is stored as 0. Called in
     * onPause and before a refresh, so refreshPlaylistView can scroll back.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == -1) firstItemIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service plays from a playlist that is the same as this one; the
     * receivers and the prev and next controls use it to act on this screen's playback alone.
     */
    private boolean isPlayingThisPlaylist() {

        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 changing system sounds needs the special write-settings grant, checked with
     * Settings.System.canWrite; older versions need no grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. A phone type of NONE, as on devices
     * without a radio, hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager teleManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        return teleManager == null ||
                teleManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * When the menu is not created yet, the request stays recorded in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner later; otherwise the refresh item's action view is
     * expanded at once.
     */
    private void startRefreshSpinner() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears a recorded request, so a menu created afterwards starts no spinner.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the current playlist in the manager's static holder before queueing a SAVE of the
     * playlist file; the PLAYLIST_SAVED broadcast that follows needs no action here.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.action.SAVE", null, this,
                Audio545599_PlaylistManager.class);
        saveIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME",
                "Audio545599_playlist.json");
        Audio545599_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {

        if (trackIndex < 0) return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id of each entry names the action (1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the track index, and
     * onContextItemSelected reads both back. A missing playlist or an invalid index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, the same condition setAsSound enforces.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545599_activity_title);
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
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. With the grant present the stored request continues into the
     * storage check; without it the request is dropped. All codes are then passed to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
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
     * Dispatches the player controls by view id. Play hands this playlist to the service and
     * starts its current index, or 0 without a playlist; pause and stop are sent only with a bound
     * service.
     */
    @Override
    public void onClick(View view) {

        if (view == null) return;

        int viewId = view.getId();

        if (viewId == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {

            // Previous and next go to the service when it plays this playlist; otherwise the
            // selection moves in the local playlist alone and the rows are redrawn, without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            String message = null;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting the
            // mode and showing its message.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * The item id is the track index set in onCreateItemContextMenu, and an id of -1 goes to the
     * superclass. The group id picks the action: groups 1 to 4 come from onCreateItemContextMenu,
     * and the other groups handled below start track info, caching, playback and resume-position
     * actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);

        Intent contextIntent = null;
        AudioItem audioItem;

        int groupId = item.getGroupId();

        switch (groupId) {
            // Opens progress dialog 3, whose onPrepareDialog starts the fetch for
            // pendingTrackInfoItem, so the item must be stored before showDialog is called.
            case 6:
                // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Ringtone, notification and alarm each pass the write-settings check first and then
            // the storage permission check inside setRingtoneWithPermission, with the group id as
            // the request type.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackName = getListeningToText(audioItem);
                            // An empty share text falls back to a "listening to" message that uses
                            // the label of this screen.
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to,
                                        LabelResolver.getLabel(this, defaultTitleIndex));
                            }
                            contextIntent = new Intent(android.content.Intent.ACTION_SEND);
                            contextIntent.setType("text/plain");
                            contextIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (contextIntent != null) {
                        startActivity(contextIntent);
                    }
                }
                return true;
            case 11:
                // cache the track, then play it
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets a fresh IdGenerator request code: with flags 0
                        // the platform returns an existing PendingIntent for an equal intent and
                        // the same request code, keeping its old extras, so a shared code would
                        // replay an earlier track.
                        int playNotificationId = IdGenerator.next();
                        Playlist notificationPlaylist = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.lorvivex.fartsoundsprank.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);

                        if (notificationPlaylist != null) {
                            intent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_ID", notificationPlaylist.id);
                        }
                        intent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio545599_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.lorvivex.fartsoundsprank.extra.TITLE", title);
                        }

                        // The playlist load intent is wrapped in its own PendingIntent, so the
                        // play intent also carries a way to start the load of this screen's
                        // playlist file.
                        Intent load = Audio545599_PlaylistManager.createLoadIntent(this, "Audio545599_playlist.json");
                        intent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), load, 0));

                        PendingIntent play = PendingIntent.getService(this,
                                playNotificationId, intent, 0);

                        // A null PendingIntent stops here with an error toast before any download
                        // starts.
                        if (play == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service receives the play PendingIntent directly; without
                        // one the same request is sent as a DOWNLOAD intent with autoplay on and
                        // the PendingIntent attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, play);
                        } else {
                            contextIntent =
                                new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                            contextIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI",
                                    audioItem.uri);
                            contextIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", true);
                            contextIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY_INTENT",
                                    play);
                            startService(contextIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // cache the track
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    // Caching is offered only for cacheable tracks that are not live streams; the
                    // fallback DOWNLOAD intent turns autoplay off.
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            contextIntent =
                                new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                            contextIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", audioItem.uri);
                            contextIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", false);
                            startService(contextIntent);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; other rows do nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    contextIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(contextIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    contextIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(contextIntent);
                }
                return true;
            case 18:
                // Resets the saved position of a track. For the track the service is on, the
                // service's resume position is cleared as well; for any other row just the cache
                // progress is set to 0, which needs the cache service. Rows are redrawn when
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.clearResumePosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 19:
                // remove the cached copy
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            contextIntent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            contextIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", audioItem.uri);
                            startService(contextIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores saved dialog and menu state, reads the auto-play request, then
     * obtains the playlist. While the manager is already loading or expanding, no new request is
     * made and the later broadcast supplies the playlist; an expandable playlist is loaded from
     * its saved file; otherwise it is built directly from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545599_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and kept if already set.
        if (defaultTitleIndex == -1) defaultTitleIndex = LabelResolver.getIndex(this);

        boolean restoringTrackInfo = false;
        // A pending fetch item also counts as restoring track info, so the playlist load below
        // then passes a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent autoPlayIntent = getIntent();
        if (autoPlayIntent != null) {
            autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayIntent.getBooleanExtra("fromNotification", false);
        }


        playFirstOnConnect = false;

        if (Audio545599_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is computed on a fresh start alone; after recreation the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio545599_track_types, R.array.Audio545599_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Resumes the spinner for an expansion that was started before this instance existed.
            if (Audio545599_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }

        } else {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio545599_track_types, R.array.Audio545599_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // a saved playlist younger than a day is reused unless track info is being restored
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ?
                        0 : 1000 * 60 * 60 * 24);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays and
                // shown at once, with the same name and id as the expansion shell.
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio545599/playlist_987297_856181_545599";

                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio545599_track_files, R.array.Audio545599_track_titles,
                                R.array.Audio545599_track_descriptions,
                                R.array.Audio545599_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // Routes the volume keys to the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout here and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 the fetch progress. The framework builds a dialog
     * once and calls onPrepareDialog on every showDialog, so removeDialog(3) is used to discard
     * the progress dialog and make the next showDialog(3) build it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // track info
                LayoutInflater factory = LayoutInflater.from(this);
                View contentView = factory.inflate(R.layout.audio_track_info, null);
                trackInfoView = contentView;
                // OK and cancel both clear showingTrackInfo, so a recreated activity does not
                // reopen the dialog.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(contentView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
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
                break;
            case 3:
                // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running fetch and discards the dialog;
                // with no task running, the cancel just dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * Shows share as an always visible action with its icon, or removes it. Keeps the refresh
     * entry only when needRefreshAction is set, and starts a spinner that was requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }


        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {

        // stop playback unless the activity is only being recreated
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(stopIntent);
        }

        // A running track info fetch is cancelled, and the service reference is dropped, so the
        // progress updater and other checks see no service afterwards.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions; handled actions return true, the rest go to the superclass, and
     * false is returned when it declines too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean actionEnabled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String trackName = "";
                // Share prefers the service's now-playing text unless it is the no_track
                // placeholder, adding the uri of a web link. Without an active service it
                // describes the current playlist item, and an empty result becomes the
                // listening_to text with this screen's label.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (trackName.length() > 0) trackName += " ";
                        trackName += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = getListeningToText(playlist.getCurrentItem());
                }

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                            LabelResolver.getLabel(this, defaultTitleIndex));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                startActivity(sendIntent);

                actionEnabled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionEnabled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so the rebuilt list returns to
                // the same row.
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                actionEnabled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                actionEnabled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleOrder = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleOrder = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat mode items apply only with a playlist; without one they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    actionEnabled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    actionEnabled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:{
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    actionEnabled = true;
                }
                break;
            }
            default: {
                break;
            }
        }

        if (!actionEnabled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // stop playback when leaving, but not on a rotation
        if (audioService != null && audioService.isPlaying()) {

            Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int displayRotation = display.getRotation();
                // The same rotation as at creation is taken as leaving the screen, so the track
                // stops. Example: created in portrait (rotation 0) and paused in landscape
                // (rotation 1), playback continues.
                if (this.displayRotation == displayRotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }

        }

        saveListIndex();

        // Reset here because the platform calls onRetainCustomNonConfigurationInstance after
        // onPause and before onDestroy on a configuration change, so the flag is true in onDestroy
        // only for a recreation.
        retainingInstance = false;
    }

    /**
     * Dialog 3 starts the fetch that fits the pending item, with a callback bound to this activity
     * and that item. Dialog 2 copies the stored trackInfo fields into its views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem != null) {
                    // Live streams fetch stream metadata, unless the uri equals lastBadHtml, in
                    // which case the dialog is shown at once with empty metadata.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            pendingTrackInfoItem = pendingItem;
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(
                                    new Audio545599TrackMetadataCallback(this, pendingItem));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(pendingItem.uri);
                        } else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    } else {
                        // Assets are read through a file descriptor, with the playlist folder
                        // prepended when set; for example folder "sounds" and uri "boom.mp3" open
                        // "sounds/boom.mp3". Other tracks are fetched by uri.
                        pendingTrackInfoItem = pendingItem;
                        TrackInfoListener callback = new Audio545599TrackInfoCallback(this, pendingItem);

                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                // openFd throws IOException for a missing or compressed asset.
                                // That case shows the item's own title and description below.
                                assetTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio545599TrackInfoFallbackRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            AudioFetchTask remoteTask = new AudioFetchTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(pendingItem.uri);
                        }
                    }
                } else {
                    // The removal and toast are posted because showDialog displays the dialog
                    // after this method returns; the posted removal then takes it down again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio545599.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            case 2:
                // Each section is shown with its heading and divider line when its text is
                // non-empty and hidden entirely otherwise; the title falls back to the
                // track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // restore the saved scroll position once laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the repeat submenu entry that matches the stored mode; OFF keeps the default
        // repeat_mode_off entry.
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound type chosen in setRingtoneWithPermission. A grant sets
        // that sound for the stored track index, a refusal does nothing, and the pending request
        // is cleared for every code, including codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // For an expandable playlist the manager's status decides the reload: EXPANDED triggers a
        // new expansion, SAVED a load with a one-day max age, and other statuses nothing.
        if (playlistIsExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio545599_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
     * Called on a configuration change; marks the instance as retained, so onDestroy and
     * onUserLeaveHint keep playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    boolean retainingInstance;

    /**
     * Saves the track info dialog state, menu flags and status text that onCreate reads back. The
     * scroll offset is read from the live scroll view and written only while the info dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service once per start, guarded by bindRequested, and registers each of the three
     * local receivers if it is not registered yet. LocalBroadcastManager delivers broadcasts sent
     * within this app's process.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent soundboardIntent = new Intent("com.lorvivex.fartsoundsprank.soundboard.action.START", null,
                    this, SoundboardService.class);
            // Player type 1 is the same value that the play intents and playerType use throughout
            // this class.
            soundboardIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);
            bindService(soundboardIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }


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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels a
     * running cache sync, unbinds and unregisters what onStart set up, and drops cached views and
     * the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio545599_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding follows bindRequested rather than serviceBound, so a binding still waiting for
        // its connection is released too.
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int iconSwatch) {

        // -1 means no swatch and keeps the previous value.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {

        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver(){}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. A loaded playlist replaces the current one, takes
     * the stored modes, is synced with the service, shown and saved again; an expanded one is
     * handled the same way without the save and stops the spinner. A failed load falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean playPlaylist = false;

            if ("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when a bound service has no
                // playlist or holds one that is the same as the one being replaced.
                playPlaylist = audioService != null && (audioService.getPlaylist() == null ?
                        true : audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist serviceList = Audio545599_PlaylistManager.getLoadedPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                playPlaylist =  audioService != null && (audioService.getPlaylist() == null ?
                        true : audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist serviceList = Audio545599_PlaylistManager.getLoadedPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshPlaylistView();
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lorvivex.fartsoundsprank.Audio545599.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra is a PlaylistStatus name, and valueOf throws
                // IllegalArgumentException for any other string. In this branch, only an expansion
                // error stops the spinner.
                final String status = intent.getStringExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Forwards player broadcasts to the screen, ignoring them all unless the service is playing
     * this playlist: a state change redraws the rows, a position change moves the seek bar and the
     * time label, and an error message replaces the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.STATE");
                int playerType = intent.getIntExtra(
                    "com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String currentTime = TimeFormatter.format(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) currentTimeView.setText(currentTime);
                }

            } else if ("com.lorvivex.fartsoundsprank.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache record of each playlist track with the files on disk and with the
     * playback state, off the main thread, and reports whether rows must be redrawn; onPostExecute
     * redraws unless cancelled, and onStop cancels it. activity must be assigned before execute,
     * since doInBackground dereferences it first.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio545599 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean needUpdate = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Cached copies are kept only on Wi-Fi, and queued downloads start only when
                // downloads are allowed.
                boolean useCache = NetworkState.isWifiConnected();
                boolean useQueue = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {

                    boolean playingThisPlaylist = activity.isPlayingThisPlaylist();

                    // With another playlist playing, the empty item stands in for the playing
                    // track, so no row counts as active.
                    AudioItem playingAudioItem = playingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String queueUri = audioItem.uri;

                        boolean isActiveCacheItem = audioItem.isSameAs(playingAudioItem);

                        if (activity.audioCacheService.isDownloaded(queueUri)) {
                            CacheItem cacheItem =
                                activity.audioCacheService.getItem(queueUri);
                            // A cached record whose file is gone, or any cached record when not on
                            // Wi-Fi, loses its cached flag. A downloaded record not yet marked
                            // cached gains the flag when its file exists on Wi-Fi, and is
                            // otherwise reset to NONE.
                            if (cacheItem.cached) {
                                // drop the cached flag when the cached file is gone
                                boolean keepCacheCopy = useCache && activity.cachedFileExists(cacheItem.fileName);
                                if (!keepCacheCopy) {
                                    activity.audioCacheService.setInCache(queueUri, false);
                                    needUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setInCache(queueUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(queueUri, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                            CacheItem.CacheState queueState = cacheItem.state;
                            // A queued track starts downloading when allowed; a row marked playing
                            // or streaming that is not the active track is set to STOPPED.
                            if (useQueue && queueState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if (queueState == CacheItem.CacheState.PLAYING ||
                                    queueState == CacheItem.CacheState.STREAMING) {
                                if (!playingThisPlaylist || !isActiveCacheItem) {
                                    activity.audioCacheService.setStatus(queueUri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }

                        // The active track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (playingThisPlaylist) {
                            if (isActiveCacheItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState serviceState =
                                        activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(queueUri, serviceState);
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(queueUri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service the file reconciliation runs alone; queue and playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String queueUri = audioItem.uri;

                        if (activity.audioCacheService.isDownloaded(queueUri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(queueUri);
                            if (cacheItem.cached) {
                                boolean keepCacheCopy = useCache && activity.cachedFileExists(cacheItem.fileName);
                                if (!keepCacheCopy) {
                                    activity.audioCacheService.setInCache(queueUri, false);
                                    needUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setInCache(queueUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(queueUri, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean needUpdate = (Boolean) result;

            // Redraws on the main thread when the task was not cancelled and something changed.
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
