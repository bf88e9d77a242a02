/*
 * Robolectric tests for the screen that edits the playlist "Mix". Before each test, open() stores
 * a three-song playlist through the service and launches the screen with that name. It then takes
 * the drag-sort list from the first child of the view pager. Helpers read the stored playlist back
 * as paths, build fresh row views, tap rows and pick song-menu items. The tests then check the
 * stored playlist, the playback queue, dialogs, toasts and the intents the screen starts.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.externalstorage.FolderDocumentsProvider;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.Song;

@RunWith(RobolectricTestRunner.class)
public class ModifyPlaylistSongsTest {

    /**
     * Playlist order is Rain, Morning, River, so indices 0, 1 and 2 in the tests below mean these
     * three in that order.
     */
    static final String RAIN = AppHost.uriOf("rain.wav"), MORNING = AppHost.uriOf("morning_light.wav"), RIVER = AppHost.uriOf("river_song.wav");

    /**
     * All three fields are set afresh by open() before every test.
     */
    AppHost host;
    ActivityModifyPlaylistSongs screen;
    DragSortListView list;

    @Before
    public void open() throws Exception {
        // Called before the host is started, so it comes ahead of every launch in this class.
        LegacyAlbumsTest.nightMode();
        host = AppHost.started();
        // The expected arrays in every test start from this order; changing it changes every
        // index-based assertion.
        host.service.createPlaylistWithSongs(new ArrayList<>(Arrays.asList(RAIN, MORNING, RIVER)), "Mix");
        // The extra key here is "playlistName", while the intents this screen starts carry
        // "playlist_name" (see buttonsOpenTheirScreens).
        screen = host.launch(ActivityModifyPlaylistSongs.class, new Intent(host.app, ActivityModifyPlaylistSongs.class).putExtra("playlistName", "Mix"));
        // The cast fails if the pager's first child is not the drag-sort list.
        list = (DragSortListView) ((ViewPager) screen.findViewById(R.id.viewpager)).getChildAt(0);
    }

    /**
     * Reads the service's stored playlist on each call, so it shows what list actions saved, not
     * just what the adapter displays.
     */
    String[] playlist() {
        ArrayList<String> paths = new ArrayList<>();
        for (Song song : host.service.findPlaylist("Mix").getSongs())
            paths.add(song.getPath());
        return paths.toArray(new String[0]);
    }

    /**
     * A null convertView makes the adapter build a new row each time, so state such as the
     * current-song colour is read fresh.
     */
    View row(int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * The position is passed as both position and id; idle() then runs pending work before the
     * caller asserts.
     */
    void tap(int i) throws Exception {
        list.performItemClick(row(i), i, i);
        host.idle();
    }

    /**
     * The menu is opened from the row's text_container view; clickMenu then picks the item by its
     * id.
     */
    void menu(int i, int item) throws Exception {
        screen.openSongMenu(row(i).findViewById(R.id.text_container));
        host.clickMenu(item);
    }

    /**
     * Each call takes the next started intent, so two calls in a row return two successive
     * launches.
     */
    Intent started() {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void listsThePlaylist() {
        assertEquals("Mix (Playlist)", ((TextView) screen.findViewById(R.id.this_playlist_txt)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(AppHost.rowText(list.getAdapter(), 0, list).startsWith("≡ | Rain | Carl Dunn"));
        assertTrue(AppHost.rowText(list.getAdapter(), 2, list).startsWith("≡ | River Song"));
    }

    @Test
    public void dragMovesASong() throws Exception {
        // Moving index 0 to 2 takes Rain off the front and puts it last: [Morning, River, Rain].
        list.moveItem(0, 2);
        assertArrayEquals(new String[]{MORNING, RIVER, RAIN}, playlist());
        assertTrue(AppHost.rowText(list.getAdapter(), 2, list).contains("Rain"));
    }

    @Test
    public void removeTakesASongOut() throws Exception {
        // Removing index 1 drops Morning, leaving [Rain, River]; idle() lets pending work run
        // before the stored playlist and count are checked.
        list.removeItem(1);
        host.idle();
        assertArrayEquals(new String[]{RAIN, RIVER}, playlist());
        assertEquals(2, list.getAdapter().getCount());
    }

    /** A tap plays the song with the playlist as the queue; a tap on the paused current song resumes it. */
    @Test
    public void tapPlaysFromThePlaylist() throws Exception {
        tap(1);
        assertEquals(MORNING, host.service.getCurrentUri());
        // The queue is the whole playlist in stored order, not just the songs from the tapped one
        // onward.
        assertArrayEquals(new String[]{RAIN, MORNING, RIVER}, host.service.getQueuePaths());
        assertEquals("Mix (Playlist)", host.service.getQueueTitle());
        assertEquals("Morning Light", ((TextView) screen.findViewById(R.id.songname)).getText().toString());
        // Only the tapped row 1 gets the current-song colour; row 0 must differ from it.
        int current = screen.getResources().getColor(R.color.currentSongText);
        assertEquals(current, ((TextView) row(1).findViewById(R.id.title)).getCurrentTextColor());
        assertFalse(current == ((TextView) row(0).findViewById(R.id.title)).getCurrentTextColor());
        // After a pause, tapping the same row resumes the same song instead of moving to another
        // one.
        host.service.pausePlayback();
        tap(1);
        assertTrue(host.service.isPlaying());
        assertEquals(MORNING, host.service.getCurrentUri());
    }

    @Test
    public void menuPlaysAndQueues() throws Exception {
        // Worked queue: play Rain, then play-next River gives [Rain, River, Morning], and adding
        // River to the queue gives [Rain, Morning, River]; River is moved each time, never
        // duplicated.
        menu(0, R.id.play);
        assertEquals(RAIN, host.service.getCurrentUri());
        menu(2, R.id.playnext);
        assertArrayEquals(new String[]{RAIN, RIVER, MORNING}, host.service.getQueuePaths());
        menu(2, R.id.addtoqueue);
        assertArrayEquals(new String[]{RAIN, MORNING, RIVER}, host.service.getQueuePaths());
    }

    @Test
    public void menuRemovesAndAddsToFavorites() throws Exception {
        menu(2, R.id.addtofav);
        assertTrue(host.service.isFavorite(RIVER));
        // Removing index 2 takes River out of both the stored playlist and the adapter.
        menu(2, R.id.remfromplaylist);
        assertArrayEquals(new String[]{RAIN, MORNING}, playlist());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void menuShowsDetails() throws Exception {
        // Registers an audio track for Rain with sample rate 2000 and one channel; these show up
        // as "2000 Hz" and "1" in the dialog.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(host.app, Uri.parse(RAIN), null), MediaFormat.createAudioFormat("audio/raw", 2000, 1), new byte[0]);
        menu(0, R.id.details);
        View details = SettingsTest.dialog().getWindow().getDecorView();
        // ids and shown are parallel arrays, so each view id is paired with the string at the same
        // index.
        int[] ids = {R.id.name, R.id.album, R.id.artist, R.id.dur, R.id.samplerate, R.id.chnls, R.id.file};
        String[] shown = {"Rain", "Water", "Carl Dunn", "0:03", "2000 Hz", "1", "rain.wav"};
        for (int i = 0; i < ids.length; i++)
            assertEquals(shown[i], ((TextView) details.findViewById(ids[i])).getText().toString());
    }

    @Test
    public void menuSharesAndSetsRingtone() throws Exception {
        menu(0, R.id.share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a share intent whose stream extra is Rain's URI.
        assertEquals(RAIN, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM).toString());
        menu(0, R.id.setring);
        assertEquals(screen.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuDeletesTheFileAfterConfirming() throws Exception {
        // Only after the positive button is the file gone, the song dropped from the service, and
        // the playlist and list shortened to two.
        menu(0, R.id.delete);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(host.music, "rain.wav").exists());
        assertEquals(null, host.service.findSongByPath(RAIN));
        assertArrayEquals(new String[]{MORNING, RIVER}, playlist());
        assertEquals(2, list.getAdapter().getCount());
    }

    /** Without a kept grant to the storage, delete and edit ask for the SD card's root first. */
    @Test
    public void menuAsksForStorageAccessWithoutAGrant() throws Exception {
        // Releases the kept read and write grant on the provider's tree URI; setup otherwise
        // leaves it in place.
        host.app.getContentResolver().releasePersistableUriPermission(FolderDocumentsProvider.treeUri(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        menu(0, R.id.edit_tags);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started().getAction());
        // The file is still there, so asking for access did not go on to change it.
        assertTrue(new File(host.music, "rain.wav").exists());
    }

    @Test
    public void menuEditsTags() throws Exception {
        // With the grant in place, editing goes straight to the tag editor with the song URI in
        // "sent_song_uri".
        menu(0, R.id.edit_tags);
        Intent intent = started();
        assertEquals(ActivityEditTags.class.getName(), intent.getComponent().getClassName());
        assertEquals(RAIN, intent.getStringExtra("sent_song_uri"));
    }

    @Test
    public void shufflePlaysThePlaylistShuffled() throws Exception {
        screen.shuffleClicked(null);
        // The order is shuffled, so the first song can be any of the three.
        assertTrue(Arrays.asList(RAIN, MORNING, RIVER).contains(host.service.getCurrentUri()));
        assertEquals("Mix (Playlist)", host.service.getQueueTitle());
        assertEquals(3, host.service.getRepeatMode());
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        screen.multiClicked(null);
        Intent multi = started();
        assertEquals(ActivityMultiSelectPlaylistSongs.class.getName(), multi.getComponent().getClassName());
        assertEquals("Mix", multi.getStringExtra("playlist_name"));
        screen.doneClicked(null);
        Intent back = started();
        assertEquals(ActivityPlaylistSongs.class.getName(), back.getComponent().getClassName());
        assertEquals("Mix", back.getStringExtra("playlist_name"));
        // Done both starts the playlist screen and finishes this one.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void customThemeIsShown() throws Exception {
        LegacyAlbumsTest.customTheme(host);
        // Relaunched after the theme change so the new screen is built with it.
        screen = host.launch(ActivityModifyPlaylistSongs.class, new Intent(host.app, ActivityModifyPlaylistSongs.class).putExtra("playlistName", "Mix"));
        assertTrue(((ImageView) screen.findViewById(R.id.back_img)).getDrawable() instanceof BitmapDrawable);
    }
}
