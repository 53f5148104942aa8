package com.pelrevo.rizak;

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
import android.text.format.DateUtils;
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
import java.util.ArrayList;

/**
 * Hears its own control buttons through onClick, and row taps and row context menus through
 * onTrackClicked and onCreateTrackMenu, because updateTrackList passes the activity into the
 * TrackListAdapter constructor.
 */
public class Audio225248 extends AndromoActivity implements View.OnClickListener,
    TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
    private static boolean featureEnabled = true;
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; it stays
     * -1 when no entry matches, and is passed to AppNames.getActivityName for the fallback share
     * text.
     */
    int activityIndex = -1;
    /**
     * Tint for play, pause, prev and next, the title and time texts and an active shuffle or
     * repeat indicator; applyThemeColors replaces this start value from the toolbar theme or from
     * a palette swatch.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors sets it
     * to accentColor and then, when the toolbar theme resolves, to ThemeUtils.getSecondaryColor of
     * that colour.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop, and
     * serviceBinding from a bindService call until onStop; onStart binds only when both are false,
     * and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * These flags decide which items onCreateTrackMenu adds and which groups onContextItemSelected
     * acts on; shareInMenu instead puts the share action on the toolbar in onCreateOptionsMenu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist can be expanded, which keeps the refresh item in the options menu;
     * restored from the saved state, so a recreated activity keeps the item while the manager is
     * still busy.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * start the refresh progress once refreshItem is found; saved and restored with the instance
     * state.
     */
    private boolean progressWhenReady;
    /**
     * When true, onServiceConnected starts track 0, and updateTrackList does the same only on a
     * service that is stopped or paused on another playlist; onCreate starts it as false.
     */
    private boolean refreshPending;
    /**
     * Result of Playlist.isExpandable; when true the playlist goes through the manager service, is
     * saved in onStop and is reloaded or expanded again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs while the activity is recreated
     * for a configuration change, and cleared in onPause; metadata task callbacks return early
     * while it is set.
     */
    private boolean retainingConfig;
    private LocalBroadcastManager localBroadcast;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track whose metadata the progress dialog is fetching; it is parcelled into the saved state,
     * and its presence on restore makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track info dialog is up; onPrepareDialog fills the dialog only when it is
     * set, and the OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The refresh item of the options menu, or null before the menu exists or when
     * needRefreshAction is false; showRefreshAction and hideRefreshAction expand or collapse its
     * action view.
     */
    private MenuItem refreshItem;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * step; -1 in both means nothing is pending, and each decline, cancel or storage permission
     * result resets them.
     */
    private int pendingPermRequest = -1;
    private int pendingPermTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1; updateTrackList or
     * onServiceConnected, whichever first has both a playlist and a service, consumes it and sets
     * it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Background pass started on each cache service connection; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheTracker cacheTracker;
    /**
     * Last toolbar swatch colour, applied to the control bar background.
     */
    private int toolbarColor;
    /**
     * Last text put on the title view; it survives recreation through the saved state and lets
     * refreshPlaybackUi and AudioServiceReceiver tell a real title from the no_track placeholder.
     */
    private String statusText;

    /**
     * Second permission step of setting a sound: records the request, then asks for
     * WRITE_EXTERNAL_STORAGE when it is missing, using the sound type as request code so
     * onRequestPermissionsResult can finish the job with pendingPermTrackIndex. When the
     * permission is already held it calls setAsSound at once and clears the pending request.
     * Example: soundType 3 for track 5 with the permission granted calls setAsSound(5,
     * TYPE_ALARM).
     */
    private void requestRingtonePermission(final int soundType, final int index)
    {
        pendingPermRequest = soundType;
        pendingPermTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial the rationale dialog comes first; only its OK button goes on
            // to the system request, and its Cancel button or a back press clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio225248.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingPermRequest);
                            break;

                        // showConfirmDialog gives the same listener to both buttons, so every
                        // button other than OK lands here.
                        default:
                            pendingPermRequest = -1;
                            pendingPermTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermRequest = -1;
                        pendingPermTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        }
        else
        {
            // The case values match the context menu group ids; any other value sets nothing but
            // still clears the pending request.
            switch (soundType)
            {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermRequest = -1;
            pendingPermTrackIndex = -1;
        }
    }

    /**
     * Shows the refresh progress in the toolbar; when the menu has not been created yet it only
     * sets progressWhenReady, and onCreateOptionsMenu calls back here once it has found
     * refreshItem.
     */
    private void showRefreshAction()
    {
        boolean waitForMenu = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waitForMenu = false;
        }
        progressWhenReady = waitForMenu;
    }

    /**
     * Collapses the refresh action and drops any deferred request, so a menu created later does
     * not show progress.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to write the current playlist to the activity's JSON file;
     * the intent carries only the file name, so the playlist object is handed over through the
     * static setCurrentPlaylist before startService.
     */
    private void savePlaylist()
    {
        final String PLAYLIST_FILE = "Audio225248_playlist.json";
        Intent musicIntent = new Intent("com.pelrevo.rizak.Audio225248.PlaylistManager.action.SAVE",
            null, this, Audio225248_PlaylistManager.class);
        musicIntent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio225248_PlaylistManager.setCurrentPlaylist(playlist);
        startService(musicIntent);
    }

    /**
     * Preferences shared under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE; the list
     * position and player state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.pelrevo.rizak.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the list position, the player state name and the current track index; updateTrackList
     * reads listIndex back to scroll the list, and nothing is saved before onCreate has made the
     * layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        // The layout manager returns -1 when no row is fully visible, for example on an empty
        // list, so position 0 is saved instead.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putInt("listIndex", index);
                if (playlist != null)
                {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL; valueOf either returns a constant
     * or throws on an unknown name, so the fallback to the playlist, then the service, then
     * SEQUENTIAL runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as both the stored default and
     * the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Requests a fresh expansion of the playlist from the four track resource arrays: a playlist
     * built with this playlist's name, modes and owner class goes to the manager first, the EXPAND
     * intent names the arrays, the file and the save-after flag, and the refresh progress shows
     * until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an expand error.
     */
    private void expandPlaylist()
    {
        final String PLAYLIST_FILE = "Audio225248_playlist.json";
        Intent expanderIntent = new Intent("com.pelrevo.rizak.Audio225248.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio225248_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio225248/playlist_704993_503402_225248"; //$NON-NLS-1$
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio225248_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio225248_track_files);
        expanderIntent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio225248_track_titles);
        expanderIntent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio225248_track_descriptions);
        expanderIntent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio225248_track_types);
        expanderIntent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expanderIntent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        showRefreshAction();
    }

    private static String getEventName()
    {
        // Lowercases the type name and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio225248_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio"; //$NON-NLS-1$
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio225248_activity_title);

        // Inflates the control bar into the stub; View.NO_ID keeps whatever id the inflated
        // layout's root declares instead of giving it one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayButtons switches their
        // visibility on every state change; the other controls only need their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        View view;
        view = findViewById(R.id.prev);
        if (view != null)
            view.setOnClickListener(this);
        view = findViewById(R.id.next);
        if (view != null)
            view.setOnClickListener(this);
        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setOnClickListener(this);
        view = findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this activity's entry by prefixing each array entry with the package name; with
        // package com.pelrevo.rizak, an entry "Audio225248" gives com.pelrevo.rizak.Audio225248
        // and matches. The first match wins.
        if (activityIndex == -1)
        {
            String[] classNamesArray;
            classNamesArray = getResources().getStringArray(R.array.activity_000_classes);

            String thisClassName = getClass().getName();
            String pkgName = getPackageName() + "."; // $NON-NLS-1$
            int index = -1;
            int len = classNamesArray.length;
            for (int i = 0; i < len; ++i)
            {
                String testClassName = pkgName + classNamesArray[i];
                if (thisClassName.equals(testClassName))
                {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean showingStreams = false;
        // Restores what onSaveInstanceState stored under the same keys; a restored
        // pendingTrackItem means a metadata fetch was under way, which is recorded as
        // showingStreams.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingStreams = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back on the view at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // With the manager service idle, an expandable playlist is requested from the saved file
        // and arrives later by broadcast; any other playlist is built right here from the resource
        // arrays and shown at once.
        if (!Audio225248_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A saved copy up to a day old is asked for normally, but 0 is passed when the
                // track info dialog or a metadata fetch was restored.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || showingStreams)
                    maxAge = 0;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio225248/playlist_704993_503402_225248"; //$NON-NLS-1$
                expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
                Resources res = getResources();
                String[] trackFiles;
                trackFiles =
                    res.getStringArray(R.array.Audio225248_track_files);
                String[] trackTitles;
                trackTitles =
                    res.getStringArray(R.array.Audio225248_track_titles);
                String[] trackDescriptions;
                trackDescriptions =
                    res.getStringArray(R.array.Audio225248_track_descriptions);
                String[] trackTypes;
                trackTypes =
                    res.getStringArray(R.array.Audio225248_track_types);
                expander.setTracks(trackFiles, trackTitles,
                    trackDescriptions, trackTypes);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateTrackList();
            }
        }
        else
        {
            // With the manager busy its broadcast will deliver the playlist; a fresh start
            // recomputes the expandable flags, which a restored state already holds, and a running
            // expansion gets its progress indicator back.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio225248_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout;
        layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to take the colours from the toolbar theme until a swatch
        // arrives through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Builds the share text for a track: the title followed by whichever of album, artist and year
     * are non-empty, in parentheses, then the location for sharable tracks; with no title the
     * location alone is used. The result is wrapped in the listening_to string. Example: title T,
     * no album, artist A and year Y give "T (A, Y)" inside listening_to.
     */
    private String nowPlayingText(AudioItem track)
    {
        String result = "";

        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String albumTitle = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    String s = title;
                    s += " (";
                    if (hasAlbum)
                    {
                        s += albumTitle;
                        if (hasArtist)
                            s += ", " + artist;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            s += artist;
                            if (hasYear)
                                s += ", " + year;
                        }
                        else
                        {
                            if (hasYear)
                                s += year;
                        }
                    }
                    s += ")";
                    title = s;
                }
                if (track.isSharable())
                {
                    String s = title;
                    if (s.length() > 0)
                        s += " ";
                    s += track.location;
                    title = s;
                }
                result = title;
            }
            else if (track.location != null && track.location.length() > 0)
                result = track.location;
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    private void setTrackTitle(String text)
    {
        // Records the text in statusText even when the view cannot be found, so it is still saved
        // and compared later.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Starts the given track: the index is set on the activity's playlist, the track is checked
     * through the adapter's playlist, and the service gets the playlist, a zero start position,
     * resume turned off and a play intent carrying TRACK_INDEX. Nothing is sent when the service
     * is not connected or the index has no track.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        TrackListAdapter adapter;
        adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            AudioItem track = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
            if (track != null)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("com.pelrevo.rizak.extra.TRACK_INDEX", index);
                    startService(intent);
                    // Drops the cached title view so the next setTrackTitle looks it up again.
                    titleView = null;
                    // A play request made before the connection exists binds with the same intent
                    // and onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
                    if (!serviceBound)
                    {
                        serviceBinding = true;
                        // Bind to LocalService
                        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                    }
                    else
                        refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static ParentChecker whether the parent activity can be reached, passing
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onTrackClicked(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        // The group id names the action and the item id carries the track index, which
        // onContextItemSelected reads back. Group 6 is track info, 1 ringtone (only on devices
        // with telephony), 2 notification, 3 alarm and 4 share; an index outside the playlist gets
        // no items at all.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem track = playlist.getItem(index);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Dispatches on the group id set by onCreateTrackMenu or by TrackListAdapter's own menu
        // constants, with the item id as track index. A case that breaks out without acting still
        // returns true at the end; only item id -1, groups 0 and 5 and unknown groups reach the
        // superclass.
        final int groupId = item.getGroupId();
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (groupId)
        {
        case 1:
            // Setting a system sound needs WRITE_SETTINGS first: when it is missing the user is
            // sent to the system settings screen, and onActivityResult resumes with
            // requestRingtonePermission.
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                    requestRingtonePermission(1, trackIndex);
                else
                    requestWriteSettingsPermission(1, trackIndex);
                return true;
            }
            break;

        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                    requestRingtonePermission(2, trackIndex);
                else
                    requestWriteSettingsPermission(2, trackIndex);
                return true;
            }
            break;

        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                    requestRingtonePermission(3, trackIndex);
                else
                    requestWriteSettingsPermission(3, trackIndex);
                return true;
            }
            break;

        case 4:
            // Shares the track's now-playing text as plain text through an ACTION_SEND intent; a
            // missing playlist or track shows an error toast instead.
            if (shareEnabled)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        String text = nowPlayingText(track);
                        // Falls back to a generic listening_to line with the activity's name when
                        // the built text is empty.
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppNames.getActivityName(this, activityIndex));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        case 6:
            // Stores the track and shows the progress dialog; onPrepareDialog for
            // DLOG_GET_TRACK_INFO then starts the metadata fetch for pendingTrackItem.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null)
                {
                    track.type.isLiveStream();
                    pendingTrackItem = track;
                    showDialog(DLOG_GET_TRACK_INFO);
                }
            }
            break;

        case 0:
        case 5:
            return super.onContextItemSelected(item);

        case TrackListAdapter.MENU_DOWNLOAD_AND_PLAY:
            // Downloads a cacheable, non-live track and plays it when done: a PendingIntent for
            // SoundboardService carries the track index, playlist id, manager prefix, title and a
            // second PendingIntent that reloads the playlist file. Each PendingIntent gets its own
            // IdGenerator request code, since intents that differ only in extras would otherwise
            // resolve to the same PendingIntent.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null)
                {
                    if (track.isCacheable() && !track.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.nextId();
                        String title = track.title;
                        PendingIntent onDownloaded = null;

                        {
                            Intent loadedIntent = new Intent("com.example.app.soundboard.action.PLAY",
                                null, this, SoundboardService.class);
                            loadedIntent.putExtra("com.pelrevo.rizak.extra.TRACK_INDEX",
                                trackIndex);
                            loadedIntent.putExtra("com.pelrevo.rizak.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                                loadedIntent.putExtra("com.pelrevo.rizak.extra.PLAYLIST_ID", playlist.id);
                            loadedIntent.putExtra("com.pelrevo.rizak.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio225248_PlaylistManager.actionPrefix());
                            if (title != null && !title.isEmpty())
                                loadedIntent.putExtra("com.pelrevo.rizak.extra.TITLE", title);
                            Intent loadIntent = Audio225248_PlaylistManager.createLoadIntent(this,
                                "Audio225248_playlist.json");
                            loadedIntent.putExtra("com.pelrevo.rizak.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(),
                                    loadIntent, 0));

                            onDownloaded = PendingIntent.getService(this, requestCode,
                                loadedIntent, 0);
                        }

                        if (onDownloaded != null)
                        {
                            // A bound cache service gets the call directly; otherwise a DOWNLOAD
                            // intent starts it with the same URI and the autoplay PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(track.location, false,
                                    true, onDownloaded);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.example.player.extra.FROM_URI",
                                    track.location);
                                serviceIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                serviceIntent.putExtra(
                                    "com.example.player.extra.AUTOPLAY_INTENT",
                                    onDownloaded);
                                startService(serviceIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            break;

        case TrackListAdapter.MENU_DOWNLOAD:
            // Queues a download of a cacheable, non-live track without autoplay, directly or
            // through a DOWNLOAD intent with AUTOPLAY false.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null)
                {
                    if (track.isCacheable() && !track.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(track.location);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.example.player.extra.FROM_URI",
                                track.location);
                            serviceIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
            }
            break;

        case TrackListAdapter.MENU_CANCEL_DOWNLOAD:
            // Cancelling works only with a bound cache service and a track whose status is QUEUED
            // or DOWNLOADING; the cancel intent names the URI, the current time and the cache file
            // the service has open.
            if (playlist != null)
            {
                if (audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        AudioCacheService service = audioCacheService;
                        String uri = track.location;
                        if (service.cacheMap != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.CacheStatus status = service.cacheMap.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED
                                || status == CacheItem.CacheStatus.DOWNLOADING)
                            {
                                // Cancel a download that is queued or running.
                                Intent cancelIntent = new Intent("com.example.player.FileDownloader.action.CANCEL",
                                    null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.player.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.example.player.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFile);
                                service.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
            }
            break;

        case TrackListAdapter.MENU_PLAY:
        // Group 15 plays the track just like MENU_PLAY.
        case 15:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case TrackListAdapter.MENU_PAUSE:
            // Pause and stop act only on the track the service is currently using from this same
            // playlist; for any other row the item is consumed without effect.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;

        case TrackListAdapter.MENU_STOP:
            if (audioService != null && playlist != null)
            {
                if (playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;

        case TrackListAdapter.MENU_RESET_POSITION:
            // Resets the stored playback position of a track: the service's current track is also
            // sought to 0, and in both cases the cache entry's progress becomes 0 and the list
            // redraws. Nothing changes when the track is not current and no cache service is
            // bound.
            if (audioService != null && playlist != null)
            {
                boolean doCacheSync = false;
                if (playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getLocation(trackIndex), 0);
                    doCacheSync = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getLocation(trackIndex), 0);
                    doCacheSync = true;
                }
                if (doCacheSync)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        case TrackListAdapter.MENU_DELETE_CACHED_FILE:
            // Removes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(track.location);
                        return true;
                    }
                    else
                    {
                        Intent serviceIntent = new Intent("com.example.player.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.example.player.extra.FROM_URI",
                            track.location);
                        startService(serviceIntent);
                        return true;
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share becomes an always-visible toolbar action when shareInMenu is set and is removed
        // otherwise; the refresh item stays only when needRefreshAction, and a progress request
        // made before the menu existed starts now.
        if (shareInMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mi;
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens; any shuffle mode other than SEQUENTIAL checks the "on" item.
        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null)
        {
            SubMenu sub = mi.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode playlistMode;
                playlistMode = getShuffleMode();
                int id;
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                mi = sub.findItem(id);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null)
        {
            SubMenu sub = mi.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                mi = sub.findItem(id);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for the shuffle items, and for the repeat items when there is no
        // playlist, so those also go to the superclass.
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            // This item only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.refresh:
            // Saves the list position before asking for a fresh expansion, so updateTrackList can
            // scroll back to it once the expanded playlist arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.share:
            {
                // The share text prefers what the service is playing, ignoring the no_track
                // placeholder and appending the location of a sharable item; without media it uses
                // the playlist's current track, and as a last resort a generic line with the
                // activity name.
                String shareText = "";
                if (audioService != null
                    && audioService.hasMedia())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isSharable())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += track.location;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem track = playlist.getCurrentItem();
                    shareText = nowPlayingText(track);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppNames.getActivityName(this, activityIndex));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
            }
            break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
            return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the system write-settings screen: when the permission is now granted and a
        // request is pending, the storage permission step follows; otherwise the pending request
        // is dropped. Every request code is also passed to the superclass.
        switch (requestCode)
        {
        case REQUEST_WRITE_SETTINGS_PERMISSION:
            if (canWriteSettings())
            {
                if (pendingPermRequest != -1 && pendingPermTrackIndex != -1)
                    requestRingtonePermission(pendingPermRequest, pendingPermTrackIndex);
            }
            else
            {
                pendingPermRequest = -1;
                pendingPermTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Finishes a storage permission request started by requestRingtonePermission, whose
        // request code is the sound type; an empty result array, as from an interrupted request,
        // counts as a denial. The pending request is cleared after every result, including codes
        // handed to the superclass.
        switch (requestCode)
        {
        case 1:
        case 2:
        case 3:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    switch (requestCode)
                    {
                    case 1:
                        setAsSound(pendingPermTrackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;

                    case 2:
                        setAsSound(pendingPermTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;

                    case 3:
                        setAsSound(pendingPermTrackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                    }
                }
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermRequest = -1;
        pendingPermTrackIndex = -1;
    }

    private void setAsSound(int trackIndex, int type)
    {
        // Sends a track to SetRingtoneService to become the given system sound, after checking
        // that external storage is mounted, a playlist exists, the index is valid, the track is
        // not a live stream and, for a ringtone, that the device has telephony. Each failed check
        // shows its own toast instead.
        String sdState = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(sdState))
        {
            if (playlist != null)
            {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex))
                    track = playlist.getItem(trackIndex);
                if (track != null)
                {
                    if (!track.type.isLiveStream())
                    {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pelrevo.rizak.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.pelrevo.rizak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pelrevo.rizak.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        int nameId;
        // Maps a RingtoneManager type to its display name; any type other than ringtone,
        // notification or alarm throws IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
            nameId = R.string.alarm_sound;
        return getString(nameId);
    }

    private void updateTrackList()
    {
        // Shows the current playlist: the adapter is created once and later only given the new
        // playlist, then the list scrolls to the saved position. With a playlist and a connected
        // service, a pending auto-play or refresh starts only when the service is stopped, or
        // paused on another playlist, so a playing or paused track of this playlist is left as it
        // is.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        }
        else
        {
            /*
             * The view already exists. It's possible that the playlist has been
             * reloaded and therefore changed. Trigger the adapter to update the
             * displayed data set.
             */
            TrackListAdapter adapter;
            adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null
            && audioService != null)
        {
            // Example: AutoPlayTrack 2 while the service is paused on this playlist plays nothing,
            // yet autoPlayTrack still becomes -1, so the request is not tried again.
            if (autoPlayTrack >= 0)
            {
                boolean servicePlaylistMatches =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !servicePlaylistMatches))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                boolean servicePlaylistMatches =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !servicePlaylistMatches))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending there is nothing to clear.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; package-visible so
     * CacheSyncTask can read it through its owner.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * change dialogs on that thread.
     */
    private final Handler handler = new Handler();

    private void refreshPlaybackUi()
    {
        // Syncs the control bar with the service. When the service holds this playlist and has
        // media, the seek bar gets the duration as maximum and the current position, the times are
        // written with -1 shown as 0:00, and progressUpdater is scheduled while playing. Otherwise
        // everything returns to the no-track state and the list redraws. Nothing happens when the
        // seek bar is absent.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasMedia())
                {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is replaced only when no view was cached, nothing was shown or the
                    // placeholder is shown, so a message set by AudioServiceReceiver stays.
                    if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    String s;
                    int progress;
                    if (position != -1)
                    {
                        progress = position;
                        s = TimeFormat.format(position);
                    }
                    else
                    {
                        progress = 0;
                        s = "0:00";
                    }
                    seekBar.setProgress(progress);
                    setCurrentTime(s);
                    max = audioService.getDuration();
                    if (max != -1)
                        s = TimeFormat.format(max);
                    else
                        s = "0:00";
                    setTotalTime(s);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                }
                else
                    seekBar.setProgress(0);
                // The listener seeks only for moves made by the user while the service still holds
                // this playlist; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new
                    SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        return;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        return;
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                boolean servicePlaylistMatches =
                                    isServicePlayingPlaylist();
                                if (servicePlaylistMatches)
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // Exactly one of play and pause is visible: pause only while playing this activity's
        // playlist, play otherwise, including while the service plays another playlist.
        boolean servicePlaylistMatches = isPlaying
            && isServicePlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (servicePlaylistMatches)
                playButton.setVisibility(View.GONE);
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (servicePlaylistMatches)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isServicePlayingPlaylist()
    {
        // True when the service holds a playlist that isSameAs this one; it does not look at
        // whether the player is running.
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Connection to the playback service; the binder is an AudioCacheBinder whose serviceRef
     * yields the service object.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            audioService = (AudioService) ((AudioCacheBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused player that already holds this playlist gets a blinking time display.
            if (audioService != null
                && isServicePlayingPlaylist())
            {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    startBlinking();
                }
            }

            // Reconciles playlists: a non-empty service playlist that isSameAs this one replaces
            // the activity's object, so both work on one instance and its current index, while an
            // empty or missing one is replaced by the activity's. A non-empty service playlist
            // that is not the same is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        /*
                         * Don't reuse old player data from prior sessions.
                         */
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        TrackListAdapter adapter;
                        adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    /*
                     * Don't reuse old player data from prior sessions.
                     */
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // A pending auto-play or refresh starts here without the stopped-or-paused check
                // that updateTrackList applies.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators are drawn from the stored preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private boolean hasTelephony()
    {
        // Reports whether the device has a phone radio; without a TelephonyManager it assumes one.
        boolean result;
        TelephonyManager tm =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else
            result = true;
        return result;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.pelrevo.rizak.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.pelrevo.rizak.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Connection to the cache service. On connect it makes "audio_cache.dat" the service's open
     * file: a different, named file is saved before switching, and a service without a cache map
     * switches directly. Then this activity's own cache file is merged in, and a CacheSyncTask
     * reconciles cache entries with the playlist and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            audioCacheService = (AudioCacheService) ((AudioCacheBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Switch the service over to the shared cache file.
            AudioCacheService acs = audioCacheService;
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0)
            {
                if (acs.cacheMap != null)
                {
                    if (!cacheFile.equals(acs.currentFile))
                    {
                        if (acs.currentFile == null || acs.currentFile.length() <= 0)
                        {
                            acs.switchCurrentFile(cacheFile, true);
                        }
                        else
                        {
                            acs.saveFile(acs.currentFile);
                            acs.switchCurrentFile(cacheFile, false);
                        }
                    }
                }
                else
                    acs.switchCurrentFile(cacheFile, false);
            }

            // Merge this activity's own cache file into the shared one.
            String mergeFile = "Audio225248_cache.dat";
            // The activity's own cache file is merged into the shared one only once (isNotFound),
            // and never when it is itself the open file; MERGE_AND_DELETE is set on the request.
            if (mergeFile.length() > 0 && !AudioCacheService.isNotFound(acs, mergeFile)
                && !mergeFile.equals(acs.currentFile))
            {
                Intent loaderIntent = new Intent(acs, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.player.extra.FILENAME", mergeFile);
                loaderIntent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
                acs.startService(loaderIntent);
            }

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio225248.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clears the bound flag and the tracker; audioCacheService keeps its reference.
            cacheServiceBound = false;
            cacheTracker = null;
        }
    };

    AudioCacheService audioCacheService;
    /**
     * Same meaning as serviceBound and serviceBinding, for the cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reacts to player broadcasts only while the service holds this playlist, so
            // broadcasts about another activity's playlist leave this screen unchanged.
            String action = intent.getAction();

            boolean servicePlaylistMatches =
                isServicePlayingPlaylist();
            if (servicePlaylistMatches)
            {
                if ("com.pelrevo.rizak.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateStr;
                    // The STATE extra must be a PlayerState name; valueOf throws for a missing or
                    // unknown one.
                    stateStr = intent.getStringExtra("com.pelrevo.rizak.extra.STATE");
                    intent.getIntExtra("com.pelrevo.rizak.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlayerState.valueOf(stateStr))
                    {
                    // Stopped resets the seek bar and current time, shows play, stops blinking and
                    // blanks a real title while leaving the placeholder in place.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing already shows the pause button and the service's now-playing text,
                    // with the position at zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    // Every state change redraws the list so the row indicators follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.pelrevo.rizak.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates need a seek bar already cached by refreshPlaybackUi or by
                    // the Stopped case.
                    if (seekBar != null)
                    {
                        int pos;
                        pos = intent.getIntExtra(
                            "com.pelrevo.rizak.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        /*
                         * Update the text view.
                         */
                        setCurrentTime(TimeFormat.format(pos));
                    }
                }
                else if ("com.pelrevo.rizak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText;
                    nowPlayingText = intent.getStringExtra("com.pelrevo.rizak.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the placeholder; a new text that arrives while the
                    // player is stopped and a real title is shown becomes empty, matching what the
                    // Stopped case did. Example: stopped with statusText "T" and incoming "U" sets
                    // the title to "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.pelrevo.rizak.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.pelrevo.rizak.broadcast.ERROR".equals(action))
                {
                    final String errorMessage;
                    errorMessage =
                        intent.getStringExtra("com.pelrevo.rizak.extra.ERROR_MESSAGE");
                    // An error broadcast without a message leaves the title unchanged.
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    private Dialog getAudioTrackInfoDialog()
    {
        // Builds the track info dialog around trackInfoView, which onCreateDialog has just
        // inflated; OK and cancel clear showingTrackInfo, which onSaveInstanceState stores and
        // onPrepareDialog checks.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        return builder
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
             {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                     showingTrackInfo = false;
                 }
             })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
             {
                 @Override
                 public void onCancel(DialogInterface dialog)
                 {
                     showingTrackInfo = false;
                 }
             })
            .create();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Either fills the info dialog from the trackInfo fields or starts the metadata fetch
        // behind the progress dialog, each time the matching dialog is about to show.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case DLOG_TRACK_INFO:
            // Each field has a heading, a divider line and a text view, all three shown only when
            // the value is non-empty; the title row always shows, with track_has_no_title when
            // there is no title.
            if (showingTrackInfo && trackInfoView != null)
            {
                String text;
                TextView textView;
                View heading, line;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    text = trackInfoTitle;
                else
                    text = getString(R.string.track_has_no_title);
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(text);
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // view has been laid out.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;

        case DLOG_GET_TRACK_INFO:
            if (pendingTrackItem != null)
            {
                final AudioItem track = pendingTrackItem;
                // Live streams are queried with ShoutcastMetadataTask unless their URL failed last
                // time; a failure records lastBadUrl and still shows the dialog with
                // MediaInfo.empty(), so the next request for the same stream skips the task.
                if (track.type.isLiveStream())
                {
                    if (isNewBadUrl(track.location))
                    {
                        pendingTrackItem = track;
                        MetadataTaskListener streamListener = new MetadataTaskListener()
                        {
                            @Override
                            public void onTaskComplete(MediaInfo mediaInfo)
                            {
                                // While retainingConfig is set the callbacks return early and
                                // leave dialogs and fields alone.
                                if (retainingConfig)
                                    return;

                                showTrackInfo(track, mediaInfo);
                            }

                            @Override
                            public void onTaskFailed(String errorMessage)
                            {
                                lastBadUrl = track.location;
                                if (retainingConfig)
                                    return;

                                showTrackInfo(track, MediaInfo.empty());
                            }

                            @Override
                            public void onTaskCanceled()
                            {
                                if (retainingConfig)
                                    return;

                                metadataTask = null;
                                pendingTrackItem = null;
                            }
                        };
                        ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(streamListener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { track.location });
                    }
                    else
                    {
                        /*
                         * We already know that the track uri is invalid; no use
                         * wasting time retrying.
                         */
                        showTrackInfo(track, MediaInfo.empty());
                    }
                }
                else
                {
                    // Other tracks fail differently: the progress dialog is removed and the error
                    // toasted instead of showing an empty info dialog.
                    pendingTrackItem = track;
                    MetadataTaskListener listener =
                        new MetadataTaskListener()
                        {
                            @Override
                            public void onTaskComplete(MediaInfo info)
                            {
                                if (retainingConfig)
                                    return;

                                showTrackInfo(track, info);
                            }

                            @Override
                            public void onTaskFailed(String errorMessage)
                            {
                                if (retainingConfig)
                                    return;
                                removeDialog(DLOG_GET_TRACK_INFO);
                                Toast.makeText(Audio225248.this, errorMessage, Toast.LENGTH_LONG).show();
                                pendingTrackItem = null;
                                metadataTask = null;
                            }

                            @Override
                            public void onTaskCanceled()
                            {
                                if (retainingConfig)
                                    return;

                                metadataTask = null;
                                pendingTrackItem = null;
                            }
                        };

                    // Assets are opened as a file descriptor here and handed to AssetMetadataTask;
                    // a missing asset clears the fetch state and is reported from a posted
                    // runnable, after onPrepareDialog has returned.
                    if (track.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try
                        {
                            String uri = track.location;
                            // Assets live under the playlist folder, so the folder is prefixed to
                            // the path unless it is empty. A dialog restored while the playlist is
                            // still loading has no folder, and ends in the catch below.
                            String folder = (playlist != null) ? playlist.folder : null;
                            /*
                             * Without the folder the item will not be found in
                             * the assets.
                             */
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DLOG_GET_TRACK_INFO);
                                        Toast.makeText(Audio225248.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Any non-asset location is read by RemoteMetadataTask.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[] { track.location });
                    }
                }
            }
            else
            {
                // With no pending track the progress dialog is removed from a posted runnable,
                // after this preparation has finished, and an error is toasted.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(DLOG_GET_TRACK_INFO);
                            final String errorMessage = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(Audio225248.this, errorMessage,
                                Toast.LENGTH_LONG).show();
                        }
                    });
            }
            break;
        }
    }

    void showTrackInfo(final AudioItem track, final MediaInfo mediaInfo)
    {
        // Fills the track info fields from the track and the fetched MediaInfo, then swaps the
        // progress dialog for the info dialog through the handler. The title gets the stream's
        // song title after two line separators, and a MediaInfo other than the shared empty
        // instance adds a status and listener summary; artist, album and year are cleared and the
        // description comes from the track. Example: title "T" and song title "S" give "T", two
        // separators, then "S".
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DLOG_GET_TRACK_INFO);
                    String shoutcast = "";
                    if (mediaInfo != null)
                    {
                        // Compared by identity with MediaInfo.empty(), the same value the failure
                        // paths pass in.
                        if (mediaInfo != MediaInfo.empty())
                        {
                            final String LS =
                                System.getProperty("line.separator"); //$NON-NLS-1$
                            if (mediaInfo.getSongTitle().length() > 0)
                                trackInfoTitle = track.title + LS + LS
                                    + mediaInfo.getSongTitle();
                            else
                                trackInfoTitle = track.title;
                            // A status of 0 reads as offline and any other value as online; the
                            // listener counts and bitrate follow, one per line.
                            shoutcast += getString(mediaInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + LS
                                + getString(R.string.metadata_current_listeners,
                                mediaInfo.currentListeners, mediaInfo.uniqueListeners) + LS
                                + getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners)
                                + LS
                                + getString(R.string.metadata_max_listeners, mediaInfo.maxListeners)
                                + LS
                                + getString(R.string.metadata_bitrate, mediaInfo.bitrate);
                        }
                        else
                            trackInfoTitle = track.title;
                    }
                    else
                        trackInfoTitle = track.title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLOG_TRACK_INFO);
                    isNewBadUrl(track.location);
                }
            });
        }
    }

    /**
     * Clears every track info field before the fields of another track are filled in.
     */
    void resetTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Puts the title into a track info view that already exists; onPrepareDialog fills the other
     * fields when the dialog shows.
     */
    void refreshTrackInfoViews()
    {
        if (trackInfoView != null)
        {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
                textView.setText(trackInfoTitle);
        }
    }

    /**
     * Drops a track info dialog built earlier, so the next showDialog builds it with a new view.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(DLOG_TRACK_INFO);
    }

    private boolean isNewBadUrl(String url)
    {
        // True for a non-null URL that differs from the last one whose stream query failed; with
        // no failure recorded, any non-null URL counts as new.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Written in the stream task's failure callback and read when the next fetch starts; volatile
     * makes the write visible across threads, and the value is kept in the saved state.
     */
    volatile String lastBadUrl;
    /**
     * The running metadata fetch, cancelled by the progress dialog's cancel or by onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Inflated anew each time onCreateDialog builds the info dialog; onPrepareDialog and
     * onSaveInstanceState read from it.
     */
    private View trackInfoView;
    String trackInfoTitle, trackInfoAlbum, trackInfoShoutcast,
        trackInfoArtist, trackInfoDescription, trackInfoYear;
    /**
     * Vertical scroll of the description area, saved while the info dialog shows and reset to 0
     * for each new track.
     */
    int trackInfoScrollY;
    /**
     * Toggles the current-time label each tick; timeBlinkVisible starts false, so the first tick
     * hides it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE
                    : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Flipped by each blink tick.
     */
    private boolean timeBlinkVisible = false;

    private void startBlinking()
    {
        // Posts the blink task once after the timer's delay; the running flag keeps a second call
        // from posting it again.
        if (blinkTimer != null)
        {
            BlinkTimer timer = blinkTimer;
            if (!timer.running)
            {
                timer.handler.postDelayed(timer.task, timer.delay);
                timer.running = true;
            }
        }
    }

    private void stopBlinking()
    {
        // Removes any pending tick and makes the time visible again; before currentTimeView has
        // been looked up it does nothing, and running keeps its value.
        if (blinkTimer != null && currentTimeView != null)
        {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the player position once a second; each run schedules the next only while the
            // service is playing, so polling stops by itself on pause or stop, and
            // refreshPlaybackUi starts it again.
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int position = audioService.getCurrentPosition();
            seekBar.setProgress(position);
            if (position != -1)
                setCurrentTime(TimeFormat.format(position));
            else
                setCurrentTime("0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchRgb, int titleTextSwatchRgb)
    {
        // A swatch of -1 means none was found; otherwise it colours the control bar, and the title
        // swatch goes on to applyThemeColors.
        if (toolbarSwatchRgb != -1)
        {
            toolbarColor = toolbarSwatchRgb;
            LinearLayout layout;
            layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(titleTextSwatchRgb);
    }

    private void applyThemeColors(int defaultColor)
    {
        // Picks the accent colour, the given one or, for -1, the text colour of the toolbar theme,
        // derives the secondary one from the theme, then tints every control. With -1 and no
        // toolbar theme the previous accent is kept.
        if (defaultColor == -1)
        {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = defaultColor;
            }
        }
        else
            accentColor = defaultColor;
        secondaryColor = accentColor;

        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                accentColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    private void loadPlaylist(long maxAgeMilliSecs)
    {
        // Asks the manager to load the saved playlist file, passing maxAgeMilliSecs; the answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
        final String PLAYLIST_FILE = "Audio225248_playlist.json";
        Intent loadIntent = new Intent(
            "com.pelrevo.rizak.Audio225248.PlaylistManager.action.LOAD", null, this,
            Audio225248_PlaylistManager.class);
        loadIntent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Background pass over the playlist that brings cache entries into line with the files on disk
     * and with what the player is doing. doInBackground returns whether anything changed, and
     * onPostExecute then redraws the list. owner must be set before execute; onStop cancels the
     * task, and the loops stop at the next track once it is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Object>
    {
        Audio225248 owner;

        @Override
        protected Object doInBackground(Object... params)
        {
            boolean doUpdate = false;
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                boolean canSave = false;
                {
                    // Reading is enough to check for files, so storage mounted read-only also
                    // counts.
                    String storageState = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
                        canSave = true;

                }
                boolean autoDownload;
                autoDownload = DownloadPolicy.isAutoDownloadAllowed();

                AudioItem currentTrackItem;
                if (owner.audioService != null)
                {
                    // When the service holds another playlist, AudioItem.empty() is used as its
                    // current item.
                    boolean servicePlaylistMatches =
                        owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    if (servicePlaylistMatches)
                        currentTrackItem = owner.audioService.getCurrentItem();
                    else
                        currentTrackItem = AudioItem.empty();

                    final int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem trackItem = owner.playlist.getItem(i);
                        if (trackItem == null)
                            continue;

                        String uri = trackItem.location;
                        boolean isCurrentTrack = false;
                        // Locations are compared after AudioItem.normalizeLocation and without
                        // regard to case.
                        if (currentTrackItem != null && trackItem.location != null
                            && currentTrackItem.location != null)
                        {
                            String trackKey = AudioItem.normalizeLocation(trackItem.location);
                            String currentTrackKey = AudioItem.normalizeLocation(currentTrackItem.location);
                            isCurrentTrack = trackKey.equalsIgnoreCase(currentTrackKey);
                        }
                        if (owner.audioCacheService.isCached(uri))
                        {
                            CacheItem item = owner.audioCacheService.getCacheItem(uri);
                            // A downloaded entry whose file cannot be checked or is gone is
                            // unpinned.
                            if (item.downloaded)
                            {

                                boolean canUpdate = canSave
                                    && owner.audioCacheService != null
                                    && item.filename != null
                                    && item.filename.length() > 0;
                                if (canUpdate)
                                    canUpdate = new File(owner.audioCacheService.getFilePath(uri)).exists();
                                if (!canUpdate)
                                {
                                    owner.audioCacheService.setPinned(uri, false);
                                    doUpdate = true;
                                }
                            }
                            else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
                            {

                                boolean canUpdate = canSave
                                    && owner.audioCacheService != null
                                    && item.filename != null
                                    && item.filename.length() > 0;
                                if (canUpdate)
                                    canUpdate = new File(owner.audioCacheService.getFilePath(uri)).exists();

                                if (canUpdate)
                                {
                                    owner.audioCacheService.setPinned(uri, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                doUpdate = true;
                            }
                            final CacheItem.CacheStatus trackCacheStatus = item.status;
                            // Queued entries are queued again when auto download is allowed and
                            // the track is cacheable and not live.
                            if (autoDownload
                                && trackCacheStatus == CacheItem.CacheStatus.QUEUED)
                            {
                                if (trackItem.isCacheable()
                                    && !trackItem.type.isLiveStream())
                                    owner.audioCacheService.queueDownload(trackItem.location);

                            }
                            else if ((trackCacheStatus == CacheItem.CacheStatus.PLAYING
                                || trackCacheStatus == CacheItem.CacheStatus.STREAMING)
                                && (!servicePlaylistMatches || !isCurrentTrack))
                            {
                                owner.audioCacheService.setStatus(uri,
                                    CacheItem.CacheStatus.STOPPED);
                                doUpdate = true;
                            }

                        }
                        // The current track's status follows the player: STREAMING or PLAYING
                        // while playing, PAUSED when paused; a stopped player moves on to the next
                        // track without marking an update.
                        if (servicePlaylistMatches && isCurrentTrack)
                        {
                            {
                                CacheItem.CacheStatus status;
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                        status = CacheItem.CacheStatus.STREAMING;
                                    else
                                        status = CacheItem.CacheStatus.PLAYING;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                else
                                    continue;
                                owner.audioCacheService.setStatus(
                                    uri, status);
                            }
                            doUpdate = true;
                        }
                    }
                }
                else
                {
                    // Without a playback service only the file checks run; no playing statuses are
                    // touched.
                    final int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem trackItem = owner.playlist.getItem(i);
                        if (trackItem == null)
                            continue;

                        String uri = trackItem.location;
                        if (owner.audioCacheService.isCached(uri))
                        {
                            CacheItem item = owner.audioCacheService.getCacheItem(uri);
                            if (item.downloaded)
                            {
                                boolean canUpdate = canSave
                                    && owner.audioCacheService != null
                                    && item.filename != null
                                    && item.filename.length() > 0;
                                if (canUpdate)
                                    canUpdate = new File(owner.audioCacheService.getFilePath(uri)).exists();
                                if (!canUpdate)
                                {
                                    owner.audioCacheService.setPinned(uri, false);
                                    doUpdate = true;
                                }
                            }
                            else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                            /*
                             * See if the file has been downloaded.
                             */
                                boolean canUpdate = canSave
                                    && owner.audioCacheService != null
                                    && item.filename != null
                                    && item.filename.length() > 0;
                                if (canUpdate)
                                    canUpdate = new File(owner.audioCacheService.getFilePath(uri)).exists();
                                if (canUpdate)
                                {
                                    owner.audioCacheService.setPinned(uri, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                doUpdate = true;
                            }
                        }
                    }
                }
            }
            return doUpdate;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean doUpdate;
            doUpdate = ((Boolean) result).booleanValue();
            // Redraws the list only when the pass changed something and was not cancelled.
            if (!isCancelled() && doUpdate)
            {
                RecyclerView recyclerView;
                recyclerView = owner.recyclerView;
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode)
    {
        // Accent tint when shuffling and the plain shuffle icon with the secondary tint otherwise;
        // the SHUFFLE case keeps whatever drawable is already set.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int colorFilter;
            switch (playlistMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorFilter = secondaryColor;
                break;

            case SHUFFLE:
                colorFilter = accentColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // The repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, with the accent
        // tint for either repeating mode and the secondary tint for OFF.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int colorFilter;
            switch (repeatMode)
            {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorFilter = secondaryColor;
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorFilter = accentColor;
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                colorFilter = accentColor;
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toast)
    {
        // Applies a shuffle mode to the activity's playlist and to the service's playlist,
        // reshuffling when it is turned on, then updates the icon, stores the mode and shows the
        // optional toast.
        Playlist activePlaylist = playlist;
        if (activePlaylist != null)
        {
            activePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                activePlaylist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse the activity's shuffle order when it fits the service playlist.
                boolean success = false;
                // The service playlist reuses a copy of the activity's shuffle order when it has
                // no items or exactly as many as the order; otherwise it shuffles itself. Example:
                // an order of 12 and 12 service items copies the order, while 10 service items
                // cause a new shuffle.
                if (activePlaylist != null && activePlaylist.shuffleOrder != null
                    && (audioServicePlaylist.items == null
                    || audioServicePlaylist.items.size() == 0
                    || activePlaylist.shuffleOrder.size() == audioServicePlaylist.items.size()))
                {
                    audioServicePlaylist.shuffleOrder = new ArrayList<>
                        (activePlaylist.shuffleOrder);
                    success = true;
                }
                if (!success)
                    audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", playlistMode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        // Applies a repeat mode to the service and to the activity's playlist, updates the icon,
        // stores the mode and shows the optional toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener
                                   onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both OK and Cancel, so it tells them apart by its which argument; a
        // back press reaches onCancelListener instead.
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener);
        b.setNegativeButton(android.R.string.cancel, onClickListener);
        b.setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean result;
        // Before API 23 there is no runtime check for writing system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
            result = true;
        return result;
    }

    private void requestWriteSettingsPermission(final int soundType, final int index)
    {
        // First permission step: records the request, explains the need and, on OK, opens the
        // system screen that lets this package write settings; onActivityResult takes over with
        // REQUEST_WRITE_SETTINGS_PERMISSION.
        pendingPermRequest = soundType;
        pendingPermTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.pelrevo.rizak"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;

                default:
                    pendingPermRequest = -1;
                    pendingPermTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermRequest = -1;
                pendingPermTrackIndex = -1;
            }
        });
    }

    /**
     * Request code matched in onActivityResult; it differs from the sound types 1 to 3 used as
     * storage permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as handed over for recreation, so pending metadata callbacks stay
        // silent.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On returning to an expandable playlist, the step the manager last recorded is repeated:
        // EXPANDED triggers a new expansion and SAVED a reload accepting copies up to a day old;
        // other states do nothing.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistState playlistState;
            playlistState = Audio225248_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistState.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistState == PlaylistState.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Stores the state onCreate reads back under the same keys; the description scroll offset
        // is taken from the live view only while the info dialog shows.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo",
                pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
            trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
            trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState
            .putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Ids for managed dialogs: the info dialog and the progress dialog shown while its data is
     * fetched.
     */
    static final int DLOG_TRACK_INFO = 2;
    static final int DLOG_GET_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The info dialog inflates a fresh trackInfoView each time it is created. Cancelling the
        // progress dialog cancels a running fetch, clears the pending track and removes the
        // dialog, so the next showDialog builds a new one.
        switch (id)
        {
        case DLOG_TRACK_INFO:
            LayoutInflater inflater;
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(
                R.layout.audio_track_info, null);
            return getAudioTrackInfoDialog();

        case DLOG_GET_TRACK_INFO:
            String message = getString(R.string.getting_track_info);
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(message);
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(DLOG_GET_TRACK_INFO);
                    }
                }
            });
            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running metadata fetch and drops the service reference before the superclass
        // runs.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout onCreate used.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        // Saves the list position each time the activity leaves the foreground, and clears
        // retainingConfig.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binds the playback service with a START intent for SoundboardService and player type 0,
        // binds the cache service, registers each of the three local receivers once, and refreshes
        // the controls.
        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent(
                "com.pelrevo.rizak.audio.action.START", null, this,
                SoundboardService.class);
            intent.putExtra("com.pelrevo.rizak.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.pelrevo.rizak.broadcast.STATE_CHANGED");
            filter.addAction("com.pelrevo.rizak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelrevo.rizak.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelrevo.rizak.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelrevo.rizak.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcast.registerReceiver(
                audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.pelrevo.rizak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelrevo.rizak.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter(
                    "com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio225248.PlaylistManagerReceiver();
            localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable
            && !Audio225248_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling the sync task stops its loop at the next track.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet is undone too, so onStart can bind again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // Also drops a deferred progress request.
        hideRefreshAction();
    }

    @Override
    public void onClick(View v)
    {
        // Play starts the playlist's current index, or 0 without a playlist, after giving the
        // service this playlist; prev and next go to the service when it holds this playlist and
        // otherwise only move the local selection. Shuffle toggles, and repeat cycles OFF to
        // ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                /*
                 * Don't reuse old playback data from prior sessions.
                 */
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                int track;
                if (playlist != null)
                    track = playlist.getCurrentIndex();
                else
                    track = 0;
                intent.putExtra("com.pelrevo.rizak.extra.TRACK_INDEX", track);
                intent.putExtra("com.pelrevo.rizak.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode playlistMode;
            playlistMode = getShuffleMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(playlistMode, message);
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(playlistMode, message);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            String message;
            Playlist.RepeatMode repeatMode;
            repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                message = getString(R.string.repeating_current_song);
                setRepeatMode(repeatMode, message);
                break;

            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                message = getString(R.string.repeat_is_off);
                setRepeatMode(repeatMode, message);
                break;

            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                message = getString(R.string.repeating_all_songs);
                setRepeatMode(repeatMode, message);
                break;
            }
        }
    }

    /*
     * Hands the newly loaded playlist to the audio service, keeping the
     * service's current track selected when it is also in the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // The service's playlist counts as the same when it is the activity's object or all ten
        // listed fields match. When it differs, the service must hold a playlist isSameAs the new
        // one, or nothing is handed over; if the service's index does not point at its current
        // item, that item is searched for in the new playlist, first by equals and then by
        // case-insensitive location. Example: the playing item found at index 6 of the new list
        // makes 6 its current index.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                boolean samePlaylist = true;
                if (playlist != servicePlaylist)
                {
                    if (playlist != null)
                    {
                        Playlist activePlaylist = playlist;
                        if (!ObjectUtils.areEqual(servicePlaylist.name, activePlaylist.name)
                            || !ObjectUtils.areEqual(servicePlaylist.id, activePlaylist.id)
                            || !ObjectUtils.areEqual(servicePlaylist.ownerClassName, activePlaylist.ownerClassName)
                            || !ObjectUtils.areEqual(servicePlaylist.folder, activePlaylist.folder)
                            || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, activePlaylist.shuffleMode)
                            || !ObjectUtils.areEqual(servicePlaylist.updateMode, activePlaylist.updateMode)
                            || !ObjectUtils.areEqual(servicePlaylist.repeatMode, activePlaylist.repeatMode)
                            || !ObjectUtils.areEqual(servicePlaylist.position, activePlaylist.position)
                            || !ObjectUtils.areEqual(servicePlaylist.items, activePlaylist.items)
                            || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, activePlaylist.shuffleOrder))
                            samePlaylist = false;
                    }
                    else
                        samePlaylist = false;
                }
                if (!samePlaylist)
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(n)))
                                    {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                String location = currentItem.location;
                                if (newPlaylist.items != null && location != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++)
                                    {
                                        if (location.equalsIgnoreCase(newPlaylist.items.get(n).location))
                                        {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's player state before the service
                // receives it.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // With no service playlist the new one is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Applies manager results: a loaded or expanded playlist replaces the activity's, gets
            // the stored modes, is synced to the service and shown, and is given to the service
            // again when the service held no playlist or one isSameAs the old one. A missing saved
            // copy starts an expansion, and an expansion error hides the refresh progress.
            String action = intent.getAction();

            Playlist.RepeatMode playlistRepeatMode;
            Playlist.ShuffleMode playlistMode;

            if ("com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the
                // activity's previous playlist.
                boolean playlistMatch = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                playlistRepeatMode = getRepeatMode();
                playlistMode = getShuffleMode();
                Playlist loadedPlaylist;
                loadedPlaylist = Audio225248_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the load path saves here; the expansion was already requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null
                        && isServicePlayingPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistMatch = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                playlistRepeatMode = getRepeatMode();
                playlistMode = getShuffleMode();
                Playlist expandedPlaylist;
                expandedPlaylist = Audio225248_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String state;
                // STATUS must name a PlaylistState, or valueOf throws; only ERROR_EXPANDING
                // changes anything, since it ends the progress shown by expandPlaylist.
                state = intent.getStringExtra("com.pelrevo.rizak.PlaylistManager.extra.STATUS");
                if (state != null)
                {
                    PlaylistState playlistState;
                    playlistState = PlaylistState.valueOf(state);
                    switch (playlistState)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                        }
                        break;
                    }
                }
            }
        }
    }
}
