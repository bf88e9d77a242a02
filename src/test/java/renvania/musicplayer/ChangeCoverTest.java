/*
 * Robolectric tests for the album "change cover" editor. Each test starts the app through AppHost,
 * gives the two Water songs an ID3 tag, opens the Water album's menu and picks Change cover.
 * pick() then runs the image-picker round trip with a PNG written into the music folder. okClicked
 * writes in the background, so tests poll with waitFor until the editor finishes. Only then do
 * they check the toast, the cached art file under the app's files dir, and the artwork read back
 * from each song with jaudiotagger.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.wav.WavTag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class ChangeCoverTest {

    AppHost host;
    ActivityEditTags3 editor;
    /**
     * Bytes of cover.png as written, compared byte for byte with what lands in the art file and in
     * each song's tag.
     */
    byte[] image;
    /**
     * Where the cached cover of the Water album is expected; the path ends in the album name.
     */
    File art;

    /** A small PNG in the served folder, as an image picker's content URI would name it. */
    static byte[] png(File dir, String name) throws Exception {
        File f = new File(dir, name);
        // A 4x4 RGB image is enough: the tests only compare bytes and never look at pixels.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", f);
        return Files.readAllBytes(f.toPath());
    }

    /** Lets the app's worker threads and delayed posts run until done() holds. */
    static void waitFor(BooleanSupplier done) throws Exception {
        // At most 300 rounds, each advancing the main looper 100 ms and sleeping 20 ms of real
        // time for worker threads. If done() never holds, it returns quietly and the next
        // assertion fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The ⋮ of a grid cell of row_album. */
    static View albumDots(GridView grid, String album) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh cell each time.
            View cell = grid.getAdapter().getView(i, null, grid);
            // A prefix match, so "Water/Live" is found by its full name and the first matching
            // cell wins.
            if (AppHost.rowText(grid.getAdapter(), i, grid).startsWith(album))
                return ((ViewGroup) cell.findViewById(R.id.title).getParent().getParent()).getChildAt(1);
        }
        // Null when no cell's text starts with the album name.
        return null;
    }

    static byte[] artwork(File file) throws Exception {
        Tag tag = AudioFileIO.read(file).getTag();
        // Null when the file has no tag or no picture, which lets assertNull check songs outside
        // the album.
        return tag == null || tag.getFirstArtwork() == null ? null : tag.getFirstArtwork().getBinaryData();
    }

    /** The sample WAVs carry only an INFO chunk, which holds no picture: give a song an ID3 tag, as an MP3 has. */
    static void id3(File file) throws Exception {
        AudioFile audio = AudioFileIO.read(file);
        WavTag tag = (WavTag) audio.getTag();
        ID3v24Tag id3 = new ID3v24Tag();
        for (FieldKey key : new FieldKey[]{FieldKey.TITLE, FieldKey.ALBUM, FieldKey.ARTIST, FieldKey.TRACK, FieldKey.YEAR, FieldKey.GENRE})
            id3.setField(key, tag.getFirst(key).trim());
        tag.setID3Tag(id3);
        // Writes the new tag to disk, so the app reads it as the song's tag from here on.
        audio.commit();
    }

    @Before
    public void open() throws Exception {
        host = AppHost.started();
        // Tags are added after the app has started, before the menu is opened.
        id3(new File(host.music, "rain.wav"));
        id3(new File(host.music, "river_song.wav"));
        host.main.openAlbumMenu(albumDots(host.main.albumsGrid, "Water"));
        host.clickMenu(R.id.change_cover);
        editor = host.next(host.main);
        image = png(host.music, "cover.png");
        art = new File(host.app.getFilesDir(), "app/album_arts/Water");
    }

    void pick() {
        editor.chooseImageClicked(null);
        // chooseImageClicked must have started a picker activity, or picker is null and the next
        // line throws.
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Returns the content URI of cover.png as if the user had picked it.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(AppHost.uriOf("cover.png"))));
    }

    @Test
    public void pickedImageBecomesTheAlbumCover() throws Exception {
        pick();
        editor.okClicked(null);
        waitFor(editor::isFinishing);
        assertEquals(editor.getString(R.string.edited_tags_successfully), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(image, Files.readAllBytes(art.toPath()));
        assertArrayEquals(image, artwork(new File(host.music, "rain.wav")));
        assertArrayEquals(image, artwork(new File(host.music, "river_song.wav")));
        // morning_light is not in the Water album, so it must still have no picture.
        assertNull(artwork(new File(host.music, "morning_light.wav")));
        host.service.playSong(AppHost.uriOf("rain.wav"));
        // Playing an album song makes the service load its art from the cached file rather than
        // from the song.
        assertTrue(shadowOf(host.service.loadAlbumArt()).getCreatedFromPath().endsWith("album_arts/Water"));
    }

    @Test
    public void okWithoutImageOpensThePicker() throws Exception {
        // With no image picked, OK opens the picker again instead of writing anything.
        editor.okClicked(null);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(editor).getNextStartedActivity().getAction());
        assertFalse(art.exists());
        assertFalse(editor.isFinishing());
    }

    /** A song that can't be written is reported; the others and the album's art file still change. */
    @Test
    public void unwritableSongIsReported() throws Exception {
        pick();
        // Removing rain.wav makes its write fail while river_song.wav can still be written.
        assertTrue(new File(host.music, "rain.wav").delete());
        editor.okClicked(null);
        waitFor(editor::isFinishing);
        assertEquals(editor.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(image, Files.readAllBytes(art.toPath()));
        assertArrayEquals(image, artwork(new File(host.music, "river_song.wav")));
    }

    /** No file can be named after an album with a slash, yet its songs still get the cover. */
    @Test
    public void albumNamedWithASlashStillGetsTheCover() throws Exception {
        // Row 2 of the albums grid is renamed; the menu is then found again under the new name.
        ActivityEditTags2 rename = EditTagsTest.rename(host, host.main.albumsGrid, 2);
        rename.albumEdit.setText("Water/Live");
        EditTagsTest.save(rename);
        host.idle();
        host.main.openAlbumMenu(albumDots(host.main.albumsGrid, "Water/Live"));
        host.clickMenu(R.id.change_cover);
        editor = host.next(host.main);
        pick();
        editor.okClicked(null);
        waitFor(editor::isFinishing);
        assertEquals(editor.getString(R.string.edited_tags_successfully), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(image, artwork(new File(host.music, "rain.wav")));
    }
}
