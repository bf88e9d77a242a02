/*
 * Robolectric tests open the Music folder from ActivityMain's folders tab and check what the
 * folder screen does with it. Each test reaches the screen through the host's main activity and
 * acts on rows, header buttons, menus and dialogs. It then checks the host's service, started
 * intents, toasts, dialogs, files on disk and the list's titles. The shared host is created lazily
 * by open, except where a test starts it itself: to pick a theme, to open an empty folder
 * directly, or to use its own music directory with set file dates.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.widget.RadioGroup;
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
public class FolderSongsTest extends SongScreenCase {

    /**
     * Folder screen under test, set by open; a test that navigates away holds the next instance in
     * a local.
     */
    ActivityFolderSongs screen;
    /**
     * The folder's four songs in file name order, which is also the order the list shows and the
     * queue the folder builds.
     */
    static final String[] FOLDER = uris("evening_road.wav", "morning_light.wav", "rain.wav", "river_song.wav");

    /** Opens the "Music" folder from the folders tab, as the user does. */
    void open() throws Exception {
        // A host a test has already started is kept, so setup done before open is not lost.
        if (host == null)
            host = AppHost.started();
        // Clicking the Music row of the folders tab starts the folder screen, which host.next then
        // returns.
        host.main.folderClicked(row(host.main.foldersList, "Music"));
        screen = host.next(host.main);
    }

    /**
     * Opens a row's popup through its overflow button, found by title, then chooses the item by
     * id.
     */
    void menu(String title, int item) throws Exception {
        screen.openSongMenu(dots(row(screen.listView, title)));
        host.clickMenu(item);
    }

    @Test
    public void listsTheFolderItWasOpenedWithInTheChosenTheme() throws Exception {
        host = AppHost.started();
        theme(1);
        open();
        assertEquals(R.drawable.z_bk_2, background(screen));
        // The header joins the word Folder and the folder name with two spaces on each side of a
        // bullet.
        assertEquals("Folder  •  Music", ((TextView) screen.findViewById(R.id.header_txt)).getText().toString());
        assertEquals("Evening Road;Morning Light;Rain;River Song;", titles(screen.listView));
    }

    @Test
    public void tappedSongPlaysWithTheFolderAsQueue() throws Exception {
        open();
        // Rain is third, so the queue is all four folder songs with Rain, FOLDER[2], as the
        // current one.
        screen.songClicked(row(screen.listView, "Rain"));
        assertEquals(AppHost.uriOf("rain.wav"), host.service.getCurrentUri());
        assertTrue(host.service.isPlaying());
        assertArrayEquals(FOLDER, host.service.getQueuePaths());
        assertEquals("Folder", host.service.getQueueType());
    }

    @Test
    public void playAllStartsAtTheFirstSong() throws Exception {
        open();
        screen.playAllButtonClicked(null);
        assertEquals(FOLDER[0], host.service.getCurrentUri());
        assertArrayEquals(FOLDER, host.service.getQueuePaths());
        assertEquals("Playing this list", toast());
    }

    @Test
    public void shuffleQueuesOnlyTheFolder() throws Exception {
        open();
        // Night Drive lies outside the folder; playing it first shows that shuffle swaps the queue
        // for the folder songs only.
        host.main.songClicked(row(host.main.songsList, "Night Drive"));
        screen.shuffleButtonClicked(null);
        String[] shuffled = host.service.getShuffledQueuePaths();
        // Both arrays are sorted before comparing because the shuffled order is random, so only
        // the set of songs is checked.
        Arrays.sort(shuffled);
        String[] expected = FOLDER.clone();
        Arrays.sort(expected);
        assertArrayEquals(expected, shuffled);
        assertEquals(3, host.service.getRepeatMode());
        assertEquals("Shuffling this list", toast());
    }

    @Test
    public void rowMenuPlaysAndQueues() throws Exception {
        open();
        menu("Morning Light", R.id.play);
        assertEquals(FOLDER[1], host.service.getCurrentUri());
        // With Night Drive current, play next must put Rain in the slot right after it and add to
        // queue must put Evening Road last.
        host.main.songClicked(row(host.main.songsList, "Night Drive"));
        menu("Rain", R.id.play_next);
        menu("Evening Road", R.id.add_to_queue);
        String[] queue = host.service.getQueuePaths();
        assertEquals(AppHost.uriOf("rain.wav"), queue[Arrays.asList(queue).indexOf(AppHost.uriOf("live/night_drive.wav")) + 1]);
        assertEquals(AppHost.uriOf("evening_road.wav"), queue[queue.length - 1]);
    }

    @Test
    public void rowMenuAddsToANewOrAnExistingPlaylist() throws Exception {
        open();
        menu("Rain", R.id.add_to_playlist);
        host.clickMenu(R.id.make_playlist);
        // The name is typed with spaces around it but looked up as Wet, so the name is expected to
        // be trimmed.
        typeName(" Wet ");
        menu("River Song", R.id.add_to_playlist);
        // Item 0 of the playlist chooser is Wet, the only playlist made so far.
        host.clickMenu(0);
        assertEquals("Rain;River Song;", names(host.service.findPlaylist("Wet")));
    }

    @Test
    public void rowMenuSharesShowsDetailsAndEditsTags() throws Exception {
        open();
        menu("Rain", R.id.share);
        // Sharing wraps the send intent in a chooser, so the stream is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppHost.uriOf("rain.wav"), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        menu("Rain", R.id.edit_tags);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppHost.uriOf("rain.wav"), edit.getStringExtra("sent_song_uri"));
        menu("Rain", R.id.details);
        // The details dialog is expected to show the three second duration as 00:00:03 and the
        // artist from the file's tags.
        assertEquals("00:00:03", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dur)).getText().toString());
        assertEquals("Carl Dunn", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist)).getText().toString());
    }

    @Test
    public void rowMenuSetsTheRingtone() throws Exception {
        open();
        menu("Rain", R.id.set_ringtone);
        assertEquals(AppHost.uriOf("rain.wav"), RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE).toString());
        assertEquals("Ringtone set", toast());
    }

    @Test
    public void rowMenuRingtoneWithoutTheGrantAsksForIt() throws Exception {
        open();
        // The write settings app op is set to errored for this app, so setting a ringtone fails
        // its permission check.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                screen.getApplicationInfo().uid, screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        menu("Rain", R.id.set_ringtone);
        assertEquals("Write settings permission required", toast());
        // Without the grant, the screen sends the user to the system page that manages write
        // settings for this package.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, sent.getAction());
        assertEquals("package:" + screen.getPackageName(), sent.getDataString());
    }

    @Test
    public void rowMenuDeleteRemovesTheFileAndTheSong() throws Exception {
        open();
        menu("Rain", R.id.delete);
        // Confirming with the positive button must delete the file, drop the song from the service
        // and the list, and close the dialog.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(host.music, "rain.wav").exists());
        assertNull(host.service.findSongByPath(AppHost.uriOf("rain.wav")));
        assertEquals("Evening Road;Morning Light;River Song;", titles(screen.listView));
        assertEquals("Deleted successfully", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wholeFolderGoesToANewOrAnExistingPlaylist() throws Exception {
        open();
        // The header button creates an empty playlist; the whole-list chooser's item 0 then fills
        // it with all four songs in list order.
        screen.createPlaylistButtonClicked(null);
        typeName("Empty");
        assertEquals("", names(host.service.findPlaylist("Empty")));
        screen.openPlaylistChooserWholeList(screen.findViewById(R.id.header_txt));
        host.clickMenu(0);
        assertEquals("Evening Road;Morning Light;Rain;River Song;", names(host.service.findPlaylist("Empty")));
        // createPlaylistAndAddWholeList makes All and adds the four songs in one step.
        screen.createPlaylistAndAddWholeList(null);
        typeName("All");
        assertEquals(4, host.service.findPlaylist("All").getSongs().size());
    }

    @Test
    public void sortReordersTheList() throws Exception {
        // A separate sample music directory is used, so file dates can be set before any host
        // scans it.
        File music = AppHost.sampleMusic();
        String[] byDate = {"evening_road.wav", "morning_light.wav", "rain.wav", "river_song.wav"};
        // Each file is made 35 days (35 × 86400000 ms) newer than the one before, so from oldest
        // to newest the order is Evening Road, Morning Light, Rain, River Song.
        for (int i = 0; i < byDate.length; i++)
            new File(music, byDate[i]).setLastModified(1600000000000L + i * 35 * 86400000L);
        // The host is built over this directory and started here, so open keeps it instead of
        // starting the default one.
        host = new AppHost(music);
        host.startWithFolder();
        open();
        screen.menuButtonClicked(screen.findViewById(R.id.header_txt));
        host.clickMenu(R.id.sort);
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.sort_folder_songs_chooser)).check(R.id.date);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Date sort is expected to put the newest file first, which reverses the name order.
        assertEquals("River Song;Rain;Morning Light;Evening Road;", titles(screen.listView));
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void longPressOpensMultiSelectAndComesBackToTheSameScroll() throws Exception {
        open();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        screen.listView.setSelection(1);
        host.idle();
        int first = screen.listView.getFirstVisiblePosition();
        // With row 1 at the top, child 0 is Morning Light, whose URI goes out as tmp3.
        screen.listView.getOnItemLongClickListener().onItemLongClick(screen.listView, screen.listView.getChildAt(0), first, 0);
        assertEquals(AppHost.uriOf("morning_light.wav"), shadowOf(screen).peekNextStartedActivity().getStringExtra("tmp3"));
        ActivityMultiSelectFolderSongs select = host.next(screen);
        // Going back from multi-select starts a fresh folder screen that must restore both the
        // scroll position and the folder name.
        select.returnToFolderSongs();
        ActivityFolderSongs back = host.next(select);
        assertTrue(first > 0);
        assertEquals(first, back.listView.getFirstVisiblePosition());
        assertEquals("Folder  •  Music", ((TextView) back.findViewById(R.id.header_txt)).getText().toString());
    }

    @Test
    public void miniPlayerFollowsTheServiceAndDrivesIt() throws Exception {
        open();
        // Rain is FOLDER[2], so next moves to River Song and prev returns to Rain.
        screen.songClicked(row(screen.listView, "Rain"));
        host.idle();
        assertEquals("Rain", ((TextView) screen.findViewById(R.id.song_name)).getText().toString());
        assertEquals("Carl Dunn", ((TextView) screen.findViewById(R.id.artist_name)).getText().toString());
        screen.playPauseButtonClicked(null);
        assertFalse(host.service.isPlaying());
        screen.nextButtonClicked(null);
        assertEquals(FOLDER[3], host.service.getCurrentUri());
        screen.prevButtonClicked(null);
        assertEquals(FOLDER[2], host.service.getCurrentUri());
        screen.bottomClicked(null);
        assertEquals("ActivityPlayer", started(screen));
        screen.queueButtonClicked(null);
        assertEquals("ActivityPlayingQueue", started(screen));
    }

    @Test
    public void headerButtonsAndOverflowMenu() throws Exception {
        open();
        screen.lyricsButtonClicked(null);
        screen.themesButtonClicked(null);
        screen.favoritesListButtonClicked(null);
        for (int item : new int[]{R.id.search, R.id.equalizer, R.id.settings}) {
            screen.menuButtonClicked(screen.findViewById(R.id.header_txt));
            host.clickMenu(item);
        }
        // Listed in reverse launch order, because each started call yields the latest launch not
        // yet checked.
        String[] expected = {"ActivitySettings", "ActivityEqualizer", "ActivitySearch", "ActivityFavoriteSongs", "ActivityThemes", "ActivityLyrics"};
        for (String name : expected)
            assertEquals(name, started(screen));
        screen.menuButtonClicked(screen.findViewById(R.id.header_txt));
        host.clickMenu(R.id.sleep_timer);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sleep_timer_seekbar)).setProgress(5);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(300000, host.service.getSleepRemaining(), 1000);
        screen.menuButtonClicked(screen.findViewById(R.id.header_txt));
        // Refresh must close its loading dialog and still list the four songs.
        host.clickMenu(R.id.refresh);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(4, screen.listView.getCount());
        screen.backButtonClicked(null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyFolderRefusesPlayShuffleSortAndAdding() throws Exception {
        host = AppHost.started();
        // The folder path matches no songs, so the screen is launched directly and opens with
        // nothing to play.
        screen = host.launch(ActivityFolderSongs.class, new Intent().putExtra("folder_path", "/gone"));
        // Toasts are reset so the count of four covers exactly the four refused actions.
        ShadowToast.reset();
        screen.playAllButtonClicked(null);
        screen.shuffleButtonClicked(null);
        screen.sortButtonClicked(null);
        screen.openPlaylistChooserWholeList(screen.findViewById(R.id.header_txt));
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals("Empty list", toast());
        assertFalse(host.service.isPlaying());
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
        assertEquals(1, screen.listView.getCount());
    }

    @Test
    public void blankPlaylistNameIsRefused() throws Exception {
        open();
        // Comparing the playlist count before and after proves that a blank name creates nothing.
        int before = host.service.getPlaylists().size();
        screen.createPlaylistAndAddWholeList(null);
        // A name made only of spaces is empty once trimmed, so it is refused with a toast.
        typeName("   ");
        assertEquals("Empty name", toast());
        assertEquals(before, host.service.getPlaylists().size());
    }
}
