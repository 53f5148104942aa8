/*
 * Robolectric tests that drive the activity as a user would, through rows, buttons, the seek bar,
 * the toolbar menu and row context menus, while AppHarness delivers started intents and hands out
 * the player and cache services. Each test fixes every media source's duration at 1500 ms, marks
 * external storage as mounted, then launches the activity and keeps the one player service
 * instance the harness bound to it. After each action the tests settle the harness, so delivered
 * intents and main-looper work finish before they check labels, player state, the saved playlist
 * file, broadcasts, preferences, toasts and dialogs.
 */
package com.pelrevo.rizak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The screen as a user drives it, with AppHarness playing the system's part. */
@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {
    /**
     * As the rule, it destroys after each test the activities and services of this harness and of
     * every harness a test makes, since each constructor adds itself to the shared running list.
     */
    @Rule
    public final AppHarness harness = new AppHarness();
    private Audio225248 activity;
    private SoundboardService player;

    @Before
    public void launch() {
        // Set before launch so every player sees it; 1500 ms divided by 1000 gives 1 s, which is
        // why the total time label reads "0:01".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = harness.launch();
        // The same instance the activity is bound to, because service() creates one object per
        // class and reuses it.
        player = harness.service(SoundboardService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Settling after the click lets the intents it starts be delivered and the main looper run
     * before the caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        harness.settle();
    }

    /** Opens a row's context menu as a long press does and selects the item with that title. */
    private void trackMenu(int row, String title) {
        // The activity's selection handler is called directly with an item built by the row's real
        // context menu, as the system would after a long press.
        activity.onContextItemSelected(trackMenuItem(row, title));
        harness.settle();
    }

    private MenuItem trackMenuItem(int row, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // getChildAt counts attached child views, which matches the adapter position only while
        // the first track is the first child.
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are matched by their text, so these lookups depend on the default English
            // strings.
            if (title.equals(item.getTitle().toString()))
                return item;
        }
        throw new AssertionError("no menu item " + title);
    }

    private Intent nextSendText() {
        // Each call takes the next recorded start, so two shares in one test check two separate
        // intents.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    @Test
    public void startExpandsSavesThenReloadsTheChosenTrack() {
        assertEquals("Soundboard", activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("no track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // The playlist file already exists right after launch, before any track is chosen.
        assertTrue(activity.getFileStreamPath("Audio225248_playlist.json").exists());

        list().getChildAt(1).performClick();
        harness.settle();
        // Pausing and stopping the activity is what marks the saved playlist SAVED here.
        harness.controller.pause().stop();
        harness.settle();
        assertEquals(PlaylistState.SAVED, Audio225248_PlaylistManager.readStatus(activity));

        // A fresh harness stands in for a restarted app; its launch reloads the file and must
        // restore row 1 as current.
        Audio225248 again = new AppHarness().launch();
        TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter();
        assertEquals(1, adapter.playlist.getCurrentIndex());
    }

    @Test
    public void aCorruptOrStaleSavedPlaylistIsRebuiltAndCancelEndsAJob() throws Exception {
        List<String> notLoaded = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern strips everything through the last dot, so the action ending
                // in ".broadcast.PLAYLIST_NOT_LOADED" is recorded as "PLAYLIST_NOT_LOADED"
                // followed by the status extra.
                notLoaded.add(intent.getAction().replaceAll(".*\\.", "") + " "
                    + intent.getStringExtra("com.pelrevo.rizak.PlaylistManager.extra.STATUS"));
            }
        }, new IntentFilter("com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED") {{
                // The filter's instance initializer adds the error action and the default
                // category, so one receiver hears both broadcasts.
                addAction("com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.ERROR");
                addCategory(Intent.CATEGORY_DEFAULT);
            }});
        File saved = activity.getFileStreamPath("Audio225248_playlist.json");
        // Text that is not JSON makes the next load fail, giving the first expected broadcast,
        // after which the list still shows its three tracks.
        Files.write(saved.toPath(), "{not json".getBytes());
        Audio225248 again = new AppHarness().launch();
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());

        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath())));
        // 2 * 86400 * 1000L is 172,800,000 ms; the L turns the last multiplication into long
        // arithmetic. A save time that old makes the next load report STALE, and the rebuild
        // writes a newer time.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400 * 1000L;
        Files.write(saved.toPath(), json.put("savedAtMillis", twoDaysAgo).toString().getBytes());
        new AppHarness().launch();
        assertTrue(new JSONObject(new String(Files.readAllBytes(saved.toPath()))).getLong("savedAtMillis") > twoDaysAgo);

        AppHarness cancelled = new AppHarness();
        // Cancel is delivered before the load, each run to the end by the harness before the next,
        // so the load ends with CANCELLED_LOADING.
        cancelled.deliver(new Intent("com.pelrevo.rizak.Audio225248.PlaylistManager.action.CANCEL", null,
            activity, Audio225248_PlaylistManager.class));
        cancelled.deliver(Audio225248_PlaylistManager.createLoadIntent(activity, "Audio225248_playlist.json"));
        harness.settle();
        // The three statuses arrive in the order of the three steps above.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED STALE",
            "ERROR CANCELLED_LOADING"), notLoaded);
    }

    @Test
    public void refreshShowsProgressUntilTheListIsExpandedAgain() {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar))
            .getMenu().findItem(R.id.refresh);
        // Checked before settling: the action view is expanded as soon as the refresh is chosen
        // and collapses only once the loading work has run.
        assertTrue(refresh.isActionViewExpanded());
        harness.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistState.SAVED, Audio225248_PlaylistManager.readStatus(activity));
    }

    @Test
    public void transportControlsAndSeekBarFollowThePlayer() {
        list().getChildAt(1).performClick();
        harness.settle();
        assertTrue(player.isPlaying());
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(text(R.id.track_title).contains("Middle tone"));
        // While playing, the play button is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // After 600 ms of paused time on the main looper, the current time label is expected to be
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals(2, player.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, player.getPlaylist().getCurrentIndex());

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true stands in for a drag; 1200 ms shows as
        // "0:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
        harness.settle();
        assertEquals(1200, player.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        harness.settle();
        assertTrue(player.isStopped());
        // A stopped player leaves the title label empty, unlike the "no track" text shown at
        // launch.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreStoredToastedAndFollowedByThePlayer() {
        list().getChildAt(0).performClick();
        harness.settle();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        // One shuffle entry for each of the three tracks.
        assertEquals(3, player.getPlaylist().shuffleOrder.size());

        // The first tap switches to repeating the current track and the second to all tracks,
        // before the menu turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

        android.content.SharedPreferences prefs =
            activity.getSharedPreferences("com.pelrevo.rizak.AudioActivity", Context.MODE_PRIVATE);
        // Both modes are stored under their enum names.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheTrackAfterTheProgressDialog() {
        trackMenu(1, "Track info");
        // The lookup finishes on another thread, and a progress dialog comes first, so this waits
        // up to 5 s for the latest dialog to be an AlertDialog.
        assertTrue(harness.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Middle tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone at 660 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // With no artist, its row is GONE rather than blank.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // Turned while the progress dialog is up, the new screen restores it before the playlist
        // has loaded again, and ends the fetch with a message. (Robolectric keeps no managed
        // dialogs in the saved state, so the test adds the one the system would.)
        info.dismiss();
        // Opened again for row 0 so the progress dialog is up when the activity is torn down
        // below.
        activity.onContextItemSelected(trackMenuItem(0, "Track info"));
        Bundle state = new Bundle(), dialogs = new Bundle(), progress = new Bundle();
        harness.controller.pause().stop().saveInstanceState(state).destroy();
        progress.putBoolean("android:dialogShowing", true);
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", progress);
        state.putBundle("android:savedDialogs", dialogs);
        // The new controller replaces the harness's one, so the rule closes the recreated
        // activity.
        harness.controller = Robolectric.buildActivity(Audio225248.class, activity.getIntent()).setup(state);
        harness.settle();
        // The restored screen has no track to finish the fetch with, so it shows the
        // could-not-get-item message.
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingSendsTheTrackOrWhatIsPlaying() {
        trackMenu(0, "Share");
        // From a row's menu, the shared text names that row's track.
        assertEquals("Listening to Low tone", nextSendText().getStringExtra(Intent.EXTRA_TEXT));

        list().getChildAt(2).performClick();
        harness.settle();
        // From the toolbar, the shared text is whatever the player reports as now playing.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + player.getNowPlayingText(), nextSendText().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForSettingsAndStorageThenSetsTheDefault() {
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        trackMenu(0, "Set as ringtone");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With settings and storage allowed, returning from the settings screen finishes the
        // ringtone, written under the ringtones folder.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        harness.settle();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        assertTrue(ringtone.getPath().endsWith(Environment.DIRECTORY_RINGTONES + "/tone1.wav"));

        trackMenu(2, "Set as alarm");
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
        assertTrue(alarm.getPath().endsWith(Environment.DIRECTORY_ALARMS + "/tone3.wav"));

        // Replacing row 1 with a live stream checks that the alarm action refuses it.
        player.getPlaylist().items.set(1, new AudioItem("Radio", "", "http://127.0.0.1:9/live", AudioItem.Type.LIVE_STREAM));
        trackMenu(1, "Set as alarm");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the notification sound action refuses with its storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        trackMenu(1, "Set as notification sound");
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        AudioCacheService cache = harness.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cache.currentFile);
        // The activity's own cache file name is not found, while the service still reports its
        // default file as current.
        assertTrue(AudioCacheService.isNotFound(activity, "Audio225248_cache.dat"));

        byte[] body = new byte[2048];
        // Port 0 lets the system pick a free port, read back through getAddress; the body is 2048
        // zero bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            player.getPlaylist().items.add(new AudioItem("Remote song", "", url, AudioItem.Type.FILE));
            list().getAdapter().notifyDataSetChanged();
            // Measuring and laying out the list makes it create a fourth row view, which
            // getChildAt(3) needs.
            list().measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
            list().layout(0, 0, 320, 470);
            trackMenu(3, "Download and play");
            // Downloading runs off the main thread, so this waits up to 5 s for playback to begin.
            assertTrue(harness.settleUntil(() -> player.isPlaying(), 5000));
            assertTrue(cache.isInCache(url));
            assertTrue(new File(cache.getFilePath(url)).exists());
            assertEquals(3, player.getPlaylist().getCurrentIndex());
            // Playback comes from the cached file rather than a stream.
            assertFalse(player.isStreaming());
        } finally {
            // Stopped with no delay, even when an assertion fails, so the port is freed.
            server.stop(0);
        }
    }
}
