/*
 * Robolectric tests for the multi-select album screens reached from three places: the main albums
 * grid, an artist's screen and a genre's screen. Each entry helper starts a new host and
 * long-presses the album Water, which returns the screen to test. The inherited MultiSelectCase
 * helpers then run the same checks on each path with the same expected URIs. The back tests
 * override the class's 900dp screen height with 300dp.
 */
package renvania.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The multi-select album grids, each opened by a long-press on the album Water (River Song, Rain). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h900dp")
public class MultiSelectAlbumsTest extends MultiSelectCase {

    /**
     * Expected order of the album's songs as the shared helpers get it: River Song, then Rain.
     */
    static final String[] WATER = uris("river_song.wav", "rain.wav");

    /**
     * Selects tab index 4 of the main screen, then long-presses Water in its album grid.
     */
    ActivityMultiSelectAlbums albums() throws Exception {
        host = AppHost.started();
        tab(host.main, 4);
        return longPress(host.main, host.main.albumsGrid, "Water");
    }

    /**
     * Opens Carl Dunn's screen from the artists list; host.next returns the activity the main
     * screen started.
     */
    ActivityMultiSelectArtistAlbums artistAlbums() throws Exception {
        host = AppHost.started();
        host.main.artistClicked(view(host.main.artistsList, "Carl Dunn"));
        ActivityArtistSongs from = host.next(host.main);
        return longPress(from, from.albumGridView, "Water");
    }

    /**
     * Same path as artistAlbums, through the genre Folk and its album grid.
     */
    ActivityMultiSelectGenreAlbums genreAlbums() throws Exception {
        host = AppHost.started();
        host.main.genreClicked(view(host.main.genresList, "Folk"));
        ActivityGenreSongs from = host.next(host.main);
        return longPress(from, from.albumGridView, "Water");
    }

    /** Opened with nothing selected: a tap selects the album, a second one leaves. */
    void selectAndUnselect(Activity a, Class<?> to, String extra) throws Exception {
        // The long-pressed album counts as selected, giving "1 selected" on entry.
        assertEquals("1 selected", text(a));
        // The next taps act on the screen from empty(a): one tap on Water gives "1 selected", and
        // a second tap is expected to go back to `to` with `extra`.
        Activity none = empty(a);
        tap(none, "Water");
        assertEquals("1 selected", text(none));
        tap(none, "Water");
        returned(none, to, extra);
    }

    @Test public void albumsSelectAndUnselect() throws Exception {
        Activity a = albums();
        // City adds to the pre-selected Water (2); a second tap takes it off (1); tapping Water
        // removes the last one and the screen returns to the main screen.
        tap(a, "City");
        assertEquals("2 selected", text(a));
        tap(a, "City");
        assertEquals("1 selected", text(a));
        tap(a, "Water");
        returned(a, ActivityMain.class, "multiselect_albums");
    }
    /** Brought back to front by another long-press on the album it holds, it holds it once. */
    @Test public void albumsBroughtBackByTheSameAlbumKeepItOnce() throws Exception {
        Activity a = albums();
        int pos = row(host.main.albumsGrid, "Water");
        // Long-presses Water again on the main grid, which starts the multi-select screen a second
        // time.
        host.main.albumsGrid.getOnItemLongClickListener().onItemLongClick(host.main.albumsGrid, view(host.main.albumsGrid, "Water"), pos, pos);
        // Delivers that started intent to the already open screen through pause, newIntent and
        // resume, the way a screen is brought back to front.
        for (ActivityController<?> screen : AppHost.screens)
            if (screen.get() == a) screen.pause().newIntent(shadowOf(host.main).getNextStartedActivity()).resume();
        host.idle();
        // Still "1 selected": the album is neither added twice nor toggled off.
        assertEquals("1 selected", text(a));
    }
    @Test public void albumsPlay() throws Exception { play(albums(), WATER, "/Albums", "Playing selected albums"); }
    @Test public void albumsShuffle() throws Exception { shuffle(albums(), WATER); }
    @Test public void albumsPlayNext() throws Exception { playNext(albums(), WATER); }
    @Test public void albumsAddToQueue() throws Exception { addToQueue(albums(), WATER); }
    @Test public void albumsAddToPlaylist() throws Exception { addToPlaylist(albums(), WATER); }
    @Test public void albumsNewPlaylist() throws Exception { newPlaylist(albums(), WATER); }
    @Test public void albumsShare() throws Exception { share(albums(), WATER); }
    /**
     * Delete gets both file names of the album, while deleteFailed gets only rain.wav.
     */
    @Test public void albumsDelete() throws Exception { delete(albums(), "river_song.wav", "rain.wav"); }
    @Test public void albumsDeleteFailed() throws Exception { deleteFailed(albums(), "rain.wav"); }
    @Test public void albumsNothingSelected() throws Exception { nothingSelected(albums(), "No album selected"); }
    /**
     * Overrides the class qualifiers with a 300dp height for the back check.
     */
    @Test @Config(qualifiers = "w320dp-h300dp") public void albumsBack() throws Exception { back(albums(), ActivityMain.class, "multiselect_albums"); }

