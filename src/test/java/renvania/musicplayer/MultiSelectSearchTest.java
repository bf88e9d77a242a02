/*
 * Robolectric tests for the song, album and artist multi-select screens opened from search
 * results. The search helper types a query into a fresh ActivitySearch, switches to the results
 * tab and waits until the search has caught up. Each open helper then long-presses the first
 * result and can also tap the second. Tests check the selection state and each menu action against
 * the service's queue, playlists and files, the share intent and the return to search. They also
 * check that every action is refused when nothing is selected.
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
 * The three multi-select screens of ActivitySearch, each reached by a long press on a result and a
 * second result tapped: songs for "r" (Rain, River Song), albums for "c" (City, Water by Carl
 * Dunn), artists for "d" (Dana Eve, Carl Dunn).
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectSearchTest extends MultiSelectScreenCase {

    /**
     * File URIs built by AppHost for three library songs; the live/ prefix puts night_drive in a
     * subfolder of host.music.
     */
    static final String RAIN = AppHost.uriOf("rain.wav"), RIVER = AppHost.uriOf("river_song.wav"), DRIVE = AppHost.uriOf("live/night_drive.wav");
    /**
     * FOLK is the song results for "r" in list order. ALL is the songs of both albums or both
     * artists: City or Dana Eve with DRIVE first, then Water or Carl Dunn with RAIN and RIVER. The
     * unselect tests confirm this, since dropping the second item leaves only DRIVE.
     */
    static final List<String> FOLK = Arrays.asList(RAIN, RIVER), ALL = Arrays.asList(DRIVE, RAIN, RIVER);
    /**
     * The screen each test opened, set by its open helper.
     */
    ActivityMultiSelectSearchSongs songs;
    ActivityMultiSelectSearchAlbums albums;
    ActivityMultiSelectSearchArtists artists;

    ActivitySearch search(String query, int tab) throws Exception {
        host = AppHost.started();
        host.main.searchButtonClicked(null);
        ActivitySearch search = host.next(host.main);
        // Passing false only changes the text without submitting; the search picks the query up by
        // polling.
        search.searchView.setQuery(query, false);
        search.viewPager.setCurrentItem(tab);
        // Idles while queryChanged is set, at most 100 times, so a flag that never clears can't
        // hang the test.
        for (int i = 0; i < 100 && search.queryChanged; i++)
            host.idle(); // the search polls the query on a timer
        // One more idle lets the result lists lay out before their children are read.
        host.idle();
        return search;
    }

    void openSongs(boolean tapRiver) throws Exception {
        ActivitySearch search = search("r", 0);
        // Long-presses the first song result, Rain, so the screen opens with Rain selected.
        longPress(search.songsList, 0);
        songs = host.next(search);
        // River Song is the second row.
        if (tapRiver)
            songs.songClicked(songs.listView.getChildAt(1));
    }

    void openAlbums(boolean tapWater) throws Exception {
        ActivitySearch search = search("c", 1);
        // Grid child 0 is City and child 1 is Water.
        longPress(search.albumsGrid, 0);
        albums = host.next(search);
        if (tapWater)
            albums.albumClicked(albums.albumGrid.getChildAt(1));
    }

    void openArtists(boolean tapCarl) throws Exception {
        ActivitySearch search = search("d", 2);
        // Row 0 is Dana Eve and row 1 is Carl Dunn.
        longPress(search.artistsList, 0);
        artists = host.next(search);
        if (tapCarl)
            artists.artistClicked(artists.listView.getChildAt(1));
    }

    /** The files are deleted and their songs are out of the library. */
    void assertGone(String... files) {
        // Both the file under host.music and the service's entry for its URI must be gone.
        for (String file : files)
            assertTrue(!new File(host.music, file).exists() && host.service.findSongByPath(AppHost.uriOf(file)) == null);
    }

    // ActivityMultiSelectSearchSongs

    @Test
    public void songsSelectUnselectAndGoBack() throws Exception {
        openSongs(false);
        // The long press alone selects Rain.
        assertEquals(Arrays.asList(RAIN), songs.selectedPaths);
        songs.songClicked(songs.listView.getChildAt(1));
        assertEquals(FOLK, songs.selectedPaths);
        assertEquals("2 selected", songs.headerText.getText().toString());
        assertColour(R.color.multiSelectedColor, songs.listView.getChildAt(1).findViewById(R.id.selector));
        // A second tap on River unselects it.
        songs.songClicked(songs.listView.getChildAt(1));
        assertColour(R.color.multiUnselectedColor, songs.listView.getChildAt(1).findViewById(R.id.selector));
        // Unselecting Rain empties the selection and sends the screen back to search.
        songs.songClicked(songs.listView.getChildAt(0));
        assertReturned(songs, ActivitySearch.class, "multiselect_search_songs", songs.listView);
    }

    @Test
    public void songsPlay() throws Exception {
        openSongs(true);
        menu(songs, R.id.play_selected);
        // The queue is replaced by exactly the two selected songs.
        assertEquals(FOLK, queue());
        // Playback starts at the first selected song in list order.
        assertEquals(RAIN, host.service.getCurrentUri());
        // The string has a single space at its start, so the queue title must be empty and the
        // type Songs.
        assertEquals(" Songs", host.service.getQueueTitle() + " " + host.service.getQueueType());
        assertToast(R.string.playing_selected_songs);
        assertReturned(songs, ActivitySearch.class, "multiselect_search_songs", songs.listView);
    }

    @Test
    public void songsShuffle() throws Exception {
        openSongs(true);
        // Called directly with no view, as the shuffle button's handler.
        songs.shuffleButtonClicked(null);
        // The queue keeps list order; only the current song is checked, and it may be either
        // selected song.
        assertEquals(FOLK, queue());
        assertTrue(FOLK.contains(host.service.getCurrentUri()) && host.service.getRepeatMode() == 3);
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsPlayNext() throws Exception {
        openSongs(true);
        menu(songs, R.id.play_selected_next);
        // The two songs must sit at indices 1 and 2; a queue of fewer than three entries makes
        // subList throw rather than fail the assertion.
        assertEquals(FOLK, queue().subList(1, 3));
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsAddToQueue() throws Exception {
        openSongs(true);
        menu(songs, R.id.add_selected_to_queue);
        // The two songs must occupy exactly indices 3 and 4; a queue shorter than five makes
        // subList throw rather than fail the assertion.
        assertEquals(FOLK, queue().subList(3, 5));
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsAddToPlaylist() throws Exception {
        openSongs(true);
        addToExistingPlaylist(songs);
        // Mix holds just the two selected songs, in list order.
        assertEquals(FOLK, playlist("Mix"));
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsNewPlaylist() throws Exception {
        openSongs(true);
        newPlaylist(songs);
        // The new playlist is found under the trimmed name.
        assertEquals(FOLK, playlist("Wet"));
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsShare() throws Exception {
        openSongs(true);
        menu(songs, R.id.share_selected);
        assertShared(songs, FOLK);
        // Sharing also sends the screen back to search, not just finishes it.
        assertReturned(songs, ActivitySearch.class, "multiselect_search_songs", songs.listView);
    }

    @Test
    public void songsDelete() throws Exception {
        openSongs(true);
        delete(songs);
        assertGone("rain.wav", "river_song.wav");
        assertToast(R.string.deleted_successfully);
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsDeleteFailureReported() throws Exception {
        openSongs(true);
        // Rain's file is removed first so deleting it fails; the toast must report one failed
        // file.
        new File(host.music, "rain.wav").delete();
        delete(songs);
        assertToast(R.string.delete_failed_for_this_many_files_permission_denied, 1);
    }

    @Test
    public void songsRefuseEmptySelection() throws Exception {
        openSongs(false);
        // Unselecting Rain leaves nothing selected before each action is called.
        songs.songClicked(songs.listView.getChildAt(0));
        // shuffleButtonClicked is checked alongside the menu actions and must refuse too.
        assertRefused(songs, R.string.no_song_selected, "playSelectedSongs", "playSelectedSongsNext", "addSelectedSongsToQueue",
                "openPlaylistChooserSelectedSongs", "shareSelectedSongs", "checkAndDeleteSelectedSongs", "shuffleButtonClicked");
    }

    // ActivityMultiSelectSearchAlbums

    @Test
    public void albumsSelectUnselectAndGoBack() throws Exception {
        openAlbums(true);
        // City gives DRIVE and Water gives RAIN and RIVER, so two selected albums stand for three
        // songs.
        assertEquals(ALL, albums.selectedUris);
        assertEquals("2 selected", albums.headerText.getText().toString());
        // Album tiles use the second selected colour, on their selector view.
        assertColour(R.color.multiSelectedColor2, albums.albumGrid.getChildAt(1).findViewById(R.id.selector));
        albums.albumClicked(albums.albumGrid.getChildAt(1));
        // Unselecting Water drops both of its songs.
        assertEquals(Arrays.asList(DRIVE), albums.selectedUris);
        assertColour(R.color.multiUnselectedColor, albums.albumGrid.getChildAt(1).findViewById(R.id.selector));
        albums.albumClicked(albums.albumGrid.getChildAt(0));
        assertReturned(albums, ActivitySearch.class, "multiselect_search_albums", albums.albumGrid);
    }

    @Test
    public void albumsPlay() throws Exception {
        openAlbums(true);
        menu(albums, R.id.play_selected);
        assertEquals(ALL, queue());
        // Playback starts with DRIVE, City's song, because City comes first.
        assertEquals(DRIVE, host.service.getCurrentUri());
        assertEquals(" Albums", host.service.getQueueTitle() + " " + host.service.getQueueType());
        assertToast(R.string.playing_selected_albums);
        assertReturned(albums, ActivitySearch.class, "multiselect_search_albums", albums.albumGrid);
    }

    @Test
    public void albumsShuffle() throws Exception {
        openAlbums(true);
        albums.shuffleButtonClicked(null);
        assertEquals(ALL, queue());
        assertTrue(ALL.contains(host.service.getCurrentUri()) && host.service.getRepeatMode() == 3);
        assertTrue(albums.isFinishing());
    }

    @Test
    public void albumsPlayNext() throws Exception {
        openAlbums(true);
        menu(albums, R.id.play_selected_next);
        // The three songs must sit at indices 1 to 3, in order.
        assertEquals(ALL, queue().subList(1, 4));
        assertTrue(albums.isFinishing());
    }

    @Test
    public void albumsAddToQueue() throws Exception {
        openAlbums(true);
        menu(albums, R.id.add_selected_to_queue);
        // The three songs must sit at indices 2 to 4, in order.
        assertEquals(ALL, queue().subList(2, 5));
        assertTrue(albums.isFinishing());
    }

    @Test
    public void albumsAddToPlaylist() throws Exception {
        openAlbums(true);
        addToExistingPlaylist(albums);
        assertEquals(ALL, playlist("Mix"));
        assertTrue(albums.isFinishing());
    }

    @Test
    public void albumsNewPlaylist() throws Exception {
        openAlbums(true);
        newPlaylist(albums);
        assertEquals(ALL, playlist("Wet"));
        assertTrue(albums.isFinishing());
    }

    @Test
    public void albumsShare() throws Exception {
        openAlbums(true);
        menu(albums, R.id.share_selected);
        assertShared(albums, ALL);
        assertReturned(albums, ActivitySearch.class, "multiselect_search_albums", albums.albumGrid);
    }

    @Test
    public void albumsDelete() throws Exception {
        openAlbums(true);
        delete(albums);
        // All three files of both albums are removed.
        assertGone("rain.wav", "river_song.wav", "live/night_drive.wav");
        assertToast(R.string.deleted_successfully);
        assertTrue(albums.isFinishing());
    }

    @Test
    public void albumsDeleteFailureReported() throws Exception {
        // Only City is selected; its song's file is removed first, so its single deletion fails.
        openAlbums(false);
        new File(host.music, "live/night_drive.wav").delete();
        delete(albums);
        assertToast(R.string.delete_failed_for_this_many_files_permission_denied, 1);
    }

    @Test
    public void albumsRefuseEmptySelection() throws Exception {
        openAlbums(false);
        // Unselecting City empties the selection.
        albums.albumClicked(albums.albumGrid.getChildAt(0));
        assertRefused(albums, R.string.no_album_selected, "playSelectedItems", "playSelectedItemsNext", "addSelectedItemsToQueue",
                "openPlaylistChooserSelectedItems", "shareSelectedItems", "checkAndDeleteSelectedItems", "shuffleButtonClicked");
    }

    // ActivityMultiSelectSearchArtists

    @Test
    public void artistsSelectUnselectAndGoBack() throws Exception {
        openArtists(true);
        // Dana Eve gives DRIVE and Carl Dunn gives RAIN and RIVER.
        assertEquals(ALL, artists.selectedPaths);
        assertEquals("2 selected", artists.headerText.getText().toString());
        // Artist rows are coloured on the row view itself, not on a selector child.
        assertColour(R.color.multiSelectedColor, artists.listView.getChildAt(1));
        artists.artistClicked(artists.listView.getChildAt(1));
        assertEquals(Arrays.asList(DRIVE), artists.selectedPaths);
        assertColour(R.color.multiUnselectedColor, artists.listView.getChildAt(1));
        artists.artistClicked(artists.listView.getChildAt(0));
        assertReturned(artists, ActivitySearch.class, "multiselect_search_artists", artists.listView);
    }

    @Test
    public void artistsPlay() throws Exception {
        openArtists(true);
        menu(artists, R.id.play_selected);
        assertEquals(ALL, queue());
        // Playback starts with DRIVE, Dana Eve's song, because Dana Eve comes first.
        assertEquals(DRIVE, host.service.getCurrentUri());
        assertEquals(" Artists", host.service.getQueueTitle() + " " + host.service.getQueueType());
        assertToast(R.string.playing_selected_artists);
        assertReturned(artists, ActivitySearch.class, "multiselect_search_artists", artists.listView);
    }

    @Test
    public void artistsShuffle() throws Exception {
        openArtists(true);
        artists.shuffleButtonClicked(null);
        assertEquals(ALL, queue());
        assertTrue(ALL.contains(host.service.getCurrentUri()) && host.service.getRepeatMode() == 3);
        assertTrue(artists.isFinishing());
    }

    @Test
    public void artistsPlayNext() throws Exception {
        openArtists(true);
        menu(artists, R.id.play_selected_next);
        assertEquals(ALL, queue().subList(1, 4));
        assertTrue(artists.isFinishing());
    }

    @Test
    public void artistsAddToQueue() throws Exception {
        openArtists(true);
        menu(artists, R.id.add_selected_to_queue);
        assertEquals(ALL, queue().subList(2, 5));
        assertTrue(artists.isFinishing());
    }

    @Test
    public void artistsAddToPlaylist() throws Exception {
        openArtists(true);
        addToExistingPlaylist(artists);
        assertEquals(ALL, playlist("Mix"));
        assertTrue(artists.isFinishing());
    }

    @Test
    public void artistsNewPlaylist() throws Exception {
        openArtists(true);
        newPlaylist(artists);
        assertEquals(ALL, playlist("Wet"));
        assertTrue(artists.isFinishing());
    }

    @Test
    public void artistsShare() throws Exception {
        openArtists(true);
        menu(artists, R.id.share_selected);
        assertShared(artists, ALL);
        assertReturned(artists, ActivitySearch.class, "multiselect_search_artists", artists.listView);
    }

    @Test
    public void artistsDelete() throws Exception {
        openArtists(true);
        delete(artists);
        assertGone("rain.wav", "river_song.wav", "live/night_drive.wav");
        assertToast(R.string.deleted_successfully);
        assertTrue(artists.isFinishing());
    }

    @Test
    public void artistsDeleteFailureReported() throws Exception {
        openArtists(false);
        // Only Dana Eve is selected; removing DRIVE's file first makes that one deletion fail.
        new File(host.music, "live/night_drive.wav").delete();
        delete(artists);
        assertToast(R.string.delete_failed_for_this_many_files_permission_denied, 1);
    }

    @Test
    public void artistsRefuseEmptySelection() throws Exception {
        openArtists(false);
        // Unselecting Dana Eve empties the selection.
        artists.artistClicked(artists.listView.getChildAt(0));
        assertRefused(artists, R.string.no_artist_selected, "playSelectedItems", "playSelectedItemsNext", "addSelectedItemsToQueue",
                "openPlaylistChooserSelectedItems", "shareSelectedItems", "checkAndDeleteSelectedItems", "shuffleButtonClicked");
    }
}
