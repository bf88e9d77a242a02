/*
 * Robolectric tests of the genre-songs and genres multi-select screens. openSongs and openGenres
 * build a fresh app through AppHost.started, walk to the screen and store it in songs or genres,
 * so every test calls one of them first. Their flag taps a second row, giving two selected items.
 * Each test then drives one action and checks the service's queue, playlists, files and toasts, or
 * the Intent sent back to the opener. Lists are compared with equals, so the expected order of
 * paths matters.
 */
package renvania.musicplayer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import music.audio.musicplayer.pro.R;

/**
 * ActivityMultiSelectGenreSongs (long press on River Song in ActivityGenreSongs of Folk, then Rain
 * tapped) and ActivityMultiSelectGenres (long press on Folk in ActivityMain's genres tab, then Pop).
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectGenresTest extends MultiSelectScreenCase {

    /**
     * The song URIs in the order the screens report them. FOLK holds the two Folk songs; FOLK_POP
     * adds the two Pop songs after them.
     */
    static final String RAIN = AppHost.uriOf("rain.wav"), RIVER = AppHost.uriOf("river_song.wav");
    static final List<String> FOLK = Arrays.asList(RAIN, RIVER),
            FOLK_POP = Arrays.asList(RAIN, RIVER, AppHost.uriOf("evening_road.wav"), AppHost.uriOf("morning_light.wav"));
    ActivityMultiSelectGenreSongs songs;
    ActivityMultiSelectGenres genres;

    void openSongs(boolean tapRain) throws Exception {
        host = AppHost.started();
        // Hands genreClicked a new view for adapter row 1, which opens that genre's song list.
        host.main.genreClicked(host.main.genresList.getAdapter().getView(1, null, host.main.genresList));
        ActivityGenreSongs opener = host.next(host.main);
        // Long-presses song row 1, which becomes the single preselected song.
        longPress(opener.songList, 1);
        songs = host.next(opener);
        if (tapRain)
            songs.songClicked(songs.songListView.getChildAt(0));
    }

    void openGenres(boolean tapPop) throws Exception {
        host = AppHost.started();
        // Page 5 holds the genres list; idle lets it be laid out before its rows are used.
        host.main.viewPager.setCurrentItem(5);
        host.idle();
        longPress(host.main.genresList, 1);
        genres = host.next(host.main);
        if (tapPop)
            genres.genreClicked(genres.genreListView.getChildAt(2));
    }

    // ActivityMultiSelectGenreSongs

    @Test
    public void songsSelectUnselectAndGoBack() throws Exception {
        openSongs(false);
        // At first only the long-pressed River Song is selected.
        assertEquals(Arrays.asList(RIVER), songs.selectedPaths);
        songs.songClicked(songs.songListView.getChildAt(0));
        // Rain comes first even though it was tapped second, so the selection follows list order,
        // not tap order.
        assertEquals(FOLK, songs.selectedPaths);
        assertEquals("2 selected", songs.headerText.getText().toString());
        // For song rows the colour is checked on the row's selector child.
        assertColour(R.color.multiSelectedColor, songs.songListView.getChildAt(0).findViewById(R.id.selector));
        songs.songClicked(songs.songListView.getChildAt(0));
        assertColour(R.color.multiUnselectedColor, songs.songListView.getChildAt(0).findViewById(R.id.selector));
        // Tapping River Song, the only song still selected, empties the selection and returns to
        // ActivityGenreSongs with genre_name Folk.
        songs.songClicked(songs.songListView.getChildAt(1));
        assertEquals("Folk", assertReturned(songs, ActivityGenreSongs.class, "multiselect_genre_songs", songs.songListView)
                .getStringExtra("genre_name"));
    }

    @Test
    public void songsPlay() throws Exception {
        openSongs(true);
        menu(songs, R.id.play_selected);
        // The queue is exactly the two Folk songs, and Rain plays first.
        assertEquals(FOLK, queue());
        assertEquals(RAIN, host.service.getCurrentUri());
        // Title and type are joined with a space, giving "Folk Genre".
        assertEquals("Folk Genre", host.service.getQueueTitle() + " " + host.service.getQueueType());
        assertToast(R.string.playing_selected_songs);
        assertReturned(songs, ActivityGenreSongs.class, "multiselect_genre_songs", songs.songListView);
    }

    @Test
    public void songsShuffle() throws Exception {
        openSongs(true);
        songs.shuffleButtonClicked(null);
        assertEquals(FOLK, queue());
        // The service's repeat mode must read 3 after shuffle.
        assertTrue(FOLK.contains(host.service.getCurrentUri()) && host.service.getRepeatMode() == 3);
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsPlayNext() throws Exception {
        openSongs(true);
        menu(songs, R.id.play_selected_next);
        // The pair goes right after the current song, at positions 1 and 2.
        assertEquals(FOLK, queue().subList(1, 3));
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsAddToQueue() throws Exception {
        openSongs(true);
        menu(songs, R.id.add_selected_to_queue);
        // The pair lands at positions 3 and 4, after three earlier entries.
        assertEquals(FOLK, queue().subList(3, 5));
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsAddToPlaylist() throws Exception {
        openSongs(true);
        addToExistingPlaylist(songs);
        assertEquals(FOLK, playlist("Mix"));
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsNewPlaylist() throws Exception {
        openSongs(true);
        newPlaylist(songs);
        // Wet is the name under which the newPlaylist step is expected to save the selection.
        assertEquals(FOLK, playlist("Wet"));
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsShare() throws Exception {
        openSongs(true);
        menu(songs, R.id.share_selected);
        assertShared(songs, FOLK);
        assertReturned(songs, ActivityGenreSongs.class, "multiselect_genre_songs", songs.songListView);
    }

    @Test
    public void songsDelete() throws Exception {
        openSongs(true);
        delete(songs);
        assertFalse(new File(host.music, "rain.wav").exists() || new File(host.music, "river_song.wav").exists());
        // With both of its songs deleted, Folk has no songs left.
        assertTrue(host.service.findSongByPath(RAIN) == null && host.service.getSongsByGenre("Folk").isEmpty());
        assertToast(R.string.deleted_successfully);
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsDeleteFailureReported() throws Exception {
        openSongs(true);
        // rain.wav is removed beforehand so that its delete fails, and one failure is reported.
        new File(host.music, "rain.wav").delete();
        delete(songs);
        assertToast(R.string.delete_failed_for_this_many_files_permission_denied, 1);
    }

    @Test
    public void songsRefuseEmptySelection() throws Exception {
        openSongs(false);
        // Untapping River Song, the only selected row, leaves nothing selected. Every action named
        // below must then refuse with the no-song toast.
        songs.songClicked(songs.songListView.getChildAt(1));
        assertRefused(songs, R.string.no_song_selected, "playSelectedSongs", "playSelectedSongsNext", "addSelectedSongsToQueue",
                "openPlaylistChooserSelectedSongs", "shareSelectedSongs", "checkAndDeleteSelectedSongs", "shuffleButtonClicked");
    }

    // ActivityMultiSelectGenres

    @Test
    public void genresSelectUnselectAndGoBack() throws Exception {
        openGenres(true);
        // Selecting Folk and Pop gives all four songs of both genres, Folk's first.
        assertEquals(FOLK_POP, genres.selectedPaths);
        assertEquals("2 selected", genres.headerText.getText().toString());
        // For genre rows the colour is checked on the row view itself, not on a selector child.
        assertColour(R.color.multiSelectedColor, genres.genreListView.getChildAt(2));
        genres.genreClicked(genres.genreListView.getChildAt(2));
        assertEquals(FOLK, genres.selectedPaths);
        assertColour(R.color.multiUnselectedColor, genres.genreListView.getChildAt(2));
        // Untapping Folk, the last genre selected, returns to ActivityMain.
        genres.genreClicked(genres.genreListView.getChildAt(1));
        assertReturned(genres, ActivityMain.class, "multiselect_genres", genres.genreListView);
    }

    @Test
    public void genresPlay() throws Exception {
        openGenres(true);
        menu(genres, R.id.play_selected);
        assertEquals(FOLK_POP, queue());
        assertEquals(RAIN, host.service.getCurrentUri());
        // The queue title is empty, so the joined label starts with a space.
        assertEquals(" Genres", host.service.getQueueTitle() + " " + host.service.getQueueType());
        assertToast(R.string.playing_selected_genres);
        assertReturned(genres, ActivityMain.class, "multiselect_genres", genres.genreListView);
    }

    @Test
    public void genresShuffle() throws Exception {
        openGenres(true);
        genres.shuffleButtonClicked(null);
        assertEquals(FOLK_POP, queue());
        assertTrue(FOLK_POP.contains(host.service.getCurrentUri()) && host.service.getRepeatMode() == 3);
        assertTrue(genres.isFinishing());
    }

    @Test
    public void genresPlayNext() throws Exception {
        // No tap here, so only Folk's two songs are queued, at positions 1 and 2.
        openGenres(false);
        menu(genres, R.id.play_selected_next);
        assertEquals(FOLK, queue().subList(1, 3));
        assertTrue(genres.isFinishing());
    }

    @Test
    public void genresAddToQueue() throws Exception {
        openGenres(false);
        menu(genres, R.id.add_selected_to_queue);
        assertEquals(FOLK, queue().subList(3, 5));
        assertTrue(genres.isFinishing());
    }

    @Test
    public void genresAddToPlaylist() throws Exception {
        openGenres(true);
        addToExistingPlaylist(genres);
        assertEquals(FOLK_POP, playlist("Mix"));
        assertTrue(genres.isFinishing());
    }

    @Test
    public void genresNewPlaylist() throws Exception {
        openGenres(true);
        newPlaylist(genres);
        assertEquals(FOLK_POP, playlist("Wet"));
        assertTrue(genres.isFinishing());
    }

    @Test
    public void genresShare() throws Exception {
        openGenres(true);
        menu(genres, R.id.share_selected);
        assertShared(genres, FOLK_POP);
        assertReturned(genres, ActivityMain.class, "multiselect_genres", genres.genreListView);
    }

    @Test
    public void genresDelete() throws Exception {
        openGenres(true);
        delete(genres);
        // Deleting all four Folk and Pop songs leaves only live/night_drive.wav. The music folder
        // then holds just the live folder, and one song is still visible.
        assertEquals(Arrays.asList("night_drive.wav"), Arrays.asList(new File(host.music, "live").list()));
        assertEquals(Arrays.asList("live"), Arrays.asList(host.music.list()));
        assertEquals(1, host.service.getVisibleSongs().size());
        assertToast(R.string.deleted_successfully);
        assertTrue(genres.isFinishing());
    }

    @Test
    public void genresDeleteFailureReported() throws Exception {
        openGenres(false);
        // One of Folk's files is removed beforehand, so its delete is reported as one failure.
        new File(host.music, "rain.wav").delete();
        delete(genres);
        assertToast(R.string.delete_failed_for_this_many_files_permission_denied, 1);
    }

    @Test
    public void genresRefuseEmptySelection() throws Exception {
        openGenres(false);
        // Untapping Folk leaves no genre selected.
        genres.genreClicked(genres.genreListView.getChildAt(1));
        assertRefused(genres, R.string.no_genre_selected, "playSelectedItems", "playSelectedItemsNext", "addSelectedItemsToQueue",
                "openPlaylistChooserSelectedItems", "shareSelectedItems", "checkAndDeleteSelectedItems", "shuffleButtonClicked");
    }
}
