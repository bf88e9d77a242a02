/*
 * Tests ActivityArtistSongs for the artist "Anna Berg" against a live MainService run by AppHost.
 * Before each test, open() starts a host on a fresh copy of the sample songs, taps the first
 * artist in ActivityMain and builds the artist screen from the intent that tap started. Each test
 * then works the screen's lists, popup menus, dialogs and buttons, and checks the result in the
 * service's queue and playlists, in the music folder's files, in toasts and in the intents the
 * screen started. The songMenu and albumMenu helpers open a popup on a visible row or tile and tap
 * one of its items through host.clickMenu, which idles so the app's threads finish before the
 * asserts run.
 */
package renvania.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static renvania.musicplayer.AlbumSongsTest.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import music.audio.musicplayer.pro.R;

/** ActivityArtistSongs, opened from the artists tab of ActivityMain (artist "Anna Berg"). */
@RunWith(RobolectricTestRunner.class)
public class ArtistSongsTest {

    /**
     * A fresh host per test, so deleting or retagging files in its folder copy cannot leak into
     * other tests.
     */
    AppHost host;
    /**
     * Kept so a test can pause, stop and restart this same screen.
     */
    ActivityController<ActivityArtistSongs> controller;
    ActivityArtistSongs screen;

    @Before
    public void open() throws Exception {
        // started() returns only after the folder has been added and scanned, so the artists list
        // is already filled.
        host = AppHost.started();
        host.main.artistClicked(host.main.artistsList.getChildAt(0));
        // Built directly from the intent ActivityMain started, rather than through host.launch, so
        // the test keeps the controller for lifecycle steps.
        controller = Robolectric.buildActivity(ActivityArtistSongs.class, started(host.main)).setup();
        // Lets the screen's loading work finish before any test reads its lists.
        host.idle();
        screen = controller.get();
    }

    /**
     * The row is an index among the list view's visible children, not an adapter position.
     */
    void songMenu(int row, int item) throws Exception {
        screen.openSongMenu(menuButton(screen.songListView.getChildAt(row)));
        host.clickMenu(item);
    }

    void albumMenu(int item) throws Exception {
        // Walks the first album tile's selector view to its second child bar and then to that
        // bar's second child, the menu anchor; a change to the tile layout breaks this path.
        ViewGroup bar = (ViewGroup) ((ViewGroup) screen.albumGridView.getChildAt(0).findViewById(R.id.selector)).getChildAt(1);
        screen.openAlbumMenu(bar.getChildAt(1));
        host.clickMenu(item);
    }

    @Test
    public void listsTheArtistsSongsAndAlbums() {
        // There are two spaces on each side of the bullet.
        assertEquals("Artist  •  Anna Berg", text(screen, R.id.header_txt));
        assertEquals("Evening Road, Morning Light", rows(screen.songListView));
        assertEquals("First Songs", rows(screen.albumGridView));
        // Page 1 is the albums page, where the shuffle button is hidden.
        screen.viewPager.setCurrentItem(1);
        assertEquals(View.GONE, screen.shuffleButton.getVisibility());
    }

    @Test
    public void tappedSongPlaysWithTheArtistAsQueueAndShowsInTheMiniPlayer() throws Exception {
        // Row 1 is Morning Light, so the queue holds the artist's two songs in list order. Prev
        // therefore lands on EVENING, and next goes back to MORNING.
        screen.songClicked(screen.songListView.getChildAt(1));
        host.idle();
        assertEquals(MORNING, host.service.getCurrentUri());
        assertArrayEquals(new String[]{EVENING, MORNING}, host.service.getQueuePaths());
        assertEquals("Anna Berg", host.service.getQueueTitle());
        assertEquals("Artist", host.service.getQueueType());
        assertEquals("Morning Light", text(screen, R.id.song_name));
        // The tap above started playback, so this click pauses it.
        screen.playPauseButtonClicked(null);
        assertFalse(host.service.isPlaying());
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
        screen.shuffleButtonClicked(null);
        assertEquals(3, host.service.getRepeatMode());
        assertEquals("Shuffling this list", toast());
        // Shuffling keeps both of the artist's songs in the queue.
        assertEquals(2, host.service.getQueueSize());
    }

    @Test
    public void songMenuPlaysAndQueues() throws Exception {
        // Playing rain.wav first sets up a queue from outside the artist, so the fixed indices 4
        // and 2 depend on that queue; changing the sample songs shifts them.
        host.service.playSong(AppHost.uriOf("rain.wav"));
        songMenu(0, R.id.add_to_queue);
        assertEquals(EVENING, host.service.getQueuePaths()[4]);
        songMenu(1, R.id.play_next);
        assertEquals(MORNING, host.service.getQueuePaths()[2]);
        songMenu(1, R.id.play);
        assertEquals(MORNING, host.service.getCurrentUri());
        assertEquals("Anna Berg", host.service.getQueueTitle());
    }

