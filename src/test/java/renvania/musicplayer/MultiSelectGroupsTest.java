/*
 * Runs the shared MultiSelectCase steps on the artist and folder multi-select screens, one test
 * per step and screen. artists and folders each build a fresh app, switch to the tab, long-press
 * the named row and return the screen that the step then drives. The back tests use a shorter
 * screen than the rest of the class, so the list has room to scroll before the back button is
 * pressed.
 */
package renvania.musicplayer;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The multi-select artist and folder lists of ActivityMain, opened by a long-press on Carl Dunn
 * (River Song, Rain) or on the folder live (Night Drive).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h900dp")
public class MultiSelectGroupsTest extends MultiSelectCase {

    /**
     * Carl Dunn's songs. The shared steps sort both sides, so their order here does not matter.
     */
    static final String[] CARL = uris("river_song.wav", "rain.wav");
    static final String[] LIVE = uris("live/night_drive.wav");

    ActivityMultiSelectArtists artists() throws Exception {
        host = AppHost.started();
        // Page 2 holds the artists list.
        tab(host.main, 2);
        return longPress(host.main, host.main.artistsList, "Carl Dunn");
    }

    ActivityMultiSelectFolders folders() throws Exception {
        host = AppHost.started();
        // Page 3 holds the folders list.
        tab(host.main, 3);
        return longPress(host.main, host.main.foldersList, "live");
    }

    /**
     * Starts with only the long-pressed row selected. Tapping another row twice moves the count to
     * 2 and back to 1, and tapping the long-pressed row then empties the selection and returns to
     * ActivityMain.
     */
    void selectAndUnselect(Activity a, String other, String mine, String extra) throws Exception {
        assertEquals("1 selected", text(a));
        tap(a, other);
        assertEquals("2 selected", text(a));
        tap(a, other);
        assertEquals("1 selected", text(a));
        tap(a, mine);
        returned(a, ActivityMain.class, extra);
    }

    @Test public void artistsSelectAndUnselect() throws Exception { selectAndUnselect(artists(), "Anna Berg", "Carl Dunn", "multiselect_artists"); }
    /**
     * The queue title is empty, so the label is "/Artists".
     */
    @Test public void artistsPlay() throws Exception { play(artists(), CARL, "/Artists", "Playing selected artists"); }
    @Test public void artistsShuffle() throws Exception { shuffle(artists(), CARL); }
    @Test public void artistsPlayNext() throws Exception { playNext(artists(), CARL); }
    @Test public void artistsAddToQueue() throws Exception { addToQueue(artists(), CARL); }
    @Test public void artistsAddToPlaylist() throws Exception { addToPlaylist(artists(), CARL); }
    @Test public void artistsNewPlaylist() throws Exception { newPlaylist(artists(), CARL); }
    @Test public void artistsShare() throws Exception { share(artists(), CARL); }
    /**
     * Deleting both of Carl Dunn's files leaves 3 of the 5 songs.
     */
    @Test public void artistsDelete() throws Exception { delete(artists(), "river_song.wav", "rain.wav"); }
    @Test public void artistsDeleteFailed() throws Exception { deleteFailed(artists(), "rain.wav"); }
    @Test public void artistsNothingSelected() throws Exception { nothingSelected(artists(), "No artist selected"); }
    /**
     * A short screen, so back can scroll the list away from its top.
     */
    @Test @Config(qualifiers = "w320dp-h300dp") public void artistsBack() throws Exception { back(artists(), ActivityMain.class, "multiselect_artists"); }

    @Test public void foldersSelectAndUnselect() throws Exception { selectAndUnselect(folders(), "Music", "live", "multiselect_folders"); }
    @Test public void foldersPlay() throws Exception { play(folders(), LIVE, "/Folders", "Playing selected folders"); }
    @Test public void foldersShuffle() throws Exception { shuffle(folders(), LIVE); }
    @Test public void foldersPlayNext() throws Exception { playNext(folders(), LIVE); }
    @Test public void foldersAddToQueue() throws Exception { addToQueue(folders(), LIVE); }
    @Test public void foldersAddToPlaylist() throws Exception { addToPlaylist(folders(), LIVE); }
    @Test public void foldersNewPlaylist() throws Exception { newPlaylist(folders(), LIVE); }
    @Test public void foldersShare() throws Exception { share(folders(), LIVE); }
    @Test public void foldersDelete() throws Exception { delete(folders(), "live/night_drive.wav"); }
    /**
     * The shared step removes this file first, so its delete is reported as one failure.
     */
    @Test public void foldersDeleteFailed() throws Exception { deleteFailed(folders(), "live/night_drive.wav"); }
    @Test public void foldersNothingSelected() throws Exception { nothingSelected(folders(), "No folder selected"); }
    @Test @Config(qualifiers = "w320dp-h300dp") public void foldersBack() throws Exception { back(folders(), ActivityMain.class, "multiselect_folders"); }
}
