/*
 * Exercises the music service's library with no screen involved: scanning songs and their tags,
 * hiding short clips, restoring playlists, favorites, queue and settings after the service is
 * rebuilt, and carrying tag edits and removals into every list that holds a song. Each test takes
 * its service from AppHost.started() and names songs by the document uris in the constants. titles
 * and list turn results and arguments into compact forms for the assertions.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongTags;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Document uris of four of the five sample songs; night_drive sits in the live subfolder.
     */
    static final String EVENING = AppHost.uriOf("evening_road.wav"), RIVER = AppHost.uriOf("river_song.wav"),
            RAIN = AppHost.uriOf("rain.wav"), NIGHT = AppHost.uriOf("live/night_drive.wav");

    /**
     * A ';' follows every title, so an empty list gives "" and order is part of each comparison.
     */
    static String titles(ArrayList<Song> songs) {
        StringBuilder b = new StringBuilder();
        for (Song song : songs)
            b.append(song.getTitle()).append(';');
        return b.toString();
    }

    /**
     * Returns a mutable ArrayList rather than the fixed-size view that Arrays.asList gives.
     */
    static ArrayList<String> list(String... paths) {
        return new ArrayList<>(Arrays.asList(paths));
    }

    @Test
    public void scanFindsTheSongsOfTheChosenFolderWithTheirTags() throws Exception {
        MainService s = AppHost.started().service;
        assertEquals("Evening Road;Morning Light;Night Drive;Rain;River Song;", titles(s.getSortedVisibleSongs()));
        Song night = s.findSongByPath(NIGHT);
        assertEquals("Dana Eve", night.getArtist());
        assertEquals("City", night.getAlbum());
        assertEquals("Electronic", night.getGenre());
        // Duration is in milliseconds; integer division truncates, so 25000 to 25999 ms all pass.
        assertEquals(25, night.getDuration() / 1000);
        // An empty progress text shows no scan is still running.
        assertEquals("", s.getProgressText());
    }

    @Test
    public void rescanSkipsOtherFilesAndDropsDuplicatesShowingProgress() throws Exception {
        AppHost host = AppHost.started();
        // A copy of Rain with an upper-case .WAV extension and a text file are added; the copy
        // must be dropped as a duplicate and the text file skipped, leaving the same five titles.
        Files.copy(new File(host.music, "rain.wav").toPath(), new File(host.music, "rain copy.WAV").toPath());
        Files.write(new File(host.music, "notes.txt").toPath(), "not a song".getBytes());
        host.describeMedia();
        host.service.scanMediaFiles();
        // Checked before idle, while the rescan has begun but not ended.
        assertEquals("Scanning media files", host.service.getProgressText());
        host.idle();
        assertEquals("Evening Road;Morning Light;Night Drive;Rain;River Song;", titles(host.service.getSortedVisibleSongs()));
        assertEquals("", host.service.getProgressText());
    }

    @Test
    public void shortClipsAreHiddenBelowTheSetMinimum() throws Exception {
        MainService s = AppHost.started().service;
        // Rain is the three-second clip: a minimum of 3 keeps all five songs, 4 hides Rain.
        s.setHideShortClips(3);
        assertEquals(5, s.getVisibleSongs().size());
        s.setHideShortClips(4);
        assertEquals("Evening Road;Morning Light;Night Drive;River Song;", titles(s.getSortedVisibleSongs()));
        // Hidden songs stay in the library, so lookup by path still finds Rain.
        assertEquals(RAIN, s.findSongByPath(RAIN).getPath());
    }

    @Test
    public void listsAndSettingsComeBackAfterTheServiceRestarts() throws Exception {
        AppHost host = AppHost.started();
        MainService s = host.service;
        s.createPlaylistWithSongs(list(RIVER, EVENING), "Old");
        s.reloadLibrary();
        host.idle();
        // After this call the restored service holds a single playlist, read back as Trip with
        // Old's songs in their order.
        s.addPlaylistEntry("Old", "Trip");
        s.addFavorite(RAIN);
        s.replaceQueue(new String[]{RIVER, RAIN});
        s.setHideShortClips(4);
        s.setSortSongs("date");
        s.setRepeatMode(1);
        // Copied before onDestroy so the comparison uses a snapshot, not the live list.
        ArrayList<String> folders = new ArrayList<>(s.getScanFolders());
        // onDestroy followed by idle lets the service store its state before a new instance reads
        // it.
        s.onDestroy();
        host.idle();

        // Assigning the new instance to host.service keeps later host calls pointing at it.
        host.service = Robolectric.buildService(MainService.class).create().get();
        host.idle();
        MainService again = host.service;
        assertEquals(folders, again.getScanFolders());
        assertEquals(1, again.getPlaylists().size());
        assertEquals("River Song;Evening Road;", titles(again.getPlaylistSongs("Trip")));
        assertEquals(list(RAIN), again.getFavorites());
        assertArrayEquals(new String[]{RIVER, RAIN}, again.getQueuePaths());
        // The restored minimum of 4 hides Rain, so 4 songs are visible while allSongs still holds
        // all 5.
        assertEquals(4, again.getVisibleSongs().size());
        assertEquals(5, again.allSongs.size());
        assertEquals("date", again.getSortSongs());
        assertEquals(1, again.getRepeatMode());
    }

    @Test
    public void editedTagsReachEveryListThatHoldsTheSong() throws Exception {
        MainService s = AppHost.started().service;
        s.createPlaylistWithSongs(list(NIGHT), "Drive");
        // The album becomes Roads and the genre Synth; the null artist leaves the artist as it
        // was, as the assertion below shows.
        s.updateSongsMetadata(new ArrayList<>(Arrays.asList(s.findSongByPath(NIGHT))), "Roads", null, "Synth");
        assertEquals("Roads", s.getPlaylistSongs("Drive").get(0).getAlbum());
        assertEquals("Night Drive;", titles(s.getSongsByGenre("Synth")));
        assertEquals("Dana Eve", s.findSongByPath(NIGHT).getArtist());

        SongTags tags = new SongTags();
        tags.title = "Night Ride";
        tags.album = "City";
        tags.artist = "Dana";
        tags.trackNumber = "7";
        tags.year = "2022";
        tags.genre = "Pop";
        // Title, artist and track number reach the playlist, the artist lookup and the song
        // itself; the text "7" is read back as int 7.
        s.updateSongTags(NIGHT, tags);
        assertEquals("Night Ride;", titles(s.getPlaylistSongs("Drive")));
        assertEquals("Night Ride;", titles(s.getSongsByArtist("Dana")));
        assertEquals(7, s.findSongByPath(NIGHT).getTrackNumber());
    }

    @Test
    public void removedSongsLeaveEveryList() throws Exception {
        MainService s = AppHost.started().service;
        // River is playing when removed; afterwards the current song is Night Drive, the only
        // queue entry left, and playback is stopped.
        s.playSong(RIVER);
        s.replaceQueue(new String[]{RIVER, RAIN, NIGHT});
        s.createPlaylistWithSongs(list(RAIN, NIGHT, RIVER), "Mix");
        s.addFavorite(RAIN);
        s.addFavorite(NIGHT);

        // One removal prunes playlist, favorites, queue and shuffled queue together.
        s.removeSongs(list(RAIN, RIVER));
        assertEquals("Night Drive;", titles(s.getPlaylistSongs("Mix")));
        assertEquals(list(NIGHT), s.getFavorites());
        assertArrayEquals(new String[]{NIGHT}, s.getQueuePaths());
        assertArrayEquals(new String[]{NIGHT}, s.getShuffledQueuePaths());
        assertEquals(NIGHT, s.getCurrentUri());
        assertFalse(s.isPlaying());
        assertNull(s.findSongByPath(RAIN));

        // Removing the last queued song empties the queue, which is refilled from the two songs
        // still visible.
        s.removeSongFromLibrary(NIGHT);
        assertEquals("", titles(s.getPlaylistSongs("Mix")));
        assertTrue(s.getFavorites().isEmpty());
        assertEquals("Evening Road;Morning Light;", titles(s.getSortedVisibleSongs()));
        assertEquals("the queue refills from the library", 2, s.getQueueSize());
    }
}
