/*
 * Robolectric tests drive the favourites screen the way a user reaches it. Favourites are stored
 * through the service of a shared AppHost, ActivityMain's favourites button starts the screen, and
 * host.next picks up the started activity. Each test then acts on rows, menus and buttons. It
 * checks the result on the service, on started intents, on toasts and dialogs, or on the list's
 * titles. The host is created lazily by open unless a test builds it first, which lets a test pick
 * a theme before the screen starts.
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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class FavoriteSongsTest extends SongScreenCase {

    /**
     * Favourites screen under test; open sets it, and a test that follows a navigation holds the
     * new instance in a local instead.
     */
    ActivityFavoriteSongs screen;
    /**
     * Three known sample songs in the order they are marked as favourites, so index 0 is Rain, 1
     * is Morning Light and 2 is River Song in the expected titles.
     */
    static final String[] FAVS = uris("rain.wav", "morning_light.wav", "river_song.wav");

    /** Marks the songs as favourites, then opens the favourites from ActivityMain. */
    void open(String... favorites) throws Exception {
        // A test that already started the host, for example to choose a theme first, keeps it;
        // otherwise a fresh one is started here.
        if (host == null)
            host = AppHost.started();
        // Favourites are stored before the button click, so they already exist when the screen is
        // created.
        for (String path : favorites)
            host.service.addFavorite(path);
        host.main.favoritesListButtonClicked(null);
        screen = host.next(host.main);
    }

    /**
     * Opens the row's popup through its overflow button, found by the row's title, then picks one
     * item by id.
     */
    void menu(String title, int item) throws Exception {
        screen.openSongMenu(dots(row(screen.listView, title)));
        host.clickMenu(item);
    }

    String header() {
        return ((TextView) screen.findViewById(R.id.header_txt)).getText().toString();
    }

    @Test
    public void listsTheFavouritesInTheirOrderSkippingUnknownPathsInTheChosenTheme() throws Exception {
        // The host is started before open so the theme is chosen before the favourites screen
        // exists.
        host = AppHost.started();
        theme(1);
        // The second path matches no song, so four stored favourites are expected to give only
        // three rows, still in the order they were added.
        open(FAVS[0], "content://gone/song.wav", FAVS[1], FAVS[2]);
        assertEquals("Favorites", header());
        assertEquals(R.drawable.z_bk_2, background(screen));
        assertEquals("Rain;Morning Light;River Song;", titles(screen.listView));
    }

    @Test
    public void tappedSongPlaysWithTheFavouritesAsQueue() throws Exception {
        open(FAVS);
        // Position 1 is the Morning Light row, so playback starts at FAVS[1] with the whole
        // favourites list as the queue.
        screen.listView.performItemClick(row(screen.listView, "Morning Light"), 1, 0);
        assertEquals(FAVS[1], host.service.getCurrentUri());
        assertArrayEquals(FAVS, host.service.getQueuePaths());
        assertEquals("Favorites", host.service.getQueueType());
    }

    @Test
    public void playAllAndShuffle() throws Exception {
        open(FAVS);
        screen.playAllButtonClicked(null);
        assertEquals(FAVS[0], host.service.getCurrentUri());
        assertArrayEquals(FAVS, host.service.getQueuePaths());
        assertEquals("Playing this list", toast());
        // A song from the main list is played first, so shuffle has to replace an unrelated queue
        // with the favourites.
        host.main.songClicked(row(host.main.songsList, "Night Drive"));
        screen.shuffleButtonClicked(null);
        // The test expects repeat mode 3 after the shuffle button, with all three favourites
        // queued and the current song among them.
        assertEquals(3, host.service.getRepeatMode());
        assertEquals(3, host.service.getShuffledQueuePaths().length);
        assertTrue(Arrays.asList(FAVS).contains(host.service.getCurrentUri()));
        assertEquals("Shuffling this list", toast());
    }

    @Test
    public void dragReordersAndRemoveViewDropsAFavourite() throws Exception {
        open(FAVS);
        // Moving row 0 to position 2 turns Rain, Morning Light, River Song into Morning Light,
        // River Song, Rain; idling lets the change settle before the check.
        screen.listView.moveItem(0, 2);
        host.idle();
        assertEquals("Morning Light;River Song;Rain;", titles(screen.listView));
        // Row 1 is now River Song, so removing it should leave the stored favourites as Morning
        // Light then Rain.
        screen.listView.removeItem(1);
        host.idle();
        assertEquals(Arrays.asList(FAVS[1], FAVS[0]), host.service.getFavorites());
        assertEquals("Morning Light;Rain;", titles(screen.listView));
    }

    @Test
    public void dragPastAnUnknownPathMovesTheDraggedFavourite() throws Exception {
        // The stored list holds the unknown path at index 1 while the view shows only three rows,
        // so the view positions 0 and 2 must still move Rain to the end.
        open(FAVS[0], "content://gone/song.wav", FAVS[1], FAVS[2]);
        screen.listView.moveItem(0, 2);
        host.idle();
        assertEquals("Morning Light;River Song;Rain;", titles(screen.listView));
    }

    @Test
    public void rowMenuPlaysQueuesAndRemovesFromFavourites() throws Exception {
        open(FAVS);
        menu("River Song", R.id.play);
        assertEquals(FAVS[2], host.service.getCurrentUri());
        // Night Drive from the main list becomes the current song, so play next must put Rain
        // right after it and add to queue must append Morning Light.
        host.main.songClicked(row(host.main.songsList, "Night Drive"));
        menu("Rain", R.id.play_next);
        menu("Morning Light", R.id.add_to_queue);
        String[] queue = host.service.getQueuePaths();
        // The slot after Night Drive is found by lookup rather than a fixed index, because the
        // queue's length depends on what the main list queued.
        assertEquals(FAVS[0], queue[Arrays.asList(queue).indexOf(AppHost.uriOf("live/night_drive.wav")) + 1]);
        assertEquals(FAVS[1], queue[queue.length - 1]);
        // Removing from favourites is expected to drop the row at once, with no confirming dialog.
        menu("Rain", R.id.remove_from_favorites);
        assertEquals("Morning Light;River Song;", titles(screen.listView));
    }

    @Test
    public void rowMenuAddsToANewOrAnExistingPlaylist() throws Exception {
        open(FAVS);
        menu("Rain", R.id.add_to_playlist);
        // The first add creates Wet from the chooser; the second picks item 0, which is Wet, the
        // only playlist made so far.
        host.clickMenu(R.id.make_playlist);
        typeName("Wet");
        menu("River Song", R.id.add_to_playlist);
        host.clickMenu(0);
        assertEquals("Rain;River Song;", names(host.service.findPlaylist("Wet")));
    }

    @Test
    public void rowMenuRingtoneShareDetailsAndEditTags() throws Exception {
        open(FAVS);
        menu("Rain", R.id.set_ringtone);
        // The ringtone is checked by reading the system default back through RingtoneManager.
        assertEquals(FAVS[0], RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE).toString());
        menu("Rain", R.id.share);
        // Sharing starts a chooser, so the send intent is read from the chooser's EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(FAVS[0], share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        menu("Rain", R.id.edit_tags);
        assertEquals(FAVS[0], shadowOf(screen).getNextStartedActivity().getStringExtra("sent_song_uri"));
        menu("Rain", R.id.details);
        assertEquals("Rain", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void rowMenuDeleteRemovesTheFileAndTheSong() throws Exception {
        open(FAVS);
        menu("Rain", R.id.delete);
        // The positive button confirms the delete; afterwards the file, the service's song, the
        // row and the dialog must all be gone.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(host.music, "rain.wav").exists());
        assertNull(host.service.findSongByPath(FAVS[0]));
        assertEquals("Morning Light;River Song;", titles(screen.listView));
        assertEquals("Deleted successfully", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wholeListGoesToANewOrAnExistingPlaylist() throws Exception {
        open(FAVS);
        // The header button makes an empty playlist named Empty; choosing item 0 from the
        // whole-list chooser then fills it with all three favourites in list order.
        screen.createPlaylistButtonClicked(null);
        typeName("Empty");
        screen.openPlaylistChooserWholeList(screen.findViewById(R.id.header_txt));
        host.clickMenu(0);
        assertEquals("Rain;Morning Light;River Song;", names(host.service.findPlaylist("Empty")));
        screen.openPlaylistChooserWholeList(screen.findViewById(R.id.header_txt));
        // The chooser's make_playlist item creates Best and adds the whole list in one step.
        host.clickMenu(R.id.make_playlist);
        typeName("Best");
        assertEquals(3, host.service.findPlaylist("Best").getSongs().size());
    }

    @Test
    @Config(qualifiers = "w320dp-h420dp")
    public void longPressOpensMultiSelectAndComesBackToTheSameScroll() throws Exception {
        open(FAVS[0], FAVS[1], FAVS[2], AppHost.uriOf("evening_road.wav"), AppHost.uriOf("live/night_drive.wav"));
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        screen.listView.setSelection(1);
        host.idle();
        int first = screen.listView.getFirstVisiblePosition();
        // With row 1 at the top, child 0 is Morning Light, so the long press sends FAVS[1] as the
        // tmp3 extra.
        screen.listView.getOnItemLongClickListener().onItemLongClick(screen.listView, screen.listView.getChildAt(0), first, 0);
        Intent sent = shadowOf(screen).peekNextStartedActivity();
        assertEquals(FAVS[1], sent.getStringExtra("tmp3"));
        assertEquals("fav_songs", sent.getStringExtra("intent_extra"));
        ActivityMultiSelectFavoriteSongs select = host.next(screen);
        // Returning from multi-select starts a new favourites screen, whose first visible row must
        // match the one before the long press.
        select.returnToFavorites();
        ActivityFavoriteSongs back = host.next(select);
        assertTrue(first > 0);
        assertEquals(first, back.listView.getFirstVisiblePosition());
    }

    @Test
    public void miniPlayerFollowsTheServiceAndDrivesIt() throws Exception {
        open(FAVS);
        // Position 0 plays Rain, so next moves to FAVS[1] and prev comes back to FAVS[0].
        screen.listView.performItemClick(row(screen.listView, "Rain"), 0, 0);
        host.idle();
        assertEquals("Rain", ((TextView) screen.findViewById(R.id.song_name)).getText().toString());
        screen.playPauseButtonClicked(null);
        assertFalse(host.service.isPlaying());
        screen.nextButtonClicked(null);
        assertEquals(FAVS[1], host.service.getCurrentUri());
        screen.prevButtonClicked(null);
        assertEquals(FAVS[0], host.service.getCurrentUri());
        screen.bottomClicked(null);
        assertEquals("ActivityPlayer", started(screen));
        screen.queueButtonClicked(null);
        assertEquals("ActivityPlayingQueue", started(screen));
    }

    @Test
    public void headerButtonsAndOverflowMenu() throws Exception {
        open(FAVS);
        screen.lyricsButtonClicked(null);
        screen.themesButtonClicked(null);
        for (int item : new int[]{R.id.search, R.id.equalizer, R.id.settings}) {
            screen.menuButtonClicked(screen.findViewById(R.id.header_txt));
            host.clickMenu(item);
        }
        // The expected names are the launch order reversed, so each started call yields the latest
        // launch not yet checked.
        for (String name : new String[]{"ActivitySettings", "ActivityEqualizer", "ActivitySearch", "ActivityThemes", "ActivityLyrics"})
            assertEquals(name, started(screen));
        screen.menuButtonClicked(screen.findViewById(R.id.header_txt));
        host.clickMenu(R.id.sleep_timer);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sleep_timer_seekbar)).setProgress(5);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(300000, host.service.getSleepRemaining(), 1000);
        screen.menuButtonClicked(screen.findViewById(R.id.header_txt));
        host.clickMenu(R.id.refresh);
        // Refresh must close its loading dialog and reload the same three rows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Rain;Morning Light;River Song;", titles(screen.listView));
        // A playback notification after the refresh is expected to leave the screen finishing.
        host.service.notifyPlaybackListeners();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noFavouritesRefusesPlayShuffleAndAdding() throws Exception {
        open();
        // Earlier toasts are cleared so the count covers only the three refused actions, each
        // expected to toast Empty list.
        ShadowToast.reset();
        screen.playAllButtonClicked(null);
        screen.shuffleButtonClicked(null);
        screen.openPlaylistChooserWholeList(screen.findViewById(R.id.header_txt));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Empty list", toast());
        assertFalse(host.service.isPlaying());
        // No popup may open for the whole-list chooser when there are no songs to add.
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
        assertEquals(1, screen.listView.getCount());
    }
}
