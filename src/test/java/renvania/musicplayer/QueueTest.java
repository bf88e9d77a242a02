/*
 * Robolectric tests of the service's play queue, built by `playing` the way the main screen starts
 * playback. Play-next inserts after the current song without duplicating it. Play-last moves a
 * song to the end, and removal and reordering change what next plays. A shuffled copy is kept
 * alongside the plain queue, and repeat mode 3 plays from it while mode 0 goes back to the plain
 * order. A queue saved as a playlist needs a name not yet used, ignoring case and surrounding
 * spaces.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {

    static final String MORNING = AppHost.uriOf("morning_light.wav"), EVENING = AppHost.uriOf("evening_road.wav"),
            RIVER = AppHost.uriOf("river_song.wav"), RAIN = AppHost.uriOf("rain.wav"), NIGHT = AppHost.uriOf("live/night_drive.wav");

    /**
     * Service from the most recent `playing` call; each test calls `playing` before using it.
     */
    MainService s;

    /** The user plays EVENING from the queue MORNING, EVENING, RIVER, as ActivityMain does it. */
    void playing() throws Exception {
        s = AppHost.started().service;
        s.playSong(EVENING);
        s.replaceQueue(new String[]{MORNING, EVENING, RIVER});
        // The modified flag is cleared so a test can see that a later queue change sets it.
        s.setQueueModified(false);
    }

    /**
     * Sorts a clone so the caller's array keeps its order; used to compare two queues as the same
     * songs in any order.
     */
    static String[] sorted(String[] paths) {
        String[] copy = paths.clone();
        Arrays.sort(copy);
        return copy;
    }

    @Test
    public void songsAreQueuedNextLastRemovedAndMoved() throws Exception {
        playing();
        // Evening Road is playing at index 1, so it is not added again, and Night Drive and Rain
        // go right after it, before River Song.
        s.addToQueueNext(new String[]{EVENING, NIGHT, RAIN});
        assertArrayEquals(new String[]{MORNING, EVENING, NIGHT, RAIN, RIVER}, s.getQueuePaths());
        assertTrue(s.isQueueModified());
        assertEquals("Added to queue next", ShadowToast.getTextOfLatestToast());
        // Morning Light moves to the end rather than appearing twice, and removing Rain gives
        // Evening Road, Night Drive, River Song, Morning Light.
        s.addToQueueLast(MORNING);
        s.removeFromQueues(RAIN);
        assertArrayEquals(new String[]{EVENING, NIGHT, RIVER, MORNING}, s.getQueuePaths());
        s.setQueue(new String[]{EVENING, RIVER, NIGHT, MORNING});
        // In the new order River Song follows Evening Road, so next plays it.
        s.playNextTrack();
        assertEquals("next follows the moved order", RIVER, s.getCurrentUri());
    }

    @Test
    public void shuffledQueueIsKeptBesideThePlainOne() throws Exception {
        playing();
        String[] shuffled = s.getShuffledQueuePaths();
        assertEquals("starts at the playing song", EVENING, shuffled[0]);
        assertArrayEquals(sorted(s.getQueuePaths()), sorted(shuffled));
        // Mode 3 makes next follow the shuffled queue.
        s.setRepeatMode(3);
        s.addToQueueNext(NIGHT);
        // Night Drive goes right after the playing song in both queues: index 1 of the shuffled
        // one, where the song is first, and index 2 of the plain one, where it sits at index 1.
        assertEquals(NIGHT, s.getShuffledQueuePaths()[1]);
        assertEquals(NIGHT, s.getQueuePaths()[2]);
        s.playNextTrack();
        assertEquals(NIGHT, s.getCurrentUri());
        s.setRepeatMode(0);
        // Back in mode 0, next after Night Drive at index 2 is River Song at index 3.
        s.playNextTrack();
        assertEquals("the plain order again", RIVER, s.getCurrentUri());
    }

    @Test
    public void queueIsSavedAsAPlaylistUnderAFreeName() throws Exception {
        playing();
        ArrayList<String> queue = new ArrayList<>(Arrays.asList(s.getQueuePaths()));
        // The name is trimmed and later looked up ignoring case, so "road trip" finds it.
        s.createPlaylistWithSongs(queue, " Road Trip ");
        assertEquals(3, s.getPlaylistSongs("Road Trip").size());
        assertEquals("Evening Road", s.getPlaylistSongs("road trip").get(1).getTitle());
        // "ROAD TRIP" clashes with the saved name, so nothing is created and the saved playlist
        // keeps its 3 songs.
        s.createPlaylistWithSongs(new ArrayList<>(Arrays.asList(RAIN)), "ROAD TRIP");
        assertEquals("Playlist exists", ShadowToast.getTextOfLatestToast());
        assertEquals(1, s.getPlaylists().size());
        assertEquals(3, s.getPlaylistSongs("Road Trip").size());
    }
}
