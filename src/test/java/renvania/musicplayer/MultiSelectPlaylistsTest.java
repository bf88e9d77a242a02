/*
 * Robolectric tests of the playlist-songs and playlists multi-select screens. start builds a fresh
 * app, creates three playlists through the service and shows ActivityMain's page 0, which holds
 * the playlists list. openSongs and openLists call start, open a screen from row 0 (Chill), may
 * tap one more row, and leave the screen in songs or lists for the test. Expected paths are
 * compared as ordered lists, following playlist and list order.
 */
package renvania.musicplayer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import music.audio.musicplayer.pro.R;

/**
 * ActivityMultiSelectPlaylistSongs (long press on Rain in ActivityPlaylistSongs of "Chill", then
 * River Song tapped) and ActivityMultiSelectPlaylists (long press on "Chill" in ActivityMain's
 * playlists tab, then "Drive" tapped). Playlists: Chill = Rain, River Song; Drive = Night Drive; Empty.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectPlaylistsTest extends MultiSelectScreenCase {

    static final String RAIN = AppHost.uriOf("rain.wav"), RIVER = AppHost.uriOf("river_song.wav"), DRIVE = AppHost.uriOf("live/night_drive.wav");
    /**
     * CHILL_DRIVE is Chill's two songs followed by Drive's one.
     */
    static final List<String> CHILL = Arrays.asList(RAIN, RIVER), CHILL_DRIVE = Arrays.asList(RAIN, RIVER, DRIVE);
    ActivityMultiSelectPlaylistSongs songs;
    ActivityMultiSelectPlaylists lists;

    void start() throws Exception {
        host = AppHost.started();
        // Arrays.asList lists are fixed-size, so each playlist is handed a new ArrayList.
        host.service.createPlaylistWithSongs(new ArrayList<>(CHILL), "Chill");
        host.service.createPlaylistWithSongs(new ArrayList<>(Arrays.asList(DRIVE)), "Drive");
        // A playlist with no songs, used for the empty-playlist refusals.
        host.service.createPlaylistWithSongs(new ArrayList<>(), "Empty");
        host.main.viewPager.setCurrentItem(0);
        host.idle();
    }

    void openSongs(boolean tapRiver) throws Exception {
        start();
        // Clicking row 0 opens Chill's song list.
        host.main.playlistClicked(host.main.playlistsList.getChildAt(0));
        ActivityPlaylistSongs opener = host.next(host.main);
        // Long-presses song row 0 (Rain), which becomes the single preselected song.
        longPress(opener.listView, 0);
        songs = host.next(opener);
        if (tapRiver)
            songs.songClicked(songs.listView.getChildAt(1));
    }

    void openLists(int tap) throws Exception {
        start();
        longPress(host.main.playlistsList, 0);
        lists = host.next(host.main);
        // A negative tap leaves only Chill selected; 1 adds Drive and 2 adds Empty.
        if (tap >= 0)
            lists.playlistClicked(lists.playlistListView.getChildAt(tap));
    }

    // ActivityMultiSelectPlaylistSongs

    @Test
    public void songsSelectUnselectAndGoBack() throws Exception {
        openSongs(false);
        assertEquals(Arrays.asList(RAIN), songs.selected);
        songs.songClicked(songs.listView.getChildAt(1));
        // Rain stays first, following the playlist's order.
        assertEquals(CHILL, songs.selected);
        assertEquals("2 selected", songs.headerTxt.getText().toString());
        assertColour(R.color.multiSelectedColor, songs.listView.getChildAt(1).findViewById(R.id.selector));
        songs.songClicked(songs.listView.getChildAt(1));
        assertColour(R.color.multiUnselectedColor, songs.listView.getChildAt(1).findViewById(R.id.selector));
        // Untapping Rain, the only song left selected, returns to ActivityPlaylistSongs with
        // playlist_name Chill.
        songs.songClicked(songs.listView.getChildAt(0));
        assertEquals("Chill", assertReturned(songs, ActivityPlaylistSongs.class, "multiselect_playlist_songs", songs.listView)
                .getStringExtra("playlist_name"));
    }

    @Test
    public void songsPlay() throws Exception {
        openSongs(true);
        menu(songs, R.id.play_selected);
        assertEquals(CHILL, queue());
        assertEquals(RAIN, host.service.getCurrentUri());
        // Title and type are joined with a space, giving "Chill Playlist".
        assertEquals("Chill Playlist", host.service.getQueueTitle() + " " + host.service.getQueueType());
        assertToast(R.string.playing_selected_songs);
        assertReturned(songs, ActivityPlaylistSongs.class, "multiselect_playlist_songs", songs.listView);
    }

    @Test
    public void songsShuffle() throws Exception {
        openSongs(true);
        songs.shuffleButtonClicked(null);
        assertEquals(CHILL, queue());
        assertTrue(CHILL.contains(host.service.getCurrentUri()) && host.service.getRepeatMode() == 3);
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsPlayNext() throws Exception {
        openSongs(true);
        menu(songs, R.id.play_selected_next);
        // The pair goes right after the current song, at positions 1 and 2.
        assertEquals(CHILL, queue().subList(1, 3));
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsAddToQueue() throws Exception {
        openSongs(true);
        menu(songs, R.id.add_selected_to_queue);
        // The pair lands at positions 3 and 4, after three earlier entries.
        assertEquals(CHILL, queue().subList(3, 5));
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsRemoveFromPlaylist() throws Exception {
        openSongs(false);
        // Removing Rain takes it out of Chill only; the song stays in the library.
        menu(songs, R.id.remove_selected_from_playlist);
        assertEquals(Arrays.asList(RIVER), playlist("Chill"));
        assertNotNull(host.service.findSongByPath(RAIN));
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsShare() throws Exception {
        openSongs(true);
        menu(songs, R.id.share_selected);
        assertShared(songs, CHILL);
        assertReturned(songs, ActivityPlaylistSongs.class, "multiselect_playlist_songs", songs.listView);
    }

    @Test
    public void songsDelete() throws Exception {
        openSongs(true);
        delete(songs);
        assertFalse(new File(host.music, "rain.wav").exists() || new File(host.music, "river_song.wav").exists());
        // Deleting the files also empties Chill.
        assertTrue(host.service.findSongByPath(RAIN) == null && playlist("Chill").isEmpty());
        assertToast(R.string.deleted_successfully);
        assertTrue(songs.isFinishing());
    }

    @Test
    public void songsDeleteFailureReported() throws Exception {
        openSongs(true);
        // rain.wav is removed beforehand, so its delete is reported as one failure.
        new File(host.music, "rain.wav").delete();
        delete(songs);
        assertToast(R.string.delete_failed_for_this_many_files_permission_denied, 1);
    }

    @Test
    public void songsRefuseEmptySelection() throws Exception {
        openSongs(false);
        // Untapping Rain leaves no song selected.
        songs.songClicked(songs.listView.getChildAt(0));
        assertRefused(songs, R.string.no_song_selected, "playSelectedSongs", "playSelectedSongsNext", "addSelectedSongsToQueue",
                "removeSelectedSongsFromPlaylist", "shareSelectedSongs", "checkAndDeleteSelectedSongs", "shuffleButtonClicked");
    }

    // ActivityMultiSelectPlaylists

    @Test
    public void listsSelectUnselectAndGoBack() throws Exception {
        openLists(1);
        // Selecting Chill and Drive gives all three songs, Chill's first.
        assertEquals(CHILL_DRIVE, lists.selectedSongPaths);
        assertEquals("2 selected", lists.headerText.getText().toString());
        // A selected playlist row uses multiSelectedColor2.
        assertColour(R.color.multiSelectedColor2, lists.playlistListView.getChildAt(1).findViewById(R.id.selector));
        lists.playlistClicked(lists.playlistListView.getChildAt(1));
        assertEquals(CHILL, lists.selectedSongPaths);
        assertColour(R.color.multiUnselectedColor, lists.playlistListView.getChildAt(1).findViewById(R.id.selector));
        lists.playlistClicked(lists.playlistListView.getChildAt(0));
        assertReturned(lists, ActivityMain.class, "multiselect_playlists", lists.playlistListView);
    }

    @Test
    public void listsPlay() throws Exception {
        openLists(1);
        menu(lists, R.id.play_selected);
        assertEquals(CHILL_DRIVE, queue());
        assertEquals(RAIN, host.service.getCurrentUri());
        // The queue title is empty, so the joined label starts with a space.
        assertEquals(" Playlists", host.service.getQueueTitle() + " " + host.service.getQueueType());
        assertToast(R.string.playing_selected_playlists);
        assertReturned(lists, ActivityMain.class, "multiselect_playlists", lists.playlistListView);
    }

    @Test
    public void listsShuffle() throws Exception {
        openLists(1);
        lists.shuffleButtonClicked(null);
        assertEquals(CHILL_DRIVE, queue());
        assertTrue(CHILL_DRIVE.contains(host.service.getCurrentUri()) && host.service.getRepeatMode() == 3);
        assertTrue(lists.isFinishing());
    }

    @Test
    public void listsPlayNext() throws Exception {
        // Only Chill is selected, so its two songs are queued at positions 1 and 2.
        openLists(-1);
        menu(lists, R.id.play_selected_next);
        assertEquals(CHILL, queue().subList(1, 3));
        assertTrue(lists.isFinishing());
    }

    @Test
    public void listsAddToQueue() throws Exception {
        openLists(-1);
        menu(lists, R.id.add_selected_to_queue);
        assertEquals(CHILL, queue().subList(3, 5));
        assertTrue(lists.isFinishing());
    }

    @Test
    public void listsShare() throws Exception {
        openLists(1);
        menu(lists, R.id.share_selected);
        assertShared(lists, CHILL_DRIVE);
        assertReturned(lists, ActivityMain.class, "multiselect_playlists", lists.playlistListView);
    }

    @Test
    public void listsDeletePlaylists() throws Exception {
        openLists(1);
        // Deleting the Chill and Drive playlists leaves only Empty, while rain.wav stays on disk:
        // the playlists go but their files remain.
        delete(lists);
        assertEquals(Arrays.asList("Empty"), host.service.getPlaylists().stream().map(p -> p.getName()).collect(Collectors.toList()));
        assertTrue(new File(host.music, "rain.wav").exists());
        assertToast(R.string.deleted_successfully);
        assertTrue(lists.isFinishing());
    }

    @Test
    public void listsRefuseEmptySelectionAndEmptyPlaylists() throws Exception {
        // Chill and Empty are selected, then Chill is untapped, leaving only the playlist with no
        // songs. Every action that needs songs refuses with empty_list; delete is not among them.
        openLists(2);
        lists.playlistClicked(lists.playlistListView.getChildAt(0));
        assertRefused(lists, R.string.empty_list, "playSelectedItems", "playSelectedItemsNext", "addSelectedItemsToQueue",
                "shareSelectedItems", "shuffleButtonClicked");
        // Untapping Empty leaves nothing selected, so delete is refused as well, with
        // no_playlist_selected.
        lists.playlistClicked(lists.playlistListView.getChildAt(2));
        assertRefused(lists, R.string.no_playlist_selected, "playSelectedItems", "playSelectedItemsNext", "addSelectedItemsToQueue",
                "shareSelectedItems", "deleteSelectedPlaylists", "shuffleButtonClicked");
    }
}
