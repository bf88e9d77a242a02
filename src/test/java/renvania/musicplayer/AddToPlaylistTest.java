/*
 * Robolectric tests of the add-songs screen reached from a playlist. open() starts the app host,
 * creates the empty playlist "Road", taps it on the main screen and presses its add-songs button.
 * The tests then drive ActivityAddToPlaylist with helpers shared from MainScreenTest. They check
 * the selection count in the header, the songs saved into the playlist, and the mini player's
 * controls.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static renvania.musicplayer.MainScreenTest.find;
import static renvania.musicplayer.MainScreenTest.row;
import static renvania.musicplayer.MainScreenTest.shown;
import static renvania.musicplayer.MainScreenTest.started;
import static renvania.musicplayer.MainScreenTest.toasted;
import static renvania.musicplayer.MainScreenTest.u;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class AddToPlaylistTest {

    /**
     * Set by open() and used by each test to reach the service and the main screen.
     */
    AppHost host;

    /** Opened as the app opens it: the playlist "Road" on the main screen, then its "add songs". */
    ActivityAddToPlaylist open() throws Exception {
        host = AppHost.started();
        host.service.createPlaylist("Road");
        // Idled before row 0 is clicked, so the new playlist is already in the main screen's list.
        host.idle();
        row(host.main.playlistsList, 0).performClick();
        ActivityPlaylistSongs playlist = host.next(host.main);
        playlist.addSongsButtonClicked(null);
        return host.next(playlist);
    }

    String header(ActivityAddToPlaylist a) {
        return shown(a, R.id.header_txt);
    }

    @Test
    public void picksSongsAndAddsThemToThePlaylist() throws Exception {
        ActivityAddToPlaylist a = open();
        // Pressing OK with nothing picked only toasts and keeps the screen open.
        a.okClicked(null);
        toasted(R.string.no_song_selected);
        assertFalse(a.isFinishing());
        // Rows 4 and 0 are picked, making 2 selected. Picking row 0 again unpicks it, leaving 1.
        row(a.listView, 4).performClick();
        row(a.listView, 0).performClick();
        assertEquals("2 selected", header(a));
        row(a.listView, 0).performClick();
        // The row's "⋮" button also selects its song, bringing the count back to 2 and colouring
        // row 3's selector.
        find(row(a.listView, 3), "⋮").performClick();
        assertEquals("2 selected", header(a));
        assertEquals(a.getResources().getColor(R.color.multiSelectedColor),
                ((ColorDrawable) row(a.listView, 3).findViewById(R.id.selector).getBackground()).getColor());
        a.okClicked(null);
        assertTrue(a.isFinishing());
        // OK saves the two picked songs into "Road" and finishes the screen.
        assertEquals(u("rain.wav"), host.service.getPlaylistSongs("Road").get(0).getPath());
        assertEquals(u("river_song.wav"), host.service.getPlaylistSongs("Road").get(1).getPath());
    }

    @Test
    public void miniPlayerAndBack() throws Exception {
        ActivityAddToPlaylist a = open();
        a.playPauseButtonClicked(null);
        host.idle();
        assertTrue(host.service.isPlaying());
        // next moves to the album's second song, which the mini player's title shows.
        a.nextButtonClicked(null);
        host.idle();
        assertEquals("Morning Light", shown(a, R.id.song_name));
        // prev returns to evening_road, and the second play/pause press stops playback there.
        a.prevButtonClicked(null);
        a.playPauseButtonClicked(null);
        host.idle();
        assertFalse(host.service.isPlaying());
        assertEquals(u("evening_road.wav"), host.service.getCurrentUri());
        // Tapping the mini player opens the full player, and back finishes this screen.
        a.bottomClicked(null);
        started(a, ActivityPlayer.class);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
