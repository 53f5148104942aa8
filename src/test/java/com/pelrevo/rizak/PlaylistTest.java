/*
 * Exercises Playlist and its helpers without a service: the expander that builds a playlist from
 * parallel arrays, the store that writes and reads it, next and previous under each repeat and
 * shuffle mode, playlist identity, and AudioItem location comparison. build() makes a list named
 * Folder/list with three tracks: an asset file, a remote file and a live stream.
 */
package com.pelrevo.rizak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist build(Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Folder/list";
        expander.repeatMode = repeat;
        expander.setTracks(new String[] {"a.wav", "http://x/b.mp3", "http://x/live"},
                new String[] {"A", "B", "C"}, new String[] {"da", "db", "dc"},
                new String[] {"file", "file", "live_stream"});
        return expander.build();
    }

    @Test
    public void storeRoundTripRebuildsSamePlaylist() throws IOException {
        Playlist original = build(Playlist.RepeatMode.ALL_TRACKS);
        original.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle order and current index are set before writing, so the round trip has to keep
        // both.
        original.shuffle();
        original.setCurrentIndex(2);
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0))) {
            new Playlist.PlaylistStore(original).write(out);
        }
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "p.json");
        assertEquals(Playlist.PlaylistStore.SaveState.LOADED, store.saveState);
        // The stored save time falls within a minute of now.
        assertTrue(System.currentTimeMillis() - store.savedAtMillis < 60000);
        Playlist loaded = new Playlist(store, context);
        assertTrue(loaded.isSameAs(original));
        // The folder is the part of the name before the slash.
        assertEquals("Folder", loaded.folder);
        assertEquals(original.items, loaded.items);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(original.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.getItem(2).type.isLiveStream());
    }

    @Test
    public void loadFailures() throws IOException {
        // A missing file raises FileNotFoundException.
        try {
            new Playlist.PlaylistStore().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = context.openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes());
        }
        try {
            new Playlist.PlaylistStore().load(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist p = build(Playlist.RepeatMode.OFF);
        // On a fresh playlist next gives the first track and previous stays on it.
        assertEquals("A", p.next(Playlist.AdvanceType.MANUAL).title);
        assertEquals("A", p.previous().title);
        p.setCurrentIndex(2);
        // At the last track with repeat off an automatic next returns null and leaves the index at
        // 2.
        assertNull(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK repeats B on an automatic advance, while a manual next moves on to C.
        assertEquals("B", p.next(Playlist.AdvanceType.AUTOMATIC).title);
        assertEquals("C", p.next(Playlist.AdvanceType.MANUAL).title);

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps C to A, and previous from A wraps back to C.
        assertEquals("A", p.next(Playlist.AdvanceType.AUTOMATIC).title);
        assertEquals("C", p.previous().title);
    }

    @Test
    public void shuffledPlaylistFollowsShuffleOrder() {
        Playlist p = build(Playlist.RepeatMode.OFF);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // Whatever the random order, sorting it gives each index exactly once.
        ArrayList<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), sorted);

        // With order 2, 0, 1 from C: manual next gives A then B, an automatic next past the end
        // gives null, and previous from B gives A.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        assertEquals("A", p.next(Playlist.AdvanceType.MANUAL).title);
        assertEquals("B", p.next(Playlist.AdvanceType.MANUAL).title);
        assertNull(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals("A", p.previous().title);
    }

    @Test
    public void rebuildsAreSamePlaylistAndItemsCompareByLocation() {
        Playlist first = build(Playlist.RepeatMode.OFF);
        // Same name with a different repeat mode is still the same playlist; a different name or
        // null is not.
        assertTrue(first.isSameAs(build(Playlist.RepeatMode.ALL_TRACKS)));
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(context);
        other.name = "Folder/other";
        assertFalse(first.isSameAs(other.build()));
        assertFalse(first.isSameAs(null));

        AudioItem b = first.getItem(1);
        // Title, case, surrounding spaces and a trailing slash differ, yet the location is the
        // same.
        AudioItem respelled = new AudioItem("?", null, " HTTP://X/b.mp3/ ", AudioItem.Type.FILE);
        assertTrue(AudioItem.isSame(b, respelled));
        assertFalse(AudioItem.isSame(b, first.getItem(0)));
        // The remote file is cacheable and a.wav is an asset; the live stream is not cacheable.
        assertTrue(b.isCacheable() && first.getItem(0).isAsset());
        assertFalse(first.getItem(2).isCacheable());
    }

    @Test
    public void cancelledExpanderBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "n");
        expander.cancel();
        // Cancelled before building, the expander returns null, even with the optional arrays left
        // null.
        assertNull(expander.withEntries(new String[] {"a"}, null, null, null).build());
        assertSame(Playlist.PlaylistExpander.State.CANCELLED, expander.state);
    }
}
