/*
 * Each test starts the app host and clicks the second album cell to get the album screen's intent.
 * It then sets up ActivityAlbumSongs with that intent. The tests drive the screen's click
 * handlers, row menus and dialogs, and check the service's queue, playlists, sort setting and
 * sleep timer, the music files and the toasts. The static helpers read text, toasts, started
 * intents and row titles, so other browse-screen tests can reuse them.
 */
package renvania.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.Song;

/** ActivityAlbumSongs, opened from the albums tab of ActivityMain (album "First Songs"). */
@RunWith(RobolectricTestRunner.class)
public class AlbumSongsTest {

    /**
     * URIs of the album's two songs as AppHost builds them; the queue and current-song checks
     * compare against these.
     */
    static final String MORNING = AppHost.uriOf("morning_light.wav"), EVENING = AppHost.uriOf("evening_road.wav");
    AppHost host;
    /**
     * Kept so a test can drive the screen's lifecycle (pause, stop, restart, newIntent).
     */
    ActivityController<ActivityAlbumSongs> controller;
    ActivityAlbumSongs screen;

    @Before
    public void open() throws Exception {
        host = AppHost.started();
        // Under Robolectric, albumClicked only records the intent it starts. started() takes that
        // intent so buildActivity launches the screen with the same extras.
        host.main.albumClicked(host.main.albumsGrid.getChildAt(1));
        controller = Robolectric.buildActivity(ActivityAlbumSongs.class, started(host.main)).setup();
        host.idle();
        screen = controller.get();
    }

