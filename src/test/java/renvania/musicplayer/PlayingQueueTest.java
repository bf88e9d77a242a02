/*
 * Tests for ActivityPlayingQueue, plus helpers shared with PlayingQueue2Test for playing from the
 * main screen, mapping song indices to URIs, sending touches and reading row paths. The gesture
 * helpers send raw MotionEvents through the root view at a view's centre and then call settle(),
 * which moves the shadow clock before idling so the list's delayed animations finish. Tests cover
 * how rows show the current song, tapping, dragging, removing, long-pressing, saving and sharing,
 * and refreshing an emptied queue.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class PlayingQueueTest {

    /**
     * The initial queue follows this order, so index i in uris() is also the queue position i, as
     * showsTheQueueWithTheCurrentSongMarked asserts.
     */
    static final String[] SONGS = {"evening_road.wav", "morning_light.wav", "live/night_drive.wav", "rain.wav", "river_song.wav"};

    /** Plays the first song of the songs tab and opens the queue from the main screen. */
    static ActivityPlayingQueue openQueue(AppHost host) throws Exception {
        host.main.songClicked(host.main.songsList.getAdapter().getView(0, null, host.main.songsList));
        host.idle();
        host.main.queueButtonClicked(null);
        return host.next(host.main);
    }

    static String[] uris(int... songs) {
        String[] uris = new String[songs.length];
        for (int i = 0; i < songs.length; i++) uris[i] = AppHost.uriOf(SONGS[songs[i]]);
        return uris;
    }

    /**
     * down is the gesture's start time and t this event's time; dy shifts the point vertically
     * from the view's centre, which drag() uses to move down the list.
     */
    static void press(View target, int action, float dy, long down, long t) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        target.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, t, action, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f + dy, 0));
    }

    /** Lets the list's animations end: the clock moves on before the looper runs them. */
    static void settle(AppHost host) throws Exception {
        // Moving the clock first makes delayed animation steps due, so the following idle calls
        // run them rather than finding nothing due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        shadowOf(Looper.getMainLooper()).idle();
        host.idle();
    }

    /** Drags a row by its handle down the list by the given number of rows. */
    static void drag(AppHost host, ListView list, int row, int rows) throws Exception {
        View handle = list.getChildAt(row).findViewById(R.id.img1);
        // Ten equal steps of the whole distance, row height × rows ÷ 10. With 100 px rows and rows
        // = 2, each step is 20 px, MOVEs at 20, 40 … 200 px follow every 20 ms, and UP comes at
        // 200 px after 220 ms.
        float step = list.getChildAt(row).getHeight() * rows / 10f;
        long t = SystemClock.uptimeMillis();
        press(handle, MotionEvent.ACTION_DOWN, 0, t, t);
        for (int k = 1; k <= 10; k++) press(handle, MotionEvent.ACTION_MOVE, k * step, t, t + k * 20);
        press(handle, MotionEvent.ACTION_UP, 10 * step, t, t + 220);
        settle(host);
    }

    static void tap(AppHost host, View view) throws Exception {
        long t = SystemClock.uptimeMillis();
        press(view, MotionEvent.ACTION_DOWN, 0, t, t);
        press(view, MotionEvent.ACTION_UP, 0, t, t + 50);
        settle(host);
    }

    static Intent longPress(android.app.Activity screen, View view) {
        long t = SystemClock.uptimeMillis();
        press(view, MotionEvent.ACTION_DOWN, 0, t, t);
        // While the finger stays down, idling 800 ms lets the long-press callback posted by DOWN
        // run; the UP then ends the gesture before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        press(view, MotionEvent.ACTION_UP, 0, t, t + 800);
        return shadowOf(screen).getNextStartedActivity();
    }

    static String[] rowPaths(ListView list) {
        String[] paths = new String[list.getAdapter().getCount()];
        // Each item is cast to Song, so this only works while the queue holds songs, not the ""
        // placeholder of an empty queue.
        for (int i = 0; i < paths.length; i++) paths[i] = ((renvania.musicplayer.model.Song) list.getAdapter().getItem(i)).getPath();
        return paths;
    }

    static void saveAs(AppHost host, String name) throws Exception {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText(name);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void showsTheQueueWithTheCurrentSongMarked() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayingQueue queue = openQueue(host);
        assertEquals(5, queue.listView.getAdapter().getCount());
        // The row reads as handle, title, artist with length, and remove mark, joined by rowText.
        assertEquals("≡ | Evening Road | Anna Berg  •  0:20 | ✕", AppHost.rowText(queue.listView.getAdapter(), 0, queue.listView));
        assertArrayEquals(uris(0, 1, 2, 3, 4), rowPaths(queue.listView));
        TextView first = queue.listView.getChildAt(0).findViewById(R.id.title);
        TextView second = queue.listView.getChildAt(1).findViewById(R.id.title);
        // Only the playing song's title takes the currentSongText colour; the other rows use
        // rowText.
        assertEquals(queue.getResources().getColor(R.color.currentSongText), first.getCurrentTextColor());
        assertEquals(queue.getResources().getColor(R.color.rowText), second.getCurrentTextColor());
        assertEquals("Evening Road", queue.songNameText.getText().toString());
        queue.bottomClicked(null);
        assertEquals(ActivityPlayer.class.getName(), shadowOf(queue).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingARowPlaysItOrResumesTheCurrentOne() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayingQueue queue = openQueue(host);
        // Row 2 is not playing, so tapping it switches the song; once it is current and paused,
        // tapping it again resumes the same song.
        queue.listView.performItemClick(queue.listView.getChildAt(2), 2, 0);
        host.idle();
        assertEquals(AppHost.uriOf(SONGS[2]), host.service.getCurrentUri());
        assertEquals("Night Drive", queue.songNameText.getText().toString());
        queue.playPauseButtonClicked(null);
        host.idle();
        assertFalse(host.service.isPlaying());
        queue.listView.performItemClick(queue.listView.getChildAt(2), 2, 0);
        host.idle();
        assertTrue(host.service.isPlaying());
        assertEquals(AppHost.uriOf(SONGS[2]), host.service.getCurrentUri());
    }

    @Test
    public void draggingARowReordersTheQueue() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayingQueue queue = openQueue(host);
        // Dragging row 0 down two rows gives 1, 2, 0, 3, 4 in both the service and the list, and
        // marks the queue as modified.
        drag(host, queue.listView, 0, 2);
        assertArrayEquals(uris(1, 2, 0, 3, 4), host.service.getQueuePaths());
        assertArrayEquals(uris(1, 2, 0, 3, 4), rowPaths(queue.listView));
        assertTrue(host.service.isQueueModified());
    }

    @Test
    public void removeTakesASongOutButNotTheOnePlaying() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayingQueue queue = openQueue(host);
        // Removing row 1 drops morning_light. Row 0 is then still the playing song, so its remove
        // is refused with a toast and nothing changes.
        tap(host, queue.listView.getChildAt(1).findViewById(R.id.remove));
        assertArrayEquals(uris(0, 2, 3, 4), host.service.getQueuePaths());
        assertArrayEquals(uris(0, 2, 3, 4), rowPaths(queue.listView));
        tap(host, queue.listView.getChildAt(0).findViewById(R.id.remove));
        assertEquals(queue.getString(R.string.currently_playing_song_can_not_be_removed_from_queue), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(uris(0, 2, 3, 4), host.service.getQueuePaths());
        assertEquals(4, queue.listView.getAdapter().getCount());
    }

    @Test
    public void longPressOpensMultiSelectOnThatSong() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayingQueue queue = openQueue(host);
        Intent intent = longPress(queue, queue.listView.getChildAt(3).findViewById(R.id.text_container));
        assertEquals(ActivityMultiSelectPlayingQueue.class.getName(), intent.getComponent().getClassName());
        assertEquals(AppHost.uriOf(SONGS[3]), intent.getStringExtra("tmp3"));
        assertEquals("playing_queue", intent.getStringExtra("intent_extra"));
    }

    @Test
    public void savesAndSharesTheQueue() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayingQueue queue = openQueue(host);
        queue.saveQueueAsPlaylistButtonClicked(null);
        // A blank name is refused; the accepted save keeps all five songs in queue order, so the
        // last one is River Song.
        saveAs(host, " ");
        assertEquals(queue.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        queue.saveQueueAsPlaylistButtonClicked(null);
        saveAs(host, "Tonight");
        assertEquals(5, host.service.getPlaylistSongs("Tonight").size());
        assertEquals("River Song", host.service.getPlaylistSongs("Tonight").get(4).getTitle());

        queue.shareQueueButtonClicked(null);
        Intent share = shadowOf(queue).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // A multi-send share lists one stream per queued song, in queue order.
        assertEquals(Uri.parse(AppHost.uriOf(SONGS[4])), streams.get(4));
    }

    @Test
    public void menuRefreshRescansAndAnEmptyQueueCannotBeSaved() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayingQueue queue = openQueue(host);
        for (String song : SONGS) new File(host.music, song).delete();
        queue.menuButtonClicked(queue.songNameText);
        host.clickMenu(R.id.refresh);
        // The dialog shown on refresh is kept so the test can see it closes once the rescan has
        // run.
        Dialog loading = ShadowDialog.getLatestDialog();
        host.idle();
        assertFalse(loading.isShowing());
        assertEquals(1, queue.listView.getAdapter().getCount());
        assertEquals("", queue.listView.getAdapter().getItem(0));
        queue.saveQueueAsPlaylistButtonClicked(null);
        assertEquals(queue.getString(R.string.no_songs_here), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the loading one, so saving an empty queue opens no name
        // dialog and only shows the toast.
        assertTrue(ShadowDialog.getLatestDialog() == loading);

        queue.menuButtonClicked(queue.songNameText);
        host.clickMenu(R.id.sleep_timer);
        ((android.widget.SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sleep_timer_seekbar)).setProgress(15);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(15 * 60000L, host.service.getSleepRemaining(), 1000);
    }
}
