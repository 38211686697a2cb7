/*
 * Shows one sound board. Its playlist is built at once from the resource arrays, or, when they are
 * expandable, comes from Audio545603_PlaylistManager by local broadcast; the manager loads a saved
 * file or, failing that, is asked to expand the arrays. While the screen is started it stays bound
 * to SoundboardService, gives the service this playlist before each play or transport command, and
 * redraws the list when the service's state changes. Track info uses two managed dialogs: a
 * context choice stores pendingTrackItem and shows the progress dialog, whose preparation starts
 * the fitting fetch task, whose callback ends in showTrackInfo, which opens the info dialog.
 */
package com.lorvivex.fartsoundsprank;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * Activity for a sound board: lists its sounds, plays a tapped one through SoundboardService and
 * shows a sound's track info. The playlist is built from the arrays, or loaded and expanded by
 * Audio545603_PlaylistManager when a track is a web link.
 */
public class Audio545603 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Managed dialog ids: 2 is the info dialog filled from the trackInfo fields, 3 the progress
     * dialog shown while a fetch runs.
     */
    static final int PROGRESS_DIALOG_TRACK_INFO = 2;
    static final int PROGRESS_DIALOG_GET_TRACK_INFO = 3;
    /**
     * Only context menu items of this group are handled in onContextItemSelected, which passes
     * their item id to playlist.getItem.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * File the playlist manager loads a saved playlist from and, after expanding, saves to.
     */
    private static final String PLAYLIST_FILE = "Audio545603_playlist.json";
    private static final String EXTRA = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.";
    /**
     * Prefix of the playlist manager's broadcast actions that the receiver is registered for.
     */
    private static final String BROADCAST = Audio545603_PlaylistManager.getPrefix() + "broadcast.";

    /**
     * Shared by all instances; it reads only the activity passed to each call.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Texts of the info dialog; showTrackInfo sets artist, album and year to empty, so their rows
     * stay hidden unless a saved state brings other values back.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** True if the track info dialog is being displayed */
    boolean showingTrackInfo;

    /** Last URL whose metadata couldn't be read */
    volatile String lastBadHtml;

    /** Item whose track info is being fetched, and the task that fetches it */
    private AudioItem pendingTrackItem;
    /**
     * Set when a fetch starts and cleared when its result is shown, when the progress dialog is
     * cancelled and when the screen is destroyed.
     */
    private TrackInfoTask currentTask;

    /** The view shown in the track info dialog */
    private View trackInfoView;

    /**
     * Null until built in onCreate or received from the playlist manager; can be swapped for the
     * service's instance of the same playlist.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Set once the service connects and left as it is when the connection ends, so it can outlive
     * the binding.
     */
    private AudioService audioService;
    /**
     * Keeps onStart from binding twice; reset in onStop because unbinding does not call
     * onServiceDisconnected.
     */
    private boolean serviceBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity on the main thread, so work posted to it may touch views and
     * dialogs.
     */
    private final Handler handler = new Handler();

    /** Adopts the service's playlist when it is this screen's, so the list shows what plays. */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference; a binder of another type
            // would fail this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Taking the service's instance keeps its current track marked in the list; with
            // another playlist, or none loaded yet, this screen keeps its own.
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                playlist = audioService.getPlaylist();
                showFullPlayButtonAndTrackControls();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Follows the playlist manager and the audio service: a loaded or expanded playlist replaces
     * the list, a playlist that could not be loaded is expanded, and a change of the playing track
     * redraws the list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist could be taken, so the manager is asked to build it from the
                // arrays.
                expandPlaylist();
            }
            else if ((BROADCAST + "PLAYLIST_LOADED").equals(action) || (BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                // The manager's current playlist is the one just loaded or expanded; a null one
                // changes nothing.
                Playlist loaded = Audio545603_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The service takes the new list only when it has none or already plays this
                    // playlist, so another screen's playback is left alone.
                    if (audioService != null && (audioService.getPlaylist() == null
                            || loaded.isSamePlaylist(audioService.getPlaylist()))) {
                        // the new list keeps the track that plays
                        if (audioService.isActive()) {
                            // The playing item is looked up in the new list, so the current index
                            // follows it even if the tracks are ordered differently.
                            loaded.setCurrentIndex(loaded.indexOf(audioService.getCurrentItem()));
                        }
                        audioService.setPlaylist(loaded);
                    }
                    playlist = loaded;
                    showFullPlayButtonAndTrackControls();
                }
            }
            else if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                showFullPlayButtonAndTrackControls();
            }
        }
    };

    /** A builder of this screen's playlist, with its id and asset folder. */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio545603/playlist_987297_856181_545603";
        builder.id = getClass().getName();
        builder.source = Playlist.PlaylistSource.MANUAL;
        return builder;
    }

    /**
     * Hands the playlist manager an empty playlist to expand from the arrays, and to save.
     */
    private void expandPlaylist() {
        // Set before the EXPAND request is sent, since it is the playlist the manager is given to
        // expand.
        Audio545603_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        // The extras name the four resource arrays and the file to use, and ask for a save once
        // expanding is done.
        startService(new Intent(Audio545603_PlaylistManager.getPrefix() + "action.EXPAND", null, this,
                Audio545603_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio545603_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio545603_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio545603_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio545603_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** Shows the playlist's tracks, the current one marked. */
    void showFullPlayButtonAndTrackControls() {
        // The adapter is made once, with this screen as its click and context menu listener; later
        // calls hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545603));
        }
        else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Fills the track info fields from an item and its stream metadata, and shows the dialog.
     * TrackMetadata.empty() marks a failed fetch: then only the item's own texts are shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared at once, before the posted work runs, so onSaveInstanceState no longer stores a
        // request that has finished.
        currentTask = null;
        pendingTrackItem = null;
        // Posted so dialogs are changed on the thread that created the screen, whichever thread
        // calls this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(PROGRESS_DIALOG_GET_TRACK_INFO);
                String nl = System.getProperty("line.separator");
                // False both for null and for the empty marker; the shoutcast text is then empty
                // and its rows hidden.
                boolean status = metadata != null && metadata != TrackMetadata.empty();
                // Example: an item titled Wind whose stream reports the song Gust gives Wind, a
                // blank line, then Gust; an empty song title leaves just Wind.
                trackInfoTitle = status && metadata.getSongTitle().length() > 0 ?
                    item.title + nl + nl + metadata.getSongTitle() : item.title;
                // Five lines: online when streamStatus is non-zero and offline otherwise, then the
                // listener counts and the bitrate put into their string resources.
                trackInfoShoutcast = !status ? "" :
                    getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                showingTrackInfo = true;
                // The first showDialog creates the dialog; every showDialog runs onPrepareDialog,
                // which copies these fields into the views.
                showDialog(PROGRESS_DIALOG_TRACK_INFO);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio545603_activity_title);

        // The layout was set by the base class's onCreate, so views can be found only after
        // super.onCreate has run.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The info dialog's fields survive turning the device; the platform shows the dialog again.
        if (savedInstanceState != null) {
            // Indices 0 to 5 follow the order in which onSaveInstanceState writes the fields.
            String[] fields = savedInstanceState.getStringArray("TrackInfo");
            trackInfoTitle = fields[0];
            trackInfoArtist = fields[1];
            trackInfoAlbum = fields[2];
            trackInfoYear = fields[3];
            trackInfoShoutcast = fields[4];
            trackInfoDescription = fields[5];
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restored so the progress dialog, which the platform shows again, has an item to
            // fetch when onPrepareDialog runs.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        }

        // When Playlist.isExpandable is true for these arrays, the list arrives later by
        // broadcast; otherwise it is built and shown here.
        if (Playlist.isExpandable(this, R.array.Audio545603_track_types, R.array.Audio545603_track_files)) {
            // A saved playlist is taken when it is less than 24 hours old, or any age after a restore.
            startService(Audio545603_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", savedInstanceState == null ? 86400000L : 0L));
        }
        else {
            playlist = newPlaylistBuilder().addTracks(this, R.array.Audio545603_track_files,
                    R.array.Audio545603_track_titles, R.array.Audio545603_track_descriptions,
                    R.array.Audio545603_track_types).build();
            showFullPlayButtonAndTrackControls();
        }

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds once per start; onStop unbinds and resets the flag, so the next start binds again.
        if (!serviceBound) {
            Intent intent = new Intent("com.lorvivex.fartsoundsprank.soundboard.action.START", null, this, SoundboardService.class);
            // Player type 1 is the same value onItemClick sets on the service.
            intent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
        filter.addAction("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED");
        // An intent matches a filter only if each of its categories is in the filter, so
        // broadcasts sent with CATEGORY_DEFAULT need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so broadcasts sent while the screen is stopped
        // are not received.
        localBroadcastManager.unregisterReceiver(receiver);
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Any fetch still running is cancelled and dropped before the screen goes away.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always six entries, in the order onCreate reads them back; empty fields are stored as
        // null.
        outState.putStringArray("TrackInfo", new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription});
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        // Null once showTrackInfo or a cancel has cleared it, so nothing is fetched again after a
        // restore.
        outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices, and taps before the service has connected, are ignored.
        if (trackIndex >= 0 && audioService != null) {
            // The service is given this screen's playlist before each play, so the track index
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // The intent targets the connected service's own class with its play action, and
            // carries the tapped index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", trackIndex);
            startService(intent);
        }
    }

    /** The transport controls of the layout act on this screen's playlist in the service. */
    @Override
    public void onClick(View view) {
        if (audioService == null) {
            return;
        }
        int id = view.getId();
        // Views other than the five controls give null and are ignored.
        String action = id == R.id.play ? audioService.getPlayAction()
            : id == R.id.pause ? audioService.getPauseAction()
            : id == R.id.stop ? audioService.getStopAction()
            : id == R.id.prev ? audioService.getPrevAction()
            : id == R.id.next ? audioService.getNextAction() : null;
        if (action != null) {
            // As with a row tap, the service gets this playlist first so the command acts on it.
            audioService.setPlaylist(playlist);
            startService(new Intent(action, null, this, audioService.getClass()));
        }
    }

    /** The row context menu holds no entry: track info is configured off, as on the other screens. */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Only items of the track info group are handled, and only once a playlist exists; any
        // other item goes to the base class.
        AudioItem item = menuItem.getGroupId() == MENU_GROUP_TRACK_INFO && playlist != null ?
            playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        // Stored before showDialog, since onPrepareDialog reads the item from this field.
        pendingTrackItem = item;
        showDialog(PROGRESS_DIALOG_GET_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == PROGRESS_DIALOG_GET_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling stops the running fetch, so the next request begins a new one.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // With no task running the dialog just closes, and pendingTrackItem is kept.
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
        if (id == PROGRESS_DIALOG_TRACK_INFO) {
            // Kept in a field because onPrepareDialog fills this view each time the dialog is
            // shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both OK and cancel clear the flag, so onPrepareDialog and the saved state
                    // treat the dialog as closed.
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, closed)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the task that fits the pending item: the stream server's status page, or
     * the tags of an asset or of a file at a URL. Dialog 2 shows the fields, each empty one with
     * its heading and line hidden.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Read once into a local, since a finished fetch clears the field through showTrackInfo.
        final AudioItem item = pendingTrackItem;
        if (id == PROGRESS_DIALOG_GET_TRACK_INFO) {
            if (item == null) {
                // With no item, as after a restore with none saved, the error runnable is posted
                // and no fetch starts.
                handler.post(new Audio545603TrackInfoErrorRunnable(this));
            }
            else if (item.type.isLiveStream()) {
                // A URL whose status page could not be read is not asked again.
                if (item.uri.equals(lastBadHtml)) {
                    showTrackInfo(item, TrackMetadata.empty());
                }
                else {
                    // The callback holds the item so the result can be shown together with it.
                    MetadataFetchTask task = new MetadataFetchTask(new Audio545603TrackMetadataCallback(this, item));
                    currentTask = task;
                    task.execute(item.uri);
                }
            }
            else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new Audio545603TrackInfoCallback(this, item));
                currentTask = task;
                try {
                    // Assets are opened under the playlist's folder: a folder sounds and a uri
                    // a.mp3 give sounds/a.mp3.
                    task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                }
                catch (IOException e) {
                    // The task never ran, so it is dropped and the fallback runnable is posted for
                    // the item.
                    currentTask = null;
                    handler.post(new Audio545603TrackInfoFallbackRunnable(this, item));
                }
            }
            else {
                // Any other item is read from its URL.
                AudioFetchTask task = new AudioFetchTask(new Audio545603TrackInfoCallback(this, item));
                currentTask = task;
                task.execute(item.uri);
            }
        }
        else if (id == PROGRESS_DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            // Each row is a heading, a line and a text view; all three are hidden when the text is
            // null or empty, e.g. an empty shoutcast text hides its heading, line and text.
            int[][] rows = {
                {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
            // Same order as rows, so texts[i] fills the text view rows[i][2].
            String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
            for (int i = 0; i < rows.length; i++) {
                boolean shown = texts[i] != null && texts[i].length() > 0;
                for (int row : rows[i]) {
                    trackInfoView.findViewById(row).setVisibility(shown ? View.VISIBLE : View.GONE);
                }
                ((TextView) trackInfoView.findViewById(rows[i][2])).setText(texts[i]);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545603_activity_title);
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
        // The names of possible parent screens; ActivityHelper takes the first one that is not
        // this class and can be loaded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is enabled only when such a parent class is found.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** The screen keeps the theme's colours. */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void setContentView() {
        // The layout must hold the recycler and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
