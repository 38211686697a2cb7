/*
 * Shows one playlist of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService. When the track resources are not expandable, the playlist is built directly from
 * resource arrays in onCreate. Otherwise Audio545608_PlaylistManager loads or expands it in the
 * background, and PlaylistManagerReceiver adopts the result through syncServicePlaylist and
 * updateAdapter. onStart binds the service and registers the local broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so the two must stay paired. Context menu
 * entries set a track as ringtone, notification or alarm sound after a write-settings step and a
 * storage-permission step, share it, or drive caching and playback. A track info dialog is filled
 * by background tasks, and its fields survive recreation through the saved instance state.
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
 * The activity is itself the click listener, item-click listener and item context-menu listener,
 * which is why updateAdapter passes `this` three times when it creates the PlaylistAdapter.
 */
public class Audio545608
extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{

  /**
   * The trackInfo* strings hold the contents of the track info dialog (id 2); they are filled by
   * setTrackInfo or by the TrackInfoListener in onPrepareDialog, written out in
   * onSaveInstanceState and read back in onCreate.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null while the progress dialog (id 3) waits. If it is
   * present in the saved state, onCreate requests the playlist with a freshness of 0.
   */
  AudioItem trackInfoItem;
  /**
   * Vertical scroll offset of the track info scroll view, captured in onSaveInstanceState only
   * while the dialog shows and re-applied by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoShoutcast;
  String trackInfoTitle;
  String trackInfoYear;
  /**
   * Running fetch task for the track info dialog; it is cancelled when the progress dialog is
   * cancelled or the activity is destroyed, and cleared once a result is shown.
   */
  TrackInfoTask trackInfoTask;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * True while the track info dialog is meant to be visible; the OK button and cancel clear it,
   * and onPrepareDialog fills the dialog only while it is true.
   */
  boolean showingTrackInfo;
  /**
   * Stays -1 until onCreate asks LabelResolver for it; the share paths use it to pick a fallback
   * label when describeItem yields no text.
   */
  int defaultTitleIndex = -1;
  /**
   * URI of the last live stream whose metadata came back null or equal to TrackMetadata.empty();
   * onPrepareDialog skips a new fetch for that same URI and shows empty metadata at once.
   */
  volatile String lastBadHtml;
  /**
   * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry a set-as
   * request across the write-settings screen and the permission prompt; -1 in either means nothing
   * is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private View trackInfoView;
  private boolean cacheServiceBound;
  /**
   * Set only by onServiceConnected; playTrack reads it to decide whether it must bind the service
   * itself.
   */
  private boolean serviceBound = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheRefreshTask cacheRefreshTask;
  /**
   * Refresh item of the options menu; null until onCreateOptionsMenu runs or when the refresh item
   * was removed, in which case showRefreshProgress records the request in startProgressWhenReady
   * instead.
   */
  private MenuItem refreshMenuItem;
  private Playlist playlist;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioCacheControl cacheSession;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  private String statusText;
  private int toolbarColor;
  private boolean retainingInstance;
  private Toast toast = null;
  private int windowFlags = -536870913;
  private int windowFlagsMask = -536870913;
  private boolean ringtoneMenuEnabled = true;
  /**
   * True from the moment bindService is issued until onStop unbinds; onStop tests this flag rather
   * than serviceBound, so a bind whose connection has not arrived yet is still undone.
   */
  private boolean serviceBindPending = false;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionVisible = true;
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed, so it is tied to the main thread's looper and
   * runnables posted to it can touch views.
   */
  private final Handler handler = new Handler();
  /**
   * Track index requested by the "AutoPlayTrack" extra of the launching intent; -1 means none. It
   * is consumed once, by onServiceConnected or updateAdapter, whichever runs with both a service
   * and a playlist.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * When true and no index is requested, track 0 is played once, under the same conditions as
   * autoPlayTrackIndex.
   */
  private boolean autoPlayFirst;
  /**
   * Records that the refresh progress should be shown as soon as the refresh menu item exists;
   * onCreateOptionsMenu honours it and it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Whether the playlist comes from the playlist manager rather than being built synchronously;
   * onRestart and onStop only touch the manager when this is true.
   */
  private boolean playlistExpandable;

  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  private static boolean initialized = true;
  /**
   * Display rotation captured at the end of onCreate; onPause compares the current rotation
   * against it to decide whether to stop playback.
   */
  private int initialRotation = -1;

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
    }
  }

  /**
   * Background pass that reconciles the cache service's per-URI state with the files on disk and
   * with what the audio service is playing. doInBackground returns a Boolean telling whether any
   * state was written, and onPostExecute then redraws the list. It reads everything through
   * `owner`, which must be assigned before execute.
   */
  final class CacheRefreshTask
      extends AsyncTask
  {
    Audio545608 owner;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = owner.playlist;
      boolean changed = false;

      if (currentPlaylist != null && owner.audioCacheService != null) {
        // Network flags are read once so every item in this pass is judged against the same
        // connectivity snapshot.
        boolean isOnWifi = NetworkState.isWifiConnected();
        boolean isDownloadAllowed = NetworkState.isDownloadAllowed();

        // With a bound audio service the pass also reconciles the PLAYING, STREAMING and PAUSED
        // states; without one only the pin and download states are checked.
        if (owner.audioService != null) {
          // Audio service is running
          boolean isServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service is playing a different playlist, each item is compared against
          // AudioItem.empty() instead of the service's current item.
          AudioItem currentItem = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

          int n = owner.playlist.size();
          // isCancelled is checked on every iteration, so the cancel(true) from onStop ends the
          // loop between items rather than after the whole playlist.
          for (int i = 0; (i < n) && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String uri = item.uri;
            boolean isCurrent = item.isSameAs(currentItem);

            if (owner.audioCacheService.isDownloaded(uri)) {
              CacheItem cacheItem = owner.audioCacheService.getItem(uri);
              if (cacheItem.cached) {
                // Pinned file -- remove the pin if the cached file can't be used
                if (!(isOnWifi && owner.isCached(cacheItem.fileName))) {
                  owner.audioCacheService.setInCache(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // File is in cache, but not pinned, so make sure it exists and then update the state
                if (isOnWifi && owner.isCached(cacheItem.fileName)) {
                  owner.audioCacheService.setInCache(uri, true);
                }
                else {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }

                changed = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // A QUEUED item starts downloading only while downloads are allowed, and only if it
              // is cacheable and not a live stream; otherwise it stays queued for a later pass.
              if (isDownloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                // Item is queued, so start it
                if (item.isCacheable() && !item.type.isLiveStream()) {
                  owner.audioCacheService.downloadFile(item.uri);
                }
              }
              else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                       (!isServicePlaylist || !isCurrent)) {
                // Item is marked as playing, but it's not the item the audio service is playing
                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // The service's current item gets its status from the service: STREAMING or PLAYING
            // while playing, PAUSED while paused. If it is neither, `continue` skips it without
            // marking a change.
            if (isServicePlaylist && isCurrent) {
              // This is the item that the audio service is playing
              if (owner.audioService.isPlaying()) {
                if (owner.audioService.isStreaming()) {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                }
                else {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
              }
              else {
                if (!owner.audioService.isPaused()) {
                  continue;
                }
                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
              }

              changed = true;
            }
          }
        }
        else {
          // Without an audio service only the pin and downloaded states are reconciled, with the
          // same Wi-Fi and file-existence test as above.
          int n = owner.playlist.size();
          for (int i = 0; (i < n) && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String uri = item.uri;

            if (owner.audioCacheService.isDownloaded(uri)) {
              CacheItem cacheItem = owner.audioCacheService.getItem(uri);
              if (cacheItem.cached) {
                // A valid pin is left as it is and `continue` keeps `changed` untouched; an
                // invalid one is removed below.
                if (isOnWifi && owner.isCached(cacheItem.fileName)) {
                  continue;
                }
                owner.audioCacheService.setInCache(uri, false);
              }
              else {
                // Unpinned items in any state other than DOWNLOADED are skipped; DOWNLOADED ones
                // become pinned or reset to NONE.
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }

                if (isOnWifi && owner.isCached(cacheItem.fileName)) {
                  owner.audioCacheService.setInCache(uri, true);
                }
                else {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
              }

              changed = true;
            }
          }
        }
      }
      else if (owner.playlist != null) {
        AudioCacheService audioCacheService = owner.audioCacheService;
      }

      // Boxed so that onPostExecute can cast the Object result back to Boolean.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object o) {
      Boolean changed = (Boolean) o;

      // Redraws only when the task was not cancelled, something changed, and the list view exists.
      if (!isCancelled() && changed && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Receives the audio service's local broadcasts, registered in onStart for five actions. Every
   * broadcast is ignored unless this activity's playlist is the one the service is playing.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingPlaylist())
        return;

      // The state and player type extras are read, but the reaction is a full redraw, since any
      // row's play state may have changed.
      if ("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.STATE");
        int playerType = intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

      else if ("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra (0 if missing) moves the seek bar, and TimeFormatter turns the same
          // value into the current-time label.
          int position = intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }

      else if ("com.lorvivex.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }

      else if ("com.lorvivex.fartsoundsprank.broadcast.TRACK_CHANGED".equals(action)) {
      }

      else if ("com.lorvivex.fartsoundsprank.broadcast.ERROR".equals(action)) {
        // The error text replaces the track title through setStatusText, which also stores it so
        // that onSaveInstanceState keeps the message across recreation.
        String errorMessage = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
      final String action = intent.getAction();

      if ("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
   * playlist, NOT_LOADED starts an expansion from the resource arrays, and an ERROR with status
   * ERROR_EXPANDING hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
      final String action = intent.getAction();

      if ("com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before `playlist` is replaced: playback is handed over only if the service has
        // no playlist or is already playing this same playlist, so a different playlist the
        // service is playing is not displaced.
        boolean shouldStartPlaying = false;
        if (audioService != null) {
          if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) {
            shouldStartPlaying = true;
          }
        }

        // The modes are read before the swap, so any fallback in getRepeatMode still sees the old
        // playlist; they are then copied onto the new one so a reload keeps the user's settings.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager keeps the loaded playlist in a static slot; null means there is nothing to
        // adopt, and the current playlist stays.
        Playlist newPlaylist = Audio545608_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // We have a fresh, loaded playlist
          playlist = newPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Synced before updateAdapter, so the new playlist's current index and resume position
          // already match the service when the rows are bound.
          syncServicePlaylist(playlist);

          updateAdapter();

          // Saving also makes this playlist the manager's current one again.
          savePlaylist();

          if (shouldStartPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      }
      else if ("com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist
        expandPlaylist();
      }
      else if ("com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // Same adoption as PLAYLIST_LOADED, except that nothing is saved here, because
        // expandPlaylist already asked the manager to save after expanding. The refresh progress
        // is hidden even if no playlist came back.
        boolean shouldStartPlaying = false;
        if (audioService != null) {
          if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) {
            shouldStartPlaying = true;
          }
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio545608_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // We have a fresh, expanded playlist
          playlist = newPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updateAdapter();

          if (shouldStartPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }

        hideRefreshProgress();
      }
      else if ("com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf needs the extra to be the exact name of a PlaylistStatus constant; only
          // ERROR_EXPANDING leads to any action, hiding the progress that expandPlaylist put up.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);

          switch (status) {
          default: {
            break;
          }

          case ERROR_SAVING: {
            break;
          }

          case ERROR_LOADING: {
            break;
          }

          case ERROR_EXPANDING: {
            hideRefreshProgress();
            break;
          }
          }
        }
      }
    }
  }

  /**
   * Connection for the audio service bound in onStart or playTrack. On connect it shares this
   * playlist with the service, or adopts the service's copy, and then runs any pending autoplay
   * request.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;

      // The service instance comes out of the ServiceBinder's reference and may be null, which is
      // why the block below checks it before use.
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      if ((playlist != null) && (audioService != null)) {
        Playlist audioPlaylist = audioService.getPlaylist();
        // A service without a playlist, or with an empty one, gets ours with autoplay off. A
        // non-empty service playlist that is the same playlist replaces our object, so both sides
        // share one current index and the adapter is pointed at it. A different playlist is left
        // untouched.
        if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
        }
        else {
          if (playlist.isSamePlaylist(audioPlaylist)) {
            playlist = audioPlaylist;
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(audioPlaylist);
          }
        }

        // The autoplay request runs once here and is cleared, so that a later updateAdapter does
        // not start it again.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayFirst = false;
        }
        else {
          if (autoPlayFirst) {
            playTrack(0);
            autoPlayFirst = false;
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };
  /**
   * Connection for the cache service: it stores the instance and points the service at its cache
   * data files. A disconnect clears the bound flag and drops cacheSession.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheServiceBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadIfNeeded("Audio545608_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheSession = null;
    }
  };
  /**
   * Each run sets the current-time label to the present value of blinkVisible and then flips the
   * flag, so successive runs alternate visible and invisible. Nothing happens until the label has
   * been looked up.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  // Updates the seek bar and the current time once a second while playing
  private Runnable seekBarUpdater = new Runnable()
  {
    @Override
    public void run() {
      // A position of -1 means the service has none: the bar receives -1 and the label shows
      // "0:00". The runnable re-posts itself every 1000 ms only while the service is playing, so
      // after a pause or stop it ends by itself and has to be posted again.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Example: "Soundboard" lower-cased plus "_event" gives "soundboard_event".
   */
  private static String getAnalyticsEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name; any type other than TYPE_RINGTONE,
   * TYPE_NOTIFICATION or TYPE_ALARM throws IllegalArgumentException, so callers must pass only
   * those three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int stringResId;

    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      stringResId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      stringResId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      stringResId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(stringResId);
  }

  /**
   * Settings.System.canWrite exists from API 23; on older releases the check is skipped and true
   * is returned.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;

    if (Build.VERSION.SDK_INT >= 23) {
      canWriteSettings = Settings.System.canWrite(this);
    }

    return canWriteSettings;
  }

  /**
   * Stores the pending request, then asks the user to open the system write-settings screen for
   * this app. OK launches it with request code 50, and onActivityResult resumes the chain through
   * ensureStoragePermission; cancel or any other button clears the pending request.
   */
  private void requestWriteSettingsPermission(final int requestCode,
                                              final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog,
                          int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE: {
          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package URI opens the write-settings page of this app rather than the general
          // list.
          intent.setData(Uri.parse("package:com.lorvivex.fartsoundsprank"));

          startActivityForResult(intent, 50);
          break;
        }

        case DialogInterface.BUTTON_NEGATIVE: {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        }

        default: {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        }
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(message, listener, cancelListener);
  }
  /**
   * Both buttons share one listener, so the listener has to tell them apart by `which`; dismissing
   * the dialog without a button goes to cancelListener.
   */
  private void showConfirmDialog(String message,
                                 final DialogInterface.OnClickListener listener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

    builder.setMessage(message).
        setPositiveButton(android.R.string.ok, listener).
        setNegativeButton(android.R.string.cancel, listener).
        setOnCancelListener(cancelListener);

    builder.create().show();
  }
  private void loadPlaylistIfStale(long freshnessInterval) {
    // Ask the playlist manager to load the saved playlist, passing the maximum age in milliseconds
    Intent intent = new Intent("com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.action.LOAD", null, this, Audio545608_PlaylistManager.class);
    intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545608_playlist.json");
    // Example: onCreate passes 1*24*60*60*1000 = 86,400,000 ms (one day), or 0 while track info is
    // being restored; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessInterval);
    startService(intent);
  }

  /**
   * Stores the text so onSaveInstanceState can keep it, and looks the title view up lazily;
   * playTrack and onStop reset that reference, which forces a fresh lookup here.
   */
  private void setStatusText(String text) {
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Looks the time label up lazily and caches it; if the layout has no such view the text is
   * dropped silently.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * True only when the cache service is bound, the file name is non-null and non-empty, and a file
   * exists at the path the cache service reports for it.
   */
  private boolean isCached(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
           new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * Aligns a new playlist with the service's before handing it over. If the service's object
   * differs but holds the same playlist, its current track is carried over by item or URI. The
   * resume position is copied and the playlist is set on the service. If the service is playing an
   * unrelated playlist, the method returns without handing anything over.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();

      // If the audio service has a playlist then we need to compare it to the new playlist and then
      // update the new playlist as needed (e.g., to set the correct track index)
      if (audioServicePlaylist != null) {
        Playlist.ensureInitialized();

        // The receiver assigns `playlist = newPlaylist` before calling, so in that path this
        // compares the service's playlist with the new one.
        if (!audioServicePlaylist.isSameAs(playlist)) {
          // New playlist is not the same playlist as the audio service
          if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // Make sure the current track is selected in the playlist
          int index = audioServicePlaylist.getCurrentIndex();
          // The service's index is kept only while it still points at the item the service is on;
          // otherwise the item is searched in the new playlist, first as an item and then by URI.
          // Example: the service is on URI U at index 3, the new playlist has U at 5, so the index
          // becomes 5.
          if ((index == -1) ||
              !AudioItem.isSameTrack(audioServicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                // Couldn't find a direct match, so look for a URI match
                index = newPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              index = -1;
            }
          }

          // Now set the current playlist index if it's okay to do so
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // Make sure we update the track index maintained by the audio service
        newPlaylist.resumePosition = audioService.getResumePosition();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  /**
   * Plays a track through the service: it sets the playlist's current index, takes the item from
   * the adapter, hands the playlist over with autoplay off and sends the play action with
   * TRACK_INDEX. Nothing is sent when the adapter has no such item or no service is connected.
   * recyclerView must already exist, so this cannot run before onCreate.
   */
  private void playTrack(int trackIndex) {
    // Set the index
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    // Get the selected item
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Dropping the cached title view makes the next setStatusText look it up again.
      trackTitleView = null;

      // If the connection has not arrived yet, the same play intent is used to bind, so
      // onServiceConnected follows.
      if (!serviceBound) {
        serviceBindPending = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the position is valid,
   * the item is not a live stream, and a ringtone is not requested on a device without telephony.
   * Any failure shows a toast; otherwise SetRingtoneService gets the item, the playlist folder and
   * the type, and reports back through the broadcasts SetRingtoneReceiver listens for.
   */
  private void setAsRingtone(int position,
                             int ringtoneType) {
    String externalStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ?
                         playlist.getItem(position) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                                       getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else {
          String msg = getString(R.string.error_could_not_get_selected_item);
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
      }
      else {
        String msg = getString(R.string.error_no_playlist);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      }
    }
    else {
      String msg = getString(R.string.unable_to_set_no_external_storage,
                             getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
   * manager counts as having telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. If storage permission is
   * already granted, the tone is set at once and the pending state cleared. Otherwise the system
   * prompt is raised, after an explanation dialog when the system asks for one, and
   * onRequestPermissionsResult finishes the job with pendingTrackIndex.
   */
  private void ensureStoragePermission(final int requestCode,
                                       final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                           Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user; the permission is requested again if they agree

        String message = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog,
                              int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              // The stored pendingRequestCode becomes the permission request code, so the switch
              // in onRequestPermissionsResult maps it back to the tone type.
              ActivityCompat.requestPermissions(Audio545608.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
              break;
            }

            case DialogInterface.BUTTON_NEGATIVE: {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }

            default: {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(message, listener, cancelListener);
      }

      // No explanation needed, so request the permission
      else {
        ActivityCompat.requestPermissions(this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          requestCode);
        // The callback method gets the result of the request.
      }
    } else {
      // Permission has already been granted
      switch (requestCode) {
        // Example: requestCode 2 with trackIndex 4 sets track 4 as the notification sound.
        case 1:
          setAsRingtone(trackIndex,
                        RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsRingtone(trackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsRingtone(trackIndex,
                        RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  /**
   * Codes 1 to 3 come from ensureStoragePermission; a denial or an empty result does nothing, and
   * other codes go to super. The pending request is cleared on every path.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

          // Permission was granted, so re-send the intent
          setAsRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

          // Permission was granted, so re-send the intent
          setAsRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

          // Permission was granted, so re-send the intent
          setAsRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode,
                                         permissions,
                                         grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * After the base class's delayed-ad handling, the banner load into contentAdLayout is attempted
   * again.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Try loading an ad again
    AdHelper.loadBanner(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  /**
   * Code 50 is the return from the write-settings screen. Permission is re-checked with
   * canWriteSettings rather than read from resultCode; if it is granted and a request is pending,
   * the chain continues with the storage step.
   */
  @Override
  protected void onActivityResult(int requestCode,
                                  int resultCode,
                                  Intent data) {
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          if ((pendingRequestCode != -1) &&
              (pendingTrackIndex != -1)) {
            ensureStoragePermission(pendingRequestCode,
                                    pendingTrackIndex);
          }
        }
        else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }

    super.onActivityResult(requestCode,
                           resultCode,
                           data);
  }

  /**
   * Rebuilds the playlist from the resource arrays. A fresh empty playlist with this class's name
   * as id becomes the manager's current one, the manager is told which resource arrays to expand
   * and where to save, and the refresh progress goes up until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {

    // Expand the raw playlist resources into a new playlist object
    Intent expandIntent = new Intent("com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545608_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio545608/playlist_987297_856181_545608";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();

    // Set before startService, so it is already current when the manager handles the EXPAND
    // request.
    Audio545608_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545608_track_files);
    expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545608_track_titles);
    expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545608_track_descriptions);
    expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545608_track_types);
    expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545608_playlist.json");
    expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    // Put up refresh indicator
    showRefreshProgress();
  }

  private void savePlaylist() {
    // The manager saves whatever it holds as current, which is why this activity's playlist is
    // installed just before the SAVE request; the file name is the one LOAD and EXPAND use.
    Intent saveIntent = new Intent("com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.action.SAVE", null, this, Audio545608_PlaylistManager.class);
    saveIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545608_playlist.json");
    Audio545608_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Creates the adapter on first use, or swaps in the current playlist. It then restores the
   * scroll position from "listIndex", written by savePlaylistPosition, and finally consumes any
   * pending autoplay request. Without a list view it returns before doing any of this.
   */
  void updateAdapter() {
    // Create the adapter if we don't have one or just reset the items
    if (recyclerView == null) {
      return;
    }
    else if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio545608
      );
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // Restore the scroll position
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    // Autoplay needs both a playlist and a service, so a request made before the service connects
    // waits for onServiceConnected instead.
    if ((playlist != null) && (audioService != null)) {
      // Start the requested track (or first track) in the playlist if requested
      if (autoPlayTrackIndex >= 0) {
        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // This reads as isStopped() || (isPaused() && !isServicePlaylist), because && binds
        // tighter than ||. Either way the autoplay request is cleared afterwards.
        if (audioService.isStopped() ||
            audioService.isPaused() && !isServicePlaylist) {
          playTrack(autoPlayTrackIndex);
        }

        autoPlayTrackIndex = -1;
        autoPlayFirst = false;
      }
      else if (autoPlayFirst) {
        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && !isServicePlaylist) {
          playTrack(0);
        }

        autoPlayFirst = false;
      }
    }
  }

  /**
   * The mode comes from the "REPEAT_MODE" preference (default OFF), shared with setRepeatMode.
   * valueOf throws for an unknown name. The playlist, service and OFF fallbacks are used only when
   * no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }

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

  private Playlist.ShuffleMode getShuffleMode() {
    // The local starts as SEQUENTIAL, so the null fallback below is never entered and SEQUENTIAL
    // is returned in every case.
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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

  /**
   * True only when a service is connected and it holds the same playlist as this activity; the
   * broadcast receiver and the prev and next buttons depend on it.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null &&
           (playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Applies the mode to the service and the playlist, then persists it with a synchronous commit.
   * One Toast is reused, so quick successive taps replace its text instead of stacking messages.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences shPrefs = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity", Context.MODE_PRIVATE);
    if (shPrefs != null) {
      SharedPreferences.Editor ed = shPrefs.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", repeatMode.name());
        ed.commit();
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
   * Saves the first fully visible row (NO_POSITION becomes 0) to the activity's own preferences
   * under "listIndex"; updateAdapter scrolls back to it.
   */
  private void savePlaylistPosition() {
    int viewPosition = 0;

    if (layoutManager != null) {
      // Save the view position
      viewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (viewPosition == RecyclerView.NO_POSITION)
        viewPosition = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt("listIndex", viewPosition);
          ed.commit();
        }
      }
    }
  }

  /**
   * Expands the refresh item's action view as the progress indicator; if the menu does not exist
   * yet, the flag defers it to onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else
      startProgressWhenReady = true;
  }

  /**
   * Also clears the deferred flag, so a recreated menu does not show progress again.
   */
  void hideRefreshProgress() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressWhenReady = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // The recycler view is looked up right after super.onCreate, so the layout is expected to be
    // in place by then.
    super.onCreate(savedInstanceState);

    // Create broadcast manager
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio545608_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Get the index of the default title for the share text
    if (defaultTitleIndex == -1)
      defaultTitleIndex = LabelResolver.getIndex(this);

    boolean showTrackInfo = false;
    // Restores what onSaveInstanceState wrote; every key here must match the one used there.
    if (savedInstanceState != null) {
      // See if the track info dialog is showing
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // The track item that is being queried
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
        showTrackInfo = true;

      // Restore track info fields
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restore other state fields
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setStatusText(statusText);

      // See if a progress indicator should be re-shown
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      // See if the refresh action item needs to be created
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      // See if the playlist can be expanded/saved/loaded
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Get the intent that started this activity, and see if it requested a specific track to play
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the launching intent asks for no track.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // If the manager is idle, the activity decides how to get its playlist: non-expandable
    // resources are built synchronously from the four resource arrays and shown at once, while
    // expandable ones are loaded from the saved file and arrive later by broadcast.
    if (!Audio545608_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio545608_track_types, R.array.Audio545608_track_files);

      if (!playlistExpandable) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio545608/playlist_987297_856181_545608";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio545608_track_files, R.array.Audio545608_track_titles, R.array.Audio545608_track_descriptions, R.array.Audio545608_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();

        updateAdapter();
      }
      else {
        // Load the playlist...
        needRefreshAction = true;
        // 1*24*60*60*1000 = 86,400,000 ms, one day; 0 is passed while the track info dialog is
        // being restored.
        long freshness = showTrackInfo || showingTrackInfo ? 0 : (1 * 24 * 60 * 60 * 1000);
        loadPlaylistIfStale(freshness);
      }
    }
    else {
      // The manager is busy, so the playlist will arrive by broadcast. On a first launch
      // expandability is computed here; on recreation the restored value is kept. The progress is
      // shown only while expanding.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio545608_track_types, R.array.Audio545608_track_files);
        needRefreshAction = playlistExpandable;
      }

      // The playlist manager is busy, so wait on it
      if (Audio545608_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    android.widget.LinearLayout layout = (android.widget.LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadBanner(this, layout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // Compared in onPause to distinguish a pause that comes with a rotation from any other
      // pause.
      initialRotation = display.getRotation();
    }
  }

  /**
   * Share is pinned to the action bar with an icon or removed. Refresh is kept only when
   * needRefreshAction is set, and a deferred progress request is honoured now that the item
   * exists. super's three-argument variant finishes the menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);

    if (shareActionVisible) {
      MenuItem menuItem;

      menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater,
                                     menu,
                                     false);
  }
  /**
   * Handles the toolbar actions. Refresh saves the scroll position and re-expands the playlist.
   * Share builds its text from the service's now-playing text, or from the playlist's current
   * item, or from the fallback label. The repeat entries need a playlist, and stop goes to the
   * service. Anything left unhandled is passed to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.goto_current_track: {
      String text = getString(R.string.no_current_track);
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();

      handled = true;
      break;
    }

    case R.id.refresh: {
      // Refresh the current tab
      savePlaylistPosition();

      // Throw away the playlist, expand it again, and save it again
      expandPlaylist();

      // Analytics event name and label
      String eventAction = getAnalyticsEventName();
      String eventLabel = getActivityTitleForAnalytics();

      handled = true;
      break;
    }

    case R.id.share: {
      String text = "";

      if (audioService != null &&
          audioService.isActive()) {
        String title = audioService.getNowPlayingText();
        // The now-playing text is used unless it is empty or equals the "no track" string; for a
        // web link the URI is appended after a space.
        if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to,
                           title);
        }

        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null &&
            (currentItem.isWebLink())) {
          if (text.length() > 0)
            text += " ";
          text += currentItem.uri;
        }
      }
      else if (playlist != null &&
               playlist.getCurrentIndex() != -1) {
        AudioItem currentItem = playlist.getCurrentItem();
        text = describeItem(currentItem);
      }

      // Example: with no service activity and no current index, text is still empty, so it becomes
      // listening_to with the label picked by defaultTitleIndex.
      if (text.length() == 0) {
        String label = LabelResolver.getLabel(this, defaultTitleIndex);
        text = getString(R.string.listening_to, label);
      }

      Intent msg = new Intent(Intent.ACTION_SEND);
      msg.setType("text/plain");
      msg.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(msg);

      handled = true;

      break;
    }

    case R.id.repeat_mode_off: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    }

    case R.id.repeat_mode_all: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    }

    case R.id.repeat_mode_single: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    }

    case R.id.shuffle_mode_off: {
      // Both shuffle entries only assign a local and leave handled false, so they fall through to
      // super.onOptionsItemSelected.
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      break;
    }

    case R.id.shuffle_mode_on: {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      break;
    }

    case R.id.stop: {
      // Send request to service
      if (audioService != null) {

        // Send the stop message to the service
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;
    }
    }

    if (!handled) {
      // If we didn't handle it, let our parent try
      if (super.onOptionsItemSelected(item)) {
        return true;
      }

      return false;
    }

    return true;
  }
  /**
   * Ticks the repeat submenu entry that matches the stored mode before the menu shows; OFF and any
   * unlisted mode both map to repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu){
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if(repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        // Set the checkbox to match the current repeat mode
        Playlist.RepeatMode repeatMode = getRepeatMode();

        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {

        case ONE_TRACK: {
          itemId = R.id.repeat_mode_single;
          break;
        }
        case ALL_TRACKS: {
          itemId = R.id.repeat_mode_all;
          break;
        }
        case OFF:
        default: {
          // Defaults to the "repeat_mode_off" above
          break;
        }
        }

        MenuItem menuItem = subMenu.findItem(itemId);
        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Playback is stopped when the display rotation equals the one captured in onCreate, so a pause
   * that comes with a rotation lets the sound continue. retainingInstance is cleared here so that
   * only a retain call after this pause keeps onDestroy from stopping playback.
   */
  @Override
  protected void onPause() {
    super.onPause();

    if (audioService != null && audioService.isPlaying()) {
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        int newRotation = display.getRotation();
        if (initialRotation == newRotation) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
    }

    savePlaylistPosition();

    retainingInstance = false;
  }
  /**
   * On return to an expandable screen the ad is refreshed and the manager's stored status decides
   * the next step: EXPANDED means a new expansion, SAVED means a reload if the saved copy is older
   * than 86,400,000 ms (one day).
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.refresh();

      PlaylistStatus status = Audio545608_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(86400000L);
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
   * The platform calls this before destroying for a configuration change, so onDestroy and
   * onUserLeaveHint see true and leave playback running.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  /**
   * Mirrors onCreate's restore keys. The scroll offset is captured from the dialog's scroll view
   * only while the dialog is showing, and trackInfoItem is written only while a fetch is pending.
   */
  @Override
  public void onSaveInstanceState(Bundle savedState) {
    super.onSaveInstanceState(savedState);

    if (trackInfoItem != null) {
      // If the dialog is currently waiting, then write this out
      savedState.putParcelable("GettingTrackInfo",
                               trackInfoItem);
    }
    savedState.putString("LastBad7Html", lastBadHtml);

    savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedState.putString("TrackInfoTitle", trackInfoTitle);
    savedState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedState.putString("TrackInfoArtist", trackInfoArtist);
    savedState.putString("TrackInfoYear", trackInfoYear);
    savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedState.putString("TrackInfoDescription", trackInfoDescription);
    savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedState.putString("StatusText", statusText);
  }
  /**
   * Binds the SoundboardService with player type 1 unless a bind is already bound or pending, then
   * registers each receiver once. The null checks stop double registration, and onStop sets them
   * back to null so the next onStart registers again.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the service, starting it first if needed
    if (!serviceBound && !serviceBindPending) {
      serviceBindPending = true;
      Intent intent = new Intent("com.lorvivex.fartsoundsprank.soundboard.action.START", null, this, SoundboardService.class);
      intent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // Create an intent filter for the app's intents
      IntentFilter filter = new IntentFilter("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED");
      filter.addAction("com.lorvivex.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED");
      filter.addAction("com.lorvivex.fartsoundsprank.broadcast.TRACK_CHANGED");
      filter.addAction("com.lorvivex.fartsoundsprank.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null) {
      // Create an intent filter for the app's intents
      IntentFilter filter = new IntentFilter("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      // Create an intent filter for the app's intents
      IntentFilter filter = new IntentFilter("com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.lorvivex.fartsoundsprank.Audio545608.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
  }
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then
   * cancels the cache refresh pass, undoes the bind, unregisters the receivers, drops the cached
   * views and hides the refresh progress.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio545608_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancel any queued tasks that refresh the list after the cache manager updates
    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }

    // serviceBindPending is tested instead of serviceBound, so a bind issued in onStart or
    // playTrack is undone even if its connection never arrived.
    if (serviceBindPending) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindPending = false;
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

    hideRefreshProgress();
  }
  /**
   * Stops playback unless the instance is being retained, cancels any track info fetch and drops
   * the service reference before super.onDestroy.
   */
  @Override
  protected void onDestroy() {
    // Stop playback unless the instance is being retained for a configuration change
    if (audioService != null && !retainingInstance && audioService.isPlaying()) {
      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
    }

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;

    }
    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Called when the user leaves the screen deliberately, for example with Home; playback stops
   * unless a configuration change is in progress.
   */
  @Override
  protected void onUserLeaveHint() {
    if (audioService != null && !retainingInstance && audioService.isPlaying()) {
      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
    }
  }

  /**
   * A negative index means no row and is ignored; otherwise the tapped row is played.
   */
  @Override
  public void onItemClick(int index) {

    if (index < 0) {
      // Nothing to do
    }
    else {
      // Play the selected item
      playTrack(index);

      // Analytics event name and label
      String eventAction = getAnalyticsEventName();
      String eventLabel = getActivityTitleForAnalytics();
    }
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio545608_activity_title);
  }
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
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
  protected boolean isDetailActivity() {
    return false;
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A title colour of -1 keeps the previous toolbar colour.
   */
  @Override
  protected void onToolbarSwatchReady(int titleColor,
                                      int bodyColor){

    if (titleColor != -1) {
      toolbarColor = titleColor;
    }
  }

  /**
   * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item id
   * carries the row position, which onContextItemSelected decodes. The ringtone entry is offered
   * only on devices with telephony, and an invalid position builds no menu.
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu menu,
                                      final int position) {
    if (playlist == null ||
        !playlist.isValidIndex(position)) {
      return;
    }

    final AudioItem item = playlist.getItem(position);

    if (item != null) {
      menu.setHeaderTitle(item.title);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneMenuEnabled && hasTelephony())
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

    if (notificationMenuEnabled)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

    if (alarmMenuEnabled)
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

    if (shareMenuEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  /**
   * Dispatches on group id. Group 6 opens track info through the progress dialog. Groups 1 to 3
   * start the write-settings and storage permission chain. Group 4 shares. Groups 11 to 19 drive
   * playback and the cache for one item. Unknown groups and item id -1 go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();

    if (groupId == 6) {
      // Show the track info for this item
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          // Setting trackInfoItem before showDialog(3) matters: onPrepareDialog reads it to start
          // the fetch.
          trackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }

    switch (groupId) {
    case 1: {
      if (ringtoneMenuEnabled) {
        // Writing system settings is checked first; only once that is granted does the
        // storage-permission step run, from here or from onActivityResult.
        if (canWriteSettings()) {
          ensureStoragePermission(1,
                                  itemId);
        }
        else {
          requestWriteSettingsPermission(1,
                                         itemId);
        }
        return true;
      }
      break;
    }

    case 2: {
      if (notificationMenuEnabled) {
        if (canWriteSettings()) {
          ensureStoragePermission(2,
                                  itemId);
        }
        else {
          requestWriteSettingsPermission(2,
                                         itemId);
        }
        return true;
      }
      break;
    }

    case 3: {
      if (alarmMenuEnabled) {
        if (canWriteSettings()) {
          ensureStoragePermission(3,
                                  itemId);
        }
        else {
          requestWriteSettingsPermission(3,
                                         itemId);
        }
        return true;
      }
      break;
    }

    case 4: {
      Intent msg = null;

      if (shareMenuEnabled) {
        if (playlist == null) {
          String msgText = getString(R.string.error_no_playlist);
          Toast.makeText(this,
                         msgText,
                         Toast.LENGTH_LONG).show();
        }
        else {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem == null) {
            String msgText = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this,
                           msgText,
                           Toast.LENGTH_LONG).show();
          }
          else {
            // An empty description falls back to the default label, so the share intent always
            // carries some text.
            String text = describeItem(audioItem);

            if (text.length() == 0) {
              String label = LabelResolver.getLabel(this, defaultTitleIndex);
              text = getString(R.string.listening_to, label);
            }

            msg = new Intent(Intent.ACTION_SEND);
            msg.setType("text/plain");
            msg.putExtra(Intent.EXTRA_TEXT, text);
          }
        }

        if (msg != null) {
          startActivity(msg);
          return true;
        }
      }
      break;
    }

    default: {
      switch (groupId) {

      case 11: {
        // See if we can play this item
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isCacheable() &&
              !audioItem.type.isLiveStream()) {
            // Two IdGenerator values give the play PendingIntent and the load PendingIntent
            // different request codes, so the system does not treat them as the same
            // PendingIntent.
            int requestCode = IdGenerator.next();

            Playlist currentPlaylist = playlist;

            String title = audioItem.title;
            Intent playActionIntent = new Intent("com.lorvivex.fartsoundsprank.audio.action.PLAY", null, this, AudioService.class);
            playActionIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", itemId);
            playActionIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);

            if (currentPlaylist != null)
              playActionIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_ID", currentPlaylist.id);
            playActionIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_MANAGER_PREFIX", Audio545608_PlaylistManager.getKeyPrefix());

            if ((title != null) && !title.isEmpty())
              playActionIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TITLE", title);
            Intent loadIntent = Audio545608_PlaylistManager.createLoadIntent(this, "Audio545608_playlist.json");
            // The load request travels inside the play intent as a PendingIntent, so the receiving
            // service can reload this playlist from its file by itself.
            playActionIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent intent = PendingIntent.getService(this, requestCode, playActionIntent, 0);
            if (intent != null) {
              // With a bound cache service the download is requested directly; otherwise a
              // DOWNLOAD intent carries the URI, autoplay on and the play PendingIntent to the
              // cache service.
              if (audioCacheService != null)
                audioCacheService.download(audioItem.uri, false, true, intent);
              else {
                Intent cacheIntent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY_INTENT", intent);
                startService(cacheIntent);
              }

              // Analytics event name and label
              String eventAction = getAnalyticsEventName();
              String eventLabel = getActivityTitleForAnalytics();

              return true;
            }
            else {
              String err = getString(R.string.error_unable_to_start_audio_service);
              Toast.makeText(this,
                             err,
                             Toast.LENGTH_LONG).show();
              return true;
            }
          }
        }
        break;
      }

      case 12: {
        // See if we can download this item
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isCacheable() &&
              !audioItem.type.isLiveStream()) {
            // Download without autoplay, either directly or by a DOWNLOAD intent with AUTOPLAY
            // false when the cache service is not bound.
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri);
              return true;
            }
            else {
              Intent intent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", false);
              startService(intent);
              return true;
            }
          }
        }
        break;
      }

      case 13: {
        // See if we can cancel the download of this item
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      }

      case 14:
      case 15: {
        playTrack(itemId);

        // Analytics event name and label
        String eventAction = getAnalyticsEventName();
        String eventLabel = getActivityTitleForAnalytics();

        return true;
      }

      // Pause and stop act only when the service is playing this playlist and the chosen row is
      // its current track; otherwise they break out and nothing is sent.
      case 16: {
        // Pause the track if it is the one that is playing
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 1;
          audioService.setAutoPlay(false);

          // Send the pause message to the service
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);

          return true;
        }
        break;
      }

      case 17: {
        // Stop the track if it is the one that is playing
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 1;
          audioService.setAutoPlay(false);

          // Send the stop message to the service
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);

          return true;
        }
        break;
      }

      case 18: {
        // See if we can reset this item
        if (audioService != null && playlist != null) {
          boolean performUpdate = false;

          // For the service's current track the service's resume position is cleared as well; for
          // other tracks only the cache service's progress is reset, which needs the cache service
          // to be bound.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            audioService.clearResumePosition();

            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            }

            performUpdate = true;
          }
          else {
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
              performUpdate = true;
            }
          }

          if (performUpdate) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      }

      case 19: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(audioItem.uri);
              return true;
            }
            else {
              // Delete the item by sending an intent to the cache service
              Intent intent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", audioItem.uri);
              startService(intent);
              return true;
            }
          }
        }
        break;
      }

      default: {
        return super.onContextItemSelected(item);
      }
      }
    }
    }

    // Reached by every handled group whose action did not run; the selection is still reported as
    // consumed.
    return true;
  }
  /**
   * Play hands the playlist to the service and plays its current index (0 without a playlist).
   * Prev and next go to the service when it is playing this playlist; otherwise they move the
   * playlist's own index and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and
   * back to OFF.
   */
  @Override
  public void onClick(View v) {
    if (v == null)
      return;

    int id = v.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);

        audioService.playerType = 1;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);
        startService(intent);

        // Analytics event name and label
        String eventAction = getAnalyticsEventName();
        String eventLabel = getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist == null) {
          String msgText = getString(R.string.error_no_playlist);
          Toast.makeText(this,
                         msgText,
                         Toast.LENGTH_LONG).show();
        }
        else {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
    else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist == null) {
          String msgText = getString(R.string.error_no_playlist);
          Toast.makeText(this,
                         msgText,
                         Toast.LENGTH_LONG).show();
        }
        else {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // The new shuffle mode and message are computed, but nothing is applied to the service, the
      // playlist or the preferences.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      String message = "";

      switch (shuffleMode) {
      case SEQUENTIAL: {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        message = getString(R.string.audio_shuffle_is_on);
        break;
      }

      default: {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        message = getString(R.string.audio_shuffle_is_off);
        break;
      }
      }

    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      String message = "";

      switch (repeatMode) {
      case OFF: {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        message = getString(R.string.repeating_current_song);
        setRepeatMode(repeatMode, message);
        break;
      }

      case ONE_TRACK: {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        message = getString(R.string.repeating_all_songs);
        setRepeatMode(repeatMode, message);
        break;
      }

      case ALL_TRACKS: {
        repeatMode = Playlist.RepeatMode.OFF;
        message = getString(R.string.repeat_is_off);
        setRepeatMode(repeatMode, message);
        break;
      }
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dialog 2 shows track info in an inflated view kept in trackInfoView, so onPrepareDialog and
   * onSaveInstanceState can reach it. Dialog 3 is an indeterminate progress dialog; cancelling it
   * stops the fetch and removes the dialog so the next request builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dlg = null;

    switch (id) {
    case 2: {
      trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);

      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

      builder.setTitle(R.string.track_info_dialog_title).
          setView(trackInfoView).
          setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog,
                                  int which) {
                showingTrackInfo = false;
              }
            }).
          setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          });
      dlg = builder.create();
      break;
    }

    case 3: {
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);

      // Cancel any track request that is queued
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            // The removal is inside the task check, so cancelling when no task is running leaves
            // the dialog registered.
            removeDialog(3);
          }
        }
      });

      dlg = progressDialog;
      break;
    }

    default: {
      dlg = super.onCreateDialog(id);
      break;
    }
    }

    return dlg;
  }

  /**
   * Prepares a dialog for viewing
   *
   * @param id ID of the dialog
   * @param dialog Dialog that will be displayed
   */
  @Override
  protected void onPrepareDialog(int id,
                                 Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // For dialog 2, each optional section (artist, album, year, stream status, description) shows
    // its heading, rule and text only when the text is non-empty, and is GONE otherwise. An empty
    // title falls back to track_has_no_title.
    if (id == 2) {
      if (!showingTrackInfo || (trackInfoView == null)) {
        return;
      }

      // Restore the view data
      TextView textView;

      textView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        String s = trackInfoTitle;

        if ((s == null) || (s.length() == 0)) {
          s = getString(R.string.track_has_no_title);
        }

        textView.setText(s);
      }

      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);
        if (artistLine != null)
          artistLine.setVisibility(View.VISIBLE);
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (artistHeading != null)
          artistHeading.setVisibility(View.GONE);
        if (artistLine != null)
          artistLine.setVisibility(View.GONE);
        if (artistText != null)
          artistText.setVisibility(View.GONE);
      }

      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        if (albumHeading != null)
          albumHeading.setVisibility(View.VISIBLE);
        if (albumLine != null)
          albumLine.setVisibility(View.VISIBLE);
        if (albumText != null) {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (albumHeading != null)
          albumHeading.setVisibility(View.GONE);
        if (albumLine != null)
          albumLine.setVisibility(View.GONE);
        if (albumText != null)
          albumText.setVisibility(View.GONE);
      }

      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

      if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        if (yearHeading != null)
          yearHeading.setVisibility(View.VISIBLE);
        if (yearLine != null)
          yearLine.setVisibility(View.VISIBLE);
        if (yearText != null) {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (yearHeading != null)
          yearHeading.setVisibility(View.GONE);
        if (yearLine != null)
          yearLine.setVisibility(View.GONE);
        if (yearText != null)
          yearText.setVisibility(View.GONE);
      }

      View ratingHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View ratingLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView ratingText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        if (ratingHeading != null)
          ratingHeading.setVisibility(View.VISIBLE);
        if (ratingLine != null)
          ratingLine.setVisibility(View.VISIBLE);
        if (ratingText != null) {
          ratingText.setText(trackInfoShoutcast);
          ratingText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (ratingHeading != null)
          ratingHeading.setVisibility(View.GONE);
        if (ratingLine != null)
          ratingLine.setVisibility(View.GONE);
        if (ratingText != null)
          ratingText.setVisibility(View.GONE);
      }

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.VISIBLE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.VISIBLE);
        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);

          final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scroll != null) {
            // Posted so the saved offset is applied after the dialog's views have been laid out,
            // when the scroll view has a height to scroll within.
            scroll.post(new Runnable()
            {
              @Override
              public void run() {
                scroll.scrollTo(0,
                                trackInfoScrollY);
              }
            });
          }
        }
      }
      else {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.GONE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.GONE);
        if (descriptionText != null)
          descriptionText.setVisibility(View.GONE);
      }
    }

    else if (id == 3) {
      // Dialog 3 starts the fetch for trackInfoItem. Live streams get a metadata task unless their
      // URI is the last one that returned bad metadata. Files use the TrackInfoListener, read
      // through an asset descriptor or fetched by URI. Without an item an error runnable is
      // posted.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        // Get the metadata for this item
        if (item.type.isLiveStream()) {
          // Skip the metadata request if this stream returned bad metadata last time
          if (differsFromLastBadHtml(item.uri)) {
            trackInfoItem = item;

            // Retrieve the metadata
            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Callback()
            {
              @Override
              public void onMetadata(TrackMetadata metadata) {
                // Null or empty metadata marks this URI, so the next request for it skips the
                // network fetch.
                if ((metadata == null) || (metadata == TrackMetadata.empty()))
                  lastBadHtml = item.uri;
                showTrackInfo(item, metadata);
              }
            });
            trackInfoTask = task;

            String url = item.uri;
            task.execute(new String[]{url});
          }
          else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else {
          // Display the track info
          trackInfoItem = item;

          // Clears the task state, removes the progress dialog and fills the fields, using empty
          // strings when info is null. The description always comes from the item, and the dialog
          // shows from the start of its text.
          TrackInfoListener listener = new TrackInfoListener()
          {
            @Override
            public void onTrackInfo(TrackInfo info) {
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);

              trackInfoTitle = item.title;
              trackInfoArtist = info != null ? info.artist : "";
              trackInfoAlbum = info != null ? info.album : "";
              trackInfoYear = info != null ? info.year : "";
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;

              showingTrackInfo = true;
              showDialog(2);
            }
          };

          // Get file descriptor for asset files
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try {
              String fromUri = item.uri;
              // The playlist folder is prefixed when set. Example: folder "sounds" and URI "a.mp3"
              // open "sounds/a.mp3".
              String folder = playlist != null ? playlist.folder : null;
              if ((folder != null) && !"".equals(folder))
                fromUri = folder + "/" + fromUri;

              task.execute(new AssetFileDescriptor[]{getAssets().openFd(fromUri)});
            }

            catch (IOException e) {
              // If the asset cannot be opened, the task state is cleared and the dialog shows the
              // title and description with empty metadata.
              e.printStackTrace();

              trackInfoTask = null;
              trackInfoItem = null;

              if (handler != null)
                handler.post(new Runnable()
                {
                  @Override
                  public void run() {
                    showTrackInfo(item, TrackMetadata.empty());
                  }
                });
            }
          }
          else {
            // Create a task to get the info
            AudioFetchTask task = new AudioFetchTask(listener);
            trackInfoTask = task;

            // Start the task in the background
            task.execute(new String[]{item.uri});
          }
        }
      }
      else {
        // Nothing selected
        if (handler != null)
          handler.post(new Audio545608TrackInfoErrorRunnable(this));
      }
    }
  }
  /**
   * Builds "title (artist, album, year)" from the parts that are non-empty, appends the URI for
   * web links, falls back to the URI when there is no title, and wraps the result in listening_to.
   * It returns an empty string when nothing is available. Example: title "T", artist "A", album
   * "B", no year gives "T (A, B)".
   */
  private String describeItem(AudioItem item) {
    String message = "";
    if (item != null && item.title != null && item.title.length() > 0) {
      String title = item.title;
      String artist = item.artist;
      String album = item.album;
      String year = item.year;

      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasYear = year != null && year.length() > 0;

      if (hasArtist || hasAlbum || hasYear) {
        String s = title + " (";

        if (hasArtist) {
          s += artist;
          if (hasAlbum)
            s += ", " + album;
          if (hasYear)
            s += ", " + year;
        }
        else
        if (hasAlbum) {
          s += album;
          if (hasYear)
            s += ", " + year;
        }
        else if (hasYear) {
          s += year;
        }

        title = s + ")";
      }

      message = title;

      if (item.isWebLink()) {
        if (message.length() > 0)
          message += " ";
        message += item.uri;
      }
    }
    else {
      if (item != null) {
        if (item.uri != null && item.uri.length() > 0) {
          message = item.uri;
        }
      }
    }
    return message.length() > 0 ? getString(R.string.listening_to, message) : "";
  }
  /**
   * Fills the dialog fields for a live stream. Empty metadata leaves just the item title;
   * otherwise the song title is added after a blank line and a five-line status block is built:
   * online or offline from a non-zero streamStatus, current and unique listeners, peak, maximum
   * and bitrate. Artist, album and year are always cleared.
   */
  private void setTrackInfo(AudioItem item,
                            TrackMetadata metadata) {
    String lineSeparator = System.getProperty("line.separator");

    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    else {
      String shoutcastText = metadata.getSongTitle();
      if (shoutcastText.length() > 0)
        trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastText;
      else
        trackInfoTitle = item.title;

      trackInfoShoutcast =
          getString(metadata.streamStatus != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator +
          getString(R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners) + lineSeparator +
          getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
          getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
          getString(R.string.metadata_bitrate, metadata.bitrate);
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  /**
   * The task state is cleared at once so a cancel does nothing further. Removing the progress
   * dialog, filling the fields and showing dialog 2 are posted to the handler, so that work runs
   * on the main thread whichever thread delivered the metadata.
   */
  void showTrackInfo(final AudioItem item,
                             final TrackMetadata metadata) {

    trackInfoTask = null;
    trackInfoItem = null;

    Handler handler = this.handler;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public void run() {
          removeDialog(3);

          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          differsFromLastBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Callers pass item URIs. The result is false for null and for the URI stored in lastBadHtml,
   * and true for any other value.
   */
  private boolean differsFromLastBadHtml(String html) {
    return (html != null) && !html.equals(lastBadHtml);
  }
}
