/*
 * Tests, under Robolectric, the Shoutcast, asset and remote metadata tasks and the service that
 * installs a sound as ringtone, alarm or notification. A local HTTP server answers each request
 * from the pages map, so a test stores a body under a path before running a task. The run helper
 * builds a task around a fresh Outcome, executes it on one source, waits for the background work,
 * then idles the main looper so listener callbacks posted there reach the Outcome before asserts
 * read it. The ringtone test records local broadcasts and checks the copied file, the last media
 * store insert and the default sound uri.
 */
package com.pelrevo.rizak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /** The one outcome a task reported. */
    static class Outcome implements MetadataTaskListener {
        /**
         * Both fields stay null until a callback fires, so a null info with a non-null error marks
         * a failure.
         */
        MediaInfo info;
        String error;

        @Override public void onTaskComplete(MediaInfo info) { this.info = info; }
        @Override public void onTaskFailed(String errorMessage) { error = errorMessage; }
        /**
         * A cancel is stored as an error, so tests that check error also catch a canceled task.
         */
        @Override public void onTaskCanceled() { error = "canceled"; }
    }

    /**
     * The application context backs asset reads, the broadcast manager and the content resolver.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until startServer runs, since some tests use no server.
     */
    private HttpServer server;
    /** What the local server's paths answer; a missing path gets 404. */
    private final Map<String, byte[]> pages = new ConcurrentHashMap<>();

    @After
    public void stopServer() {
        // The file tag test never starts a server, so the null check keeps teardown from failing;
        // stop(0) stops at once.
        if (server != null)
            server.stop(0);
    }

    private String startServer() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            // A length of -1 sends headers with no body for the 404, while 200 carries the exact
            // byte count.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null)
                exchange.getResponseBody().write(body);
            // Closing the exchange completes the response so the client's read can end.
            exchange.close();
        });
        server.start();
        // The base has no trailing slash, so callers append paths that start with one.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * P is a String url or an AssetFileDescriptor, and newTask is a task constructor taking the
     * listener.
     */
    private static <P> Outcome run(Function<MetadataTaskListener, MetadataTask<P>> newTask, P source)
            throws Exception {
        Outcome outcome = new Outcome();
        MetadataTask<P> task = newTask.apply(outcome);
        // Java cannot create a P[] directly, so an Object[] holding the one source is cast
        // unchecked.
        @SuppressWarnings("unchecked")
        P[] sources = (P[]) new Object[] { source };
        task.execute(sources);
        // Waits up to 30 seconds for the background work and throws on timeout, but the listener
        // callback has not yet run.
        task.get(30, TimeUnit.SECONDS);
        // Running the queued main-thread messages delivers onTaskComplete, onTaskFailed or
        // onTaskCanceled.
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    @Test
    public void shoutcastStatusLineBecomesMediaInfoAndBadAnswersFail() throws Exception {
        String base = startServer();
        String stream = base + "/stream;stream.mp3";
        // The task must fetch /7.html on the stream's host; the six numbers become current
        // listeners, status, peak, max, unique and bitrate, and everything after the sixth comma
        // is the title, inner comma kept.
        pages.put("/7.html", "<html><body>12,1,45,100,10,128,Artist - Song, Live</body></html>"
            .getBytes(StandardCharsets.UTF_8));
        MediaInfo info = run(ShoutcastMetadataTask::new, stream).info;
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(45, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(10, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());

        // A trailing comma with nothing after it yields an empty title, not a failure.
        pages.put("/7.html", "<html><body>12,1,45,100,10,128,</body></html>".getBytes(StandardCharsets.UTF_8));
        assertEquals("", run(ShoutcastMetadataTask::new, stream).info.getSongTitle());

        // A body without the numeric fields fails, leaving info null.
        pages.put("/7.html", "<html><body>not a status</body></html>".getBytes(StandardCharsets.UTF_8));
        Outcome badFormat = run(ShoutcastMetadataTask::new, stream);
        assertNull(badFormat.info);
        assertNotNull(badFormat.error);

        // With the page gone the server answers 404, and the error text carries that code.
        pages.remove("/7.html");
        assertTrue(run(ShoutcastMetadataTask::new, stream).error.contains("404"));

        int closedPort;
        // Binding port 0 and closing the socket gives a port that is most likely unused, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNotNull(run(ShoutcastMetadataTask::new, "http://127.0.0.1:" + closedPort + "/").error);
    }

    @Test
    public void fileTagsGiveSongTitleOrEmptyInfoAndErrorsFail() throws Exception {
        AssetFileDescriptor tagged = context.getAssets().openFd("Audio225248/tone1.wav");
        // Metadata is keyed by descriptor, offset and length, so it matches only if the task sets
        // its data source with the same three values.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength()),
            MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone One");
        assertEquals("Tone One", run(AssetMetadataTask::new, tagged).info.getSongTitle());
        AssetFileDescriptor untagged = context.getAssets().openFd("Audio225248/tone2.wav");
        // A file with no title gives the shared empty MediaInfo instance, checked by identity.
        assertSame(MediaInfo.empty(), run(AssetMetadataTask::new, untagged).info);

        String url = "http://example.invalid/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Song");
        assertEquals("Remote Song", run(RemoteMetadataTask::new, url).info.getSongTitle());
        assertSame(MediaInfo.empty(), run(RemoteMetadataTask::new, "http://example.invalid/bare.mp3").info);
        String broken = "http://example.invalid/broken.mp3";
        // Setting this data source throws, and the task's error is exactly the exception message.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
            new IllegalArgumentException("unreadable"));
        assertEquals("unreadable", run(RemoteMetadataTask::new, broken).error);
    }

    @Test
    public void setRingtoneServiceCopiesSoundAndMakesItTheDefault() throws Exception {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // A filter may list more categories than an intent, so broadcasts carrying the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction() + " " + intent.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
        // create runs onCreate; onHandleIntent is then called directly, so each request finishes
        // on the test thread.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        // An asset tone as ringtone, a remote one as alarm.
        service.onHandleIntent(setIntent(new AudioItem("Tone 1", "", "tone1.wav", AudioItem.Type.FILE),
            RingtoneManager.TYPE_RINGTONE));
        assertDefaultIsCopy(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone1.wav",
            MediaStore.Audio.AudioColumns.IS_RINGTONE);
        // The remote tone serves the asset's own bytes, so the copied file can be compared with
        // the asset.
        pages.put("/tones/tone3.wav", asset("tone3.wav"));
        String remote = startServer() + "/tones/tone3.wav";
        service.onHandleIntent(setIntent(new AudioItem("Tone 3", "", remote, AudioItem.Type.FILE),
            RingtoneManager.TYPE_ALARM));
        assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone3.wav",
            MediaStore.Audio.AudioColumns.IS_ALARM);

        // A name absent from the asset folder must produce an error broadcast naming the file.
        service.onHandleIntent(setIntent(new AudioItem("Gone", "", "missing.wav", AudioItem.Type.FILE),
            RingtoneManager.TYPE_NOTIFICATION));
        // Local broadcasts are queued on the main looper and reach the receiver only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        // Two successes with a null error extra, then one failure.
        assertEquals(3, broadcasts.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET + " null", broadcasts.get(0));
        assertEquals(broadcasts.get(0), broadcasts.get(1));
        assertTrue(broadcasts.get(2).startsWith(SetRingtoneService.ACTION_ERROR + " "));
        assertTrue(broadcasts.get(2).contains("missing.wav"));
    }

    private static Intent setIntent(AudioItem item, int type) {
        // Every request names the same asset folder, where names like tone1.wav are looked up.
        return new Intent()
            .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
            .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio225248")
            .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = context.getAssets().open("Audio225248/" + name)) {
            return in.readAllBytes();
        }
    }

    /** The copy holds the asset's sound, its media store row is flagged, and the default is the copy. */
    private void assertDefaultIsCopy(int type, String directory, String name, String flag) throws Exception {
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertArrayEquals(asset(name), Files.readAllBytes(copy.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts =
            shadowOf(context.getContentResolver()).getInsertStatements();
        // The newest insert belongs to the latest request, so this check must run right after each
        // one.
        ShadowContentResolver.InsertStatement row = inserts.get(inserts.size() - 1);
        assertEquals(copy.getAbsolutePath(), row.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getContentValues().getAsBoolean(flag));
        // Robolectric's media store refuses a row with a file path, so the default is the file itself.
        assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(context, type));
    }
}
