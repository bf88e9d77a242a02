/*
 * Robolectric tests for the two multi-select screens opened by long-pressing a row of the playing
 * queue and of the shuffled playing queue. Each test builds a fresh AppHost and opens the queue
 * screen. It then long-presses one visible row to open the multi-select screen, kept in first or
 * second, and taps further visible rows. Checks cover the selection against the service's queue,
 * the header count, the row colours, removal through the menu, and refusal when the current song
 * or nothing is selected. Unselecting the last row sends the screen back to its opener with the
 * list's scroll state.
 */
package renvania.musicplayer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.AbsListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import music.audio.musicplayer.pro.R;

/**
 * ActivityMultiSelectPlayingQueue (long press in ActivityPlayingQueue) and
 * ActivityMultiSelectPlayingQueue2 (long press in ActivityPlayingQueue2, the shuffled queue). The
 * queue after the scan is the songs tab's order, Evening Road current.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectQueueTest extends MultiSelectScreenCase {

    /**
     * The queue's multi-select screen, set by openQueue and read by the tests that follow.
     */
    ActivityMultiSelectPlayingQueue first;
    /**
     * The shuffled queue's multi-select screen, set by openQueue2.
     */
    ActivityMultiSelectPlayingQueue2 second;
    /**
     * The shuffled queue screen launched by openQueue2, whose rows the long press targets.
     */
    ActivityPlayingQueue2 opener2;

    /** Scrolls ActivityPlayingQueue to scroll, long-presses its visible row child, then taps the visible rows taps. */
    void openQueue(int scroll, int child, int... taps) throws Exception {
        // Each opener builds its own AppHost into the inherited host field, which queue() and
        // menu() read later.
        host = AppHost.started();
        host.main.queueButtonClicked(null);
        ActivityPlayingQueue opener = host.next(host.main);
        // setSelection makes adapter position scroll the first visible row, and idle runs pending
        // work so the scroll is laid out before visible children are indexed.
        opener.listView.setSelection(scroll);
        host.idle();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the user is touching the list
        // Uses this class's scroll-aware longPress: with scroll 1 and child 1 the listener
        // receives adapter position 2.
        longPress(opener.listView, child);
        first = host.next(opener);
        // Taps are indexes of visible children, not adapter positions, so after scroll 1 a tap of
        // 2 selects queue entry 3.
        for (int tap : taps)
            first.songClicked(first.listView.getChildAt(tap));
    }

    /** With shuffle on, the shuffled queue starts with the current song. */
    void openQueue2(int position, int... taps) throws Exception {
        host = AppHost.started();
        // Repeat mode 3 is set before ActivityPlayingQueue2 is launched.
        host.service.setRepeatMode(3);
        // Launched directly with an empty Intent instead of through the main screen, and never
        // scrolled, so row index and adapter position coincide.
        opener2 = host.launch(ActivityPlayingQueue2.class, new Intent());
        longPress(opener2.queueListView, position);
        second = host.next(opener2);
        for (int tap : taps)
            second.songClicked(second.queueList.getChildAt(tap));
    }

    /**
     * Reads the song path from the SongViewHolder tag on a visible row, so expectations follow the
     * order the screen shows.
     */
    static String path(AbsListView list, int position) {
        return ((renvania.musicplayer.model.SongViewHolder) list.getChildAt(position).getTag()).path;
    }

    /**
     * Hides MultiSelectScreenCase.longPress. The child index picks the view, and the first visible
     * position is added to get the adapter position, which the base version passes unchanged.
     * Example: first visible 1, child 1 gives position 2.
     */
    static void longPress(AbsListView list, int child) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(child), list.getFirstVisiblePosition() + child, 0);
    }

    // ActivityMultiSelectPlayingQueue

    @Test
    public void queueSelectUnselectAndGoBack() throws Exception {
        // Long-presses queue entry 2 and taps entry 3, with the list scrolled down by one.
        openQueue(1, 1, 2);
        // The multi-select screen opens at the same scroll as the queue screen.
        assertEquals(1, first.listView.getFirstVisiblePosition());
        // subList(2, 4) holds entries 2 and 3, the two selected rows, in queue order.
        assertEquals(queue().subList(2, 4), first.selectedPaths);
        assertEquals("2 selected", first.headerText.getText().toString());
        assertColour(R.color.multiSelectedColor, first.listView.getChildAt(2).findViewById(R.id.selector));
        // Tapping a selected row again unselects it.
        first.songClicked(first.listView.getChildAt(2));
        assertColour(R.color.multiUnselectedColor, first.listView.getChildAt(2).findViewById(R.id.selector));
        // Unselecting the last selected row empties the selection, which sends the screen back to
        // ActivityPlayingQueue.
        first.songClicked(first.listView.getChildAt(1));
        assertReturned(first, ActivityPlayingQueue.class, "multiselect_playing_queue", first.listView);
    }

    @Test
    public void queueRemoveSelected() throws Exception {
        openQueue(0, 1, 2);
        // Entries 1 and 2 are selected, so entries 0, 3 and 4 must remain, in that order.
        List<String> kept = Arrays.asList(queue().get(0), queue().get(3), queue().get(4));
        menu(first, R.id.remove_from_queue);
        assertEquals(kept, queue());
        assertToast(R.string.removed_from_queue);
        assertTrue(first.isFinishing());
    }

    @Test
    public void queueRefusesCurrentSongAndEmptySelection() throws Exception {
        // Entries 1 and 0 are selected. The refusal toast shows the current song is among them,
        // and the whole removal is refused, leaving the queue unchanged.
        openQueue(0, 1, 0);
        List<String> before = queue();
        menu(first, R.id.remove_from_queue);
        assertToast(R.string.currently_playing_song_can_not_be_removed_from_queue);
        assertEquals(before, queue());
        // Both rows are unselected, leaving an empty selection for the next removal.
        first.songClicked(first.listView.getChildAt(0));
        first.songClicked(first.listView.getChildAt(1));
        menu(first, R.id.remove_from_queue);
        assertToast(R.string.no_song_selected);
        assertEquals(before, queue());
    }

    // ActivityMultiSelectPlayingQueue2

    @Test
    public void queue2SelectUnselectAndGoBack() throws Exception {
        // Long-presses row 1 and taps row 2 of the shuffled queue.
        openQueue2(1, 2);
        // Expectations come from the rows themselves, so they follow whatever order the shuffled
        // queue shows.
        assertEquals(Arrays.asList(path(second.queueList, 1), path(second.queueList, 2)), second.selectedSongs);
        assertEquals("2 selected", second.headerText.getText().toString());
        assertColour(R.color.multiSelectedColor, second.queueList.getChildAt(2).findViewById(R.id.selector));
        second.songClicked(second.queueList.getChildAt(2));
        assertColour(R.color.multiUnselectedColor, second.queueList.getChildAt(2).findViewById(R.id.selector));
        second.songClicked(second.queueList.getChildAt(1));
        assertReturned(second, ActivityPlayingQueue2.class, "multiselect_playing_queue_2", second.queueList);
    }

    @Test
    public void queue2RemoveSelected() throws Exception {
        openQueue2(1, 2);
        // Copies the selection before the removal runs, so the checks below use the paths that
        // were selected.
        List<String> removed = new java.util.ArrayList<>(second.selectedSongs);
        menu(second, R.id.remove_from_queue);
        // After the two removals, exactly three entries remain in the shuffled queue.
        assertEquals(3, host.service.getShuffledQueuePaths().length);
        // The first removed path is checked against the shuffled queue and the second against the
        // plain queue; both must be absent.
        assertFalse(Arrays.asList(host.service.getShuffledQueuePaths()).contains(removed.get(0)) || queue().contains(removed.get(1)));
        assertToast(R.string.removed_from_queue);
        assertTrue(second.isFinishing());
    }

    @Test
    public void queue2RefusesCurrentSongAndEmptySelection() throws Exception {
        // Long-presses row 0 only, which holds the current song because the shuffled queue starts
        // with it.
        openQueue2(0);
        // The long-pressed row's path must equal the service's current URI.
        assertEquals(Arrays.asList(host.service.getCurrentUri()), second.selectedSongs);
        List<String> before = queue();
        menu(second, R.id.remove_from_queue);
        assertToast(R.string.currently_playing_song_can_not_be_removed_from_queue);
        assertEquals(before, queue());
        // Unselecting the only selected row empties the selection.
        second.songClicked(second.queueList.getChildAt(0));
        menu(second, R.id.remove_from_queue);
        assertToast(R.string.no_song_selected);
        assertEquals(before, queue());
    }
}
