/*
 * Tests the single-song tag editor. Setup gives rain.wav an ID3 tag, opens the song menu of row 3
 * of the songs list and picks Edit tags. The tests check that the fields are filled from the song,
 * that edits reach both the file and the library's Song, that a blank title is refused, and that a
 * failed write is reported with the library left unchanged.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.Song;

@RunWith(RobolectricTestRunner.class)
public class EditSongTagsTest {

    AppHost host;
    ActivityEditTags editor;
    File rain;

    @Before
    public void open() throws Exception {
        host = AppHost.started();
        rain = new File(host.music, "rain.wav");
        ChangeCoverTest.id3(rain);
        // The test expects row 3 to be Rain; the fields checked below depend on it.
        View row = host.main.songsList.getAdapter().getView(3, null, host.main.songsList);
        host.main.openSongMenu(row.findViewById(R.id.text_container));
        host.clickMenu(R.id.edit_tags);
        editor = host.next(host.main);
    }

    EditText field(int id) {
        return editor.findViewById(id);
    }

    Song song() {
        // Looked up by content URI on each call, so it shows the library's current state after a
        // save.
        return host.service.findSongByPath(AppHost.uriOf("rain.wav"));
    }

    @Test
    public void editedTagsGoIntoTheFileAndTheLibrary() throws Exception {
        // Expected field texts, in the same order as the ids below.
        String[] shown = {"Rain", "Water", "Carl Dunn", "2", "2021", "Folk"};
        int[] ids = {R.id.song_title, R.id.song_album, R.id.song_artist, R.id.song_track, R.id.song_year, R.id.song_genre};
        for (int i = 0; i < ids.length; i++)
            assertEquals(shown[i], field(ids[i]).getText().toString());
        field(R.id.song_title).setText("Storm");
        field(R.id.song_year).setText("2022");
        // Clearing genre stores an empty genre rather than keeping the old one.
        field(R.id.song_genre).setText("");
        editor.okClicked(null);
        ChangeCoverTest.waitFor(editor::isFinishing);

        assertEquals(editor.getString(R.string.edited_tags_successfully), ShadowToast.getTextOfLatestToast());
        Tag tag = AudioFileIO.read(rain).getTag();
        assertEquals("Storm", tag.getFirst(FieldKey.TITLE));
        assertEquals("2022", tag.getFirst(FieldKey.YEAR));
        assertEquals("", tag.getFirst(FieldKey.GENRE));
        assertEquals("Water", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Storm", song().getTitle());
        assertEquals("", song().getGenre());
        // After the title change, Storm is expected at row 4 rather than row 3.
        assertTrue(AppHost.rowText(host.main.songsList.getAdapter(), 4, host.main.songsList).startsWith("Storm"));
    }

    @Test
    public void emptyTitleIsRefused() throws Exception {
        // Whitespace alone counts as empty, so nothing is written and the screen stays open.
        field(R.id.song_title).setText(" ");
        editor.okClicked(null);
        host.idle();
        assertEquals(editor.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals("Rain", AudioFileIO.read(rain).getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    public void failedWriteIsReportedAndChangesNothing() throws Exception {
        assertTrue(rain.delete());
        field(R.id.song_title).setText("Storm");
        editor.okClicked(null);
        // The editor stays open on failure, so the wait is for the toast instead of for it to
        // finish.
        ChangeCoverTest.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(editor.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals("Rain", song().getTitle());
        assertFalse(editor.isFinishing());
    }
}
