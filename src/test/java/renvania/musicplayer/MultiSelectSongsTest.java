/*
 * Robolectric tests for the multi-select screens of five song lists: the main songs tab, an album,
 * an artist, favourites and a folder. Each opener builds a fresh AppHost, walks to its list and
 * long-presses Rain, so every screen starts with Rain alone selected. The same scenarios then run
 * on each screen through helpers inherited from MultiSelectCase. tapOther adds the first row other
 * than Rain when a test needs two songs. Favourites also get a test of removal from the favourites
 * list.
 */
package renvania.musicplayer;

import static org.junit.Assert.*;

import android.app.Activity;

import com.android.externalstorage.FolderDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import music.audio.musicplayer.pro.R;

/**
 * The multi-select screens of song lists, each opened by a long-press on Rain in the screen that
 * opens it. "Other" is the first other row of the screen's list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h900dp")
public class MultiSelectSongsTest extends MultiSelectCase {

    /**
     * Switches the main screen to tab 1 and long-presses Rain there.
     */
    ActivityMultiSelect mainSongs() throws Exception {
        host = AppHost.started();
        tab(host.main, 1);
        return longPress(host.main, host.main.songsList, "Rain");
    }

    ActivityMultiSelectAlbumSongs albumSongs() throws Exception {
        host = AppHost.started();
        // Switches to tab 4, where the Water album opens ActivityAlbumSongs.
        tab(host.main, 4);
        host.main.albumClicked(view(host.main.albumsGrid, "Water"));
        ActivityAlbumSongs from = host.next(host.main);
        return longPress(from, from.listView, "Rain");
    }

    ActivityMultiSelectArtistSongs artistSongs() throws Exception {
        host = AppHost.started();
        // Clicks Carl Dunn on the main screen's artists list without switching tab first.
        host.main.artistClicked(view(host.main.artistsList, "Carl Dunn"));
        ActivityArtistSongs from = host.next(host.main);
        return longPress(from, from.songListView, "Rain");
    }

    ActivityMultiSelectFavoriteSongs favoriteSongs() throws Exception {
        host = AppHost.started();
        // Makes Evening Road and Rain the only favourites, so the favourites list shows those two
        // rows.
        host.service.addFavorite(uri("evening_road.wav"));
        host.service.addFavorite(uri("rain.wav"));
        host.main.favoritesListButtonClicked(null);
        ActivityFavoriteSongs from = host.next(host.main);
        return longPress(from, from.listView, "Rain");
    }

    ActivityMultiSelectFolderSongs folderSongs() throws Exception {
        host = AppHost.started();
        // Switches to tab 3, where the Music folder opens ActivityFolderSongs.
        tab(host.main, 3);
        host.main.folderClicked(view(host.main.foldersList, "Music"));
        ActivityFolderSongs from = host.next(host.main);
        return longPress(from, from.listView, "Rain");
    }

    /** The first row other than Rain's. */
    static String other(Activity a) {
        // Takes row 1 when Rain is row 0, otherwise row 0. The row text is split on " | " and its
        // first part is used as the title, which tapOther matches against song titles.
        return AppHost.rowText(list(a).getAdapter(), row(list(a), "Rain") == 0 ? 1 : 0, list(a)).split(" \\| ")[0];
    }

    /** Taps the other row: Rain and it, in list order. */
    String[] tapOther(Activity a) {
        // Finds the other row's song by title among the visible songs; get throws if no title
        // matches.
        String other = host.service.getVisibleSongs().stream().filter(x -> x.getTitle().equals(other(a))).findFirst().get().getPath();
        tap(a, other(a));
        // Returns both paths in row order: Rain first when it is row 0, otherwise the other song,
        // which is then row 0, comes first.
        return row(list(a), "Rain") == 0 ? new String[]{uri("rain.wav"), other} : new String[]{other, uri("rain.wav")};
    }

    void selectAndUnselect(Activity a, Class<?> to, String extra) throws Exception {
        // The long press alone leaves Rain selected.
        assertEquals("1 selected", text(a));
        String other = other(a);
        tap(a, other);
        assertEquals("2 selected", text(a));
        tap(a, other);
        assertEquals("1 selected", text(a));
        // With Rain still selected, the screen stays open.
        assertFalse(a.isFinishing());
        // Unselecting Rain empties the selection and sends the screen back to its opener.
        tap(a, "Rain");
        returned(a, to, extra);
    }

    /** The queue follows list order, not tap order. */
    void playBoth(Activity a, String label) throws Exception {
        String[] both = tapOther(a);
        // label is the queue label the screen must produce; in the tests below it is empty before
        // the slash for main songs and favourites.
        play(a, both, label, "Playing selected songs");
        assertArrayEquals(both, host.service.getQueuePaths());
    }

    /**
     * Rain alone, for actions run on the long-pressed selection.
     */
    static final String[] RAIN = uris("rain.wav");

    @Test public void mainSongsSelectAndUnselect() throws Exception { selectAndUnselect(mainSongs(), ActivityMain.class, "multiselect"); }
    @Test public void mainSongsPlay() throws Exception { playBoth(mainSongs(), "/Songs"); }
    @Test public void mainSongsShuffle() throws Exception { Activity a = mainSongs(); shuffle(a, tapOther(a)); }
    @Test public void mainSongsPlayNext() throws Exception { playNext(mainSongs(), RAIN); }
    @Test public void mainSongsAddToQueue() throws Exception { addToQueue(mainSongs(), RAIN); }
    @Test public void mainSongsAddToPlaylist() throws Exception { addToPlaylist(mainSongs(), RAIN); }
    @Test public void mainSongsNewPlaylist() throws Exception { newPlaylist(mainSongs(), RAIN); }
    @Test public void mainSongsShare() throws Exception { share(mainSongs(), RAIN); }
    @Test public void mainSongsDelete() throws Exception { delete(mainSongs(), "rain.wav"); }
    @Test public void mainSongsDeleteFailed() throws Exception { deleteFailed(mainSongs(), "rain.wav"); }
    @Test public void mainSongsNothingSelected() throws Exception { nothingSelected(mainSongs(), "No song selected"); }
    /**
     * The back tests run on shorter screens than the class's h900dp.
     */
    @Test @Config(qualifiers = "w320dp-h380dp") public void mainSongsBack() throws Exception { back(mainSongs(), ActivityMain.class, "multiselect"); }

    @Test public void albumSongsSelectAndUnselect() throws Exception { selectAndUnselect(albumSongs(), ActivityAlbumSongs.class, "multiselect_album_songs"); }
    @Test public void albumSongsPlay() throws Exception { playBoth(albumSongs(), "Water/Album"); }
    @Test public void albumSongsShuffle() throws Exception { Activity a = albumSongs(); shuffle(a, tapOther(a)); }
    @Test public void albumSongsPlayNext() throws Exception { playNext(albumSongs(), RAIN); }
    @Test public void albumSongsAddToQueue() throws Exception { addToQueue(albumSongs(), RAIN); }
    @Test public void albumSongsAddToPlaylist() throws Exception { addToPlaylist(albumSongs(), RAIN); }
    @Test public void albumSongsNewPlaylist() throws Exception { newPlaylist(albumSongs(), RAIN); }
    @Test public void albumSongsShare() throws Exception { share(albumSongs(), RAIN); }
    @Test public void albumSongsDelete() throws Exception { delete(albumSongs(), "rain.wav"); }
    @Test public void albumSongsDeleteFailed() throws Exception { deleteFailed(albumSongs(), "rain.wav"); }
    @Test public void albumSongsNothingSelected() throws Exception { nothingSelected(albumSongs(), "No song selected"); }
    @Test @Config(qualifiers = "w320dp-h300dp") public void albumSongsBack() throws Exception { back(albumSongs(), ActivityAlbumSongs.class, "multiselect_album_songs"); }

    @Test public void artistSongsSelectAndUnselect() throws Exception { selectAndUnselect(artistSongs(), ActivityArtistSongs.class, "multiselect_artist_songs"); }
    @Test public void artistSongsPlay() throws Exception { playBoth(artistSongs(), "Carl Dunn/Artist"); }
    @Test public void artistSongsShuffle() throws Exception { Activity a = artistSongs(); shuffle(a, tapOther(a)); }
    @Test public void artistSongsPlayNext() throws Exception { playNext(artistSongs(), RAIN); }
    @Test public void artistSongsAddToQueue() throws Exception { addToQueue(artistSongs(), RAIN); }
    @Test public void artistSongsAddToPlaylist() throws Exception { addToPlaylist(artistSongs(), RAIN); }
    @Test public void artistSongsNewPlaylist() throws Exception { newPlaylist(artistSongs(), RAIN); }
    @Test public void artistSongsShare() throws Exception { share(artistSongs(), RAIN); }
    @Test public void artistSongsDelete() throws Exception { delete(artistSongs(), "rain.wav"); }
    @Test public void artistSongsDeleteFailed() throws Exception { deleteFailed(artistSongs(), "rain.wav"); }
    @Test public void artistSongsNothingSelected() throws Exception { nothingSelected(artistSongs(), "No song selected"); }
    @Test @Config(qualifiers = "w320dp-h300dp") public void artistSongsBack() throws Exception { back(artistSongs(), ActivityArtistSongs.class, "multiselect_artist_songs"); }

    @Test public void favoriteSongsSelectAndUnselect() throws Exception { selectAndUnselect(favoriteSongs(), ActivityFavoriteSongs.class, "multiselect_favorite_songs"); }
    @Test public void favoriteSongsPlay() throws Exception { playBoth(favoriteSongs(), "/Favorites"); }
    @Test public void favoriteSongsShuffle() throws Exception { Activity a = favoriteSongs(); shuffle(a, tapOther(a)); }
    @Test public void favoriteSongsPlayNext() throws Exception { playNext(favoriteSongs(), RAIN); }
    @Test public void favoriteSongsAddToQueue() throws Exception { addToQueue(favoriteSongs(), RAIN); }
    @Test public void favoriteSongsAddToPlaylist() throws Exception { addToPlaylist(favoriteSongs(), RAIN); }
    @Test public void favoriteSongsNewPlaylist() throws Exception { newPlaylist(favoriteSongs(), RAIN); }
    @Test public void favoriteSongsShare() throws Exception { share(favoriteSongs(), RAIN); }
    @Test public void favoriteSongsDelete() throws Exception { delete(favoriteSongs(), "rain.wav"); }
    @Test public void favoriteSongsDeleteFailed() throws Exception { deleteFailed(favoriteSongs(), "rain.wav"); }
    @Test public void favoriteSongsNothingSelected() throws Exception { nothingSelected(favoriteSongs(), "No song selected"); }
    @Test @Config(qualifiers = "w320dp-h300dp") public void favoriteSongsBack() throws Exception { back(favoriteSongs(), ActivityFavoriteSongs.class, "multiselect_favorite_songs"); }

    @Test public void favoriteSongsRemoveFromFavorites() throws Exception {
        Activity a = favoriteSongs();
        // Only Rain is selected, so the removal leaves Evening Road as the sole favourite.
        menu(a, R.id.remove_selected_from_favorites);
        assertEquals(Arrays.asList(uri("evening_road.wav")), host.service.getFavorites());
        assertTrue(a.isFinishing());
    }

    @Test public void folderSongsSelectAndUnselect() throws Exception { selectAndUnselect(folderSongs(), ActivityFolderSongs.class, "multiselect_artist_songs"); }
    /**
     * The folder label starts with the provider's tree URI.
     */
    @Test public void folderSongsPlay() throws Exception { playBoth(folderSongs(), FolderDocumentsProvider.treeUri() + "/Folder"); }
    @Test public void folderSongsShuffle() throws Exception { Activity a = folderSongs(); shuffle(a, tapOther(a)); }
    @Test public void folderSongsPlayNext() throws Exception { playNext(folderSongs(), RAIN); }
    @Test public void folderSongsAddToQueue() throws Exception { addToQueue(folderSongs(), RAIN); }
    @Test public void folderSongsAddToPlaylist() throws Exception { addToPlaylist(folderSongs(), RAIN); }
    @Test public void folderSongsNewPlaylist() throws Exception { newPlaylist(folderSongs(), RAIN); }
    @Test public void folderSongsShare() throws Exception { share(folderSongs(), RAIN); }
    @Test public void folderSongsDelete() throws Exception { delete(folderSongs(), "rain.wav"); }
    @Test public void folderSongsDeleteFailed() throws Exception { deleteFailed(folderSongs(), "rain.wav"); }
    @Test public void folderSongsNothingSelected() throws Exception { nothingSelected(folderSongs(), "No song selected"); }
    @Test @Config(qualifiers = "w320dp-h380dp") public void folderSongsBack() throws Exception { back(folderSongs(), ActivityFolderSongs.class, "multiselect_artist_songs"); }
}
