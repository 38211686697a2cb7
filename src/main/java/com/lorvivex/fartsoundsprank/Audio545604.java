/*
 * Shows a list of sound tracks and lets the user play them through a bound audio service, share
 * them, view their details, and set one as a ringtone, notification or alarm sound. The playlist
 * is built from string-array resources, or, when those arrays make it expandable, is loaded or
 * expanded by Audio545604_PlaylistManager, whose results come back as local broadcasts. The audio
 * service is bound in onStart and unbound in onStop, alongside receiver registration. Each
 * playback command is an intent that uses an action name the service supplies. Setting a sound may
 * need two permission steps, with pendingType and pendingIndex carrying the request between them.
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
 * The activity is its own list listener. refreshAdapter passes it to the PlaylistAdapter
 * constructor, so row taps arrive in onItemClick, and long presses build their menu in
 * onCreateItemContextMenu, whose items come back through onContextItemSelected.
 */
public class Audio545604 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

   /**
    * Managed dialog ids for showDialog. A details request shows DLG_TRACK_INFO_PROGRESS, and its
    * onPrepareDialog starts the metadata task. showTrackInfo then removes that dialog and shows
    * DLG_TRACK_INFO with the fetched text.
    */
   static final int DLG_TRACK_INFO = 2;
   static final int DLG_TRACK_INFO_PROGRESS = 3;
   /**
    * Request code for the system write-settings screen. onActivityResult compares against it
    * before retrying the pending sound request.
    */
   private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

   private static boolean isEnabled = true;
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
   /**
    * The sound request that is waiting on a permission. pendingType is 1 for ringtone, 2 for
    * notification and 3 for alarm, and pendingIndex is the playlist position. Both are set before
    * any dialog or permission prompt appears. Both go back to -1 when the request completes, is
    * refused or is cancelled, so a later callback sees -1 rather than an old request.
    */
   private int pendingType = -1;
   private int pendingIndex = -1;
   /**
    * Stays -1 until onCreate asks LabelResolver. After that it picks the label used in the
    * fallback share text when a track gives no description.
    */
   int defaultTitleIndex = -1;

   private LocalBroadcastManager localBroadcastManager;
   private SetRingtoneReceiver setRingtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private AudioService audioService;
   private boolean playlistIsExpandable;
   private boolean autoPlayFirst;
   private CacheSyncTask cacheSyncTask;

   /**
    * Only a default; onStart replaces it with the stored preference each time the activity starts.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Set in onRetainCustomNonConfigurationInstance, which the framework calls between onStop and
    * onDestroy on a configuration change, and cleared in onPause. So onDestroy and onUserLeaveHint
    * see true only while the activity is being recreated, and in that case they leave playback
    * running.
    */
   private boolean retainingConfig;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private Playlist playlist;
   private AudioCacheControl playlistLoader;
   private String statusText;
   private View trackInfoView;
   private SeekBar seekBar;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private int toolbarColor;
   /**
    * needRefreshAction decides whether the options menu keeps its refresh item; it is true
    * whenever the playlist is expandable. refreshing records a spinner that was requested before
    * that item existed, so it can be started once the menu is built.
    */
   private boolean needRefreshAction;
   private boolean refreshing;
   private MenuItem refreshMenuItem;

   /**
    * Track details shown in DLG_TRACK_INFO. All of them are written to the saved instance state
    * and read back in onCreate, so the dialog keeps its text and scroll position across
    * recreation.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Non-null only while a details lookup is pending. It is set when the progress dialog is
    * requested, and cleared by showTrackInfo, by cancelling the progress dialog, or by a failed
    * asset open.
    */
   AudioItem trackInfoItem;
   int trackInfoScrollY;
   TrackInfoTask metadataTask;
   /**
    * The uri checked in isNewBadHtml: a live stream whose uri equals this value gets empty
    * metadata instead of a new fetch. It is saved under "LastBad7Html" with the rest of the
    * instance state.
    */
   volatile String lastBad7Html;

   private Toast toast = null;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
    * onServiceConnected and refreshAdapter first has both a playlist and the service consumes it
    * and resets it to -1, so it plays at most once.
    */
   private int autoPlayTrack = -1;

   private int lastPlayedIndex = -536870913;
   private int lastPlayedTrack = -536870913;

   /**
    * bindRequested is set whenever bindService is called, by onStart or playTrack, and lets onStop
    * unbind only a binding it made. serviceConnected becomes true when the connection callback
    * arrives. onStart binds only when both are false, so a start while a bind is still pending
    * does not bind twice.
    */
   private boolean serviceConnected = false;
   private boolean bindRequested = false;

   /**
    * Feature switches for the long-press menu and the toolbar share action; every one of them is
    * true here. The ringtone entry also needs isMobileNetwork to return true.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;

   /**
    * Each run of the blink runnable flips currentTimeView between visible and invisible. It does
    * nothing until setCurrentTimeText has looked that view up.
    */
   private boolean blinkVisible = false;
   private final Handler handler = new Handler();
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * -1 until onCreate reads the display. onPause stops playback only if the display still reports
    * this value. For example, if 0 was stored and the display now reports 1 after the device was
    * turned, no stop intent is sent.
    */
   private int displayRotation = -1;

   // Updates the seek bar and the current time once a second while playing.
   private Runnable seekBarUpdater = new Runnable() {
      @Override
      public void run() {
         // While no audio service is bound nothing happens, and the chain of posts ends.
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();
               // A position of -1 means the service has no position to report; the bar still
               // receives -1 and the time label shows "0:00".
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(formatTime(position));
               }
               else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               // The runnable posts itself again every 1000 ms only while the service plays, so
               // after a pause or stop it must be posted again to resume the updates.
               if (audioService.isPlaying())
                  seekBar.postDelayed(Audio545604.this.seekBarUpdater, 1000L);
               return;
            }
            // Without a seek bar, the runnable calls initSeekBar and returns without posting
            // itself again.
            initSeekBar();
         }
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Kept if already set, so every receiver registered later goes through this one
      // LocalBroadcastManager instance.
      if (localBroadcastManager == null)
         localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio545604_activity_title);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (defaultTitleIndex == -1)
         defaultTitleIndex = LabelResolver.getIndex(this);

      // This local can differ from the field. It also becomes true when a details lookup was
      // pending (trackInfoItem restored), while the field keeps only the saved dialog flag. Both
      // are checked when choosing the playlist's maximum age below.
      boolean showingTrackInfo;
      if (savedInstanceState != null) {
         // This is NOT the first time we're starting.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = showingTrackInfo;
         lastBad7Html = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A restored trackInfoItem means a lookup was under way when state was saved;
         // onPrepareDialog uses it to start the lookup again when the progress dialog is prepared.
         if (trackInfoItem != null)
            showingTrackInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Puts a saved error message back into the track title view. statusText stays null when
         // no error was shown.
         if (statusText != null)
            setStatusText(statusText);
         // A spinner requested before the old activity built its menu starts here once
         // onCreateOptionsMenu runs.
         refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         showingTrackInfo = false;
      }

      // See if we were started from a notification intent.
      Intent intent = getIntent();
      if (intent != null) {
         // A missing extra gives -1, which no autoplay path acts on.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayFirst = false;

      // Load the current playlist.
      if (!Audio545604_PlaylistManager.isLoadingOrExpanding(this)) {
         // isExpandable inspects the track types and files arrays. When it returns true, the list
         // is not built here but comes from Audio545604_PlaylistManager, and the refresh menu item
         // is kept so the user can rebuild the list.
         playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio545604_track_types, R.array.Audio545604_track_files);
         // The saved playlist is accepted if it is at most 86400000 ms (one day) old. If track
         // info was showing or loading, 0 is passed as the maximum age instead. PLAYLIST_LOADED or
         // PLAYLIST_NOT_LOADED later arrives at PlaylistManagerReceiver.
         if (playlistIsExpandable) {
            needRefreshAction = true;
            // Load the prior playlist instead. It will be replaced when the new one has been built.
            loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
         }
         else {
            // Create a regular playlist from the string arrays.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // The name and id set here are the same ones that expandPlaylist gives its builder.
            builder.name = "Audio545604/playlist_987297_856181_545604";
            // addTracks returns a builder. The remaining settings are made on that returned
            // builder, and build is called on it.
            Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                  R.array.Audio545604_track_files,
                  R.array.Audio545604_track_titles,
                  R.array.Audio545604_track_descriptions,
                  R.array.Audio545604_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.id = getClass().getName();
            playlist = resourceBuilder.build();
            // Creates the adapter on first use, scrolls to the stored list position, and may start
            // an autoplay track once the service is bound.
            refreshAdapter();
         }
      }
      else {
         // Manager is loading or expanding a playlist.
         if (savedInstanceState == null)
            needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio545604_track_types, R.array.Audio545604_track_files);
         // Only an expansion starts the spinner; a load in progress does not.
         if (Audio545604_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }

      // Set the app to respond to the volume controls.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Initialize ad controls.
      AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      // Remember the rotation so a rotation can be told apart from leaving the activity.
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      // getDefaultDisplay can return null. That leaves displayRotation at -1, which no rotation
      // value matches, so on that path onPause does not send a stop intent.
      if (display != null)
         displayRotation = display.getRotation();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Ticks the repeat submenu entry that matches getRepeatMode. ONE_TRACK maps to single,
      // ALL_TRACKS to all, and OFF or any other mode to off.
      MenuItem item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem checkedItem = subMenu.findItem(itemId);
            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.soundboard_list_options_menu, menu);
      // With the share action on, the share item always sits in the toolbar with a share icon.
      // With it off, the item is removed from the menu entirely.
      if (shareActionEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      // The refresh item is kept so startRefreshAnimation can expand it. A refresh requested
      // before the menu existed (refreshing is true) starts its spinner now.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshing)
            startRefreshAnimation();
      }
      else {
         // With no refresh item, startRefreshAnimation and stopRefreshAnimation only change the
         // refreshing flag.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      // true marks the selection as handled here. Anything left false falls through to
      // super.onOptionsItemSelected at the end.
      boolean retVal = true;
      switch(itemId) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.share: {
            String description = "";
            // While the service is active, the share text is the listening_to string around the
            // now-playing title. The title is skipped when it is empty or equals no_track. For a
            // web-link item the uri is appended after a space, so a web link with no usable title
            // shares only its uri.
            if (audioService != null && audioService.isActive()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                  description = getString(R.string.listening_to, title);
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isWebLink()) {
                  if (description.length() > 0)
                     description += " ";
                  description += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               // Without an active service, the playlist's current item is described.
               // buildTrackDescription already wraps the result in listening_to, and returns ""
               // when there is nothing to say.
               description = buildTrackDescription(playlist.getCurrentItem());
            }
            // Last fallback: listening_to around the label that LabelResolver gives for
            // defaultTitleIndex.
            if (description.length() == 0)
               description = getString(R.string.listening_to, LabelResolver.getLabel(this, defaultTitleIndex));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            break;
         }
         case R.id.refresh:
            // The list position is stored before expanding, so refreshAdapter can scroll back to
            // it when PLAYLIST_EXPANDED delivers the new list.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

         case R.id.stop:
            if (audioService != null) {
               // Commands go to the service as explicit intents built from its own stop action and
               // class. Nothing happens while no service is bound.
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            break;

         case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            retVal = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            retVal = false;
            break;
         }

         // Repeat mode.
         case R.id.repeat_mode_off:
            // Repeat choices apply only when there is a playlist. Otherwise retVal stays false and
            // the base class gets the item.
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               retVal = false;
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               retVal = false;
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               retVal = false;
            break;

         default:
            retVal = false;
            break;
      }
      if (!retVal)
         retVal = super.onOptionsItemSelected(item);
      return retVal;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // trackInfoItem is written only while a lookup is pending, and onCreate treats its presence
      // as a sign that track info should show.
      if (trackInfoItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
      savedInstanceState.putString("LastBad7Html", lastBad7Html);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is captured only while details are showing and their view exists.
      // Otherwise no key is written, and onCreate reads the default of 0.
      if (showingTrackInfo && trackInfoView != null) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      // refreshing is stored under "StartProgressWhenActionReady". The next onCreate reads it
      // back, and onCreateOptionsMenu then starts the spinner.
      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Read again on every start, so a preference changed elsewhere takes effect when the user
      // returns.
      playerType = PodcastPreferences.getPlayerType(this);

      // Binding happens once per start and stop cycle; bindRequested stays true until onStop
      // unbinds.
      if (!serviceConnected && !bindRequested) {
         // The audio service needs to be started so it can be used if and when the user triggers it.
         bindRequested = true;
         // The START action and the player type travel in the bind intent. BIND_AUTO_CREATE
         // creates the service if it is not running, and audioConnection receives it.
         Intent intent = new Intent("com.lorvivex.fartsoundsprank.soundboard.action.START", null, this, SoundboardService.class);
         intent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);
         bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      // Called on every start and paired with unregisterReceivers in onStop. A receiver whose
      // field is already set is not registered again.
      registerReceivers();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // If the playlist is expandable, expand or reload it again.
      if (playlistIsExpandable) {
         AdHelper.refresh();
         // EXPANDED triggers a new expansion, whose result replaces the list. SAVED reloads the
         // saved file with the one-day maximum age. Any other status leaves the current list as it
         // is.
         PlaylistStatus status = Audio545604_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            // Playlist will be replaced, so no need to load it.
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            // Reload a saved playlist that may have expired.
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Stop the audio service unless the device has only been rotated.
      if (audioService != null) {
         // Playback stops on pause only while it is playing and only when the rotation equals the
         // one recorded in onCreate. A turned device therefore keeps playing through the
         // recreation.
         if (audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
               int rotation = display.getRotation();
               if (displayRotation == rotation) {
                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
               }
            }
         }
      }
      // Saved on every pause so that refreshAdapter can restore the scroll position later.
      saveListPosition();
      // Cleared here so a retain flag left from an earlier configuration change cannot keep
      // playback alive after a normal exit.
      retainingConfig = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Save the current playlist if it is expandable.
      if (playlistIsExpandable && !Audio545604_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();
      // An AsyncTask cancelled this way gets onCancelled instead of onPostExecute, so the adapter
      // is not refreshed by a pass that ran past onStop.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
      // flag check. serviceConnected is cleared here because onServiceDisconnected is not called
      // for an unbind.
      if (bindRequested) {
         unbindService(audioConnection);
         serviceConnected = false;
         bindRequested = false;
      }
      unregisterReceivers();
      // The views are dropped so that setStatusText and the seek bar code look them up again after
      // the next start.
      trackTitleView = null;
      seekBar = null;
      // The spinner is collapsed; a later expansion starts it again.
      stopRefreshAnimation();
   }

   @Override
   protected void onDestroy() {
      // Stop service if it is playing and this activity is not being retained.
      if (audioService != null && !retainingConfig && audioService.isPlaying()) {
         Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
         startService(stopIntent);
      }
      // A pending details lookup is cancelled before the activity goes away.
      if (metadataTask != null) {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onUserLeaveHint() {
      // The system calls onUserLeaveHint when the user chooses to leave, for example with the Home
      // key. Playback stops then, unless the activity is only being recreated.
      if (audioService != null && !retainingConfig && audioService.isPlaying()) {
         Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
         startService(stopIntent);
      }
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      // Each menu item's id is the list position, and its group id names the action (1 ringtone, 2
      // notification, 3 alarm, 4 share). onContextItemSelected switches on that group id. An
      // invalid position gets no menu items.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null)
            menu.setHeaderTitle(item.title);
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         // The ringtone entry appears only when isMobileNetwork reports a phone radio, which
         // matches the check setAsSound makes before setting a ringtone.
         if (ringtoneMenuEnabled && isMobileNetwork())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the list position; -1 marks an item that this activity did not add.
      final int track = item.getItemId();
      if (track == -1)
         return super.onContextItemSelected(item);

      int groupId = item.getGroupId();
      // Details open the progress dialog, and onPrepareDialog then starts the lookup for
      // trackInfoItem.
      if (groupId == 6) {     // Details.
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
               audioItem.type.isLiveStream();
               trackInfoItem = audioItem;
               showDialog(DLG_TRACK_INFO_PROGRESS);
            }
         }
         return true;
      }

      Intent intent = null;
      boolean logEvent = false;
      switch (groupId) {
         case 1:     // Set as ringtone.
            if (ringtoneMenuEnabled) {
               // When system settings are already writable, the request goes straight to the
               // storage-permission step. Otherwise the user is sent to the write-settings screen
               // first, and onActivityResult retries with the same type and position.
               if (canWriteSettings())
                  setRingtoneWithPermission(1, track);
               else
                  requestWriteSettingsPermission(1, track);
            }
            break;
         case 2:     // Set as notification sound.
            if (notificationMenuEnabled) {
               if (canWriteSettings())
                  setRingtoneWithPermission(2, track);
               else
                  requestWriteSettingsPermission(2, track);
            }
            break;
         case 3:     // Set as alarm sound.
            if (alarmMenuEnabled) {
               if (canWriteSettings())
                  setRingtoneWithPermission(3, track);
               else
                  requestWriteSettingsPermission(3, track);
            }
            break;
         case 4:     // Share.
            if (shareMenuEnabled) {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(track);
                  if (audioItem != null) {
                     // An item with neither a title nor a uri gives "", which is replaced here by
                     // the fallback that uses the app label.
                     String description = buildTrackDescription(audioItem);
                     if (description.length() == 0)
                        description = getString(R.string.listening_to, LabelResolver.getLabel(this, defaultTitleIndex));
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, description);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null)
                  startActivity(intent);
            }
            break;
         // Only cacheable items that are not live streams qualify. Any other item, or a missing
         // playlist, does nothing and shows no message.
         case 11:    // Download and play.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(track);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                  // PendingIntent.getService with flags 0 returns an existing matching
                  // PendingIntent along with its old extras. So each PendingIntent here gets a
                  // fresh code from IdGenerator to keep it apart from earlier ones.
                  int requestCode = IdGenerator.next();
                  // The cache service starts playback through this intent once the download is done.
                  Playlist currentList = playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.lorvivex.fartsoundsprank.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", track);
                  playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);
                  // Identify the playlist so it can be loaded if it is not the current playlist.
                  if (currentList != null) {
                     playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_ID", currentList.id);
                  }
                  playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_MANAGER_PREFIX", Audio545604_PlaylistManager.getPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TITLE", title);
                  }
                  // The load intent names the playlist file "Audio545604_playlist.json" and
                  // travels inside the play intent as a PendingIntent of its own.
                  Intent loadIntent = Audio545604_PlaylistManager.createLoadIntent(this, "Audio545604_playlist.json");
                  playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (autoPlayIntent != null) {
                     // A bound cache service is called directly. Otherwise AudioCacheService is
                     // started with a DOWNLOAD intent that carries the uri, the autoplay flag and
                     // the same PendingIntent.
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                     }
                     else {
                        intent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                              AudioCacheService.class);
                        intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", true);
                        intent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(intent);
                     }
                     logEvent = true;
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12:    // Download.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(track);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.downloadFile(audioItem.uri);
                  }
                  else {
                     intent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                           AudioCacheService.class);
                     intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;
         case 13:    // Cancel download.
            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent to fall back on.
            if (playlist != null && audioCacheService != null) {
               AudioItem audioItem = playlist.getItem(track);
               if (audioItem != null)
                  audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
         case 14:
         case 15:    // Play.
            playTrack(track);
            logEvent = true;
            break;
         case 16:    // Pause.
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track. A press on any other row does nothing.
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
               audioService.playerType = 1;
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case 17:    // Stop.
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
               audioService.playerType = 1;
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case 18:    // Reset the playback position.
            // For the track now playing, the player's resume position is cleared as well as the
            // stored progress. For other tracks, only the progress stored in a bound cache service
            // is reset. The rows are redrawn only when something changed.
            if (audioService != null && playlist != null) {
               boolean changed = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                  // The track is currently being played, so reset the player as well.
                  audioService.playerType = 1;
                  audioService.setAutoPlay(false);
                  audioService.clearResumePosition();
                  if (audioCacheService != null)
                     audioCacheService.setProgress(playlist.getUri(track), 0);
                  changed = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(track), 0);
                  changed = true;
               }
               if (changed) {
                  // Update the view.
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;
         case 19:    // Delete download.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(track);
               if (audioItem != null) {
                  // As with download, a bound cache service is called directly; otherwise
                  // AudioCacheService is started with a DELETE intent.
                  if (audioCacheService != null) {
                     audioCacheService.deleteCached(audioItem.uri);
                  }
                  else {
                     intent = new Intent("com.lorvivex.fartsoundsprank.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }
      if (logEvent) {
         getEventName();
         getActivityTitleForAnalytics();
      }
      return true;
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position < 0)
         return;
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         int viewId = view.getId();
         switch (viewId) {
            case R.id.play:
               if (audioService != null) {
                  // Play hands this playlist to the service and starts at its current index, or at
                  // 0 when there is no playlist.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
                  Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                  playIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 1);
                  startService(playIntent);
                  getEventName();
                  getActivityTitleForAnalytics();
               }
               break;

            case R.id.pause:
               if (audioService != null) {
                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(pauseIntent);
               }
               break;

            case R.id.stop:
               if (audioService != null) {
                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
               }
               break;

            case R.id.prev:
               // While the service is playing this playlist, previous and next go to the service.
               // Otherwise only the playlist's own current index moves and the rows are redrawn,
               // without starting playback.
               if (isPlaylistActive()) {
                  Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               else {
                  if (playlist != null) {
                     playlist.previous();
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;

            case R.id.next:
               if (isPlaylistActive()) {
                  Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               else {
                  if (playlist != null) {
                     playlist.next(Playlist.AdvanceReason.MANUAL);
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;

            case R.id.indicator_shuffle:
               if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                  String message = getString(R.string.audio_shuffle_is_on);
               }
               else {
                  Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                  String message = getString(R.string.audio_shuffle_is_off);
               }
               break;

            case R.id.indicator_repeat:
               // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For
               // example, from ONE_TRACK it sets ALL_TRACKS and shows repeating_all_songs in a
               // short toast.
               Playlist.RepeatMode repeatMode = getRepeatMode();
               String message;
               switch (repeatMode) {
                  case OFF:
                     repeatMode = Playlist.RepeatMode.ONE_TRACK;
                     message = getString(R.string.repeating_current_song);
                     setRepeatMode(repeatMode, message);
                     break;
                  case ONE_TRACK:
                     repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                     message = getString(R.string.repeating_all_songs);
                     setRepeatMode(repeatMode, message);
                     break;
                  case ALL_TRACKS:
                     repeatMode = Playlist.RepeatMode.OFF;
                     message = getString(R.string.repeat_is_off);
                     setRepeatMode(repeatMode, message);
                     break;
               }
               break;
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         isRemotePlayback();
      }
   }

   /**
    * Second step of a sound request, which needs permission to write external storage. Without
    * that permission, a rationale dialog or the system prompt is shown, using the type (1 to 3) as
    * the request code, and onRequestPermissionsResult finishes the job. With the permission
    * already granted, the sound is set at once.
    */
   private void setRingtoneWithPermission(int type, int listIndex) {
      // type: 1 = ringtone, 2 = notification, 3 = alarm.
      // listIndex: position of item in playlist.
      pendingType = type;
      pendingIndex = listIndex;
      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
         if (show) {
            // Explain to the user why the permission is needed.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                  boolean cancelled = false;
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        // pendingType still holds the type at this point, so the request code
                        // again matches a case in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Audio545604.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                        break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        cancelled = true;
                        break;
                  }
                  // Any button other than OK drops the request.
                  if (cancelled) {
                     // Invalidate request
                     pendingType = -1;
                     pendingIndex = -1;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  // Invalidate request
                  pendingType = -1;
                  pendingIndex = -1;
               }
            });
            return;
         }
         // Request the permission directly.
         ActivityCompat.requestPermissions(this, new String[]{permission}, type);
         return;
      }
      // Maps the request type to the RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
      // TYPE_NOTIFICATION and 3 to TYPE_ALARM.
      switch (type) {
         case 1:
            setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
            break;
      }
      // Cleared because the request is done and nothing waits for a callback.
      pendingType = -1;
      pendingIndex = -1;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // The request code is the sound type chosen in setRingtoneWithPermission. The position comes
      // from pendingIndex because the callback carries none. An empty result array counts as
      // refused.
      switch (requestCode) {
         case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending request is cleared after any result, granted or not.
      pendingType = -1;
      pendingIndex = -1;
   }

   /**
    * First step of a sound request on devices where system settings are not yet writable. After
    * the explanation, OK opens the system screen for this package with
    * WRITE_SETTINGS_REQUEST_CODE, and onActivityResult then resumes or drops the request.
    */
   private void requestWriteSettingsPermission(int type, int listIndex) {
      // Show an explanation to the user before sending them to the system settings.
      pendingType = type;
      pendingIndex = listIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int which) {
            boolean cancelled = false;
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.lorvivex.fartsoundsprank"));
                  startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  cancelled = true;
                  break;
            }
            if (cancelled) {
               // Invalidate request
               Audio545604.this.pendingType = -1;
               Audio545604.this.pendingIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialogInterface) {
            // Invalidate request
            Audio545604.this.pendingType = -1;
            Audio545604.this.pendingIndex = -1;
         }
      });
   }

   /**
    * Each receiver is created and registered only while its field is null, so calling this twice
    * without unregisterReceivers in between registers no duplicates. All of them go through the
    * local broadcast manager, so they hear only broadcasts sent inside the app.
    */
   private void registerReceivers() {
      IntentFilter filter = null;

      // Register receiver to handle audio service messages.
      if (audioServiceReceiver == null) {
         filter = new IntentFilter("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED");
         filter.addAction("com.lorvivex.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED");
         filter.addAction("com.lorvivex.fartsoundsprank.broadcast.TRACK_CHANGED");
         filter.addAction("com.lorvivex.fartsoundsprank.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      // Register setting ringtone receiver.
      if (setRingtoneReceiver == null) {
         filter = new IntentFilter("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      // Register receiver to handle playlist manager messages.
      if (playlistManagerReceiver == null) {
         filter = new IntentFilter("com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
   }

   /**
    * The fields are set back to null so that the next registerReceivers call creates fresh
    * receivers.
    */
   private void unregisterReceivers() {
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
   }


   // ------------------------------------------------------------------------
   // Service Messages
   // ------------------------------------------------------------------------

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.lorvivex.fartsoundsprank.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Receives the audio service's broadcasts while the activity is started; registerReceivers and
    * unregisterReceivers manage its lifetime.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Every broadcast is ignored unless the bound service is playing this activity's
         // playlist.
         if (!isPlaylistActive())
            return;
         // A state change redraws every row.
         if ("com.lorvivex.fartsoundsprank.broadcast.STATE_CHANGED".equals(action)) {
            intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.STATE");
            intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.lorvivex.fartsoundsprank.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position defaults to 0 when the extra is missing, and it moves the bar and
               // the time label together.
               final int extraSeekPosition = intent.getIntExtra("com.lorvivex.fartsoundsprank.extra.SEEK_POSITION", 0);
               seekBar.setProgress(extraSeekPosition);
               setCurrentTimeText(formatTime(extraSeekPosition));
               return;
            }
            initSeekBar();
         }
         else if ("com.lorvivex.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            updateNowPlaying();
         }
         else if ("com.lorvivex.fartsoundsprank.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.lorvivex.fartsoundsprank.broadcast.ERROR".equals(action)) {
            // The message goes through setStatusText, which also keeps it for the saved instance
            // state. A missing message leaves the status as it is.
            final String message = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.ERROR_MESSAGE");
            if (message != null)
               setStatusText(message);
         }
      }
   }

   /**
    * Delivers the bound audio service. It reconciles the service's playlist with the activity's
    * list and then runs any pending autoplay.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder is cast to ServiceBinder, and its serviceReference yields the AudioService
         // instance used by every later command.
         audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         serviceConnected = true;
         initSeekBar();

         if (playlist != null && audioService != null) {
            // If the service has a matching playlist, use it; otherwise give the service this playlist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // When the service already holds a non-empty list that is the same playlist, the
               // activity adopts the service's instance, so its current index and state show in
               // the rows.
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  // Use the player's playlist instead of the current playlist.
                  playlist = servicePlaylist;
                  audioService.playerType = 1;
                  audioService.setAutoPlay(isRemotePlayback());
                  isRemotePlayback();
                  // Replace the adapter's list with the play list.
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else {
               // Set the track list. The service will use it as soon as it needs to.
               audioService.setPlaylist(playlist);
               audioService.playerType = 1;
               audioService.setAutoPlay(isRemotePlayback());
            }
            isRemotePlayback();
            // See if a track needs to be autoplayed.
            if (autoPlayTrack >= 0) {
               // An index from the launch intent takes priority over autoPlayFirst. Both are reset
               // so that refreshAdapter does not play again.
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirst = false;
               return;
            }
            if (autoPlayFirst) {
               playTrack(0);
               autoPlayFirst = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Called only when the service is lost unexpectedly; audioService keeps its last value.
         serviceConnected = false;
      }
   };

   /**
    * Fills audioCacheService when the cache service is bound. The download, cancel, reset and
    * delete menu actions and CacheSyncTask use it directly while it is non-null.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         cacheBound = true;
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadIfNeeded("Audio545604_cache.dat");
         isRemotePlayback();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // playlistLoader is cleared along with the bound flag when the cache service goes away.
         playlistLoader = null;
         isRemotePlayback();
      }
   };

   /**
    * Receives results from Audio545604_PlaylistManager while the activity is started. Loaded and
    * expanded lists replace the current playlist.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the list is replaced: true when the service has no list or is
            // playing the old one.
            boolean activePlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // The current repeat and shuffle modes are read first and then copied onto the new
            // list, so loading does not change them.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newList = Audio545604_PlaylistManager.getLastPlaylist();
            if (newList != null) {
               // Put the new playlist in use.
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);
               // syncWithServicePlaylist runs before the adapter update, so the rows show the
               // current index carried over from the playing track.
               refreshAdapter();

               // Save the playlist so it is available when it is restored in the audio service.
               savePlaylist();
               if (activePlayback) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
               }
               updateControls();
               initSeekBar();
               isRemotePlayback();
            }
         }
         else if ("com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed or expired load falls back to expanding the playlist from the resource
            // arrays, which also starts the spinner.
            expandPlaylist();
         }
         else if ("com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean activePlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newList = Audio545604_PlaylistManager.getLastPlaylist();
            if (newList != null) {
               // Put the new playlist in use.
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // The same handover as for a loaded list. The manager was asked to save after
               // expanding, so no savePlaylist call follows.
               syncWithServicePlaylist(playlist);
               refreshAdapter();
               if (activePlayback) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
               }
               isRemotePlayback();
            }
            // The spinner stops whether or not a new list arrived.
            stopRefreshAnimation();
         }
         else if ("com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
               // constant. Only ERROR_EXPANDING has an effect, which is to stop the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_LOADING:
                     break;
                  case ERROR_SAVING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
               }
            }
         }
      }
   }

   // Makes the given playlist consistent with the audio service's playlist and gives it to the service.
   private void syncWithServicePlaylist(Playlist newList) {
      // Needs both the service and a list.
      if (audioService != null && newList != null) {
         Playlist audioList = audioService.getPlaylist();
         if (audioList != null) {
            Playlist.ensureInitialized();
            // When the service's list is not the same as the activity's list but is the same
            // playlist as newList, the playing position is carried into newList. A different
            // playlist returns without giving the service anything.
            if (!audioList.isSameAs(playlist)) {
               if (!audioList.isSamePlaylist(newList))
                  return;
               int currentIndex = audioList.getCurrentIndex();
               // The service list's index is kept if its item is the track being played. Otherwise
               // the playing item is looked up in newList, first as an item and then by uri. For
               // example, a service index of -1 while playing an item that newList holds at 3
               // makes newList's current index 3.
               if (currentIndex == -1 || !AudioItem.isSameTrack(audioList.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem audioItem = audioService.getCurrentItem();
                  if (audioItem != null) {
                     currentIndex = newList.indexOf(audioItem);
                     // If item didn't match, try matching only based on file.
                     if (currentIndex == -1)
                        currentIndex = newList.indexOfUri(audioItem.uri);
                  }
                  else {
                     currentIndex = -1;
                  }
               }
               // An index that is still -1 or out of range leaves newList's own current index
               // unchanged.
               if (newList.isValidIndex(currentIndex))
                  newList.setCurrentIndex(currentIndex);
            }
            // The resume position is copied whenever the service had a list.
            newList.resumePosition = audioService.getResumePosition();
         }
         audioService.setPlaylist(newList);
         audioService.playerType = 1;
      }
   }

   private void savePlaylist() {
      // Only the file name travels in the intent. The list itself is left in the manager's
      // setLastPlaylist slot before the service is started.
      Intent intent = new Intent("com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.action.SAVE", null, this, Audio545604_PlaylistManager.class);
      intent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545604_playlist.json");
      Audio545604_PlaylistManager.setLastPlaylist(playlist);
      startService(intent);
   }

   // ------------------------------------------------------------------------
   // Track Info Support
   // ------------------------------------------------------------------------

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case DLG_TRACK_INFO_PROGRESS:
            // Create a progress dialog to show while the metadata is fetched.
            ProgressDialog progressDlg = new ProgressDialog(this);
            dialog = progressDlg;
            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            // Cancelling the dialog cancels the task that is fetching data.
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  // Cancelling the progress dialog stops the task and forgets the item.
                  // removeDialog discards the dialog, so the next showDialog builds a new one.
                  if (metadataTask != null) {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     trackInfoItem = null;
                     removeDialog(DLG_TRACK_INFO_PROGRESS);
                  }
               }
            });
            break;
         case DLG_TRACK_INFO:
            // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a recreated activity does
                        // not show the dialog again.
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
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }


   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Each optional section has a heading, a divider line and a text view. All three show only
      // when the matching string is non-empty; otherwise all become GONE. For example, an empty
      // trackInfoArtist hides the three artist views. The title is always shown, with
      // track_has_no_title when it is empty.
      if (id == DLG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView textView = null;
            View lineView = null;
            // Always display the title.
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                     getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // Scroll view may not be ready, so post the scroll request.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           // Scroll to the original position.
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
         }
      }
      else if (id == DLG_TRACK_INFO_PROGRESS) {
         // The progress dialog starts its lookup each time it is prepared, using the item stored
         // when the request was made.
         final AudioItem item = trackInfoItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // A live stream is fetched only when its uri differs from lastBad7Html; otherwise
               // showTrackInfo runs with empty metadata.
               if (isNewBadHtml(item.uri)) {
                  trackInfoItem = item;
                  MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio545604TrackListener(this, item));
                  metadataTask = fetchTask;
                  fetchTask.execute(new String[]{item.uri});
               } else {
                  showTrackInfo(item, TrackMetadata.empty());
               }
            }
            else {
               // Track the item we are getting the info for.
               trackInfoItem = item;
               TrackInfoListener callback = new Audio545604LoadCallback(this, item);
               // Assets are opened relative to the playlist folder. For example, folder "f" with
               // uri "a" opens "f/a", while a null or empty folder opens "a".
               if (item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(callback);
                  metadataTask = assetTask;
                  try {
                     String fileUri = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     String path = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     metadataTask = null;
                     trackInfoItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              Audio545604.this.removeDialog(DLG_TRACK_INFO_PROGRESS);
                              showTrackInfo(item, TrackMetadata.empty());
                           }
                        });
                     }
                  }
               }
               else {
                  // Tracks that are not assets are fetched by uri in the background.
                  AudioFetchTask fetchTask = new AudioFetchTask(callback);
                  metadataTask = fetchTask;
                  fetchTask.execute(new String[]{item.uri});
               }
            }
         }
         else {
            // With no item to look up, the progress dialog is dismissed on the next pass of the
            // handler, with an error toast.
            if (handler != null) {
               handler.post(new Audio545604ErrorToastRunnable(this));
            }
         }
      }
   }

   /**
    * Passes the age limit to the manager as MAX_AGE_MILLISECS along with the playlist file name.
    * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long cacheTimeMillSecs) {
      Intent loadIntent = new Intent("com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.action.LOAD", null, this, Audio545604_PlaylistManager.class);
      loadIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545604_playlist.json");
      loadIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeMillSecs);
      startService(loadIntent);
   }

   /**
    * An empty playlist with the activity's name, id and current modes goes into the manager's
    * setLastPlaylist slot. The intent names the four resource arrays to expand from. Through
    * SAVE_AFTER_EXPANDING, it asks for the result to be saved under the same file name that
    * loadPlaylist uses.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.lorvivex.fartsoundsprank.Audio545604.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545604_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio545604/playlist_987297_856181_545604";
      builder.source = Playlist.PlaylistSource.MANUAL;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      Audio545604_PlaylistManager.setLastPlaylist(builder.build());
      expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545604_track_files);
      expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545604_track_titles);
      expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545604_track_descriptions);
      expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545604_track_types);
      expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545604_playlist.json");
      expandIntent.putExtra("com.lorvivex.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandIntent);
      startRefreshAnimation();
   }

   /**
    * Expands the refresh item's action view to act as the spinner. Before the menu exists, it only
    * sets refreshing, which onCreateOptionsMenu acts on later.
    */
   private void startRefreshAnimation() {
      // If the action isn't ready, set a flag to show progress later.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         refreshing = false;
      }
      else
         refreshing = true;
   }

   /**
    * Collapses the spinner if the item exists; refreshing is cleared either way.
    */
   void stopRefreshAnimation() {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      refreshing = false;
   }

   private void playTrack(int position) {
      // The current index moves even when nothing can play, so the selection still shows.
      if (playlist != null)
         playlist.setCurrentIndex(position);
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // The item comes from the adapter. With no adapter, no item at that position, or no bound
      // service, no play intent is sent.
      AudioItem item = adapter != null ? adapter.getItem(position) : null;
      if (item != null && audioService != null) {
         // Put the current playlist in effect in the audio service.
         audioService.setPlaylist(playlist);
         audioService.playerType = 1;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.lorvivex.fartsoundsprank.extra.TRACK_INDEX", position);
         startService(intent);
         // The title view is dropped so that setStatusText finds it again.
         trackTitleView = null;
         // If the service is not connected yet, the play intent is also used to bind, so
         // audioConnection runs when the service arrives.
         if (!serviceConnected) {
            bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
         }
      }
   }

   void refreshAdapter() {
      if (recyclerView == null)
         return;
      // The first call creates the adapter; later calls give the existing adapter the current
      // playlist.
      if (recyclerView.getAdapter() == null) {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545604);
         recyclerView.setAdapter(adapter);
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         // Scrolls to the position that saveListPosition stored under "listIndex", or to 0 if none
         // was stored.
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }
      // Handle a track that needs to autoplay.
      if (playlist != null && audioService != null) {
         // Autoplay starts only when the service is stopped, or when it is paused on another
         // playlist. For example, a service paused on this same playlist is left alone, but
         // autoPlayTrack is still reset.
         if (autoPlayTrack >= 0) {
            boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !servicePlaying)) {
               playTrack(autoPlayTrack);
            }
            // Always clear auto play.
            autoPlayTrack = -1;
         }
         else {
            // With no pending track and autoPlayFirst false there is nothing to start, so the
            // method returns here.
            if (!autoPlayFirst)
               return;
            boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !servicePlaying)) {
               playTrack(0);
            }
         }
         autoPlayFirst = false;
      }
   }

   private void setAsSound(int listIndex, int type) {
      String state = Environment.getExternalStorageState();
      // Needs mounted external storage, then a valid item that is not a live stream. A ringtone
      // also needs isMobileNetwork, while notification and alarm sounds do not. Each failure shows
      // a toast instead.
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         AudioItem item = null;
         if (playlist != null) {
            if (playlist.isValidIndex(listIndex))
               item = playlist.getItem(listIndex);
            if (item != null) {
               if (!item.type.isLiveStream()) {
                  if (isMobileNetwork() || type != RingtoneManager.TYPE_RINGTONE) {
                     // SetRingtoneService receives the item, the playlist folder and the
                     // RingtoneManager type. Its outcome comes back as RINGTONE_SET or ERROR
                     // broadcasts.
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.lorvivex.fartsoundsprank.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
                  else {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * True only when the service is bound and holds the same playlist as this activity.
    */
   private boolean isPlaylistActive() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // Both buttons share one listener, which tells them apart by its which argument. Back, or a
      // touch outside the dialog, goes to cancelListener.
      builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Turns a RingtoneManager type into the word used in toasts. Any other value throws
    * IllegalArgumentException, so callers pass only the three types that setAsSound handles.
    */
   private String getSoundTypeName(int type) {
      int resId = R.string.ringtone;
      switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   private void setStatusText(String text) {
      // statusText is kept so that onSaveInstanceState can store it. The view is looked up once
      // and reused until onStop or playTrack clears it.
      statusText = text;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(text);
   }

   private void setCurrentTimeText(String text) {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   private static String formatTime(int position) {
      return TimeFormatter.format(position);
   }

   private static boolean initSeekBar() {
      return false;
   }

   private static boolean updateNowPlaying() {
      return false;
   }

   private static boolean isRemotePlayback() {
      return false;
   }

   private static boolean updateControls() {
      return false;
   }

   private boolean isCachedFileAvailable(String path) {
      // True only with a bound cache service, a non-empty path, and an existing file at the path
      // that getCachePath maps it to.
      return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      if (shuffleMode == null) {
         if (playlist != null)
            return playlist.shuffleMode;
         if (audioService != null)
            return audioService.getShuffleMode();
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   private Playlist.RepeatMode getRepeatMode() {
      // Read by name from a shared preferences file under REPEAT_MODE, with OFF as the default.
      // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
      SharedPreferences prefs = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity", MODE_PRIVATE);
      Playlist.RepeatMode repeatMode;
      if (prefs != null)
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      else
         repeatMode = null;
      if (repeatMode == null) {
         if (playlist != null)
            return playlist.repeatMode;
         if (audioService != null)
            return audioService.getRepeatMode();
         repeatMode = Playlist.RepeatMode.OFF;
      }
      return repeatMode;
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      // The mode goes to the service, the playlist and the preferences, so a later getRepeatMode
      // call and a newly loaded list agree. commit writes synchronously.
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);
      if (playlist != null)
         playlist.repeatMode = repeatMode;
      // Save the repeat mode so it can be used the next time the playlist is loaded.
      SharedPreferences prefs = getSharedPreferences("com.lorvivex.fartsoundsprank.SoundBoardActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         if (message != null && message.length() > 0) {
            // One Toast instance is reused, so quick taps on the repeat indicator replace its text
            // rather than stacking new toasts.
            if (toast == null)
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
               toast.setText(message);
               toast.show();
            }
         }
      }
   }

   /**
    * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the uri
    * for web links. For example, title "T", no artist, album "B" and year "Y" give "T (B, Y)".
    * Without a title, the uri alone is used.
    */
   private String buildTrackDescription(AudioItem item) {
      String description = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if (hasArtist) {
                  details += artist;
                  if (hasAlbum)
                     details += ", " + album;
                  if (hasYear)
                     details += ", " + year;
               }
               else if (hasAlbum) {
                  details += album;
                  if (hasYear)
                     details += ", " + year;
               }
               else if (hasYear) {
                  details += year;
               }
               title = details + ")";
            }
            if (item.isWebLink())
               description = (title.length() > 0 ? title + " " : title) + item.uri;
            else
               description = title;
         }
         else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
               description = item.uri;
         }
      }
      // An item that is null, or has no title and no uri, gives "", for the caller's fallback.
      return description.length() > 0 ? getString(R.string.listening_to, description) : "";
   }

   private void saveListPosition() {
      if (layoutManager != null) {
         // The first fully visible row is saved as the reference. NO_POSITION, as in an empty
         // list, is stored as 0.
         int refIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (refIndex == RecyclerView.NO_POSITION)
            refIndex = 0;
         // Save the list position that was visited to the settings.
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               // Stored in the activity's private preferences under the key that refreshAdapter
               // reads.
               editor.putInt("listIndex", refIndex);
               editor.commit();
            }
         }
      }
   }

   private static String getEventName() {
      return "Soundboard".toLowerCase() + "_event";
   }

   /**
    * True for any non-null uri that differs from lastBad7Html, which includes every non-null uri
    * while lastBad7Html is null.
    */
   private boolean isNewBadHtml(String canonicalUrl) {
      return (canonicalUrl != null && !canonicalUrl.equals(lastBad7Html));
   }

   private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
      String shoutCast;
      // Real metadata adds the stream's song title under the item title, separated by two line
      // breaks. It also builds trackInfoShoutcast from five lines: online or offline, current and
      // unique listeners, peak listeners, maximum listeners and bitrate. Empty metadata keeps only
      // the item title.
      if (metadata != null && metadata != TrackMetadata.empty()) {
         final String NEWLINE = System.getProperty("line.separator");
         trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + NEWLINE + NEWLINE + metadata.getSongTitle() : item.title;
         shoutCast = new StringBuilder()
               .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(NEWLINE)
               .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(NEWLINE)
               .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(NEWLINE)
               .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(NEWLINE)
               .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
      }
      else {
         trackInfoTitle = item.title;
         shoutCast = "";
      }
      trackInfoShoutcast = shoutCast;
      // Artist, album and year are always emptied here, so onPrepareDialog hides those sections.
      // Only the description comes from the item.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Clears the pending task and item at once. Then, on the handler, it swaps the progress dialog
    * for DLG_TRACK_INFO with fresh text and the scroll reset to the top.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      metadataTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DLG_TRACK_INFO_PROGRESS);
               setTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               // This will display the dialog when the activity returns to the foreground.
               showingTrackInfo = true;
               showDialog(DLG_TRACK_INFO);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Reconciles each playlist item's cache record, in the background, with the files on disk and
    * with what the service plays. doInBackground dereferences the activity field, so that field
    * must be set before execute is called.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

      Audio545604 activity;

      @Override
      protected Boolean doInBackground(Void... voids) {
         boolean updated = false;
         if (activity.playlist != null && activity.audioCacheService != null) {
            // Cache entries count only while Wi-Fi is connected. Queued downloads start only when
            // NetworkState allows downloading.
            boolean cacheAllowed = NetworkState.isWifiConnected();
            boolean queueAllowed = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
               boolean onCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // Off the service's playlist, no item matches AudioItem.empty(), so no row is
               // treated as current.
               AudioItem currentItem = onCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item == null)
                     continue;
                  String uri = item.uri;
                  boolean current = item.isSameAs(currentItem);
                  if (activity.audioCacheService.isDownloaded(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                     // A cached entry whose file is missing, or any cached entry while off Wi-Fi,
                     // is marked as not in cache.
                     if (cacheItem.cached) {
                        if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                           // No cache file exists.
                           activity.audioCacheService.setInCache(uri, false);
                           updated = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        // A downloaded entry that is not yet marked as cached is marked cached if
                        // its file exists while on Wi-Fi; otherwise it is reset to NONE.
                        if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))
                           activity.audioCacheService.setInCache(uri, true);
                        else
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        updated = true;
                     }
                     CacheItem.CacheState state = cacheItem.state;
                     // Queued items start downloading when that is allowed. Otherwise, any row
                     // other than the playing one that is still marked PLAYING or STREAMING is set
                     // to STOPPED.
                     if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
                        // Start downloading queued items.
                        if (item.isCacheable() && !item.type.isLiveStream())
                           activity.audioCacheService.downloadFile(item.uri);
                     }
                     else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!onCurrentList || !current)) {
                        // Stop the active item from playing.
                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                        updated = true;
                     }
                  }
                  // Show the current item's playback state.
                  if (onCurrentList && current) {
                     // The playing row gets STREAMING, PLAYING or PAUSED from the service; a
                     // stopped service leaves it unchanged.
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming())
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                        else
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        updated = true;
                     } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        updated = true;
                     }
                  }
               }
            }
            else {
               // Without the service, only the cache flags are reconciled, and playback states are
               // left as they are.
               int count = activity.playlist.size();
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item == null)
                     continue;
                  String uri = item.uri;
                  if (activity.audioCacheService.isDownloaded(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                     if (cacheItem.cached) {
                        if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))
                           continue;
                        activity.audioCacheService.setInCache(uri, false);
                     }
                     else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           continue;
                        if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))
                           activity.audioCacheService.setInCache(uri, true);
                        else
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                     }
                     updated = true;
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }
         // true when any record changed, so that onPostExecute redraws the rows.
         return new Boolean(updated);
      }

      @Override
      protected void onPostExecute(Boolean isChanged) {
         // No redraw happens after cancellation or when nothing changed.
         if (!isCancelled() && isChanged && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected void onCancelled() {
      }
   }

   /**
    * True when no TelephonyManager is available or when the device reports a phone type other than
    * NONE. A device without a phone radio returns false, which hides the ringtone entry and blocks
    * setting a ringtone.
    */
   private boolean isMobileNetwork() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Soundboard";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio545604_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
      // -1 means no color, so the previous value is kept.
      if (backgroundColor != -1)
         toolbarColor = backgroundColor;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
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
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
         // On return from the write-settings screen, the permission is checked again. If granted,
         // the pending request moves on to the storage step; if not, it is dropped.
         if (canWriteSettings()) {
            // Retry the original request.
            if (pendingType != -1 && pendingIndex != -1)
               setRingtoneWithPermission(pendingType, pendingIndex);
         }
         else {
            // Didn't get permission. Invalidate request.
            pendingType = -1;
            pendingIndex = -1;
         }
      }
      // super runs for every result, including this one.
      super.onActivityResult(requestCode, resultCode, intent);
   }

   private boolean canWriteSettings() {
      boolean canWrite = false;
      // Settings.System.canWrite is available only from API 23 (M), hence the version check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }
      else {
         // Permission is always granted before API level 23.
         canWrite = true;
      }
      return canWrite;
   }
}