    /**
     * Artist and genre paths reuse selectAndUnselect, since each opens with Water already
     * selected.
     */
    @Test public void artistAlbumsSelectAndUnselect() throws Exception { selectAndUnselect(artistAlbums(), ActivityArtistSongs.class, "multiselect_artist_albums"); }
    @Test public void artistAlbumsPlay() throws Exception { play(artistAlbums(), WATER, "/Albums", "Playing selected albums"); }
    @Test public void artistAlbumsShuffle() throws Exception { shuffle(artistAlbums(), WATER); }
    @Test public void artistAlbumsPlayNext() throws Exception { playNext(artistAlbums(), WATER); }
    @Test public void artistAlbumsAddToQueue() throws Exception { addToQueue(artistAlbums(), WATER); }
    @Test public void artistAlbumsAddToPlaylist() throws Exception { addToPlaylist(artistAlbums(), WATER); }
    @Test public void artistAlbumsNewPlaylist() throws Exception { newPlaylist(artistAlbums(), WATER); }
    @Test public void artistAlbumsShare() throws Exception { share(artistAlbums(), WATER); }
    @Test public void artistAlbumsDelete() throws Exception { delete(artistAlbums(), "river_song.wav", "rain.wav"); }
    @Test public void artistAlbumsDeleteFailed() throws Exception { deleteFailed(artistAlbums(), "rain.wav"); }
    @Test public void artistAlbumsNothingSelected() throws Exception { nothingSelected(artistAlbums(), "No album selected"); }
    @Test @Config(qualifiers = "w320dp-h300dp") public void artistAlbumsBack() throws Exception { back(artistAlbums(), ActivityArtistSongs.class, "multiselect_artist_albums"); }

    @Test public void genreAlbumsSelectAndUnselect() throws Exception { selectAndUnselect(genreAlbums(), ActivityGenreSongs.class, "multiselect_genre_albums"); }
    @Test public void genreAlbumsPlay() throws Exception { play(genreAlbums(), WATER, "/Albums", "Playing selected albums"); }
    @Test public void genreAlbumsShuffle() throws Exception { shuffle(genreAlbums(), WATER); }
    @Test public void genreAlbumsPlayNext() throws Exception { playNext(genreAlbums(), WATER); }
    @Test public void genreAlbumsAddToQueue() throws Exception { addToQueue(genreAlbums(), WATER); }
    @Test public void genreAlbumsAddToPlaylist() throws Exception { addToPlaylist(genreAlbums(), WATER); }
    @Test public void genreAlbumsNewPlaylist() throws Exception { newPlaylist(genreAlbums(), WATER); }
    @Test public void genreAlbumsShare() throws Exception { share(genreAlbums(), WATER); }
    @Test public void genreAlbumsDelete() throws Exception { delete(genreAlbums(), "river_song.wav", "rain.wav"); }
    @Test public void genreAlbumsDeleteFailed() throws Exception { deleteFailed(genreAlbums(), "rain.wav"); }
    @Test public void genreAlbumsNothingSelected() throws Exception { nothingSelected(genreAlbums(), "No album selected"); }
    @Test @Config(qualifiers = "w320dp-h300dp") public void genreAlbumsBack() throws Exception { back(genreAlbums(), ActivityGenreSongs.class, "multiselect_genre_albums"); }
}
