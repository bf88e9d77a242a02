/*
 * Robolectric tests of the playlist-songs screen, run through an AppHost. Each test makes a
 * playlist named "Trip" and opens it from the main screen's playlists tab. It then uses the
 * screen's buttons, row menus and list, and checks the service's queue, the stored playlist,
 * toasts, dialogs and started activities. `open` must run before `menu` or any assertion on
 * `screen`, because it sets that field. Tests that need a theme or an empty library create `host`
 * themselves first, and `open` then reuses it.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class PlaylistSongsTest extends SongScreenCase {

    /**
     * The playlist screen under test, set by `open` and replaced each time it runs.
     */
    ActivityPlaylistSongs screen;
    /**
     * URIs of the playlist in order, so index 0 is Rain, 1 Morning Light and 2 River Song; queue
     * and current-song checks compare against these indices.
     */
    static final String[] TRIP = uris("rain.wav", "morning_light.wav", "river_song.wav");

    /** Makes the playlist "Trip" of the songs, then opens it from the playlists tab. */
    void open(String... songs) throws Exception {
        // A host a test already built, for a theme or an empty folder, is kept so its setup is not
        // lost.
        if (host == null)
            host = AppHost.started();
        host.service.createPlaylistWithSongs(new ArrayList<>(Arrays.asList(songs)), "Trip");
        // Lets the main looper run so the playlists tab lists "Trip" before its row is looked up.
        host.idle();
        host.main.playlistClicked(row(host.main.playlistsList, "Trip"));
        // The activity the main screen started from that click becomes `screen`.
        screen = host.next(host.main);
    }

    void menu(String title, int item) throws Exception {
        // Opens the three-dot menu of the row showing `title`, then clicks `item`; `open` must
        // have run so `screen` exists.
        screen.openSongMenu(dots(row(screen.listView, title)));
        host.clickMenu(item);
    }

    @Test
    public void listsThePlaylistItWasOpenedWithInTheChosenTheme() throws Exception {
        // The host is started before `open` so `theme(1)` is in place when the playlist screen is
        // created.
        host = AppHost.started();
        theme(1);
        open(TRIP);
        assertEquals(R.drawable.z_bk_2, background(screen));
        assertEquals("Playlist  •  Trip", ((TextView) screen.findViewById(R.id.header_txt)).getText().toString());
        // Titles come joined by ';' with a trailing ';', in playlist order.
        assertEquals("Rain;Morning Light;River Song;", titles(screen.listView));
    }

    @Test
    public void tappedSongPlaysWithThePlaylistAsQueue() throws Exception {
        open(TRIP);
        // Position 2 matches River Song's index in TRIP, and the whole playlist becomes the queue.
        screen.listView.performItemClick(row(screen.listView, "River Song"), 2, 0);
        assertEquals(TRIP[2], host.service.getCurrentUri());
        assertArrayEquals(TRIP, host.service.getQueuePaths());
        assertEquals("Trip", host.service.getQueueTitle());
        assertEquals("Playlist", host.service.getQueueType());
    }

    @Test
    public void playAllAndShuffle() throws Exception {
        open(TRIP);
        screen.playAllButtonClicked(null);
        assertEquals(TRIP[0], host.service.getCurrentUri());
        assertArrayEquals(TRIP, host.service.getQueuePaths());
        assertEquals("Playing this list", toast());
        // Playing Night Drive from the main list first means shuffle has to move playback back
        // into this playlist, which the check on the current URI confirms.
        host.main.songClicked(row(host.main.songsList, "Night Drive"));
        screen.shuffleButtonClicked(null);
        // Shuffle leaves the service in repeat mode 3, and the shuffled queue holds the three
        // playlist songs.
        assertEquals(3, host.service.getRepeatMode());
        assertEquals(3, host.service.getShuffledQueuePaths().length);
        assertTrue(Arrays.asList(TRIP).contains(host.service.getCurrentUri()));
        assertEquals("Shuffling this list", toast());
    }

    @Test
    public void dragReordersAndRemoveViewDropsASong() throws Exception {
        open(TRIP);
        // Moving row 0 to 2 turns Rain, Morning Light, River Song into Morning Light, River Song,
        // Rain.
        screen.listView.moveItem(0, 2);
        host.idle();
        assertEquals("Morning Light;River Song;Rain;", titles(screen.listView));
        // Removing row 1 then drops River Song, and both the stored playlist and the list show the
        // two songs left.
        screen.listView.removeItem(1);
        host.idle();
        assertEquals("Morning Light;Rain;", names(host.service.findPlaylist("Trip")));
        assertEquals("Morning Light;Rain;", titles(screen.listView));
    }

    @Test
    public void rowMenuPlaysQueuesAndRemovesFromThePlaylist() throws Exception {
        open(TRIP);
        menu("Morning Light", R.id.play);
        assertEquals(TRIP[1], host.service.getCurrentUri());
        // A library queue from the main screen is playing Night Drive, so queueing from this menu
        // adds to that queue rather than replacing it.
        host.main.songClicked(row(host.main.songsList, "Night Drive"));
        menu("Rain", R.id.play_next);
        menu("River Song", R.id.add_to_queue);
        String[] queue = host.service.getQueuePaths();
        // Play-next puts Rain right after Night Drive, and add-to-queue puts River Song last.
        assertEquals(TRIP[0], queue[Arrays.asList(queue).indexOf(AppHost.uriOf("live/night_drive.wav")) + 1]);
        assertEquals(TRIP[2], queue[queue.length - 1]);
        // Remove-from-playlist only changes the playlist; the list loses Rain while the file is
        // untouched.
        menu("Rain", R.id.remove_from_playlist);
        assertEquals("Morning Light;River Song;", titles(screen.listView));
    }

    @Test
    public void rowMenuRingtoneShareDetailsAndEditTags() throws Exception {
        open(TRIP);
        menu("Rain", R.id.set_ringtone);
        assertEquals(TRIP[0], RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE).toString());
        menu("Rain", R.id.share);
        // Share starts a chooser, so the song's stream URI sits on the wrapped intent under
        // EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(TRIP[0], share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        menu("Rain", R.id.edit_tags);
        assertEquals(TRIP[0], shadowOf(screen).getNextStartedActivity().getStringExtra("sent_song_uri"));
        menu("Rain", R.id.details);
        // The details dialog fills its album field from the song's tags.
        assertEquals("Water", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.album)).getText().toString());
    }

    @Test
    public void rowMenuDeleteRemovesTheFileAndTheSong() throws Exception {
        open(TRIP);
        menu("Rain", R.id.delete);
        // Only after the positive button are the file, the service's song entry and the row all
        // gone, and the dialog is closed.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(host.music, "rain.wav").exists());
        assertNull(host.service.findSongByPath(TRIP[0]));
        assertEquals("Morning Light;River Song;", titles(screen.listView));
        assertEquals("Deleted successfully", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void addSongsOpensTheSongPickerForThisPlaylist() throws Exception {
        open(TRIP);
        screen.addSongsButtonClicked(null);
        // Peek leaves the intent in place, so `host.next` can still start the picker from it.
        Intent sent = shadowOf(screen).peekNextStartedActivity();
        assertEquals("playlist_songs", sent.getStringExtra("intent_extra"));
        ActivityAddToPlaylist picker = host.next(screen);
        picker.songClicked(row(picker.listView, "Night Drive"));
        picker.okClicked(null);
        host.idle();
        // The picked song is appended after the three existing ones.
        assertEquals("Rain;Morning Light;River Song;Night Drive;", titles(screen.listView));
    }

    @Test
    public void createPlaylistButtonMakesAnEmptyPlaylist() throws Exception {
        open(TRIP);
        screen.createPlaylistButtonClicked(null);
        typeName("New");
        // A playlist made from this button starts with no songs, so `names` gives an empty string.
        assertEquals("", names(host.service.findPlaylist("New")));
        screen.createPlaylistButtonClicked(null);
        // A name of only spaces is refused with the "Empty name" toast.
        typeName(" ");
        assertEquals("Empty name", toast());
    }

    @Test
    @Config(qualifiers = "w320dp-h420dp")
    public void longPressOpensMultiSelectAndComesBackToTheSameScroll() throws Exception {
        open(TRIP[0], TRIP[1], TRIP[2], AppHost.uriOf("evening_road.wav"), AppHost.uriOf("live/night_drive.wav"));
        // Touch mode is set so `setSelection` scrolls the list rather than only marking a row.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        screen.listView.setSelection(1);
        host.idle();
        int first = screen.listView.getFirstVisiblePosition();
        // Long-pressing the first visible child, at position 1, sends that row's URI as "tmp3" and
        // the playlist name to the multi-select screen.
        screen.listView.getOnItemLongClickListener().onItemLongClick(screen.listView, screen.listView.getChildAt(0), first, 0);
        Intent sent = shadowOf(screen).peekNextStartedActivity();
        assertEquals(TRIP[1], sent.getStringExtra("tmp3"));
        assertEquals("Trip", sent.getStringExtra("playlist_name"));
        ActivityMultiSelectPlaylistSongs select = host.next(screen);
        select.returnToPlaylist();
        ActivityPlaylistSongs back = host.next(select);
        // `first > 0` proves the list really scrolled, so the equal positions below show the
        // scroll was restored and not just left at the top.
        assertTrue(first > 0);
        assertEquals(first, back.listView.getFirstVisiblePosition());
        assertEquals("Playlist  •  Trip", ((TextView) back.findViewById(R.id.header_txt)).getText().toString());
    }

    @Test
    public void miniPlayerFollowsTheServiceAndDrivesIt() throws Exception {
        open(TRIP);
        screen.listView.performItemClick(row(screen.listView, "Rain"), 0, 0);
        host.idle();
        assertEquals("Rain", ((TextView) screen.findViewById(R.id.song_name)).getText().toString());
        screen.playPauseButtonClicked(null);
        assertFalse(host.service.isPlaying());
        screen.nextButtonClicked(null);
        assertEquals(TRIP[1], host.service.getCurrentUri());
        screen.prevButtonClicked(null);
        assertEquals(TRIP[0], host.service.getCurrentUri());
        screen.bottomClicked(null);
        assertEquals("ActivityPlayer", started(screen));
        screen.queueButtonClicked(null);
        assertEquals("ActivityPlayingQueue", started(screen));
    }

    @Test
    public void headerButtonsAndOverflowMenu() throws Exception {
        open(TRIP);
        screen.lyricsButtonClicked(null);
        screen.themesButtonClicked(null);
        screen.favoritesListButtonClicked(null);
        // Each pass opens the overflow menu anchored on the header text and clicks one item.
        for (int item : new int[]{R.id.search, R.id.equalizer, R.id.settings}) {
            screen.menuButtonClicked(screen.findViewById(R.id.header_txt));
            host.clickMenu(item);
        }
        // Names are checked newest first, the reverse of the start order above: the three menu
        // items, then favorites, themes and lyrics.
        for (String name : new String[]{"ActivitySettings", "ActivityEqualizer", "ActivitySearch", "ActivityFavoriteSongs", "ActivityThemes", "ActivityLyrics"})
            assertEquals(name, started(screen));
        screen.menuButtonClicked(screen.findViewById(R.id.header_txt));
        host.clickMenu(R.id.sleep_timer);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sleep_timer_seekbar)).setProgress(5);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(300000, host.service.getSleepRemaining(), 1000);
        screen.menuButtonClicked(screen.findViewById(R.id.header_txt));
        host.clickMenu(R.id.refresh);
        // Refresh closes its dialog and leaves the three songs in the list.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Rain;Morning Light;River Song;", titles(screen.listView));
        screen.backButtonClicked(null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyPlaylistOfAnEmptyLibraryRefusesPlayShuffleAndAddingSongs() throws Exception {
        // An empty temporary folder gives a library with no songs.
        host = new AppHost(Files.createTempDirectory("empty").toFile());
        host.startWithFolder();
        // With no arguments, `open` makes "Trip" with no songs.
        open();
        // Toasts from setup are cleared so the count below covers only these three clicks.
        ShadowToast.reset();
        screen.playAllButtonClicked(null);
        screen.shuffleButtonClicked(null);
        assertEquals("Empty list", toast());
        screen.addSongsButtonClicked(null);
        // Play and shuffle each show "Empty list" and add-songs shows "No songs found", giving
        // three.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("No songs found", toast());
        assertFalse(host.service.isPlaying());
        // The list still reports one row though the playlist has no songs, and nothing plays.
        assertEquals(1, screen.listView.getCount());
    }
}
