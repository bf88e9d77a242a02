/*
 * Robolectric tests that call MainService directly to check playlist and favorites bookkeeping.
 * Playlist names match ignoring case and surrounding spaces, and duplicate songs or favorites are
 * skipped. Moves and removals keep the order the tests expect, and each call raises its matching
 * toast.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * URIs of songs in the test library, built by AppHost.uriOf.
     */
    static final String MORNING = AppHost.uriOf("morning_light.wav"), EVENING = AppHost.uriOf("evening_road.wav"),
            RIVER = AppHost.uriOf("river_song.wav"), RAIN = AppHost.uriOf("rain.wav");

    @Test
    public void playlistIsCreatedRenamedAndDeletedButNeverTwice() throws Exception {
        MainService s = AppHost.started().service;
        s.createPlaylist("Road");
        assertEquals("Playlist created", ShadowToast.getTextOfLatestToast());
        // " road " counts as the existing "Road", so it is refused and the count stays at one.
        s.createPlaylist(" road ");
        assertEquals("Playlist exists", ShadowToast.getTextOfLatestToast());
        assertEquals(1, s.getPlaylists().size());
        s.addSongToPlaylist("Road", RIVER);
        // `addPlaylistEntry` here takes "Road" away and leaves "Trip" holding Road's song, acting
        // as a rename.
        s.addPlaylistEntry("Road", "Trip");
        assertNull(s.findPlaylist("Road"));
        assertEquals("River Song", s.getPlaylistSongs("Trip").get(0).getTitle());
        s.removePlaylist("Trip");
        assertEquals(0, s.getPlaylists().size());
    }

    @Test
    public void songsAreAddedOnceRemovedAndMoved() throws Exception {
        MainService s = AppHost.started().service;
        s.createPlaylist("Mix");
        // Evening Road is passed twice and River Song is added again below, but each is kept only
        // once.
        s.addSongsToPlaylist("Mix", new ArrayList<>(Arrays.asList(MORNING, EVENING, RIVER, EVENING)));
        s.addSongToPlaylist("Mix", RIVER);
        assertEquals("Morning Light;Evening Road;River Song;", titles(s, "Mix"));
        s.removeSongFromPlaylist("Mix", EVENING);
        assertEquals("Removed from playlist", ShadowToast.getTextOfLatestToast());
        // After Evening Road is removed, moving index 1 to 0 turns Morning Light, River Song into
        // River Song, Morning Light.
        s.movePlaylistSong("Mix", 1, 0);
        assertEquals("River Song;Morning Light;", titles(s, "Mix"));
    }

    @Test
    public void favouritesAreAddedOnceRemovedAndMoved() throws Exception {
        MainService s = AppHost.started().service;
        s.addFavorite(RAIN);
        s.addFavorite(RIVER);
        // A second add of Rain is ignored, so it keeps its first place.
        s.addFavorite(RAIN);
        s.addFavorite(MORNING);
        assertEquals(Arrays.asList(RAIN, RIVER, MORNING), s.getFavorites());
        // Moving index 0 to 2 takes Rain from the front to the end.
        s.moveFavorite(0, 2);
        assertEquals(Arrays.asList(RIVER, MORNING, RAIN), s.getFavorites());
        s.removeFavorite(MORNING);
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(RIVER, RAIN), s.getFavorites());
    }

    /**
     * Joins a playlist's song titles with ';' after each, in stored order, for one-string
     * comparison.
     */
    static String titles(MainService s, String playlist) {
        StringBuilder b = new StringBuilder();
        for (renvania.musicplayer.model.Song song : s.getPlaylistSongs(playlist))
            b.append(song.getTitle()).append(';');
        return b.toString();
    }
}