    // helpers shared by the browse-screen tests
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }
    /**
     * getNextStartedActivity consumes the intent it returns, so each call yields the next one
     * started, or null if none.
     */
    static Intent started(Activity a) { return shadowOf(a).getNextStartedActivity(); }
    /**
     * A row's menu button is the second child of its selector.
     */
    static View menuButton(View row) { return ((ViewGroup) row.findViewById(R.id.selector)).getChildAt(1); }
    static String rows(AbsListView list) {
        ArrayList<String> out = new ArrayList<>();
        // Keeps the part of each row's text before " | ", so only the first field is compared.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(AppHost.rowText(list.getAdapter(), i, list).split(" \\| ")[0]);
        return String.join(", ", out);
    }
    static String titles(ArrayList<Song> songs) {
        ArrayList<String> out = new ArrayList<>();
        for (Song s : songs) out.add(s.getTitle());
        return String.join(", ", out);
    }
    /**
     * Fills the latest dialog's edit_text and presses its positive button, which is how the
     * playlist-name dialogs are answered.
     */
    static void typeName(AppHost host, String name) throws Exception {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText(name);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Opens the song menu from the visible row's menu button, then clicks the given item in the
     * menu that appears.
     */
    void songMenu(int row, int item) throws Exception {
        screen.openSongMenu(menuButton(screen.listView.getChildAt(row)));
        host.clickMenu(item);
    }

    @Test
    public void listsTheAlbumItWasOpenedWith() {
        assertEquals("Album  •  First Songs", text(screen, R.id.header_txt));
        // The default order puts Evening Road first; sortByTrackNumber checks the reverse.
        assertEquals("Evening Road, Morning Light", rows(screen.listView));
    }

    @Test
    public void tappedSongPlaysWithTheAlbumAsQueueAndShowsInTheMiniPlayer() throws Exception {
        // Tapping row 1 queues the whole album in list order and plays the tapped song, giving
        // queue [EVENING, MORNING] with MORNING current.
        screen.songClicked(screen.listView.getChildAt(1));
        host.idle();
        assertEquals(MORNING, host.service.getCurrentUri());
        assertArrayEquals(new String[]{EVENING, MORNING}, host.service.getQueuePaths());
        assertEquals("First Songs", host.service.getQueueTitle());
        assertEquals("Album", host.service.getQueueType());
        assertEquals("Morning Light", text(screen, R.id.song_name));
        screen.playPauseButtonClicked(null);
        assertFalse(host.service.isPlaying());
        // prev and next step through the two-song album queue.
        screen.prevButtonClicked(null);
        assertEquals(EVENING, host.service.getCurrentUri());
        screen.nextButtonClicked(null);
        assertEquals(MORNING, host.service.getCurrentUri());
    }

    @Test
    public void playAllStartsTheFirstSongAndShuffleTurnsShuffleOn() throws Exception {
        screen.playAllButtonClicked(null);
        assertEquals(EVENING, host.service.getCurrentUri());
        assertEquals("Playing this list", toast());
        // Shuffle keeps the queue at the album's 2 songs instead of adding to it.
        screen.shuffleButtonClicked(null);
        assertEquals(3, host.service.getRepeatMode());
        assertEquals("Shuffling this list", toast());
        assertEquals(2, host.service.getQueueSize());
    }

    @Test
    public void wholeAlbumGoesToTheQueue() {
        // With rain.wav playing, the queue holds 3 entries. Adding the whole album appends both
        // songs at indices 3 and 4, for 5 in all.
        host.service.playSong(AppHost.uriOf("rain.wav"));
        screen.addWholeListToQueue(null);
        String[] queue = host.service.getQueuePaths();
        assertEquals(5, queue.length);
        assertArrayEquals(new String[]{EVENING, MORNING}, Arrays.copyOfRange(queue, 3, 5));
    }

    @Test
    public void songMenuPlaysAndQueues() throws Exception {
        host.service.playSong(AppHost.uriOf("rain.wav"));
        songMenu(0, R.id.add_to_queue);
        assertEquals(EVENING, host.service.getQueuePaths()[4]);
        songMenu(1, R.id.play_next);
        assertEquals(MORNING, host.service.getQueuePaths()[2]);
        // Playing from the song menu makes the album the queue, so the queue title becomes the
        // album's name.
        songMenu(1, R.id.play);
        assertEquals(MORNING, host.service.getCurrentUri());
        assertEquals("First Songs", host.service.getQueueTitle());
    }

    @Test
    public void songMenuAddsToANewOrAnExistingPlaylist() throws Exception {
        songMenu(1, R.id.add_to_playlist);
        // make_playlist asks for a name, and the new playlist gets the menu's song.
        host.clickMenu(R.id.make_playlist);
        typeName(host, "Mix");
        assertEquals("Morning Light", titles(host.service.getPlaylistSongs("Mix")));
        songMenu(0, R.id.add_to_playlist);
        // Menu item 0 is the existing "Mix", and the next song is appended after the first.
        host.clickMenu(0);
        assertEquals("Morning Light, Evening Road", titles(host.service.getPlaylistSongs("Mix")));
    }

    @Test
    public void blankPlaylistNameIsRefused() throws Exception {
        int before = host.service.getPlaylists().size();
        screen.createPlaylistButtonClicked(null);
        // A name of only spaces is refused with a toast and no playlist is added. A real name then
        // makes an empty playlist.
        typeName(host, "  ");
        assertEquals("Empty name", toast());
        assertEquals(before, host.service.getPlaylists().size());
        screen.createPlaylistButtonClicked(null);
        typeName(host, "Empty one");
        assertEquals("", titles(host.service.getPlaylistSongs("Empty one")));
    }

    @Test
    public void songMenuSharesShowsDetailsEditsTagsAndSetsTheRingtone() throws Exception {
        songMenu(1, R.id.share);
        // Sharing starts a chooser whose EXTRA_INTENT is the send intent, carrying the song's URI
        // as EXTRA_STREAM.
        Intent send = started(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MORNING, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        songMenu(1, R.id.details);
        // The details dialog shows the 30-second length as hh:mm:ss.
        assertEquals("00:00:30", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dur)).getText().toString());
        songMenu(1, R.id.edit_tags);
        Intent edit = started(screen);
        assertEquals(ActivityEditTags.class.getName(), edit.getComponent().getClassName());
        assertEquals(MORNING, edit.getStringExtra("sent_song_uri"));
        // Setting the ringtone stores the song's URI as the default ringtone.
        songMenu(1, R.id.set_ringtone);
        assertEquals("Ringtone set", toast());
        assertEquals(MORNING, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE).toString());
    }

    @Test
    public void songMenuDeletesTheFileAndTheSong() throws Exception {
        // Confirming removes the file from the music folder and the song from the service. The
        // list then refreshes to the one song left.
        songMenu(1, R.id.delete);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(host.music, "morning_light.wav").exists());
        assertNull(host.service.findSongByPath(MORNING));
        assertEquals("Deleted successfully", toast());
        assertEquals("Evening Road", rows(screen.listView));
    }

    @Test
    public void wholeAlbumGoesToANewOrAnExistingPlaylist() throws Exception {
        screen.openPlaylistChooserWholeList(screen.listView);
        host.clickMenu(R.id.make_playlist);
        typeName(host, "Both");
        assertEquals("Evening Road, Morning Light", titles(host.service.getPlaylistSongs("Both")));
        host.service.createPlaylist("Later");
        screen.openPlaylistChooserWholeList(screen.listView);
        host.clickMenu(1);
        assertEquals("Evening Road, Morning Light", titles(host.service.getPlaylistSongs("Later")));
    }

    @Test
    public void deletingTheAlbumRemovesItsFilesAndLeaves() throws Exception {
        // Confirming the whole-album delete removes both files and the album's songs from the
        // service, then finishes the screen.
        screen.deleteWholeList(null);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(host.music, "morning_light.wav").exists() || new File(host.music, "evening_road.wav").exists());
        assertEquals(0, host.service.getSongsByAlbum("First Songs", "Anna Berg").size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedDeletesAreCounted() throws Exception {
        // The file is removed beforehand, so its delete fails and the toast counts that one
        // failure.
        new File(host.music, "evening_road.wav").delete();
        screen.deleteWholeList(null);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Delete failed for 1 files: permission denied", toast());
    }

    @Test
    public void sortByTrackNumber() throws Exception {
        screen.menuButtonClicked(screen.headerText);
        // The choice is saved on the service as "track_number" and reorders the rows.
        host.clickMenu(R.id.sort);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.track_number)).setChecked(true);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("track_number", host.service.getSortAlbumTracks());
        assertEquals("Morning Light, Evening Road", rows(screen.listView));
    }

    @Test
    @Config(qualifiers = "h230dp")
    public void longPressOpensMultiSelectAndComesBackToItsScrollPosition() throws Exception {
        screen.listView.getOnItemLongClickListener().onItemLongClick(screen.listView, screen.listView.getChildAt(0), 0, 0);
        Intent multi = shadowOf(screen).peekNextStartedActivity();
        // The long press passes the song's URI as tmp3 and the row position as tmp1 to the
        // multi-select screen.
        assertEquals(EVENING, multi.getStringExtra("tmp3"));
        assertEquals(0, multi.getIntExtra("tmp1", -1));
        ActivityMultiSelectAlbumSongs select = host.next(screen);
        // The album screen is paused and stopped as if hidden behind multi-select. It is then
        // restarted with the intent goBackToAlbumSongs starts, and must scroll to row 1, the row
        // multi-select was showing.
        controller.pause().stop();
        select.listView.setSelection(1);
        host.idle();
        select.goBackToAlbumSongs();
        controller.newIntent(started(select)).restart().resume();
        host.idle();
        assertEquals(1, screen.listView.getFirstVisiblePosition());
    }

    @Test
    public void overflowMenuOpensItsScreensAndDialogs() throws Exception {
        // Each overflow item in turn must start the screen at the same index in screens.
        int[] items = {R.id.search, R.id.equalizer, R.id.settings};
        Class<?>[] screens = {ActivitySearch.class, ActivityEqualizer.class, ActivitySettings.class};
        for (int i = 0; i < items.length; i++) {
            screen.menuButtonClicked(screen.headerText);
            host.clickMenu(items[i]);
            assertEquals(screens[i].getName(), started(screen).getComponent().getClassName());
        }
        screen.menuButtonClicked(screen.headerText);
        host.clickMenu(R.id.sleep_timer);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sleep_timer_seekbar)).setProgress(15);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Seek bar value 15 sets 15 minutes; the check allows up to a second of drift.
        assertEquals(15 * 60000L, host.service.getSleepRemaining(), 1000);
        screen.menuButtonClicked(screen.headerText);
        host.clickMenu(R.id.refresh);
        // Refresh ends with its loading dialog closed.
        assertFalse(screen.loadingDialog.isShowing());
    }

    @Test
    public void headerAndBottomButtonsOpenTheirScreens() {
        // Each click must start the screen at the same index; the back button finishes the album
        // screen.
        Runnable[] clicks = {() -> screen.lyricsButtonClicked(null), () -> screen.favoritesListButtonClicked(null),
                () -> screen.themesButtonClicked(null), () -> screen.queueButtonClicked(null), () -> screen.bottomClicked(null)};
        Class<?>[] screens = {ActivityLyrics.class, ActivityFavoriteSongs.class, ActivityThemes.class, ActivityPlayingQueue.class, ActivityPlayer.class};
        for (int i = 0; i < clicks.length; i++) {
            clicks[i].run();
            assertEquals(screens[i].getName(), started(screen).getComponent().getClassName());
        }
        screen.backButtonClicked(null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anAlbumWithNoSongsRefusesTheListJobs() throws Exception {
        // An album name with no songs still leaves one row in the adapter.
        ActivityAlbumSongs empty = host.launch(ActivityAlbumSongs.class,
                new Intent(host.app, ActivityAlbumSongs.class).putExtra("album_name", "Gone").putExtra("artist_name", "Nobody"));
        assertEquals(1, empty.listView.getAdapter().getCount());
        String before = host.service.getCurrentUri();
        // Every whole-list job only toasts "Empty list" and leaves the current song unchanged.
        for (Runnable job : Arrays.<Runnable>asList(() -> empty.playAllButtonClicked(null), () -> empty.shuffleButtonClicked(null),
                () -> empty.addWholeListToQueue(null), () -> empty.openPlaylistChooserWholeList(null), () -> empty.sortButtonClicked(null))) {
            // Toasts are reset before each job, so each check reads that job's own toast.
            ShadowToast.reset();
            job.run();
            assertEquals("Empty list", toast());
        }
        assertEquals(before, host.service.getCurrentUri());
    }
}


