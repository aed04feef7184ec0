/*
 * An activity that lists an audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, using play, pause, previous, next, seek, shuffle and repeat controls. The playlist
 * is either built at once from resource arrays or loaded and expanded in the background by
 * Audio629012_PlaylistManager. The manager hands its result over through a static setter and
 * getter and announces it with local broadcasts, which PlaylistManagerReceiver handles. The fields
 * playlist, audioService, autoPlayTrack and refreshPending decide what starts playing once both
 * the playlist and the service connection exist, whichever comes first. Setting a ringtone goes
 * through a write-settings check and a storage-permission check before SetRingtoneService is
 * started. Track details are fetched by background tasks behind a progress dialog and then shown
 * in a second dialog.
 */
package com.alneza.zik;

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

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter rows, so all user input arrives through onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio629012 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ItemContextListener {
   
   static private boolean enabled = true;
   
   /**
    * Static, so every instance of this activity shares one checker; isParentReachable asks it
    * about the "material" parent.
    */
   static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   
   /**
    * Lower-cases the literal "Audio" and appends a suffix, giving "audio_event" on every call; the
    * click and menu handlers call it alongside getActivityTitleForAnalytics.
    */
   static private String buildEventName() {
      String interfaceName = "Audio";
      return interfaceName.toLowerCase() + "_event";
   }

   /**
    * Delegates to the shared static ParentChecker with the fixed key "material", so the answer
    * depends on that checker's state rather than on this instance.
    */
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }
   
   /**
    * Reads the parent class names from the activity_000_classes string-array resource on each
    * call.
    */
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   /**
    * Fixed type label, the same "Audio" string that buildEventName lower-cases.
    */
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }
   
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio629012_activity_title);
   }
   
   protected boolean isDetailActivity() {
      return false;
   }
   
   protected boolean isToolbarEnabled() {
      return true;
   }
   
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   
   /**
    * -1 marks the accent colour as not yet resolved; onCreate replaces it with
    * ColorUtils.getAccentColor, and the share handlers pass it to ColorUtils.getLabel for their
    * fallback text.
    */
   int accentColor = -1;
   
   /**
    * Keys are RingtoneManager type constants (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4),
    * not the 1/2/3 request codes; setRingtone passes the RingtoneManager value, so an alarm
    * request arrives here as 4, and any other value throws.
    */
   private String getTypeLabel(int type) {
      switch (type) {
         case 1:
            return getString(R.string.ringtone);
         case 2:
            return getString(R.string.notification_sound);
         case 4:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
   }
   
   /**
    * Builds share text as title plus a parenthesised list of album, artist and year, joined by ",
    * " and skipping empty parts. For example, title "Song", album "A", no artist, year "1999"
    * gives "Song (A, 1999)". A remote item also gets its uri appended. The result is passed
    * through the listening_to format even for a null item, which then contributes empty text.
    */
   private String buildNowPlayingText(AudioItem item) {

      String nowPlayingText = "";

      // A null item skips all composition and leaves nowPlayingText empty for the format call
      // below.
      if (item != null) {

         String title = item.title;
         String album = item.album;
         String artist = item.artist;
         String year = item.year;

         // The parenthesised part is added only when a title exists; an untitled item falls to the
         // uri branch below and gets no album, artist or year.
         if (title != null && title.length() > 0) {

            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            // Album takes precedence: when an album is present, artist and year follow it;
            // otherwise artist then year; otherwise year alone. With all three present, "T"
            // becomes "T (Album, Artist, Year)".
            if (haveAlbum || haveArtist || haveYear) {
               title += " (";
               if (haveAlbum) {
                  title += album;
                  if (haveArtist) {
                     title += ", ";
                     title += artist;
                  }
                  if (haveYear) {
                     title += ", ";
                     title += year;
                  }
               } else if (haveArtist) {
                  title += artist;
                  if (haveYear) {
                     title += ", ";
                     title += year;
                  }
               }
               else if (haveYear) {
                  title += year;
               }
               title += ")";
            }

            // For remote items the uri is appended after one space, e.g. "T (Album) " followed by
            // the uri, so shared text carries the stream address.
            boolean haveStreamTitle = item.isRemote();
            if (haveStreamTitle) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.uri;
            }
            nowPlayingText = title;

         } else if (item.uri != null && item.uri.length() > 0) {

            // An item with no title but a uri is shared by its uri alone; with neither, the text
            // stays empty.
            nowPlayingText = item.uri;
         }
      }

      // The composed text is substituted into the listening_to string resource rather than
      // returned raw.
      return getString(R.string.listening_to, nowPlayingText);
   }

   /**
    * Request code (1 ringtone, 2 notification, 3 alarm) of a ringtone request waiting for a
    * permission result; -1 means none pending. It is used as the permission request code so
    * onRequestPermissionsResult can map the result back.
    */
   private int pendingPermissionType = -1;
   /**
    * Playlist index of the track waiting to be set as a sound while permissions are requested; -1
    * means none. It is reset together with pendingPermissionType on every denial, cancel or
    * completion.
    */
   private int pendingRingtoneType = -1;
   
   private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Order matters here. The controls are inflated and wired first, then the recycler and its
	 * layout manager are created, since refreshList and restoreListIndex need them. Saved state is
	 * restored before the playlist decision because that decision reads wasShowingTrackInfo and
	 * wasGettingTrackInfo. Finally the playlist is either requested or built.
	 */
	public void onCreate(Bundle savedInstanceState) {
	  
      super.onCreate(savedInstanceState);
      
      broadcastManager = LocalBroadcastManager.getInstance(this);
      
      setToolbarTitle(R.string.Audio629012_activity_title);

      // The controls layout is supplied through a ViewStub, so it is inflated before any control
      // lookups below; a missing stub simply leaves those lookups returning null.
      final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID lets the inflated root keep the id from its own layout instead of taking an id
         // from the stub.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }
      
      // Buttons are looked up lazily and null-checked because the controls layout may not contain
      // them; updatePlayPauseButtons repeats the same lookup later.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      
      // Previous, next, shuffle and repeat buttons are not kept in fields; onClick tells them
      // apart by view id.
      ImageButton prev = (ImageButton) findViewById(R.id.prev);
      if (prev != null) {
         prev.setOnClickListener(this);
      }
      
      ImageButton next = (ImageButton) findViewById(R.id.next);
      if (next != null) {
         next.setOnClickListener(this);
      }
      
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle); 
      if (indicator != null) {
         indicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      // The recycler is assumed to exist in audio_main; refreshList, playTrack and several
      // handlers call recycler.getAdapter() without a null check.
      recycler = (RecyclerView) findViewById(R.id.recycler);
      recycler.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);

      // Only resolved when still at the -1 sentinel.
      if (accentColor == -1) {
         accentColor = ColorUtils.getAccentColor(this);
      }

      boolean wasShowingTrackInfo = false;
      boolean wasGettingTrackInfo = false;

      // Keys here must match those written in onSaveInstanceState; a missing key yields null,
      // false or the given default of 0.
      if (savedInstanceState != null) {

         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         wasShowingTrackInfo = showingTrackInfo;

         // The key "LastBad7Html" is used as it stands on both the save and restore sides.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A non-null parcelable means a metadata fetch was in progress when state was saved; it
         // also forces an immediate playlist reload below.
         wasGettingTrackInfo = (trackInfoItem != null);
         
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         
         // Restores the title text before any service callback arrives; setTrackTitle also records
         // it back into statusText.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         // These three flags feed onCreateOptionsMenu and the branch below that runs when the
         // playlist manager is busy.
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // The AutoPlayTrack extra is read only on a fresh start; after recreation the request is
      // considered already handled. -1 means no track is requested.
      Intent startIntent = getIntent();
      if (startIntent != null && savedInstanceState == null) {
         autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
         startIntent.getBooleanExtra("fromNotification", false);
      }

      // Cleared on every creation; refreshList and onServiceConnected read it to decide whether to
      // start track 0.
      refreshPending = false;

      // If the manager is already loading or expanding, no new request is made and the activity
      // waits for its broadcast; otherwise it loads the saved playlist or builds one from
      // resources itself.
      if (!Audio629012_PlaylistManager.isLoadingOrExpanding(this)) {

         // Whether the playlist needs the manager is judged from the track types and files arrays
         // alone.
         playlistExpandable = Playlist.isExpandable(this
                    , R.array.Audio629012_track_types
                    , R.array.Audio629012_track_files);
         if (playlistExpandable) {
            // On a fresh start a day-old cached playlist is used; when the
            // track info was showing or being fetched, the playlist is
            // reloaded right away.
            boolean manualLoad = !wasShowingTrackInfo && !wasGettingTrackInfo;
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is computed in int and then widened to
            // long; 0 is passed when a reload should not use the cache.
            long maxCacheAge = manualLoad ? (24 * 60 * 60 * 1000) : 0;
            // Keeps the refresh action in the options menu, since this playlist can be expanded
            // again on demand.
            needRefreshAction = true;
            // The result comes back asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
            // PlaylistManagerReceiver; until then playlist stays null.
            loadPlaylist(maxCacheAge);
         } else {

            // Non-expandable playlists are built synchronously from the four parallel resource
            // arrays, so no manager round trip or refresh action is needed.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // Kept equal to the path used in expandPlaylist; changing one alone gives the two builds
            // different folders.
            builder.path = "Audio629012/playlist_1074933_794668_629012";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this
                      , R.array.Audio629012_track_files
                      , R.array.Audio629012_track_titles
                      , R.array.Audio629012_track_descriptions
                      , R.array.Audio629012_track_types);
            // Shuffle and repeat come from the saved preferences, with the defaults SEQUENTIAL and
            // OFF, so a rebuilt playlist keeps the user's last modes.
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            // The class name serves as playlist id; expandPlaylist sets the same id, so both
            // builds identify the same playlist.
            resourceBuilder.id = getClass().getName();
            playlist = resourceBuilder.build();

            // Installs the adapter at once; if the service is not yet bound, autoplay is handled
            // later in onServiceConnected.
            refreshList();
         }
      } else {

         // On a fresh start the flags are computed here; after recreation they already came from
         // the saved bundle.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this
                  , R.array.Audio629012_track_types
                  , R.array.Audio629012_track_files);
            needRefreshAction = playlistExpandable;
         }
         
         // Only an expansion shows the spinner; a plain load in progress does not.
         if (Audio629012_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }
      
      // Makes the hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      // The ad is loaded into contentAdLayout here, and onDelayedAdLoad repeats the same load.
      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadAd(this, adLayout);

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null ) {
         displayRotation = display.getRotation();
      }
      
      // -1 asks applyTheme to derive the colours from the toolbar theme; onToolbarSwatchReady
      // calls it again with a real colour later.
      applyTheme(-1);
   }
   
   /**
    * Ids for the legacy managed-dialog API: showDialog calls onCreateDialog once per id, then
    * onPrepareDialog before every display.
    */
   static private final int TRACK_INFO_DIALOG_ID = 2;
   static private final int GETTING_METADATA_DIALOG_ID = 3;

   /**
    * Creates the two managed dialogs. The track-info dialog keeps its inflated view in
    * trackInfoView so onPrepareDialog can fill it each time it is shown. The progress dialog
    * stands for a running metadata task and cancels that task when dismissed.
    */
   protected Dialog onCreateDialog(int id) {

      switch (id) {
         
         // Both OK and cancel clear showingTrackInfo, so the dialog is not flagged for reopening
         // in onSaveInstanceState afterwards.
         case TRACK_INFO_DIALOG_ID:

            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder =
                  new android.support.v7.app.AlertDialog.Builder(this);
            return builder
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialogInterface, int button) {
                        showingTrackInfo = false;
                     }
                  }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                     public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                     }
                  }).create();

         // Indeterminate because the tasks report no progress; it stays up until showTrackInfo
         // removes it or the user cancels it.
         case GETTING_METADATA_DIALOG_ID:

            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling stops the task, forgets the pending item and removes the dialog, so the
            // next request builds a fresh dialog with a new listener.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface arg0) {
                  if (metadataTask != null) {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     trackInfoItem = null;
                     removeDialog(GETTING_METADATA_DIALOG_ID);
                  }
               }
            });
            return dialog;
      }
      
      return super.onCreateDialog(id);
   }
   
   /**
    * View of the track-info dialog, found by id in onPrepareDialog and onSaveInstanceState; it is
    * null until that dialog has been created.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog, captured in onSaveInstanceState and re-applied after
    * layout in onPrepareDialog.
    */
   int trackInfoScrollY;
   
   /**
    * The trackInfo strings are the values shown by the info dialog; showTrackInfo fills them, the
    * instance bundle persists them, and an empty or null value hides its row.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   
   /**
    * Non-null while a metadata fetch is requested or running; cleared by showTrackInfo,
    * cancellation, I/O failure and onDestroy.
    */
   AudioItem trackInfoItem;
   /**
    * Declared volatile, so a value written on one thread is visible to reads on another;
    * isNewBadHtml compares uris against it.
    */
   volatile String lastBadHtml;
   
   /**
    * The running metadata task, cancelled with interruption when the progress dialog is cancelled
    * or the activity is destroyed.
    */
   TrackInfoTask metadataTask;
   
   /**
    * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
    * the scroll position. Once both a playlist and a bound service exist, it consumes any pending
    * autoplay request. For example, with autoPlayTrack 3 and the service stopped, track 3 starts;
    * if the service is playing this same playlist nothing starts, and autoPlayTrack resets to -1
    * in both cases.
    */
   private void refreshList() {
      if (recycler == null) {
         return;
      }
      // The adapter receives this activity three times, as context, row-click listener and
      // context-menu listener.
      if (recycler.getAdapter() == null) {
         PlaylistAdapter adapter =
               new PlaylistAdapter(this, this, this, playlist
                    , R.layout.audio_list_row_audio629012);
         recycler.setAdapter(adapter);
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      // Runs after each playlist swap, so the list returns to the row saved by saveListState.
      restoreListIndex();
      
      // Without a bound service, autoPlayTrack and refreshPending stay set, and onServiceConnected
      // acts on them instead.
      if (playlist != null && audioService != null) {
         // A requested track wins over refreshPending; a paused service on this same playlist is
         // left paused rather than restarted.
         if (autoPlayTrack >= 0) {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            // Switch to the "AutoPlayTrack" item if the service is stopped,
            // or if it is paused on another playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if (refreshPending) {
            // Same rule as above, but starts the first track.
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            // Switch to the first track if the service is stopped,
            // or if it is paused on another playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
               playTrack(0);
            }
         }
         // Cleared only when both the playlist and the service were present, so an unsatisfied
         // request survives until the service connects.
         refreshPending = false;
      }
   }
   
   /**
    * Holds the REPEAT_MODE and PLAYLIST_MODE keys under a fixed file name; the list position uses
    * getPreferences, which is a separate per-activity file.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences(
            "com.alneza.zik.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Resolves the repeat mode in order: saved preference, current playlist, service, then OFF.
    * Because loadRepeatPref falls back to OFF when nothing is stored, the later fallbacks are
    * reached only if getPrefs returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode pref = loadRepeatPref();
      // A stored name that matches no enum constant makes valueOf in loadRepeatPref throw before
      // this check is reached.
      if (pref != null) {
         return pref;
      } else {
         if (playlist != null) {
            return playlist.repeatMode;
         } else if (audioService != null) {
            return audioService.getRepeatMode();
         } else {
            return Playlist.RepeatMode.OFF;
         }
      }
   }

   /**
    * Same resolution order as getRepeatMode, ending at SEQUENTIAL; a saved preference, or its
    * SEQUENTIAL default, takes precedence over the playlist's own mode.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode pref = loadShufflePref();
      if (pref != null) {
         return pref;
      } else {
         if (playlist != null) {
            return playlist.shuffleMode;
         } else if (audioService != null) {
            return audioService.getShuffleMode();
         } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
   }

   /**
    * The manager is given the playlist through its static setter before the service starts,
    * because the intent carries only the action and file name; calling these in the other order
    * could save a stale playlist.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.alneza.zik.Audio629012.PlaylistManager.action.SAVE", null, this,
            Audio629012_PlaylistManager.class);
      intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629012_playlist.json");
      // Static hand-off shared with the load and expand paths, which read their result back
      // through getCurrentPlaylist.
      Audio629012_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Returns null only if getPrefs does; otherwise returns the stored mode or OFF. Enum.valueOf
    * throws IllegalArgumentException for an unknown stored name.
    */
   private Playlist.RepeatMode loadRepeatPref() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String modeName = prefs.getString("REPEAT_MODE"
               , Playlist.RepeatMode.OFF.name());
         // The stored value is the enum constant's name, as written by setRepeatMode.
         repeatMode = Playlist.RepeatMode.valueOf(modeName);
      }
      return repeatMode;
   }

   /**
    * Mirrors loadRepeatPref with the PLAYLIST_MODE key and a SEQUENTIAL default.
    */
   private Playlist.ShuffleMode loadShufflePref() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String modeName = prefs.getString("PLAYLIST_MODE"
               , Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
      }
      return shuffleMode;
   }

   /**
    * Applies the mode to the service and the local playlist, redraws the indicator, persists it,
    * and shows the message when one is given. The menu handlers pass null, so they change the mode
    * without a toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      // commit writes synchronously, so the next getRepeatMode call reads the new value.
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor prefsEdit = prefs.edit();
         if (prefsEdit != null) {
            prefsEdit.putString("REPEAT_MODE", repeatMode.name());
            prefsEdit.commit();
         }
      }
      // A null or empty message suppresses the toast; the indicator button passes a confirmation
      // string.
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * OFF is drawn in the dimmer secondaryColor, while ONE_TRACK and ALL_TRACKS use primaryColor
    * with different icons. Unknown modes fall back to the OFF look.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         Resources resources = getResources();
         // The second setColorFilter in the ALL_TRACKS branch replaces the first, so the tint that
         // stays is primaryColor.
         switch (repeatMode) {
            case OFF:
               indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Updates the mode on the local playlist and on the service's playlist, reshuffling as needed,
    * then redraws, persists and optionally toasts. Choosing SEQUENTIAL only changes the mode field
    * here; no reordering is done by this method.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         // The local playlist is reshuffled on every switch to SHUFFLE, including when it is
         // already shuffled.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist currentPlaylist = null;
      if (audioService != null) {
         currentPlaylist = audioService.getPlaylist();
      }
      // The service's playlist is handled separately because it may be a different object from the
      // local one.
      if (currentPlaylist != null) {
         currentPlaylist.shuffleMode = shuffleMode;
         // Reshuffles the service's list only if its order differs from the local list, so two
         // lists already in the same order are not shuffled a second time.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
               && (playlist == null
               || !currentPlaylist.hasSameOrder(playlist))) {
            currentPlaylist.shuffle();
         }
      }
      // Preferences are written after the playlists change, so getShuffleMode returns the new mode
      // at once.
      updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor prefsEdit = prefs.edit();
         if (prefsEdit != null) {
            prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
            prefsEdit.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * SEQUENTIAL resets the shuffle icon to the secondary colour; SHUFFLE only recolours whatever
    * drawable is already on the button.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         Resources resources = getResources();
         switch (shuffleMode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Ticks the radio item matching the current modes each time the menu opens. Any shuffle mode
    * other than SEQUENTIAL maps to "on"; the repeat switch covers OFF, ONE_TRACK and ALL_TRACKS,
    * and keeps repeat_mode_off for anything else.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Update shuffle and repeat mode sub-menu items.
      MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
      if (shuffle != null) {
         SubMenu shuffleMenu = shuffle.getSubMenu();
         if (shuffleMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int swapId= (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on);
            MenuItem itemToCheck = shuffleMenu.findItem(swapId);
            if (itemToCheck != null) {
               itemToCheck.setChecked(true);
            }
         }
      }
      MenuItem repeat = menu.findItem(R.id.repeat_mode);
      if (repeat != null) {
         SubMenu repeatMenu = repeat.getSubMenu();
         if (repeatMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int swapId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case OFF:
                  swapId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  swapId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  swapId = R.id.repeat_mode_all;
                  break;
            }
            MenuItem itemToCheck = repeatMenu.findItem(swapId);
            if (itemToCheck != null) {
               itemToCheck.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
    * bar is looked up again on every call because onStop nulls it. When this playlist is the
    * service's, it reads duration and position and starts the one-second progress loop if playing;
    * otherwise it resets everything to the idle "0:00" and no_track state.
    */
   private void updatePlaybackUi() {
      
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         // isCurrentPlaying is true when the service's playlist is the same as this one, whether
         // or not audio is actually running.
         if (audioService != null && isCurrentPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               int max = audioService.getDuration();
               seekBar.setMax(max);
               // The title is replaced only when nothing meaningful is shown, so a title set by a
               // broadcast is not overwritten.
               boolean needTitle = (titleView == null
                     || statusText == null
                     || statusText.equals(getString(R.string.no_track)));
               if (needTitle) {
                  String title = audioService.getNowPlayingText();
                  setTrackTitle(title);
               }
               int current = audioService.getCurrentPosition();
               String currentTime;
               // -1 marks an unknown position, which is shown as 0 and "0:00" instead of being
               // formatted.
               if (current != -1) {
                  seekBar.setProgress(current);
                  currentTime = TimeFormat.format(current);
               } else {
                  seekBar.setProgress(0);
                  currentTime = "0:00";
               }
               setCurrentTimeText(currentTime);
               int total = audioService.getDuration();
               String totalTime;
               if (total != -1) {
                  totalTime = TimeFormat.format(total);
               } else {
                  totalTime = "0:00";
               }
               setTotalTimeText(totalTime);
               
               // Each call that sees playback running posts another progressUpdater, which then
               // re-posts itself every 1000 ms while the service keeps playing.
               boolean isPlaying = audioService.isPlaying();
               if (isPlaying) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            // fromUser separates drags from the programmatic setProgress calls made by the
            // updater; only a drag seeks, and only while this playlist is the service's.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              public void onProgressChanged(SeekBar from, int progress, boolean fromUser) {
                 if (fromUser && audioService != null) {
                    if (isCurrentPlaying()) {
                       audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                 }
              }
              public void onStartTrackingTouch(SeekBar from) {
              }
              public void onStopTrackingTouch(SeekBar from) {
              }
           });
            // Play/pause visibility follows the live playing flag, and updatePlayPauseButtons
            // checks isCurrentPlaying again.
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
         } else {
            // Idle branch: also stops the pause blink and redraws rows so no row keeps a playing
            // marker.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Derives the primary colour from the given value, or from the toolbar theme when color is -1,
    * then tints the transport controls and times with it. Shuffle and repeat indicators get the
    * dimmer secondary colour; the update indicator methods later recolour active modes with
    * primaryColor.
    */
   private void applyTheme(int color) {
      
      // With -1 and no toolbar_theme attribute (resource id 0), primaryColor keeps its previous
      // value, which at first is the field default.
      if (color == -1) {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            primaryColor = color;
         }
      } else {
         primaryColor = color;
      }
      
      // The secondary colour equals the primary unless a toolbar theme exists to derive an
      // inactive shade from.
      secondaryColor = primaryColor;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         int lighterColor = ThemeUtils.getInactiveColor(
               ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
         secondaryColor = lighterColor;
      }

      // Each view is optional in the layout, so every tint is null-checked.
      ImageView playImage = (ImageView) findViewById(R.id.play);
      if (playImage != null) {
         playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseImage = (ImageView) findViewById(R.id.pause);
      if (pauseImage != null) {
         pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(primaryColor);
      }

      TextView timeCurrent = (TextView) findViewById(R.id.time_current);
      if (timeCurrent != null) {
         timeCurrent.setTextColor(primaryColor);
      }
      
      ImageView prevImage = (ImageView) findViewById(R.id.prev);
      if (prevImage != null) {
         prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextImage = (ImageView) findViewById(R.id.next);
      if (nextImage != null) {
         nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      
      // Uses the inactive colour here; updateShuffleIndicator and updateRepeatIndicator switch an
      // active mode to primaryColor when they run.
      ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView timeTotal = (TextView) findViewById(R.id.time_total);
      if (timeTotal != null) {
         timeTotal.setTextColor(primaryColor);
      }
   }
   
   /**
    * Initial tint for the controls, used until applyTheme resolves a colour from the theme or from
    * the toolbar swatch.
    */
   private int primaryColor = 0xdfffffff;
   private int secondaryColor = 0xdfffffff;
   
   
   /**
    * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
    * does not clear it, so many callers guard with their own null checks.
    */
   private AudioService audioService;
   /**
    * True between onServiceConnected and unbind or disconnect; onStop unbinds only when it is set.
    */
   private boolean serviceBound = false;
   /**
    * Blocks a second bindService call while a bind is in progress; onStart and playTrack set it,
    * onStop clears it.
    */
   private boolean bindRequested = false;
   
   /**
    * The playlist shown in the list. It may be replaced by the manager's result or by the
    * service's copy when both are the same playlist.
    */
   private Playlist playlist;
   protected RecyclerView recycler;
   protected LinearLayoutManager layoutManager;
   
   /**
    * The three receivers are registered in onStart and unregistered and nulled in onStop, so they
    * only receive broadcasts while the activity is started.
    */
   private AudioServiceReceiver serviceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   
   /**
    * Local (in-process) broadcasts, obtained in onCreate before any receiver is registered.
    */
   private LocalBroadcastManager broadcastManager;
   
   /**
    * Request to start track 0 once a playlist and a service are both available; consumed by
    * refreshList or onServiceConnected.
    */
   private boolean refreshPending;

   /**
    * Turns player broadcasts into UI updates, but only while the service is playing this
    * activity's playlist; broadcasts about another playlist return early.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();
         // Position, title and error broadcasts about a different playlist are dropped here too,
         // not just state changes.
         boolean currentlyPlaying = isCurrentPlaying();
         if (!currentlyPlaying) {
            return;
         }
         
         if ("com.alneza.zik.broadcast.STATE_CHANGED".equals(action)) {
            
            String stateString = intent.getStringExtra("com.alneza.zik.extra.STATE");
            intent.getIntExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
            // The state extra must be the exact name of a PlaybackState constant; valueOf throws
            // for null or unknown names.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

            switch (state) {
               case Preparing:
                  if (audioService != null) {
                     String title = audioService.getNowPlayingText();
                     setTrackTitle(title);
                  }
                  // Preparing shows the pause button at once and resets the position, before any
                  // audio is heard.
                  updatePlayPauseButtons(true);
                  resetBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  // The seek bar may have been nulled by onStop, so it is looked up again before
                  // it is reset.
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  resetBlink();
                  // On stop, a real title is cleared to an empty string, while an existing
                  // no_track label is left as it is.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  resetBlink();
                  break;
               // Paused starts the blink on the current-time view; Preparing, Stopped and Playing
               // call resetBlink to end it.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;
            }
            
            // Update play/pause state or other indicators of a playing track.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            
         } else if ("com.alneza.zik.broadcast.POSITION_CHANGED".equals(action)) {
   
            // Position updates are ignored while the seek bar is not cached; the extra defaults to
            // 0.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.alneza.zik.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               String time = TimeFormat.format(position);
               setCurrentTimeText(time);
            }
   
         } else if ("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Empty or missing text becomes the no_track label. Non-empty text is blanked when the
            // service is stopped and a real title is showing, which matches the Stopped branch
            // above.
            String nowPlayingText = intent.getStringExtra("com.alneza.zik.extra.NOW_PLAYING_TEXT");
            if (nowPlayingText != null && nowPlayingText.length() != 0) {
               if (audioService != null
                     && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            } else {
               nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.alneza.zik.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.alneza.zik.broadcast.ERROR".equals(action)) {
            // A non-null error message is shown in the title line and replaces the current title.
            String errorMessage = intent.getStringExtra("com.alneza.zik.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {

      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();
         if ("com.alneza.zik.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.alneza.zik.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Applies playlist-manager results. LOADED installs the saved playlist and saves it again.
    * NOT_LOADED starts an expansion. EXPANDED installs the freshly built playlist and stops the
    * spinner. An ERROR carrying ERROR_EXPANDING only stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();
         // In both the LOADED and EXPANDED branches, the user's repeat and shuffle modes are read
         // before the playlist field changes, so they come from preferences or from the previous
         // playlist, not from the new one.
         if ("com.alneza.zik.Audio629012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            
            // Evaluated against the previous playlist before it is replaced; true also when the
            // service holds no playlist at all.
            boolean currentIsPlaying =
                  audioService != null
                  && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist));
            
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            
            // The loaded playlist comes from the manager's static holder, not from the broadcast
            // intent.
            Playlist newPlaylist = Audio629012_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               
               // Moves the service's current index onto the new playlist object before the list is
               // redrawn.
               syncServicePlaylist(playlist);
               
               refreshList();
               
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // Writes the just-loaded playlist back through the manager.
               savePlaylist();
               
               // Pushes the new playlist into the service again and resets its start position.
               if (currentIsPlaying) {
                  // Always refresh the playlist in the service.
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               // Refreshes the controls against the new playlist, then restarts the pause blink if
               // the service is paused on it.
               updatePlaybackUi();
               
               if (audioService != null) {
                  boolean isCurrentPlaying = isCurrentPlaying();
                  if (isCurrentPlaying && audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
         } else if ("com.alneza.zik.Audio629012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A playlist that could not be loaded, missing or older than the allowed age, is
            // rebuilt by expanding from resources.
            expandPlaylist();
         } else if ("com.alneza.zik.Audio629012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            
            // Same steps as PLAYLIST_LOADED without savePlaylist, since expandPlaylist already
            // asked the manager to save after expanding.
            boolean currentIsPlaying =
                  audioService != null
                  && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist));
            
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist newPlaylist = Audio629012_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               
               // Keeps the service's current track selected in the new playlist object.
               syncServicePlaylist(playlist);
               
               refreshList();
               
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               
               if (currentIsPlaying) {
                  // Always refresh the playlist in the service.
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // Runs even when no playlist was delivered, so the spinner does not stay up.
            stopRefreshSpinner();
         } else if ("com.alneza.zik.Audio629012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.alneza.zik.Audio629012.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has a
            // handler.
            String statusString = intent.getStringExtra("com.alneza.zik.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;
               }
            }
         }
      }
   }

   /**
    * Hands newPlaylist to the service while keeping its current track. When the service already
    * holds a different object for the same playlist, the index is carried across, and the item is
    * looked up again if that index no longer points at the playing track. A service playlist from
    * another source makes it return early without touching the service.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         
         // With no playlist in the service, index matching and state copying are skipped and
         // newPlaylist is set straight away.
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkState();
            // Compares against the field playlist; callers pass that same field, so an equal
            // service copy skips index matching.
            if (!servicePlaylist.equals(playlist)) {
               // Different playlists return here, leaving the service on its own list.
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // Same source, different version: keep the current track selected.
               int index = servicePlaylist.getCurrentIndex();
               // Trace: the service is at index 2 and its item 2 is the playing item, so index
               // stays 2 and is applied to the new list. If item 2 is not the playing item, the
               // playing item is searched in the new list by item and then by uri.
               if (index == -1
                     || !AudioItem.areSame(servicePlaylist.getItem(index)
                           , audioService.getCurrentItem()) ) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     // -1 from both lookups leaves index invalid, so the current index below is
                     // not changed.
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else { // current track is not in playlist
                     index = -1;
                  }
               }
               // Guards against an index that is past the end of the new playlist.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // Copies the player state so the adapter can mark the playing row of the new object.
            newPlaylist.playerState = audioService.getState();
         }
         // Always refresh the playlist in the service.
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Starts a background rebuild of the playlist. A seed playlist with path, modes and id goes
    * into the manager's static holder, and the resource-array ids travel as extras. The manager
    * answers with PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
    */
   private void expandPlaylist() {

      Intent intent = new Intent("com.alneza.zik.Audio629012.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio629012_PlaylistManager.class);
      // The path and id match those of the resource builder in onCreate, so both builds resolve
      // the same folder and compare as the same playlist.
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Audio629012/playlist_1074933_794668_629012";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      // Set before the service starts, because the manager reads the seed from its static holder.
      Audio629012_PlaylistManager.setCurrentPlaylist(builder.build());
      // Resource ids, not contents, are sent; the manager reads the arrays itself.
      intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629012_track_files);
      intent.putExtra("com.alneza.zik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629012_track_titles);
      intent.putExtra("com.alneza.zik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio629012_track_descriptions);
      intent.putExtra("com.alneza.zik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629012_track_types);
      intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629012_playlist.json");
      // Asks the manager to save after expanding, which is why PLAYLIST_EXPANDED does not call
      // savePlaylist.
      intent.putExtra("com.alneza.zik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      
      // If the menu does not exist yet, this defers the spinner via startProgressWhenReady.
      startRefreshSpinner();
   }

   // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
   private void handleRingtoneRequest(int ringtoneType, int trackNumber) {
      // Records the request before any permission prompt, so onRequestPermissionsResult and the
      // rationale dialog can finish it. ringtoneType doubles as the permission request code, so
      // results come back as 1, 2 or 3.
      pendingPermissionType = ringtoneType;
      pendingRingtoneType = trackNumber;
      
      int permissionCheck =
         ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // Storage permission is already granted, so the request code maps straight to its
      // RingtoneManager type and the pending request is cleared at once.
      if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
         
         switch (ringtoneType) {
            case 1:
               setRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingPermissionType = -1;
         pendingRingtoneType = -1;
      } else {
         
         // true when the user has declined before, in which case the app explains itself first;
         // otherwise the system prompt is shown directly.
         boolean shouldDoFileSave =
            ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE);
         if (shouldDoFileSave) {
            
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              // The pending type, still 1, 2 or 3 at this point, is the request
                              // code, so onRequestPermissionsResult can tell the sound type.
                              ActivityCompat.requestPermissions(Audio629012.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              // showConfirmDialog sends both buttons to this listener; anything
                              // but OK drops the pending request.
                              pendingPermissionType = -1;
                              pendingRingtoneType = -1;
                              break;
                        }
                     }
                  }, new DialogInterface.OnCancelListener() {
                     public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                     }
                  });
         } else {
            // Direct prompt; the result arrives in onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this,
               new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
               ringtoneType);
         }
      }
   }

   /**
    * First stage for API 23+ without WRITE_SETTINGS: records the request and, on OK, opens the
    * system settings screen. onActivityResult then checks again and continues with
    * handleRingtoneRequest, which handles the storage permission.
    */
   private void requestWriteSettingsPermission(int ringtoneType, int trackNumber) {
      pendingPermissionType = ringtoneType;
      pendingRingtoneType = trackNumber;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // WRITE_SETTINGS can't be granted through requestPermissions, so the
                        // system manage-settings screen is opened instead.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri must match the app's package name for the settings
                        // screen to open on this app.
                        intent.setData(Uri.parse("package:com.alneza.zik"));
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingRingtoneType = -1;
               }
            });
   }

   /**
    * Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types, and passes any
    * other code to super. Android delivers empty result arrays when the request is interrupted,
    * hence the length checks.
    */
   @Override
   public void onRequestPermissionsResult(int permsRequestCode, String[] permissions,
         int[] grantResults) {
      switch (permsRequestCode) {

         // A denial does nothing further; the pending request is cleared below anyway.
         case 1: {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case 2: {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case 3: {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         
         default: {
            super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
            break;
         }
      }

      // Cleared after every result, granted or not, including codes handled by super.
      pendingPermissionType = -1;
      pendingRingtoneType = -1;
   }

   /**
    * Expands the refresh action view when the menu exists; otherwise it records the request for
    * onCreateOptionsMenu.
    */
   private void startRefreshSpinner() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      } else {
         // onCreateOptionsMenu reads this flag and calls back here once refreshItem exists.
         startProgressWhenReady = true;
      }
   }
   
   /**
    * Also clears the deferred flag, so a menu created later doesn't start a spinner for a finished
    * expansion.
    */
   private void stopRefreshSpinner() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Only MEDIA_MOUNTED counts, so read-only media is rejected too.
    */
   private static boolean isExternalStorageMounted() {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }
   
   /**
    * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
    * valid, that the item is not a live stream, and that a ringtone needs telephony. Each failure
    * shows a toast and returns. On success, SetRingtoneService gets the item, the playlist folder
    * and the RingtoneManager type.
    */
   private void setRingtone(int number, int ringtoneType) {

      // The label uses the RingtoneManager type, which getTypeLabel maps from 1, 2 or 4.
      if (!isExternalStorageMounted()) {
         String message = getString(R.string.unable_to_set_no_external_storage,
               getTypeLabel(ringtoneType));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         return;
      }
      
      AudioItem item = null;
      // A missing playlist and a bad index give different messages: the index case leaves item
      // null and reports it below.
      if (playlist != null) {
         if (playlist.isValidIndex(number)) {
            item = playlist.getItem(number);
         }
      } else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      
      // Also covers an index that is valid but holds no item.
      if (item == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }
      
      // Live streams have no finite file to install as a sound.
      if (item.type.isLiveStream()) {
         String message = getString(R.string.unable_to_set_live_stream,
               getTypeLabel(ringtoneType));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         return;
      }
      
      // Ringtones need a phone radio; notification and alarm sounds are allowed without one.
      if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }
      
      // The folder is passed alongside the item so the service can resolve its file; playlist is
      // non-null here.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.alneza.zik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.alneza.zik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
   }

   /**
    * Defaults to true when no TelephonyManager is available; it is false only when the device
    * reports PHONE_TYPE_NONE.
    */
   private boolean isPhoneCapable() {
      
      boolean isPhone = true;

      TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telephony != null) {
         int phoneType = telephony.getPhoneType();
         // Any other phone type, such as GSM or CDMA, counts as phone-capable.
         if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
         } else {
            isPhone = true;
         }
      }
      
      return isPhone;
   }
   
   /**
    * Reloads the ad into the same layout used in onCreate after the base class's delayed load.
    */
   public void onDelayedAdLoad() {
      
      super.onDelayedAdLoad();

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadAd(this, adLayout);
   }
   
   /**
    * Stops the pause blink and forces the time text visible, so a stop in mid-blink doesn't leave
    * it hidden.
    */
   private void resetBlink() {
      if (blinker != null) {
         if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Next visibility the blink callback applies; it flips on each tick.
    */
   private boolean titleBlinkVisible = false;
   
   /**
    * Each tick alternates the current-time view between visible and invisible, giving the
    * paused-state blink; it does nothing while that view is not cached.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      public void run() {
         if (currentTimeView != null) {
            if (titleBlinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });
   
   /**
    * Records the text in statusText even when the view is missing, since statusText is saved in
    * the bundle and compared against no_track elsewhere.
    */
   private void setTrackTitle(String title) {
      // statusText is saved with the instance state and restored into the title view in onCreate.
      statusText = title;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   /**
    * Last title text, compared with the no_track string to decide whether a real title is showing.
    */
   private String statusText;
   
   /**
    * Refresh menu item, null when the menu is not built yet or needRefreshAction removed it.
    */
   private MenuItem refreshItem;
   
   /**
    * Pending spinner request, made before the menu existed; saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps its refresh item; true for expandable playlists.
    */
   private boolean needRefreshAction;
   
   /**
    * Cached title view; nulled in onStop and playTrack so the next setTrackTitle looks it up
    * again.
    */
   private TextView titleView;
   
   /**
    * Lazily finds and caches the current-time view; the blink callbacks use the same cached field.
    */
   private void setCurrentTimeText(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private TextView currentTimeView;
   
   private void setTotalTimeText(String time) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   private TextView totalTimeView;
   
   /**
    * One reused Toast, so rapid shuffle or repeat toggles replace the text instead of queueing
    * toasts.
    */
   private Toast toast = null;
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            // Created with empty text and filled by setText before every show.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }
   
   /**
    * Builds a one-off OK/Cancel dialog. r1 receives both button clicks and tells them apart by the
    * which argument; r2 receives back-button or outside-touch cancellation.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener r1,
                                  DialogInterface.OnCancelListener r2) {
      android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);
      // The negative button uses r1 as well, so r1 must handle BUTTON_NEGATIVE itself.
      builder.setMessage(message)
             .setPositiveButton(android.R.string.ok, r1)
             .setNegativeButton(android.R.string.cancel, r1)
             .setOnCancelListener(r2)
             .create().show();
   }

   /**
    * True when the playlist is managed by the playlist manager; it enables saving in onStop,
    * reloading in onRestart and the refresh action.
    */
   private boolean playlistExpandable;
   
   private boolean retainingConfig;
   
   /**
    * Asks the manager to read the saved playlist file, passing the maximum acceptable age in
    * milliseconds; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxCacheAge) {
      Intent intent = new Intent("com.alneza.zik.Audio629012.PlaylistManager.action.LOAD", null, this,
            Audio629012_PlaylistManager.class);
      intent.putExtra("com.alneza.zik.PlaylistManager.extra.FILENAME", "Audio629012_playlist.json");
      // 0 from onCreate when a reload must not use the cache, or 86,400,000 for a day.
      intent.putExtra("com.alneza.zik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
      startService(intent);
   }
   
   public void onBackPressed() {
      super.onBackPressed();
   }
   
   private int displayRotation = -1;

   /**
    * Saves the list position and current track whenever the activity leaves the foreground.
    */
   public void onPause() {
      super.onPause();
      
      saveListState();
      retainingConfig = false;
   }

   public void onResume() {
      super.onResume();
   }

   /**
    * Marks a configuration-change restart in progress; onPause clears the mark.
    */
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   /**
    * Cancels any metadata task and drops the service reference before super runs, so late
    * callbacks find no task or service; the blinker is stopped so it doesn't tick after
    * destruction.
    */
   public void onDestroy() {
      
      if (metadataTask != null) {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      // Cleared after the cancel, so onSaveInstanceState no longer records a fetch in progress.
      trackInfoItem = null;

      audioService = null;
      
      blinker.stop();
      super.onDestroy();
   }

   /**
    * Stores the first fully visible row plus the player state and current index in per-activity
    * preferences; restoreListIndex scrolls back to that row.
    */
   private void saveListState() {
      if (layoutManager != null) {
         // NO_POSITION (-1), for example with an empty list or no fully visible row, is stored as
         // 0.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
               edit.putInt("listIndex", index);
               if (playlist != null) {
                  // Stored only when a playlist exists; the player state is saved by its enum
                  // name.
                  edit.putString("playerState", playlist.playerState.name());
                  edit.putInt("currentTrack", playlist.getCurrentIndex());
               }
               edit.commit();
            }
         }
      }
   }

   /**
    * Scrolls to the saved row, or to row 0 when none was saved.
    */
   private void restoreListIndex() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * For managed playlists, re-syncs with the manager's saved status when the activity returns
    * from stopped. EXPANDED triggers another expansion, SAVED reloads with a one-day cache limit,
    * and any other status does nothing.
    */
   protected void onRestart() {
      super.onRestart();

      // Resource-built playlists skip this, since they can't change.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio629012_PlaylistManager.readStatus(this);
         // The status is read from storage by the manager's readStatus.
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            // 86,400,000 ms, the same one-day limit used on a fresh start.
            long maxCacheAge = 24 * 60 * 60 * 1000;
            loadPlaylist(maxCacheAge);
         }
      }
   }

   protected void onUserLeaveHint() {
   }
   
   /**
    * A swatch of -1 means none was extracted, and the controls background is left alone. The
    * accent argument hides the field of the same name and goes straight to applyTheme, where -1
    * again means use the theme.
    */
   protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
      // The controls root is found by the music_controls id kept through the ViewStub setup in
      // onCreate.
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
         LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(toolbarColor);
         }
      }
      // Re-tints all controls with the swatch's accent colour.
      applyTheme(accentColor);
   }
   
   private int toolbarColor;
   
	protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Inflates the menu, then keeps share as an always-visible action or removes it. The refresh
    * item is kept only for expandable playlists, and a spinner requested before the menu existed
    * starts now.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      
      // The nested null check repeats the outer one; both set the same show-as-action flag.
      if (shareMenuVisible) {
         MenuItem share = menu.findItem(R.id.share);
         if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null) {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // refreshItem is kept here so startRefreshSpinner and stopRefreshSpinner can expand and
      // collapse its action view.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         // Consumes a deferred spinner request from startRefreshSpinner or from the saved instance
         // state.
         if (startProgressWhenReady) {
            startRefreshSpinner();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Calls the base class's three-argument overload, which finishes building the menu.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   
   private boolean shareMenuEnabled = true;
   private boolean shareMenuVisible = true;

   /**
    * Items that act report true; repeat items report false when there is no playlist, and the
    * shuffle items report false after acting. Unhandled items reach super.onOptionsItemSelected.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      Playlist.ShuffleMode shuffleMode = null;
      Playlist.RepeatMode repeatMode = null;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            // Only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.refresh:
            // Saves the scroll position before expanding, so restoreListIndex can return to it
            // after the new playlist arrives.
            saveListState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.repeat_mode_all:
            // Repeat changes need a playlist; without one the item is left to super.
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
            } else {
               handled = false;
            }
            break;
         case R.id.share: {
            String nowPlayingText = "";
            // Prefers the service's now-playing title. For example, title "Song" on a remote item
            // becomes the listening_to text for "Song", then a space and the item's uri.
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  nowPlayingText = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               // A remote item with no usable title is shared as its uri alone.
               if (currentItem != null && currentItem.isRemote()) {
                  if (nowPlayingText.length() > 0) {
                     nowPlayingText += " ";
                  }
                  nowPlayingText += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               // Without a service track, the playlist's current item is formatted by
               // buildNowPlayingText.
               AudioItem currentItem = playlist.getCurrentItem();
               nowPlayingText = buildNowPlayingText(currentItem);
            }
            // Last fallback: the ColorUtils label for the accent colour, passed through the same
            // listening_to format.
            if (nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
            }
            // A plain-text ACTION_SEND, handled by whatever share targets the system offers.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            break;
         }
         // Changes the mode, but reports the item as unhandled so super also sees it.
         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
         // Stopping goes through startService with the service's stop action, not through a direct
         // method call.
         case R.id.stop:
            if (audioService != null) {
               Intent svc = new Intent(audioService.getStopAction()
                     , null, this, audioService.getClass());
               startService(svc);
            }
            break;
         default:
            handled = false;
            break;
      }
      
      return handled || super.onOptionsItemSelected(item);
   }
   
   /**
    * Binds to AudioService once and registers the three local receivers. updatePlaybackUi runs
    * before the bind completes, so it shows the idle state until onServiceConnected redraws.
    */
   public void onStart() {

      super.onStart();

      // Reads the stored player type into streamType on every start.
      streamType = PodcastPreferences.getPlayerType(this);

      // bindRequested prevents a second bindService while the first is still connecting.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("com.alneza.zik.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if needed; playback continues independently only
         // for requests sent with startService.
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      
      // Receivers are created only when null; onStop unregisters and nulls them, so each start
      // registers one fresh set.
      if (serviceReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("com.alneza.zik.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.alneza.zik.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.alneza.zik.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.alneza.zik.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.alneza.zik.broadcast.ERROR");
         // LocalBroadcastManager matches categories like system filters, so the senders' intents
         // must carry DEFAULT or no category.
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         serviceReceiver = new AudioServiceReceiver();
         if (serviceReceiver != null) {
            broadcastManager.registerReceiver(serviceReceiver, audioFilter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.alneza.zik.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.alneza.zik.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter(
               "com.alneza.zik.Audio629012.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.alneza.zik.Audio629012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.alneza.zik.Audio629012.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.alneza.zik.Audio629012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.alneza.zik.Audio629012.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
         }
      }
      
      // Shows the state known at start time; the service connection calls this again once bound.
      updatePlaybackUi();

   }

   /**
    * On connect it takes the service from the binder and refreshes the controls. It then
    * reconciles playlists: it adopts the service's copy when both are the same playlist, or pushes
    * its own when the service has none. Last it runs any pending autoplay.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      // Called when we've bound to the service and can interact with it through
      // an interface.
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The service is reached through the binder's serviceRef, which returns the AudioService
         // instance.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         updatePlaybackUi();
         if (audioService != null && isCurrentPlaying()
               && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // Adopting the service's copy keeps its current index and playing state; the
               // adapter is switched to the same object.
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  // Use the latest playlist from the service to preserve playback state.
                  playlist = servicePlaylist;
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // Empty or missing service playlist: the local one is handed over with auto-resume
               // off, so nothing starts playing unless requested below.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }
            // A requested track is played here even if refreshList was unable to act, because the
            // service was not bound then.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               refreshPending = false;
            } else if (refreshPending) {
               // Starts track 0 for a pending refresh request and then clears the request.
               playTrack(0);
               refreshPending = false;
            }
         }
         // Indicators are redrawn after the playlist choice, since getShuffleMode and
         // getRepeatMode fall back to the playlist or the service when no preference is available.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      // Only the bound flag is cleared; audioService keeps its reference and the other flags stay
      // as they were.
      public void onServiceDisconnected(ComponentName arg0) {
         serviceBound = false;
      }
   };

   /**
    * Track index from the AutoPlayTrack extra, played once the playlist and the service are ready;
    * -1 means none.
    */
   private int autoPlayTrack = -1;
   
   /**
    * Selects the index locally, then asks the service to play it through startService, so playback
    * outlives the binding. If the binding was lost, it rebinds with the same play intent;
    * otherwise it refreshes the controls at once.
    */
   private void playTrack(int index) {

      // The current index is set even when no service exists, so the list highlight moves anyway.
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      // The item comes from the adapter, so an index the adapter can't resolve plays nothing.
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if (item != null) {

         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play action name comes from the service, and the intent targets the service's
            // own class.
            Intent svc = new Intent(
                  audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.alneza.zik.extra.TRACK_INDEX", index);
            startService(svc);
            titleView = null; // Retrigger a scan for the track's title.
            // A lost binding is restored with the play intent itself.
            if (!serviceBound) {
               bindRequested = true;
               bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
               updatePlaybackUi();
            }
         }
      }
   }
   
   /**
    * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    */
   public void onItemClick(int position) {
      if (position < 0) {
         return;
      }
      playTrack(position);
      buildEventName();
      getActivityTitleForAnalytics();
   }
   
   /**
    * Builds the row menu, with the group id encoding the action (6 info, 1 ringtone, 2
    * notification, 3 alarm, 4 share) and the item id carrying the playlist position;
    * onContextItemSelected decodes both.
    */
   public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
      
      // No menu is built for an invalid position or a missing playlist.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         String title = "";
         if (item != null) {
            title = item.title;
            contextMenu.setHeaderTitle(title);
            // Track info is offered only when the row has an item.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry is shown only on devices with a phone radio, matching the check in
         // setRingtone.
         if (ringtoneMenuEnabled && isPhoneCapable()) {
            contextMenu.add(1, position,  0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            contextMenu.add(2, position,  0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            contextMenu.add(3, position,  0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            contextMenu.add(4, position,  0, R.string.audio_context_menu_share);
         }
      }
   }
   
   private boolean ringtoneMenuEnabled = true;
   
   private boolean notificationMenuEnabled = true;
   
   private boolean alarmMenuEnabled = true;
   
   /**
    * Fills the two managed dialogs before each display. The info dialog shows title, artist,
    * album, year, stream status and description, hiding the heading, divider and text of each
    * empty field. The progress dialog is where the metadata fetch actually starts, with the task
    * chosen by the item's type.
    */
   protected void onPrepareDialog(int id, Dialog dialog) {

      super.onPrepareDialog(id, dialog);

      switch (id) {
         case TRACK_INFO_DIALOG_ID:
            
            // Nothing is filled unless an info display was requested and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
               break;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // A missing or empty title shows track_has_no_title.
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                     ? trackInfoTitle
                     : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream status and description each follow the same pattern: an
            // empty value hides the heading, divider and text, and a value shows all three.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }

            // Holds the stream statistics composed in showTrackInfo; it is empty for non-stream
            // items.
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }

            // The description is the only field that restores a scroll position, since it is the
            // one likely to overflow.
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The layout hasn't been done yet, so the scroll position
                  // is restored once it is.
                  final ScrollView scrollView = (ScrollView)
                        trackInfoView.findViewById(R.id.scrollview);
                  // Posting delays the scroll until after layout; scrolling now would be clamped
                  // to a zero-height view.
                  if (scrollView != null) {
                     // Restore the previous scroll position.
                     scrollView.post(new Runnable() {
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            
            break;

         // Starts the fetch for trackInfoItem. Live streams use StreamStatusTask or go straight to
         // an empty info display, asset files use AssetInfoTask, and other uris use
         // StreamInfoTask. Each task stores itself in metadataTask so cancellation can reach it.
         case GETTING_METADATA_DIALOG_ID:

            // With no item, an error runnable is posted to the handler instead of starting a task.
            if (trackInfoItem == null) {
               if (handler != null) {
                  handler.post(new Audio629012_TrackInfoErrorRunnable(this));
               }
               break;
            }
            
            final AudioItem item = trackInfoItem;
            // Live streams take a separate status lookup instead of reading file tags.
            if (item.type.isLiveStream()) {
               // true for a non-null uri that differs from lastBadHtml.
               boolean badShoutcast = isNewBadHtml(item.uri);
               if (badShoutcast) {
                  trackInfoItem = item;
                  StreamStatusTask.LoadCallback callback = new Audio629012_StreamInfoCallback(this, item);
                  StreamStatusTask shoutcastTask = new StreamStatusTask(callback);
                  metadataTask = shoutcastTask;
                  shoutcastTask.execute(item.uri);
               } else {
                  // Shows the info dialog at once, with the empty status object and no network
                  // request.
                  showTrackInfo(item, ShoutcastInfo.empty());
               }
            } else {
               trackInfoItem = item;
               TrackInfoCallback callback = new Audio629012_TrackInfoCallback(this, item);
               // Bundled assets need a file descriptor from the AssetManager; other items are read
               // from their uri.
               if (item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(callback);
                  metadataTask = assetTask;
                  try {
                     String fileName = item.uri;
                     // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                     // gives "a.mp3".
                     String folder = playlist != null ? playlist.folder : null;
                     String filePath = folder != null && !"".equals(folder)
                           ? folder + "/" + fileName
                           : fileName;
                     // openFd throws when the asset is missing or can't be opened as a file
                     // descriptor, for example if it is stored compressed.
                     AssetFileDescriptor afd = getAssets().openFd(filePath);
                     assetTask.execute(afd);
                  } catch (IOException ioe) {
                     // On failure, task state is cleared and an empty-info runnable is posted, so
                     // the dialog still resolves.
                     ioe.printStackTrace();
                     metadataTask = null;
                     trackInfoItem = null;
                     if (handler != null) {
                        handler.post(new Audio629012_EmptyTrackInfoRunnable(this, item));
                     }
                  }
               } else {
                  // Fetches tags for the uri in the background; the callback ends in
                  // showTrackInfo.
                  StreamInfoTask streamTask = new StreamInfoTask(callback);
                  metadataTask = streamTask;
                  streamTask.execute(item.uri);
               }
            }
         default: {
            break;
         }
      }
   }

   boolean showingTrackInfo;
   
   /**
    * May be called from task callbacks. It clears the task state at once and posts the UI work to
    * handler, which removes the progress dialog, fills the info fields and shows the info dialog.
    * A real status object adds the song title and listener statistics; otherwise only the item
    * title and description are shown.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      
      // Cleared before the post, so a cancel arriving in between finds no task to stop.
      metadataTask = null;
      trackInfoItem = null;

      // The handler was created with the activity, so the dialog work runs on that thread.
      if (handler != null) {
         handler.post(new Runnable() {
            public void run() {
               removeDialog(GETTING_METADATA_DIALOG_ID);
               String newline = System.getProperty("line.separator");
               // The object is compared by identity with ShoutcastInfo.empty(), so only that exact
               // instance counts as empty.
               if (info != null && info != ShoutcastInfo.empty()) {
                  trackInfoTitle = item.title;
                  // The song title follows two line separators, so it sits one blank line below
                  // the item title.
                  if (info.getSongTitle().length() > 0) {
                     trackInfoTitle += newline;
                     trackInfoTitle += newline;
                     trackInfoTitle += info.getSongTitle();
                  }
                  trackInfoShoutcast = "";
                  // A non-zero status selects the online string; 0 selects offline.
                  trackInfoShoutcast += getString(info.status != 0
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline);
                  trackInfoShoutcast += newline;
                  trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners);
                  trackInfoShoutcast += newline;
                  trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                  trackInfoShoutcast += newline;
                  trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                  trackInfoShoutcast += newline;
                  trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are blanked, so their rows are hidden in onPrepareDialog.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               // Set before showDialog, because onPrepareDialog fills nothing while it is false.
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG_ID);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Returns true for any non-null uri that is not equal to lastBadHtml. For example, with
    * lastBadHtml null, "x" gives true; a null uri gives false.
    */
   private boolean isNewBadHtml(String uriString) {
      if (uriString != null) {
         if (!uriString.equals(lastBadHtml)) {
            return true;
         }
      }
      return false;
   }

   
   /**
    * Dispatches a context action: the item id is the playlist index and the group id selects the
    * action. Ringtone groups check write-settings first, share and info act on the item directly,
    * and cache and playback groups talk to the cache or audio service. Intents built by those
    * groups are started once after the switch.
    */
   public boolean onContextItemSelected(MenuItem item) {

      // -1 is not a valid index, so such items go to super.
      int playlistIndex = item.getItemId();
      if (playlistIndex == -1) {
         return super.onContextItemSelected(item);
      }
      
      Intent svc = null;
      boolean logEvent = false;

      // Groups 1, 2 and 3 match the ringtone, notification and alarm request codes of
      // handleRingtoneRequest.
      switch (item.getGroupId()) {

         case 1:
            if (ringtoneMenuEnabled) {
               // Without WRITE_SETTINGS, the settings screen comes first; onActivityResult then
               // resumes through handleRingtoneRequest.
               boolean havePermission = canWriteSettings();
               if (havePermission) {
                  handleRingtoneRequest(1, playlistIndex);
               } else {
                  requestWriteSettingsPermission(1, playlistIndex);
               }
            }
            break;

         case 2:
            if (notificationMenuEnabled) {
               boolean havePermission = canWriteSettings();
               if (havePermission) {
                  handleRingtoneRequest(2, playlistIndex);
               } else {
                  requestWriteSettingsPermission(2, playlistIndex);
               }
            }
            break;

         case 3:
            if (alarmMenuEnabled) {
               boolean havePermission = canWriteSettings();
               if (havePermission) {
                  handleRingtoneRequest(3, playlistIndex);
               } else {
                  requestWriteSettingsPermission(3, playlistIndex);
               }
            }
            break;

         // Shares the selected row's text rather than the playing track; an unavailable item or
         // playlist shows a toast instead.
         case 4:
            if (shareMenuEnabled) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem share = playlist.getItem(playlistIndex);
                  if (share != null) {
                     String nowPlayingText = buildNowPlayingText(share);
                     if (nowPlayingText.length() == 0) {
                        String colorText = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
                        nowPlayingText = colorText;
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                  } else { // context item is no longer available
                     int errorMessageId = R.string.error_could_not_get_selected_item;
                     Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                  }
               } else {
                  int errorMessageId = R.string.error_no_playlist;
                  Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;
            
         // Only records the item and opens the progress dialog; onPrepareDialog starts the fetch.
         case 6:
            if (playlist != null) {
               AudioItem infoItem = playlist.getItem(playlistIndex);
               if (infoItem != null) {
                  // Must be set before showDialog, since onPrepareDialog reads it during the call.
                  trackInfoItem = infoItem;
                  showDialog(GETTING_METADATA_DIALOG_ID);
               }
            }
            break;
            
         // Download and then play. A bound cache service is called directly; otherwise a DOWNLOAD
         // intent with autoplay extras is started after the switch.
         case 11: {
               if (playlist == null) {
                  break;
               }
               
               AudioItem playlistItem = playlist.getItem(playlistIndex);
               if (playlistItem == null) {
                  break;
               }
               
               // Live streams and items that are not downloadable are skipped silently.
               if (!playlistItem.isDownloadable() || playlistItem.type.isLiveStream()) {
                  break;
               }
               
               // The pending intent replays this index through AudioService once the file is
               // ready.
               PendingIntent cachePlayIntent = buildCachePlayIntent(
                     playlist, playlistIndex, playlistItem);
               
               if (cachePlayIntent == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  break;
               }
               
               // download's three flags are passed as false, true, plus the play callback.
               if (cacheService != null) {
                  cacheService.download(playlistItem.uri, false, true, cachePlayIntent);
               } else {
                  svc = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                  svc.putExtra("com.alneza.zik.extra.FROM_URI", playlistItem.uri);
                  svc.putExtra("com.alneza.zik.extra.AUTOPLAY", true);
                  svc.putExtra("com.alneza.zik.extra.AUTOPLAY_INTENT", cachePlayIntent);
               }
               logEvent = true;
            }
            break;
            
         // Download without playback, by direct call or by DOWNLOAD intent with AUTOPLAY false.
         case 12: {
               if (playlist == null) {
                  break;
               }
               AudioItem playlistItem = playlist.getItem(playlistIndex);
               if (playlistItem == null) {
                  break;
               }
               if (!playlistItem.isDownloadable() || playlistItem.type.isLiveStream()) {
                  break;
               }
               if (cacheService == null) {
                  svc = new Intent("com.alneza.zik.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                  svc.putExtra("com.alneza.zik.extra.FROM_URI", playlistItem.uri);
                  svc.putExtra("com.alneza.zik.extra.AUTOPLAY", false);
               } else {
                  cacheService.downloadFile(playlistItem.uri);
               }
            }
            break;
            
         // Cancelling needs a bound cache service; without one nothing happens.
         case 13: {
               if (playlist == null || cacheService == null) {
                  break;
               }
               AudioItem playlistItem = playlist.getItem(playlistIndex);
               if (playlistItem == null) {
                  break;
               }
               cacheService.cancelDownload(playlistItem.uri);
            }
            break;
            
         // Both groups play the track and log the event.
         case 14:
         case 15:
            playTrack(playlistIndex);
            logEvent = true;
            break;
            
         // Pause and stop only act on the row that is current in the service's playlist.
         case 16:
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(playlistIndex)) {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               svc = new Intent(audioService.getPauseAction()
                     , null, this, audioService.getClass());
            }
            break;
            
         case 17:
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(playlistIndex)) {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               svc = new Intent(audioService.getStopAction()
                     , null, this, audioService.getClass());
            }
            break;
            
         // Resets the stored progress of the item's uri to 0, and also seeks to 0 if this is the
         // active track, then redraws the rows.
         case 18: { // Delete from cache
            if (audioService != null && playlist != null) {
               // Active means same playlist in the service and this index as its current one.
               boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist())
                     && playlist.isCurrentIndex(playlistIndex);
               boolean needRefresh = false;
               // Playback is rewound and auto-resume disabled so the reset progress takes effect.
               if (playlistActive) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setProgress2(playlist.getUri(playlistIndex), 0);
                  }
                  needRefresh = true;
               } else if (cacheService != null) {
                  // For an inactive row, only the cache record changes, and only with a bound
                  // cache service.
                  cacheService.setProgress2(playlist.getUri(playlistIndex), 0);
                  needRefresh = true;
               }

               if (needRefresh) {
                  RecyclerView.Adapter adapter = recycler.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
            
         // Deletes the cached file through the bound service, or through a DELETE intent started
         // below.
         case 19: {
            if (playlist == null) {
               break;
            }
            AudioItem playlistItem = playlist.getItem(playlistIndex);
            if (playlistItem == null) {
               break;
            }
            if (cacheService == null) {
               svc = new Intent("com.alneza.zik.AudioCache.action.DELETE", null,
                     getApplicationContext(), AudioCacheService.class);
               svc.putExtra("com.alneza.zik.extra.FROM_URI", playlistItem.uri);
            } else {
               cacheService.deleteFromCache(playlistItem.uri);
            }
            break;
         }
            
         default:
            return super.onContextItemSelected(item);
      }
      
      // svc stays null when an action was done by a direct service call.
      if (svc != null) {
         startService(svc);
      }
      // Only play and download actions log the event.
      if (logEvent) {
         buildEventName();
         getActivityTitleForAnalytics();
      }

      // Every handled group reports true, even when its guards made it do nothing.
      return true;
   }
   
   /**
    * Keys must match the reads in onCreate; the scroll offset is read from the live dialog view.
    */
   public void onSaveInstanceState(Bundle outState) {

      super.onSaveInstanceState(outState);

      // A pending fetch is saved as the item, so onCreate can see a fetch was running and reload
      // the playlist.
      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      
      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The live scroll offset is saved only while the info dialog is flagged as showing and its
      // view exists.
      if (showingTrackInfo && trackInfoView  != null) {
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
      
      // Keeps the deferred spinner, the refresh action and the expandable mode across recreation.
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {

      super.onRestoreInstanceState(savedInstanceState);
   }
   
   /**
    * The pause button is shown only when playback is requested and the service is on this
    * playlist; otherwise the play button is shown. Exactly one of the two is visible whenever both
    * exist.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      
      // Also false when the service holds another playlist, so this screen never shows pause for
      // foreign playback.
      if (isPlaying && isCurrentPlaying()) {
         isPlaying = true;
      } else {
         isPlaying = false;
      }
      
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }
   
   private ImageButton playButton;
   private ImageButton pauseButton;
   
   /**
    * Background pass that reconciles cache records with files on disk and with the player state;
    * it returns Boolean.TRUE when rows need redrawing. owner must be assigned before execute,
    * since doInBackground dereferences it on the worker thread.
    */
   final class CacheSyncTask extends AsyncTask {
      
      /**
       * The activity whose playlist and services are read from the background thread.
       */
      Audio629012 owner;

      /**
       * Walks every playlist item, fixing download flags against real files, queueing downloads
       * and marking the current item PLAYING, STREAMING or PAUSED. Without an audio service, only
       * the file flags are reconciled.
       */
      protected Object doInBackground(Object[] st) {
         
         boolean changesToMake = false;
         
         // Without a playlist or cache service, the task returns false and nothing is redrawn.
         if (owner.playlist != null && owner.cacheService != null) {
            
            // With caching disabled, files count as missing, so downloaded flags are cleared.
            boolean playerWantsToCacheFiles = CacheSettings.isCacheEnabled();
            boolean playerWantsToDownloadForOfflinePlayback = CacheSettings.isAutoDownloadEnabled();
            
            if (owner.audioService != null) {
               
               // The current item only counts when the service is on this playlist; otherwise the
               // empty item is compared against.
               boolean playlistIsCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
               AudioItem currentItem = null;
               if (playlistIsCurrent) {
                  currentItem = owner.audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.empty();
               }
               
               // The loop checks isCancelled on every step, so onStop's cancel ends it early.
               int count = owner.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = owner.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }

                  String fileName = item.uri;
                  boolean itemMatchesCurrentItem = item.matches(currentItem);
                  
                  // Only items the cache service reports as downloaded are reconciled.
                  if (owner.cacheService.isDownloaded(fileName)) {
                     
                     CacheItem cacheItem = owner.cacheService.getCacheItem(fileName);
                     
                     // A flagged download whose file is gone gets its flag cleared.
                     if (cacheItem.downloaded) {
                        
                        // exists() is checked only when caching is enabled.
                        boolean fileExists = playerWantsToCacheFiles
                              && owner.cacheFileExists(cacheItem.fileName);
                        if (!fileExists) {
                           owner.cacheService.setDownloadFlag(fileName, false);
                           changesToMake = true;
                        }
                        
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        
                        // State DOWNLOADED without the flag: the flag is set back when the file
                        // exists.
                        boolean fileExists = playerWantsToCacheFiles
                              && owner.cacheFileExists(cacheItem.fileName);
                        if (fileExists) {
                           owner.cacheService.setDownloadFlag(fileName, true);
                        } else { // If the cached file doesn't exist, clear the cache item.
                           // No file: the state drops to NONE, so the item is treated as not
                           // cached.
                           owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                        }
                        changesToMake = true;
                     }

                     CacheItem.CacheState status = cacheItem.state;
                     // A QUEUED item is downloaded only when auto-download is on, and only for a
                     // downloadable, non-live item.
                     if (playerWantsToDownloadForOfflinePlayback 
                           && status == CacheItem.CacheState.QUEUED) {
                        // Queue the file for downloading.
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                           owner.cacheService.downloadFile(item.uri);
                        }
                     } else if ((status == CacheItem.CacheState.PLAYING
                           || status == CacheItem.CacheState.STREAMING)
                           && (!playlistIsCurrent || !itemMatchesCurrentItem)) {
                        // Items still marked PLAYING or STREAMING that are not the current one are
                        // set to STOPPED.
                        owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                        changesToMake = true;
                     }
                  }

                  // The current item's state is derived from the service: playing streams become
                  // STREAMING, local playback PLAYING, a paused player PAUSED.
                  if (playlistIsCurrent && itemMatchesCurrentItem) {
                     // Update the cache status to match the player state.
                     CacheItem.CacheState status;
                     if (owner.audioService.isPlaying()) {
                        if (owner.audioService.isStreaming()) {
                           status = CacheItem.CacheState.STREAMING;
                        } else {
                           status = CacheItem.CacheState.PLAYING;
                        }
                     } else if (owner.audioService.isPaused()) {
                        status = CacheItem.CacheState.PAUSED;
                     } else {
                        // A stopped player leaves the record as it is and moves to the next item.
                        continue;
                     }
                     owner.cacheService.setItemStatus(fileName, status);
                     changesToMake = true;
                  }
               }
            } else { // We're not currently playing.
               
               // No player: the same file-flag pass as above without any playback-state handling.
               int count = owner.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = owner.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }

                  String fileName = item.uri;
                  
                  if (owner.cacheService.isDownloaded(fileName)) {
                     
                     CacheItem cacheItem = owner.cacheService.getCacheItem(fileName);
                     
                     if (cacheItem.downloaded) {
                        
                        boolean fileExists = playerWantsToCacheFiles
                              && owner.cacheFileExists(cacheItem.fileName);
                        if (!fileExists) {
                           owner.cacheService.setDownloadFlag(fileName, false);
                           changesToMake = true;
                        }
                        
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        
                        boolean fileExists = playerWantsToCacheFiles
                              && owner.cacheFileExists(cacheItem.fileName);
                        if (fileExists) {
                           owner.cacheService.setDownloadFlag(fileName, true);
                        } else { // If the cached file doesn't exist, clear the cache item.
                           owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                        }
                        changesToMake = true;
                     }
                  }
               }
            }
         }
         
         // Autoboxed to Boolean; onPostExecute unboxes it.
         return changesToMake;
      }
      
      protected void onCancelled() {
         
      }
      
      /**
       * Runs on the UI thread; a cancelled task never redraws, and true redraws every row.
       */
      protected void onPostExecute(Object result) {
         boolean needRefresh = (Boolean) result;
         // Checked again, since cancel may arrive after doInBackground ends.
         if (!isCancelled()) {
            if (needRefresh) {
               if (owner.recycler != null) {
                  RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }
   }
   
   private CacheSyncTask cacheSyncTask;
   
   /**
    * Set when cacheConnection connects; the cache actions fall back to service intents while it is
    * null.
    */
   private AudioCacheService cacheService;
   /**
    * Tracks the cache binding; cleared on disconnect.
    */
   private boolean cacheServiceBound;
   /**
    * Cleared when the cache service disconnects.
    */
   private AudioCacheApi cacheListener;

   /**
    * On connect it points the cache service at the shared "audio_cache.dat" key, then merges and
    * deletes this activity's own "Audio629012_cache.dat" file.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheServiceBound = true;
         // The key is set before the merge, so the old records are merged into the shared store.
         cacheService.setCacheKey("audio_cache.dat");
         cacheService.mergeAndDelete("Audio629012_cache.dat");
      }

      // Only the flag and the listener are cleared; cacheService keeps its reference.
      public void onServiceDisconnected(ComponentName arg0) {
         cacheServiceBound = false;
         cacheListener = null;
      }
   };

   /**
    * False for an unbound service or a null or empty name; otherwise it checks the file at the
    * service's path on disk.
    */
   private boolean cacheFileExists(String fileName) {
      return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
   }
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Builds the PendingIntent the cache service fires after a download, asking AudioService to
    * play this index of this playlist. It nests a second PendingIntent that reloads the playlist
    * from its JSON file. Fresh request codes from IdGenerator keep each PendingIntent separate,
    * because PendingIntents that differ only in extras would otherwise be reused.
    */
   private PendingIntent buildCachePlayIntent(Playlist playlist, int index, AudioItem item) {
      
      PendingIntent result = null;

      // Set up the callback Intent so we can play the track
      // if the downloaded file is ready.
      int pendingId = IdGenerator.next();
      // A null or empty title is left out of the extras.
      String title = item.title;
      
      // Targets AudioService directly with its PLAY action, so it works without this activity
      // running.
      Intent playIntent = new Intent("com.alneza.zik.audio.action.PLAY", null, this, AudioService.class);

      playIntent.putExtra("com.alneza.zik.extra.TRACK_INDEX", index);
      playIntent.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
      if (playlist != null) {
         // Playlist id and manager prefix let the service identify which playlist to play.
         playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_ID", playlist.id);
      }
      playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_MANAGER_PREFIX"
            , Audio629012_PlaylistManager.getPackagePrefix());
      if (title != null && !title.isEmpty()) {
         playIntent.putExtra("com.alneza.zik.extra.TITLE", title);
      }
      // The service can fire this intent to load the same playlist file as savePlaylist.
      Intent loadIntent = Audio629012_PlaylistManager.createLoadIntent(this, "Audio629012_playlist.json");
      // Request code from IdGenerator, distinct from pendingId, so the two PendingIntents stay
      // separate.
      playIntent.putExtra("com.alneza.zik.extra.PLAYLIST_LOAD_INTENT"
         , PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
      
      // Flags 0 means default PendingIntent flags.
      result = PendingIntent.getService(
            this, pendingId, playIntent, 0);

      return result;
   }

   /**
    * true when the service is bound and its playlist is the same playlist as this activity's; it
    * does not check whether audio is actually playing.
    */
   private boolean isCurrentPlaying() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }
   
   /**
    * Below API 23, WRITE_SETTINGS is granted at install, so true is returned.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }
   
   
   /**
    * Handles the return from the settings screen opened with code 50. If write access is now
    * granted, the pending request continues into handleRingtoneRequest and its storage-permission
    * check; otherwise it is dropped.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      
      // 50 is the code used in requestWriteSettingsPermission.
      if (requestCode == 50) {
         boolean havePermission = canWriteSettings();
         if (havePermission) {
            // Both pending values must still be set; a cancelled dialog has already reset them.
            if (pendingPermissionType != -1 && pendingRingtoneType != -1) {
               handleRingtoneRequest(pendingPermissionType, pendingRingtoneType);
            }
         } else { // We still don't have WRITE_SETTINGS permission
            pendingPermissionType = -1;
            pendingRingtoneType = -1;
         }
      }
      // The result is passed to super for every request code, including 50.
      super.onActivityResult(requestCode, resultCode, intent);
   }

   /**
    * Transport and indicator clicks. Play and pause go through service intents; previous and next
    * go through the service when it is on this playlist, otherwise they only move the local
    * selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
    */
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      int id = view.getId();
      // Play hands the service this playlist first, so it plays from the local current index.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // A null playlist sends index 0.
            svc.putExtra("com.alneza.zik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            svc.putExtra("com.alneza.zik.extra.PLAYER_TYPE", 0);
            startService(svc);
            buildEventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      } else if (id == R.id.prev) {
         // Prev/next for a playlist the service isn't playing only move the highlighted row.
         if (isCurrentPlaying()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
         }
         // Without a service on this playlist, previous() moves the selection and the rows are
         // redrawn.
         if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
         if (isCurrentPlaying()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
         }
         if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
         // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Unknown repeat modes are left unchanged.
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
   
   /**
    * Created along with the activity, so posted runnables run on the thread that created it.
    */
   private final Handler handler = new Handler();
   
   /**
    * Saves a managed playlist unless the manager is busy, cancels the cache sync, unbinds the
    * service, unregisters the receivers and drops cached views. Playback started through
    * startService keeps running after the unbind.
    */
   public void onStop() {

      super.onStop();
      
      // Skipped while the manager is saving or expanding, so this save doesn't compete with its
      // own write.
      if (playlistExpandable && !Audio629012_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      
      // Cancelling with interruption lets the loop stop at its next isCancelled check.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      
      // Resets bindRequested too, so the next onStart binds again.
      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         bindRequested = false;
      }

      // Receivers are nulled so onStart creates and registers new ones.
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

      // Nulling seekBar also stops progressUpdater, which checks seekBar before every tick.
      titleView = null;
      seekBar = null;
      stopRefreshSpinner();
   }

   /**
    * Cached by updatePlaybackUi and the Stopped handler; nulled in onStop.
    */
   private SeekBar seekBar;

   /**
    * One-second progress loop: each run updates the bar and time, then posts itself again only
    * while the service is playing. It stops when playback stops, the service is cleared or the
    * seek bar is nulled.
    */
   private Runnable progressUpdater = new Runnable() {
      public void run() {
         if (audioService != null && seekBar != null) {
            int pos = audioService.getCurrentPosition();
            // -1 means the position is unknown; it is passed to the bar as is and shown as "0:00".
            if (pos != -1) {
               seekBar.setProgress(pos);
               String time = TimeFormat.format(pos);
               setCurrentTimeText(time);
            } else {
               seekBar.setProgress(pos);
               setCurrentTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            // Without this re-post the bar would freeze after the first update.
            if (isPlaying) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

}
