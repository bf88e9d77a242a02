/*
 * Tests the group rename editor, ActivityEditTags2, opened from the artist, album or genre menus
 * of the main screen. The fields shown depend on the group: artist alone for an artist, album and
 * artist for an album, and genre for a genre. A blank shown field is refused, while a hidden one
 * is ignored. After save() the tests compare the RIFF INFO tags of each file with the library's
 * Song objects and the cached album cover. They also check that any failed write, even one
 * followed by a success, ends in the error toast.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.wav.WavTag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class EditTagsTest {

    /** The "⋮" button of a row. */
    static View menuButton(View view) {
        // Depth-first search; the first TextView whose text is exactly "⋮" wins, and null means
        // the row has none.
        if (view instanceof TextView && "⋮".contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = menuButton(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the editor through Rename in a row menu of the main screen's group tab. */
    static ActivityEditTags2 rename(AppHost host, AbsListView list, int row) throws Exception {
        // A fresh row view is built; its menu button is handed to the matching menu opener.
        View button = menuButton(list.getAdapter().getView(row, null, list));
        // Any list other than artists or genres is treated as the albums grid.
        if (list == host.main.artistsList) host.main.openArtistMenu(button);
        else if (list == host.main.genresList) host.main.openGenreMenu(button);
        else host.main.openAlbumMenu(button);
        host.clickMenu(R.id.rename);
        return host.next(host.main);
    }

    /** Taps OK and waits for the files to be written and the screen to close. */
    static void save(ActivityEditTags2 edit) throws Exception {
        edit.okClicked(null);
        // At most 200 rounds of 20 ms sleep and 50 ms of looper time; it returns even if the
        // screen never finishes.
        for (int i = 0; i < 200 && !edit.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The file's own tags (the RIFF INFO list the sample songs carry), trimmed of padding. */
    static String tag(AppHost host, String file, FieldKey key) throws Exception {
        // Reads the INFO list, not an ID3 tag; values are trimmed because INFO values carry
        // padding.
        return ((WavTag) AudioFileIO.read(new File(host.music, file)).getTag()).getInfoTag().getFirst(key).trim();
    }

    static boolean shown(ActivityEditTags2 edit, int id) {
        // Only VISIBLE counts as shown; both INVISIBLE and GONE count as hidden.
        return edit.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void renamingAnArtistRewritesItsFilesAndTheLibrary() throws Exception {
        AppHost host = AppHost.started();
        // Row 1 of the artists list is expected to be Carl Dunn.
        ActivityEditTags2 edit = rename(host, host.main.artistsList, 1);
        assertEquals(edit.getString(R.string.rename_artist), ((TextView) edit.findViewById(R.id.header_txt)).getText().toString());
        assertTrue(shown(edit, R.id.song_artist));
        assertFalse(shown(edit, R.id.song_album) || shown(edit, R.id.song_genre));
        assertEquals("Carl Dunn", edit.artistEdit.getText().toString());
        // The trailing space is expected to be trimmed, giving "Carla Dunn" in files and library.
        edit.artistEdit.setText("Carla Dunn ");
        save(edit);
        assertEquals(edit.getString(R.string.edited_tags_successfully), ShadowToast.getTextOfLatestToast());
        // Both Carl Dunn songs are rewritten with their album kept, and another artist's song
        // stays as it was.
        for (String file : new String[]{"rain.wav", "river_song.wav"}) {
            assertEquals("Carla Dunn", tag(host, file, FieldKey.ARTIST));
            assertEquals("Water", tag(host, file, FieldKey.ALBUM));
            assertEquals("Carla Dunn", host.service.findSongByPath(AppHost.uriOf(file)).getArtist());
        }
        assertEquals("Anna Berg", tag(host, "morning_light.wav", FieldKey.ARTIST));
    }

    @Test
    public void renamingAnAlbumMovesItsCachedCover() throws Exception {
        AppHost host = AppHost.started();
        File covers = new File(host.app.getFilesDir(), "app/album_arts");
        // An empty file under the old album name is enough to check that the cached cover follows
        // the rename.
        covers.mkdirs();
        assertTrue(new File(covers, "Water").createNewFile());
        ActivityEditTags2 edit = rename(host, host.main.albumsGrid, 2);
        assertTrue(shown(edit, R.id.song_album) && shown(edit, R.id.song_artist));
        assertFalse(shown(edit, R.id.song_genre));
        assertEquals("Water", edit.albumEdit.getText().toString());
        edit.albumEdit.setText("Deep Water");
        save(edit);
        assertEquals("Deep Water", tag(host, "rain.wav", FieldKey.ALBUM));
        assertEquals("Carl Dunn", tag(host, "rain.wav", FieldKey.ARTIST));
        assertEquals("Deep Water", host.service.findSongByPath(AppHost.uriOf("river_song.wav")).getAlbum());
        assertTrue(new File(covers, "Deep Water").exists());
        assertFalse(new File(covers, "Water").exists());
    }

    @Test
    public void anEmptyShownFieldIsRefusedAndHiddenFieldsAreLeftAlone() throws Exception {
        AppHost host = AppHost.started();
        ActivityEditTags2 edit = rename(host, host.main.genresList, 1);
        assertEquals("Folk", edit.genreEdit.getText().toString());
        // Whitespace only counts as empty: an error toast, and the screen stays open.
        edit.genreEdit.setText("  ");
        edit.okClicked(null);
        assertEquals(edit.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        edit.genreEdit.setText("Acoustic");
        // The artist field is hidden for a genre rename, so its blank value is not written.
        edit.artistEdit.setText("");
        save(edit);
        assertEquals("Acoustic", tag(host, "rain.wav", FieldKey.GENRE));
        assertEquals("Carl Dunn", tag(host, "rain.wav", FieldKey.ARTIST));
        assertEquals("Carl Dunn", host.service.findSongByPath(AppHost.uriOf("rain.wav")).getArtist());
        assertEquals("Acoustic", host.service.findSongByPath(AppHost.uriOf("rain.wav")).getGenre());
    }

    @Test
    public void aFailedWriteIsReportedAndLeavesTheLibraryAlone() throws Exception {
        AppHost host = AppHost.started();
        ActivityEditTags2 edit = rename(host, host.main.artistsList, 1);
        // With both songs removed, every write fails and the library must keep the old artist.
        new File(host.music, "rain.wav").delete();
        new File(host.music, "river_song.wav").delete();
        edit.artistEdit.setText("Nobody");
        save(edit);
        assertEquals(edit.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals("Carl Dunn", host.service.findSongByPath(AppHost.uriOf("rain.wav")).getArtist());
    }

    @Test
    public void aWriteThatFailsForOneSongIsReportedThoughALaterOneWorks() throws Exception {
        AppHost host = AppHost.started();
        ActivityEditTags2 edit = rename(host, host.main.artistsList, 1);
        // rain.wav is first in tagList, so its failure comes before river_song's success, which
        // must not hide the error.
        assertEquals(AppHost.uriOf("rain.wav"), edit.tagList.get(0).getPath());
        new File(host.music, "rain.wav").delete();
        edit.artistEdit.setText("Nobody");
        save(edit);
        assertEquals(edit.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }
}
