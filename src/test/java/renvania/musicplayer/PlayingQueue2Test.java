/*
 * Tests for ActivityPlayingQueue2, the screen that lists the service's shuffled queue order, using
 * the gesture and row helpers of PlayingQueueTest. Each test plays the first song, opens the
 * screen by intent, and checks that dragging changes only the shuffled order. It also checks that
 * removing a song takes it out of both orders, that the playing song cannot be removed, that a
 * long press opens its multi-select screen, and that saving keeps the shuffled order.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static renvania.musicplayer.PlayingQueueTest.SONGS;
import static renvania.musicplayer.PlayingQueueTest.rowPaths;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import music.audio.musicplayer.pro.R;

/**
 * The shuffled-order queue. Only its own multi-select screen starts it, so it is launched here as
 * that screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayingQueue2Test {

    static ActivityPlayingQueue2 openQueue2(AppHost host) throws Exception {
        host.main.songClicked(host.main.songsList.getAdapter().getView(0, null, host.main.songsList));
        host.idle();
        return host.launch(ActivityPlayingQueue2.class, new Intent(host.app, ActivityPlayingQueue2.class));
    }

    /**
     * Mirrors a drag in the list: take out the item at from, then insert it at to. For example [a,
     * b, c, d] with 0 and 2 gives [b, c, a, d].
     */
    static String[] moved(String[] paths, int from, int to) {
        ArrayList<String> list = new ArrayList<>(Arrays.asList(paths));
        list.add(to, list.remove(from));
        return list.toArray(new String[0]);
    }

    @Test
    public void showsTheShuffledOrderAndReordersIt() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayingQueue2 queue = openQueue2(host);
        String[] plain = host.service.getQueuePaths();
        String[] shuffled = host.service.getShuffledQueuePaths();
        assertArrayEquals(shuffled, rowPaths(queue.queueListView));
        PlayingQueueTest.drag(host, queue.queueListView, 0, 2);
        // Dragging row 0 down two rows changes the shuffled order as moved() predicts, while the
        // plain order stays as it was.
        assertArrayEquals(moved(shuffled, 0, 2), host.service.getShuffledQueuePaths());
        assertArrayEquals(moved(shuffled, 0, 2), rowPaths(queue.queueListView));
        assertArrayEquals(plain, host.service.getQueuePaths());
    }

    @Test
    public void removeTakesASongOutOfBothOrdersButNotTheOnePlaying() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayingQueue2 queue = openQueue2(host);
        // The path is read before the tap, since the row shifts away once removed; five songs
        // leave four.
        String removed = rowPaths(queue.queueListView)[1];
        PlayingQueueTest.tap(host, queue.queueListView.getChildAt(1).findViewById(R.id.remove));
        assertEquals(4, host.service.getShuffledQueuePaths().length);
        assertEquals(-1, Arrays.asList(host.service.getQueuePaths()).indexOf(removed));
        // The playing song's row is found by its path because its place in the shuffled order is
        // not fixed.
        int current = Arrays.asList(rowPaths(queue.queueListView)).indexOf(host.service.getCurrentUri());
        PlayingQueueTest.tap(host, queue.queueListView.getChildAt(current).findViewById(R.id.remove));
        assertEquals(queue.getString(R.string.currently_playing_song_can_not_be_removed_from_queue), ShadowToast.getTextOfLatestToast());
        assertEquals(4, queue.queueListView.getAdapter().getCount());
    }

    @Test
    public void longPressOpensItsMultiSelectAndTheQueueSavesInShuffledOrder() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayingQueue2 queue = openQueue2(host);
        Intent intent = PlayingQueueTest.longPress(queue, queue.queueListView.getChildAt(2).findViewById(R.id.text_container));
        assertEquals(ActivityMultiSelectPlayingQueue2.class.getName(), intent.getComponent().getClassName());
        // tmp3 carries the pressed song's path and intent_extra tells which queue screen sent it,
        // "playing_queue_2" here against "playing_queue" from the plain one.
        assertEquals(rowPaths(queue.queueListView)[2], intent.getStringExtra("tmp3"));
        assertEquals("playing_queue_2", intent.getStringExtra("intent_extra"));
        queue.saveQueueAsPlaylistButtonClicked(null);
        PlayingQueueTest.saveAs(host, "Mixed");
        assertEquals(host.service.getShuffledQueuePaths()[4], host.service.getPlaylistSongs("Mixed").get(4).getPath());
    }

    @Test
    public void anEmptyQueueShowsThePlaceholderAndCannotBeSaved() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayingQueue2 queue = openQueue2(host);
        // With the files gone, a refresh empties the queue, and the adapter shows a single "" item
        // as the placeholder instead of a Song.
        for (String song : SONGS) new File(host.music, song).delete();
        queue.refreshButtonClicked(null);
        host.idle();
        assertEquals("", queue.queueListView.getAdapter().getItem(0));
        queue.saveQueueAsPlaylistButtonClicked(null);
        assertEquals(queue.getString(R.string.no_songs_here), ShadowToast.getTextOfLatestToast());
    }
}
