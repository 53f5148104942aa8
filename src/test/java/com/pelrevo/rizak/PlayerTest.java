/*
 * Feeds SoundboardService start intents built from an action prefix and an optional TRACK_INDEX
 * extra, idles the main looper after each, and checks player state, playlist index, now-playing
 * text, audio focus and the broadcasts a local receiver collects. ShadowMediaPlayer reports every
 * source as 1000 ms long with no preparation delay, so advancing the looper 1001 ms ends a track.
 * Each test starts with a fresh service whose playlist holds three asset tones titled Tone 1 to
 * Tone 3.
 */
package com.pelrevo.rizak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives SoundboardService with intents over a playlist of the three asset tones (1 s each here). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Service actions are this prefix plus a name such as PLAY or SKIP.
     */
    private static final String PREFIX = "com.example.app.soundboard.action.";
    private static final String TRACK_INDEX = "com.pelrevo.rizak.extra.TRACK_INDEX";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private SoundboardService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source gets a 1000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("com.pelrevo.rizak.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Collects the five player broadcasts, in order, for states() and last().
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(SoundboardService.class).create().get();
        playlist = playlist("tone1.wav", "tone2.wav", "tone3.wav");
        service.setPlaylist(playlist);
    }

    private static Playlist playlist(String... files) {
        // Track i is titled "Tone i+1", with an empty description and type "file".
        String[] titles = new String[files.length], descriptions = new String[files.length], types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Tone " + (i + 1);
            descriptions[i] = "";
            types[i] = "file";
        }
        // Built through PlaylistExpander with id "tones" and name "Audio225248/Tones".
        return new Playlist.PlaylistExpander("tones", "Audio225248/Tones").setTracks(files, titles, descriptions, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(PREFIX + action, null, app, SoundboardService.class);
        // A negative index leaves the extra out, for actions that apply to the current track.
        if (index >= 0)
            intent.putExtra(TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        // Idling runs the posted prepare and state callbacks and delivers broadcasts before the
        // test asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals("Tone " + (index + 1), service.getNowPlayingText());
        // Checks the real media player too, not only the state the service reports.
        assertTrue(service.player.mediaPlayer.isPlaying());
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts)
            if (i.getAction().endsWith("STATE_CHANGED"))
                states.add(i.getStringExtra("com.pelrevo.rizak.extra.STATE"));
        return states;
    }

    private Intent last(String action) {
        Intent found = null;
        // The last matching broadcast wins, giving the most recent value.
        for (Intent i : broadcasts)
            if (i.getAction().equals("com.pelrevo.rizak.broadcast." + action))
                found = i;
        return found;
    }

    @Test
    public void playPauseResumeSeekStop() {
        // Before any PLAY the service is stopped, shows "no track" and reports a duration of -1.
        assertTrue(service.isStopped());
        assertEquals("no track", service.getNowPlayingText());
        assertEquals(-1, service.getDuration());

        send("PLAY", 1);
        assertPlaying(1);
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        // Playback requested full audio focus gain.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN,
            shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        // Playing puts the service in the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals("Tone 2", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.pelrevo.rizak.extra.NOW_PLAYING_TEXT"));

        MediaPlayer mp = service.player.mediaPlayer;
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        assertFalse(mp.isPlaying());
        send("PLAY", 1);                       // the paused track resumes on the same player
        assertPlaying(1);
        // Resuming reused the paused MediaPlayer instead of creating a new one.
        assertSame(mp, service.player.mediaPlayer);

        service.seekTo(400);
        idle();
        // A seek broadcasts the new position, here 400 ms.
        assertEquals(400, last("POSITION_CHANGED").getIntExtra("com.pelrevo.rizak.extra.SEEK_POSITION", -1));

        send("PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send("PLAY_IF_PAUSED", -1);
        assertPlaying(1);

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasMedia());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        // Preparing appears once, since the two resumes reuse the prepared player.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void skipAndRewindFollowShuffle() {
        send("PLAY", 0);
        // Repeat off, no shuffle: SKIP moves 0 to 1 and REWIND back to 0.
        send("SKIP", -1);
        assertPlaying(1);
        send("REWIND", -1);
        assertPlaying(0);
        send("REWIND", -1);                    // repeat off: stays on the first track
        assertPlaying(0);

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The random order is replaced with a fixed one: from track 2, SKIP goes to 0 then 1,
        // REWIND returns to 0, and two more SKIPs step to 1 and then past the last position.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        send("PLAY", 2);
        send("SKIP", -1);
        assertPlaying(0);
        send("SKIP", -1);
        assertPlaying(1);
        send("REWIND", -1);
        assertPlaying(0);
        send("SKIP", -1);
        send("SKIP", -1);                      // past the end of the order with repeat off
        assertTrue(service.isStopped());
    }

    private void finishTrack() {
        // 1001 ms is just past the 1000 ms duration, so the completion callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        send("PLAY", 0);
        // Repeat off: track 0 ends and 1 starts, while track 2, the last, ends in a stop.
        finishTrack();
        assertPlaying(1);
        send("PLAY", 2);
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        // ONE_TRACK plays track 1 again when it ends.
        finishTrack();
        assertPlaying(1);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The service writes the repeat mode through to the playlist.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        send("PLAY", 2);
        finishTrack();
        // ALL_TRACKS wraps from the last track back to 0.
        assertPlaying(0);
    }

    @Test
    public void unplayableSourceBroadcastsError() {
        // A single track whose source cannot be played.
        playlist = playlist("missing.wav");
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals("Unable to play Tone 1", last("ERROR").getStringExtra("com.pelrevo.rizak.extra.ERROR_MESSAGE"));
        // Only Stopped was broadcast; no Preparing state was reached.
        assertEquals(Arrays.asList("Stopped"), states());
    }

    @Test
    public void playWhenDoneWaitsForItsPlaylist() {
        // Without a playlist the PLAY carries the playlist id it needs and a pending intent that
        // starts the playlist manager.
        service.setPlaylist(null);
        Intent intent = new Intent(PREFIX + "PLAY", null, app, SoundboardService.class);
        intent.putExtra(TRACK_INDEX, 2);
        intent.putExtra("com.pelrevo.rizak.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.pelrevo.rizak.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(app, 7, new Intent(app, Audio225248_PlaylistManager.class), 0));
        service.onStartCommand(intent, 0, 1);
        idle();
        assertTrue(service.isStopped());
        assertEquals(Audio225248_PlaylistManager.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Handing over the loaded playlist carries out the waiting PLAY on track 2.
        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertSame(playlist, service.getPlaylist());
        assertPlaying(2);

        // The manager's EXPAND hands over the playlist it expanded, not the empty one it began with.
        Playlist empty = new Playlist.PlaylistExpander("resources", "Audio225248/Tones").build();
        // The manager's current playlist is the empty one, and the second PLAY waits for its id
        // with index 0.
        Audio225248_PlaylistManager.setCurrentPlaylist(empty);
        service.onStartCommand(intent.putExtra(TRACK_INDEX, 0).putExtra("com.pelrevo.rizak.extra.PLAYLIST_ID", empty.id), 0, 2);
        // EXPAND runs directly on a manager built here, with the resource arrays for files,
        // titles, descriptions and track types.
        Robolectric.buildService(Audio225248_PlaylistManager.class).create().get().onHandleIntent(
            new Intent(Audio225248_PlaylistManager.actionPrefix() + "action.EXPAND")
                .putExtra("com.pelrevo.rizak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225248_track_files)
                .putExtra("com.pelrevo.rizak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225248_track_titles)
                .putExtra("com.pelrevo.rizak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225248_track_descriptions)
                .putExtra("com.pelrevo.rizak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225248_track_types));
        idle();
        // The service now holds the three expanded tracks and plays the first, titled from the
        // resources.
        assertEquals(3, service.getPlaylist().size());
        assertEquals("Low tone", service.getNowPlayingText());
        // Clears the static playlist so other tests do not find it.
        Audio225248_PlaylistManager.setCurrentPlaylist(null);
    }
}
