/*
 * Robolectric tests of the search screen, opened from the main screen's search button with a query
 * typed into its SearchView. They check that the songs, albums and artists lists follow the query.
 * They also check that row menus, taps, long presses, the header menu and the mini player reach
 * the service or start the expected activity with the expected extras. `search` must run first in
 * each test because it starts the host and sets `host`. Row, menu, dialog and toast helpers come
 * from MainScreenTest.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvania.musicplayer.MainScreenTest.dialog;
import static renvania.musicplayer.MainScreenTest.menu;
import static renvania.musicplayer.MainScreenTest.ok;
import static renvania.musicplayer.MainScreenTest.row;
import static renvania.musicplayer.MainScreenTest.shown;
import static renvania.musicplayer.MainScreenTest.started;
import static renvania.musicplayer.MainScreenTest.text;
import static renvania.musicplayer.MainScreenTest.titles;
import static renvania.musicplayer.MainScreenTest.toast;
import static renvania.musicplayer.MainScreenTest.toasted;
import static renvania.musicplayer.MainScreenTest.typeAndOk;
import static renvania.musicplayer.MainScreenTest.u;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Host started by `search`; null until then.
     */
    AppHost host;

    /** The search screen opened from the main screen, with `query` typed. */
    ActivitySearch search(String query) throws Exception {
        host = AppHost.started();
        host.main.searchButtonClicked(null);
        ActivitySearch s = host.next(host.main);
        type(s, query);
        return s;
    }

    void type(ActivitySearch s, String query) throws Exception {
        ((SearchView) s.findViewById(R.id.searchbox)).setQuery(query, false);
        // The query is set without submitting, and the looper idles until the screen clears
        // `queryChanged`, so the lists hold the new results before any assertion.
        while (s.queryChanged)
            host.idle();
    }

    @Test
    public void resultsFollowTheQueryAsTyped() throws Exception {
        ActivitySearch s = search("water");
        assertArrayEquals(new String[]{"Rain", "River Song"}, titles(s.songsList));
        assertArrayEquals(new String[]{"Water"}, titles(s.albumsGrid));
        // No artist matches, so the artist list shows the single empty_list string as its only
        // row.
        assertArrayEquals(new String[]{s.getString(R.string.empty_list)}, titles(s.artistsList));
        type(s, "d");
        assertArrayEquals(new String[]{"Night Drive", "Rain", "River Song"}, titles(s.songsList));
        assertArrayEquals(new String[]{"City", "Water"}, titles(s.albumsGrid));
        assertArrayEquals(new String[]{"Dana Eve", "Carl Dunn"}, titles(s.artistsList));
        // The title is "Evening Road" with a space, so the underscore form can only match the file
        // name.
        type(s, "evening_road");
        assertArrayEquals(new String[]{"Evening Road"}, titles(s.songsList));
        type(s, "");
        // An empty query leaves the song list with zero rows, unlike the placeholder row for an
        // empty artist match.
        assertEquals(0, s.songsList.getAdapter().getCount());
    }

    @Test
    public void tappingAHitPlaysItWithTheWholeLibraryQueued() throws Exception {
        ActivitySearch s = search("rain");
        row(s.songsList, 0).performClick();
        host.idle();
        assertEquals(u("rain.wav"), host.service.getCurrentUri());
        assertTrue(host.service.isPlaying());
        // Tapping a hit queues all five songs of the test library, not just the results.
        assertEquals(5, host.service.getQueuePaths().length);
        assertEquals("Rain", shown(s, R.id.song_name));
    }

    @Test
    public void songMenuQueuesAndAddsToANewPlaylist() throws Exception {
        // For "r" the rows are Rain, River Song and Evening Road, in that order.
        ActivitySearch s = search("r");
        menu(host, row(s.songsList, 0), R.id.play);
        assertEquals(u("rain.wav"), host.service.getCurrentUri());
        menu(host, row(s.songsList, 1), R.id.play_next);
        menu(host, row(s.songsList, 2), R.id.add_to_queue);
        String[] queue = host.service.getQueuePaths();
        // Play-next puts River Song right after the playing Rain, and add-to-queue puts Evening
        // Road last.
        assertEquals(u("river_song.wav"), queue[host.service.getQueueIndex() + 1]);
        assertEquals(u("evening_road.wav"), queue[queue.length - 1]);
        menu(host, row(s.songsList, 0), R.id.add_to_playlist);
        host.clickMenu(R.id.make_playlist);
        // An empty name is refused with the empty_name toast and no playlist is made.
        typeAndOk(host, "");
        toasted(R.string.empty_name);
        menu(host, row(s.songsList, 0), R.id.add_to_playlist);
        host.clickMenu(R.id.make_playlist);
        typeAndOk(host, "Wet");
        menu(host, row(s.songsList, 1), R.id.add_to_playlist);
        // Item 0 of the add-to-playlist menu is the existing "Wet", so it ends with Rain and River
        // Song.
        host.clickMenu(0);
        assertEquals(2, host.service.getPlaylistSongs("Wet").size());
    }

    @Test
    public void songMenuDeletesAfterConfirming() throws Exception {
        ActivitySearch s = search("r");
        menu(host, row(s.songsList, 0), R.id.delete);
        // Cancelling the confirm dialog leaves the file on disk.
        ok(host, false);
        assertTrue(new File(host.music, "rain.wav").exists());
        menu(host, row(s.songsList, 0), R.id.delete);
        ok(host, true);
        assertFalse(new File(host.music, "rain.wav").exists());
        toasted(R.string.deleted_successfully);
        assertArrayEquals(new String[]{"River Song", "Evening Road"}, titles(s.songsList));
    }

    @Test
    public void songMenuSharesShowsDetailsSetsRingtoneAndEditsTags() throws Exception {
        ActivitySearch s = search("rain");
        menu(host, row(s.songsList, 0), R.id.share);
        Intent send = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(u("rain.wav"), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        menu(host, row(s.songsList, 0), R.id.details);
        // The details dialog shows the 3-second length as hours, minutes and seconds.
        assertEquals("00:00:03", text(R.id.dur));
        menu(host, row(s.songsList, 0), R.id.set_ringtone);
        toasted(R.string.ringtone_set);
        menu(host, row(s.songsList, 0), R.id.edit_tags);
        assertEquals(u("rain.wav"), started(s, ActivityEditTags.class).getStringExtra("sent_song_uri"));
    }

    @Test
    public void albumMenuPlaysRenamesChangesCoverAndDeletes() throws Exception {
        ActivitySearch s = search("water");
        menu(host, row(s.albumsGrid, 0), R.id.play);
        assertEquals("Water", host.service.getQueueTitle());
        toasted(R.string.playing_this_album);
        menu(host, row(s.albumsGrid, 0), R.id.rename);
        assertEquals("rename_album", started(s, ActivityEditTags2.class).getStringExtra("edit_type"));
        menu(host, row(s.albumsGrid, 0), R.id.change_cover);
        assertEquals("change_cover", started(s, ActivityEditTags3.class).getStringExtra("edit_type"));
        // Change-cover selects the album's two songs in the service.
        assertEquals(2, host.service.getSelectedSongs().size());
        menu(host, row(s.albumsGrid, 0), R.id.share);
        Intent send = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing an album sends each of its songs as a stream, two here.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        menu(host, row(s.albumsGrid, 0), R.id.delete);
        ok(host, true);
        toasted(R.string.deleted_successfully);
        assertFalse(new File(host.music, "river_song.wav").exists());
        // Deleting the album removes its files, and with no album left the grid shows the
        // empty_list row.
        assertArrayEquals(new String[]{s.getString(R.string.empty_list)}, titles(s.albumsGrid));
    }

    @Test
    public void artistMenuQueuesAddsToPlaylistRenamesAndReportsFailedDeletes() throws Exception {
        ActivitySearch s = search("carl");
        // Play-all on the main screen makes the whole library the queue, so the artist menu adds
        // into it.
        host.main.playAllButtonClicked(null);
        menu(host, row(s.artistsList, 0), R.id.play_next);
        assertEquals(u("river_song.wav"), host.service.getQueuePaths()[2]);
        menu(host, row(s.artistsList, 0), R.id.add_to_queue);
        assertEquals(u("river_song.wav"), host.service.getQueuePaths()[4]);
        host.service.createPlaylist("Road");
        menu(host, row(s.artistsList, 0), R.id.add_to_playlist);
        host.clickMenu(0);
        assertEquals(2, host.service.getPlaylistSongs("Road").size());
        menu(host, row(s.artistsList, 0), R.id.play);
        toasted(R.string.playing_this_artist);
        menu(host, row(s.artistsList, 0), R.id.rename);
        assertEquals("rename_artist", started(s, ActivityEditTags2.class).getStringExtra("edit_type"));
        // Removing the file first makes the menu delete fail for that one song, and the toast
        // reports the count and the reason.
        assertTrue(new File(host.music, "river_song.wav").delete());
        menu(host, row(s.artistsList, 0), R.id.delete);
        ok(host, true);
        assertEquals("Delete failed for 1 files: permission denied", toast());
    }

    @Test
    public void hitsOpenTheirAlbumOrArtist() throws Exception {
        ActivitySearch s = search("d");
        // For "d" the albums are City then Water, so row 1 opens Water with its artist.
        row(s.albumsGrid, 1).performClick();
        Intent album = started(s, ActivityAlbumSongs.class);
        assertEquals("Water", album.getStringExtra("album_name"));
        assertEquals("Carl Dunn", album.getStringExtra("artist_name"));
        row(s.artistsList, 0).performClick();
        assertEquals("Dana Eve", started(s, ActivityArtistSongs.class).getStringExtra("artist_name"));
    }

    @Test
    public void longPressOpensMultiSelectWithTheQuery() throws Exception {
        ActivitySearch s = search("d");
        // Each case gives a list, the multi-select screen it should open, the "intent_extra" tag,
        // and the "tmp3" value of its first visible row.
        Object[][] cases = {{s.songsList, ActivityMultiSelectSearchSongs.class, "search_songs", u("live/night_drive.wav")},
                {s.albumsGrid, ActivityMultiSelectSearchAlbums.class, "search_albums", "City"},
                {s.artistsList, ActivityMultiSelectSearchArtists.class, "search_artists", "Dana Eve"}};
        for (Object[] c : cases) {
            ((AbsListView) c[0]).getChildAt(0).performLongClick();
            Intent intent = started(s, (Class<?>) c[1]);
            assertEquals(c[2], intent.getStringExtra("intent_extra"));
            assertEquals(c[3], intent.getStringExtra("tmp3"));
            // The typed query is passed on so the multi-select screen can rebuild the same
            // results.
            assertEquals("d", intent.getStringExtra("search_query"));
        }
    }

    @Test
    public void headerMenuRefreshesWithALoadingDialog() throws Exception {
        ActivitySearch s = search("r");
        // The file is deleted on disk so the rescan has something to drop.
        assertTrue(new File(host.music, "rain.wav").delete());
        s.menuButtonClicked(s.findViewById(R.id.header));
        shadowOf(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.refresh));
        // The loading dialog shows right after refresh is clicked and is gone once the looper
        // idles, with Rain gone from the songs.
        assertTrue(dialog().isShowing());
        host.idle();
        assertFalse(dialog().isShowing());
        assertArrayEquals(new String[]{"River Song", "Evening Road"}, titles(s.songsList));
        Object[][] cases = {{R.id.equalizer, ActivityEqualizer.class}, {R.id.settings, ActivitySettings.class}};
        for (Object[] c : cases) {
            s.menuButtonClicked(s.findViewById(R.id.header));
            host.clickMenu((int) c[0]);
            started(s, (Class<?>) c[1]);
        }
        s.menuButtonClicked(s.findViewById(R.id.header));
        host.clickMenu(R.id.sleep_timer);
        ((android.widget.SeekBar) dialog().findViewById(R.id.sleep_timer_seekbar)).setProgress(5);
        ok(host, true);
        // Progress 5 should leave more than 4 minutes, that is 240000 ms.
        assertTrue(host.service.getSleepRemaining() > 4 * 60000);
    }

    @Test
    public void headerButtonsAndMiniPlayer() throws Exception {
        // An empty query gives a screen with no results, leaving only the header buttons and mini
        // player to test.
        ActivitySearch s = search("");
        s.lyricsButtonClicked(null);
        started(s, ActivityLyrics.class);
        s.favoritesListButtonClicked(null);
        started(s, ActivityFavoriteSongs.class);
        s.themesButtonClicked(null);
        started(s, ActivityThemes.class);
        s.queueButtonClicked(null);
        started(s, ActivityPlayingQueue.class);
        s.createPlaylistButtonClicked(null);
        typeAndOk(host, "Road");
        // The create-playlist button makes "Road" from the typed name.
        assertEquals(1, host.service.getPlaylists().size());
        // Play and pause, with next and prev between them, leave playback stopped on
        // evening_road.wav.
        s.playPauseButtonClicked(null);
        host.idle();
        assertTrue(host.service.isPlaying());
        s.nextButtonClicked(null);
        host.idle();
        s.prevButtonClicked(null);
        host.idle();
        s.playPauseButtonClicked(null);
        host.idle();
        assertFalse(host.service.isPlaying());
        assertEquals(u("evening_road.wav"), host.service.getCurrentUri());
        s.bottomClicked(null);
        started(s, ActivityPlayer.class);
        // Back finishes the search screen.
        s.backButtonClicked(null);
        assertTrue(s.isFinishing());
    }
}