    @Test
    public void songMenuAddsToANewOrAnExistingPlaylist() throws Exception {
        // The first pass creates "Mix" holding Morning Light. The second pass taps the item with
        // id 0 in the playlist chooser, expected to be "Mix", so Evening Road is appended after
        // Morning Light.
        songMenu(1, R.id.add_to_playlist);
        host.clickMenu(R.id.make_playlist);
        typeName(host, "Mix");
        songMenu(0, R.id.add_to_playlist);
        host.clickMenu(0);
        assertEquals("Morning Light, Evening Road", titles(host.service.getPlaylistSongs("Mix")));
    }

    @Test
    public void songMenuSharesShowsDetailsEditsTagsAndSetsTheRingtone() throws Exception {
        songMenu(1, R.id.share);
        Intent send = started(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MORNING, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        songMenu(1, R.id.details);
        // The 30 s length comes from describeMedia, which reads the file's track length and
        // registers it in milliseconds with the media shadows.
        assertEquals("00:00:30", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dur)).getText().toString());
        songMenu(1, R.id.edit_tags);
        assertEquals(MORNING, started(screen).getStringExtra("sent_song_uri"));
        songMenu(1, R.id.set_ringtone);
        assertEquals(MORNING, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE).toString());
    }

    @Test
    public void songMenuDeletesTheFileAndTheSong() throws Exception {
        // Confirming removes the file from disk, drops it from the service's library and shrinks
        // the list to one row.
        songMenu(1, R.id.delete);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(host.music, "morning_light.wav").exists());
        assertNull(host.service.findSongByPath(MORNING));
        assertEquals("Evening Road", rows(screen.songListView));
    }

    @Test
    public void tappedOrLongPressedAlbumOpensItsScreen() {
        // A tap opens the album's own screen. A long press, invoked straight on the listener at
        // position 0, opens album multi-select.
        screen.albumClicked(screen.albumGridView.getChildAt(0));
        Intent album = started(screen);
        assertEquals(ActivityAlbumSongs.class.getName(), album.getComponent().getClassName());
        assertEquals("First Songs", album.getStringExtra("album_name"));
        assertEquals("Anna Berg", album.getStringExtra("artist_name"));
        screen.albumGridView.getOnItemLongClickListener().onItemLongClick(screen.albumGridView, screen.albumGridView.getChildAt(0), 0, 0);
        Intent albums = started(screen);
        assertEquals(ActivityMultiSelectArtistAlbums.class.getName(), albums.getComponent().getClassName());
        assertEquals("First Songs", albums.getStringExtra("tmp3"));
    }

    @Test
    public void albumMenuPlaysQueuesAndAddsToAPlaylist() throws Exception {
        albumMenu(R.id.play);
        assertEquals(EVENING, host.service.getCurrentUri());
        assertEquals("First Songs", host.service.getQueueTitle());
        assertEquals("Playing this album", toast());
        // A one-song queue makes the add_to_queue result exact: rain, then the album's two songs
        // in order.
        host.service.playSong(AppHost.uriOf("rain.wav"));
        host.service.replaceQueue(new String[]{AppHost.uriOf("rain.wav")});
        albumMenu(R.id.add_to_queue);
        assertArrayEquals(new String[]{AppHost.uriOf("rain.wav"), EVENING, MORNING}, host.service.getQueuePaths());
        // With rain current in a two-song queue, play_next must put the album's first song at
        // index 1.
        host.service.replaceQueue(new String[]{AppHost.uriOf("rain.wav"), AppHost.uriOf("river_song.wav")});
        albumMenu(R.id.play_next);
        assertEquals(EVENING, host.service.getQueuePaths()[1]);
        albumMenu(R.id.add_to_playlist);
        host.clickMenu(R.id.make_playlist);
        typeName(host, "Album mix");
        assertEquals("Evening Road, Morning Light", titles(host.service.getPlaylistSongs("Album mix")));
    }

    @Test
    public void albumMenuRenamesChangesCoverAndShares() throws Exception {
        // Rename goes through ActivityEditTags2 in "rename_album" mode, after the album's songs
        // have been placed in the service's selection.
        albumMenu(R.id.rename);
        Intent rename = started(screen);
        assertEquals(ActivityEditTags2.class.getName(), rename.getComponent().getClassName());
        assertEquals("rename_album", rename.getStringExtra("edit_type"));
        assertEquals("Evening Road, Morning Light", titles(host.service.getSelectedSongs()));
        albumMenu(R.id.change_cover);
        assertEquals(ActivityEditTags3.class.getName(), started(screen).getComponent().getClassName());
        albumMenu(R.id.share);
        Intent send = started(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.parse(EVENING), Uri.parse(MORNING)), streams);
    }

    @Test
    public void albumMenuDeletesTheAlbumAndStays() throws Exception {
        // Unlike deleting the whole artist, deleting one album leaves the screen open.
        albumMenu(R.id.delete);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(host.music, "evening_road.wav").exists());
        assertEquals("Deleted successfully", toast());
        assertEquals(1, screen.songListView.getAdapter().getCount());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void wholeListGoesToANewOrAnExistingPlaylist() throws Exception {
        // Whole-list add: a new playlist made from the popup gets both songs in list order.
        screen.openPlaylistChooserWholeList(screen.songListView);
        host.clickMenu(R.id.make_playlist);
        typeName(host, "Anna");
        assertEquals("Evening Road, Morning Light", titles(host.service.getPlaylistSongs("Anna")));
        screen.createPlaylistButtonClicked(null);
        // A name of a single space is refused with an "Empty name" toast.
        typeName(host, " ");
        assertEquals("Empty name", toast());
        screen.createPlaylistButtonClicked(null);
        // "Later" starts out empty; the item with id 1 in the next chooser is expected to be it.
        typeName(host, "Later");
        screen.openPlaylistChooserWholeList(screen.songListView);
        host.clickMenu(1);
        assertEquals("Evening Road, Morning Light", titles(host.service.getPlaylistSongs("Later")));
    }

    @Test
    public void deletingTheArtistRemovesItsFilesAndLeaves() throws Exception {
        // Removing one file beforehand makes one of the two deletes fail. The toast counts that
        // failure, yet the service still drops every song of the artist and the screen finishes.
        new File(host.music, "evening_road.wav").delete();
        screen.deleteWholeList(null);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(host.music, "morning_light.wav").exists());
        assertEquals("Delete failed for 1 files: permission denied", toast());
        assertEquals(0, host.service.getSongsByArtist("Anna Berg").size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sortIsStoredAndOfferedOnlyOnTheSongsPage() throws Exception {
        // The sort dialog stores the checked option under the service's artist-songs sort setting.
        screen.menuButtonClicked(screen.headerText);
        host.clickMenu(R.id.sort);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.album)).setChecked(true);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("album", host.service.getSortArtistSongs());
        screen.viewPager.setCurrentItem(1);
        screen.menuButtonClicked(screen.headerText);
        // On the albums page the overflow menu offers no sort item.
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.sort));
    }

    @Test
    @Config(qualifiers = "h280dp")
    public void longPressOpensMultiSelectAndComesBackToItsScrollPosition() throws Exception {
        screen.songListView.getOnItemLongClickListener().onItemLongClick(screen.songListView, screen.songListView.getChildAt(0), 0, 0);
        // The long-pressed row's song URI travels in the "tmp3" extra.
        assertEquals(EVENING, shadowOf(screen).peekNextStartedActivity().getStringExtra("tmp3"));
        ActivityMultiSelectArtistSongs select = host.next(screen);
        // The artist screen is stopped while multi-select runs, as it would be behind another
        // activity.
        controller.pause().stop();
        select.songListView.setSelection(1);
        host.idle();
        select.goBackToArtistSongs();
        // The return intent is delivered with newIntent and a restart. First visible position 1
        // shows the scroll made in multi-select was applied here.
        controller.newIntent(started(select)).restart().resume();
        host.idle();
        assertEquals(1, screen.songListView.getFirstVisiblePosition());
    }

    @Test
    public void overflowMenuOpensItsScreensAndDialogs() throws Exception {
        // items and screens are parallel arrays: each menu item id must open the class at the same
        // index.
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
        // 15 on the seek bar means 15 minutes, checked with a 1000 ms tolerance because the timer
        // has already begun counting down.
        assertEquals(15 * 60000L, host.service.getSleepRemaining(), 1000);
        screen.menuButtonClicked(screen.headerText);
        host.clickMenu(R.id.refresh);
        // After a refresh and an idle, the loading dialog must be hidden again.
        assertFalse(screen.loadingDialog.isShowing());
    }

    @Test
    public void headerAndBottomButtonsOpenTheirScreens() {
        // clicks and screens are parallel arrays; both queue entries open the playing queue.
        Runnable[] clicks = {() -> screen.lyricsButtonClicked(null), () -> screen.favoritesListButtonClicked(null),
                () -> screen.themesButtonClicked(null), () -> screen.queueClicked(null), () -> screen.queueButtonClicked(null),
                () -> screen.bottomClicked(null)};
        Class<?>[] screens = {ActivityLyrics.class, ActivityFavoriteSongs.class, ActivityThemes.class,
                ActivityPlayingQueue.class, ActivityPlayingQueue.class, ActivityPlayer.class};
        for (int i = 0; i < clicks.length; i++) {
            clicks[i].run();
            assertEquals(screens[i].getName(), started(screen).getComponent().getClassName());
        }
        screen.backButtonClicked(null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anArtistWithNoSongsRefusesTheListJobs() throws Exception {
        // No song has the artist "Nobody", yet the album grid still reports one item.
        ActivityArtistSongs empty = host.launch(ActivityArtistSongs.class, new Intent(host.app, ActivityArtistSongs.class).putExtra("artist_name", "Nobody"));
        assertEquals(1, empty.albumGridView.getAdapter().getCount());
        for (Runnable job : Arrays.<Runnable>asList(() -> empty.playAllButtonClicked(null), () -> empty.shuffleButtonClicked(null),
                () -> empty.openPlaylistChooserWholeList(null), () -> empty.sortButtonClicked(null))) {
            // Earlier toasts are cleared so that each job must raise its own "Empty list".
            ShadowToast.reset();
            job.run();
            assertEquals("Empty list", toast());
        }
    }
}
