/*
 * Tests the main screen's six tabs under Robolectric: how each is built and sorted from the sample
 * library, what row taps, long presses and each row's ⋮ menu do, the header buttons and menu,
 * playlist naming rules, deletion, ringtone and share actions, the sleep timer, the mini player
 * and repeated read-permission prompts. start() fills host and main, which every test but the
 * empty-library one uses. The static helpers find rows, dialogs, toasts and started intents; the
 * dialog helpers act on the latest dialog, so each must run right after the action that shows it.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    AppHost host;
    ActivityMain main;

    /**
     * Starts a fresh host with its sample library and keeps the main screen it launched.
     */
    void start() throws Exception {
        host = AppHost.started();
        main = host.main;
    }

    /** The document URI of a sample song. */
    static String u(String file) {
        return AppHost.uriOf(file);
    }

    /** Row `position` of a list as the screen shows it. */
    static View row(AbsListView list, int position) {
        // A freshly built view from the adapter, not a child of the list; long presses use
        // list.getChildAt instead.
        return list.getAdapter().getView(position, null, list);
    }

    /** The first text of each row. */
    static String[] titles(AbsListView list) {
        // Keeps the part before the first " | ", e.g. "Water | Carl Dunn | ⋮" gives "Water".
        String[] t = new String[list.getAdapter().getCount()];
        for (int i = 0; i < t.length; i++)
            t[i] = AppHost.rowText(list.getAdapter(), i, list).split(" \\| ")[0];
        return t;
    }

    /** Taps the row's "⋮" button, then the popup item. */
    static void menu(AppHost host, View row, int item) throws Exception {
        // find returns null when no text reads "⋮", so a row without one fails here with a
        // NullPointerException.
        find(row, "⋮").performClick();
        host.clickMenu(item);
    }

    /**
     * Depth-first search in child order for the first TextView whose text equals the given text
     * exactly; null when none does.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static AlertDialog dialog() {
        // With no dialog shown this gives null, and a dialog of another type throws
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types a name into the dialog shown last and taps OK. */
    static void typeAndOk(AppHost host, String text) throws Exception {
        ((EditText) dialog().findViewById(R.id.edit_text)).setText(text);
        ok(host, true);
    }

    /** The text of a view of the dialog shown last. */
    static String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the next started intent and fails unless it targets the given class; with none
     * started, getComponent throws a NullPointerException.
     */
    static Intent started(Activity a, Class<?> type) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void toasted(int string) {
        // Resolves the string resource through the application before comparing it with the latest
        // toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(string), toast());
    }

    /** Taps OK or Cancel of the dialog shown last. */
    static void ok(AppHost host, boolean ok) throws Exception {
        host.clickDialog(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void sixTabsBuiltFromLibrary() throws Exception {
        start();
        // The playlists tab, with no playlist yet, shows a single empty-list row.
        assertArrayEquals(new String[]{"Evening Road", "Morning Light", "Night Drive", "Rain", "River Song"}, titles(main.songsList));
        assertArrayEquals(new String[]{"Anna Berg", "Carl Dunn", "Dana Eve"}, titles(main.artistsList));
        assertArrayEquals(new String[]{"live", "Music"}, titles(main.foldersList));
        assertArrayEquals(new String[]{"City", "First Songs", "Water"}, titles(main.albumsGrid));
        assertArrayEquals(new String[]{"Electronic", "Folk", "Pop"}, titles(main.genresList));
        assertArrayEquals(new String[]{main.getString(R.string.empty_list)}, titles(main.playlistsList));
    }

    @Test
    public void opensOnTheSavedStartTabWithItsButtons() throws Exception {
        // Written before the host starts so the screen opens on tab 0.
        RuntimeEnvironment.getApplication().getSharedPreferences("my_settings", 0).edit().putInt("start_screen", 0).commit();
        start();
        assertEquals(0, main.viewPager.getCurrentItem());
        // Tab 0 holds the playlists and shows create-playlist without shuffle; tab 1, the songs,
        // swaps them.
        assertEquals(View.VISIBLE, main.createPlaylistButton.getVisibility());
        assertEquals(View.GONE, main.shuffleButton.getVisibility());
        main.viewPager.setCurrentItem(1);
        assertEquals(View.GONE, main.createPlaylistButton.getVisibility());
        assertEquals(View.VISIBLE, main.shuffleButton.getVisibility());
    }

    @Test
    public void sortChoosersReorderTheirTabs() throws Exception {
        start();
        // Each case holds the tab index, the sort option's view in the dialog, the tab's list and
        // its expected order; sorting songs by artist puts Dana Eve's Night Drive last, and the
        // count sort of folders puts Music, with four songs, before live, with one.
        Object[][] cases = {
                {1, R.id.artist, main.songsList, new String[]{"Evening Road", "Morning Light", "Rain", "River Song", "Night Drive"}},
                {3, R.id.songs_count, main.foldersList, new String[]{"Music", "live"}},
                {4, R.id.songs_count, main.albumsGrid, new String[]{"First Songs", "Water", "City"}},
                {5, R.id.songs_count, main.genresList, new String[]{"Folk", "Pop", "Electronic"}},
                {2, R.id.albums_count, main.artistsList, new String[]{"Anna Berg", "Carl Dunn", "Dana Eve"}}};
        for (Object[] c : cases) {
            main.viewPager.setCurrentItem((int) c[0]);
            // The header menu is opened again on each pass because picking an item closes it.
            main.menuButtonClicked(main.findViewById(R.id.header));
            host.clickMenu(R.id.sort);
            dialog().findViewById((int) c[1]).performClick();
            ok(host, true);
            assertArrayEquals((String[]) c[3], titles((AbsListView) c[2]));
        }
        // Each artist has one album, so the order does not change; the stored sort key shows the
        // choice was applied.
        assertEquals("albums_count", host.service.getSortArtists());
    }

    @Test
    public void tapSongPlaysItWithSongsTabAsQueue() throws Exception {
        start();
        // Row 2 of the title-sorted songs is Night Drive; the whole songs tab becomes the queue,
        // starting at Evening Road.
        row(main.songsList, 2).performClick();
        host.idle();
        assertEquals(u("live/night_drive.wav"), host.service.getCurrentUri());
        assertTrue(host.service.isPlaying());
        assertEquals(5, host.service.getQueuePaths().length);
        assertEquals(u("evening_road.wav"), host.service.getQueuePaths()[0]);
        assertEquals(main.getString(R.string.all_songs), host.service.getQueueType());
    }

    @Test
    public void playAllAndShuffle() throws Exception {
        start();
        main.playAllButtonClicked(null);
        host.idle();
        assertEquals(u("evening_road.wav"), host.service.getCurrentUri());
        toasted(R.string.playing_this_list);
        main.shuffleButtonClicked(null);
        host.idle();
        // Shuffle leaves the service in repeat mode 3.
        assertEquals(3, host.service.getRepeatMode());
        toasted(R.string.shuffling_this_list);
        assertTrue(host.service.isPlaying());
    }

    @Test
    public void emptyLibraryRefusesSortPlayAllAndShuffle() throws Exception {
        // A host over a new empty temporary directory, launched without start(), so the library
        // has no songs.
        host = new AppHost(Files.createTempDirectory("empty").toFile());
        main = host.launch(ActivityMain.class, new Intent());
        main.sortButtonClicked(null);
        toasted(R.string.empty_list);
        // Toasts are reset between actions so each check sees only that action's toast.
        ShadowToast.reset();
        main.playAllButtonClicked(null);
        toasted(R.string.empty_list);
        ShadowToast.reset();
        main.shuffleButtonClicked(null);
        toasted(R.string.empty_list);
        // Refusing sort also means no dialog was ever shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rowsOpenTheirCollections() throws Exception {
        start();
        host.service.createPlaylist("Road");
        host.idle();
        // Each row passes its key to the screen it opens: playlist name, album with artist,
        // artist, folder path, genre.
        row(main.playlistsList, 0).performClick();
        assertEquals("Road", started(main, ActivityPlaylistSongs.class).getStringExtra("playlist_name"));
        row(main.albumsGrid, 2).performClick();
        Intent album = started(main, ActivityAlbumSongs.class);
        assertEquals("Water", album.getStringExtra("album_name"));
        assertEquals("Carl Dunn", album.getStringExtra("artist_name"));
        row(main.artistsList, 2).performClick();
        assertEquals("Dana Eve", started(main, ActivityArtistSongs.class).getStringExtra("artist_name"));
        row(main.foldersList, 0).performClick();
        // The live folder is row 0, so its path is read from Night Drive, the song inside it.
        assertEquals(host.service.findSongByPath(u("live/night_drive.wav")).getFolder(),
                started(main, ActivityFolderSongs.class).getStringExtra("folder_path"));
        row(main.genresList, 1).performClick();
        assertEquals("Folk", started(main, ActivityGenreSongs.class).getStringExtra("genre_name"));
    }

    @Test
    public void songMenuPlaysAndQueues() throws Exception {
        start();
        menu(host, row(main.songsList, 1), R.id.play);
        assertEquals(u("morning_light.wav"), host.service.getCurrentUri());
        // Play next puts River Song right after the current index; add to queue appends Evening
        // Road at the end.
        menu(host, row(main.songsList, 4), R.id.play_next);
        menu(host, row(main.songsList, 0), R.id.add_to_queue);
        String[] queue = host.service.getQueuePaths();
        assertEquals(u("river_song.wav"), queue[host.service.getQueueIndex() + 1]);
        assertEquals(u("evening_road.wav"), queue[queue.length - 1]);
    }

    @Test
    public void songMenuAddsToPlaylistOrANewOne() throws Exception {
        start();
        // Created out of order; the chooser lists them sorted, so item 0 is Road.
        host.service.createPlaylist("Zulu");
        host.service.createPlaylist("Road");
        host.idle();
        menu(host, row(main.songsList, 0), R.id.add_to_playlist);
        host.clickMenu(0);
        assertEquals(1, host.service.getPlaylistSongs("Road").size());
        menu(host, row(main.songsList, 3), R.id.add_to_playlist);
        host.clickMenu(R.id.make_playlist);
        // The name is trimmed: " Wet " creates Wet.
        typeAndOk(host, " Wet ");
        assertEquals(u("rain.wav"), host.service.getPlaylistSongs("Wet").get(0).getPath());
        assertArrayEquals(new String[]{"Road", "Wet", "Zulu"}, titles(main.playlistsList));
    }

    @Test
    public void newPlaylistNameMustBeFreshAndNotBlank() throws Exception {
        start();
        main.createPlaylistButtonClicked(null);
        // Road is created here; the blank name is refused next, and making Road again from the
        // song menu is refused too, leaving one empty playlist.
        typeAndOk(host, "Road");
        main.createPlaylistButtonClicked(null);
        typeAndOk(host, "  ");
        toasted(R.string.empty_name);
        menu(host, row(main.songsList, 0), R.id.add_to_playlist);
        host.clickMenu(R.id.make_playlist);
        typeAndOk(host, "Road");
        toasted(R.string.playlist_exists);
        assertEquals(1, host.service.getPlaylists().size());
        assertEquals(0, host.service.getPlaylistSongs("Road").size());
    }

    @Test
    public void songMenuSetsRingtoneOnceAllowed() throws Exception {
        start();
        AppOpsManager ops = main.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS denied, the menu asks for it and opens the system page; once
        // allowed, Rain becomes the default ringtone.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ERRORED);
        menu(host, row(main.songsList, 3), R.id.set_ringtone);
        toasted(R.string.write_settings_permission_required);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ALLOWED);
        menu(host, row(main.songsList, 3), R.id.set_ringtone);
        toasted(R.string.ringtone_set);
        assertEquals(u("rain.wav"), RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE).toString());
    }

    @Test
    public void songMenuSharesAndShowsDetails() throws Exception {
        start();
        menu(host, row(main.songsList, 3), R.id.share);
        // Share wraps the send intent in a chooser, so the real intent is read from EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(u("rain.wav"), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        menu(host, row(main.songsList, 3), R.id.details);
        assertEquals("Rain", text(R.id.name));
        assertEquals("00:00:03", text(R.id.dur));
        // Bytes over 1048576 with two decimals in the default locale, e.g. 1572864 bytes gives
        // "1.50 MB".
        assertEquals(String.format(Locale.getDefault(), "%.2f MB", new File(host.music, "rain.wav").length() / 1048576f), text(R.id.size));
    }

    @Test
    public void songMenuDeleteAsksFirst() throws Exception {
        start();
        menu(host, row(main.songsList, 3), R.id.delete);
        // Cancel keeps the file; OK deletes it, removes its row and closes the dialog.
        ok(host, false);
        assertTrue(new File(host.music, "rain.wav").exists());
        menu(host, row(main.songsList, 3), R.id.delete);
        ok(host, true);
        assertFalse(new File(host.music, "rain.wav").exists());
        toasted(R.string.deleted_successfully);
        assertArrayEquals(new String[]{"Evening Road", "Morning Light", "Night Drive", "River Song"}, titles(main.songsList));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void songMenuOpensTagEditor() throws Exception {
        start();
        menu(host, row(main.songsList, 3), R.id.edit_tags);
        assertEquals(u("rain.wav"), started(main, ActivityEditTags.class).getStringExtra("sent_song_uri"));
    }

    @Test
    public void albumMenuPlaysRenamesAndChangesCover() throws Exception {
        start();
        menu(host, row(main.albumsGrid, 2), R.id.play);
        // Row 2 is Water; playing it queues Carl Dunn's two songs and names the queue after the
        // album.
        assertEquals(host.service.getSongsByAlbum("Water", "Carl Dunn").get(0).getPath(), host.service.getCurrentUri());
        assertEquals(2, host.service.getQueuePaths().length);
        assertEquals("Water", host.service.getQueueTitle());
        toasted(R.string.playing_this_album);
        menu(host, row(main.albumsGrid, 2), R.id.rename);
        assertEquals("rename_album", started(main, ActivityEditTags2.class).getStringExtra("edit_type"));
        // The album's two songs are selected in the service before the editor opens.
        assertEquals(2, host.service.getSelectedSongs().size());
        menu(host, row(main.albumsGrid, 0), R.id.change_cover);
        assertEquals("change_cover", started(main, ActivityEditTags3.class).getStringExtra("edit_type"));
        assertEquals(u("live/night_drive.wav"), host.service.getSelectedSongs().get(0).getPath());
    }

    @Test
    public void artistMenuQueuesNextAndLast() throws Exception {
        start();
        // Playing all first gives play next and add to queue a queue to change; artist rows are
        // Anna Berg, Carl Dunn and Dana Eve.
        main.playAllButtonClicked(null);
        menu(host, row(main.artistsList, 2), R.id.play_next);
        menu(host, row(main.artistsList, 0), R.id.add_to_queue);
        String[] queue = host.service.getQueuePaths();
        assertEquals(u("live/night_drive.wav"), queue[1]);
        assertEquals(u("morning_light.wav"), queue[4]);
        menu(host, row(main.artistsList, 1), R.id.rename);
        assertEquals("rename_artist", started(main, ActivityEditTags2.class).getStringExtra("edit_type"));
    }

    @Test
    public void folderMenuAddsToPlaylistAndShares() throws Exception {
        start();
        host.service.createPlaylist("Zulu");
        host.service.createPlaylist("Road");
        host.idle();
        menu(host, row(main.foldersList, 0), R.id.add_to_playlist);
        host.clickMenu(0);
        // Folder row 0 is live, so Road gets Night Drive; row 1, Music, shares its four files in
        // one multiple-send intent.
        assertEquals(u("live/night_drive.wav"), host.service.getPlaylistSongs("Road").get(0).getPath());
        menu(host, row(main.foldersList, 1), R.id.share);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(4, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void genreMenuRenamesAndDeletesItsSongs() throws Exception {
        start();
        menu(host, row(main.genresList, 1), R.id.rename);
        assertEquals("rename_genre", started(main, ActivityEditTags2.class).getStringExtra("edit_type"));
        menu(host, row(main.genresList, 1), R.id.delete);
        // Folk holds Rain and River Song; OK deletes both files and the genre row goes.
        ok(host, true);
        assertFalse(new File(host.music, "rain.wav").exists());
        assertFalse(new File(host.music, "river_song.wav").exists());
        toasted(R.string.deleted_successfully);
        assertArrayEquals(new String[]{"Electronic", "Pop"}, titles(main.genresList));
    }

    @Test
    public void groupDeleteReportsFilesItCouldNotDelete() throws Exception {
        start();
        // Rain is removed first, so deleting Carl Dunn's songs fails for that one file while River
        // Song is still deleted.
        assertTrue(new File(host.music, "rain.wav").delete());
        menu(host, row(main.artistsList, 1), R.id.delete);
        ok(host, true);
        assertEquals("Delete failed for 1 files: permission denied", toast());
        assertFalse(new File(host.music, "river_song.wav").exists());
    }

    @Test
    public void playlistMenuPlaysRenamesAndDeletes() throws Exception {
        start();
        host.service.createPlaylist("Road");
        host.idle();
        menu(host, row(main.playlistsList, 0), R.id.play);
        // An empty playlist is refused and nothing plays.
        toasted(R.string.empty_list);
        assertFalse(host.service.isPlaying());
        host.service.addSongToPlaylist("Road", u("rain.wav"));
        menu(host, row(main.playlistsList, 0), R.id.play);
        assertEquals(u("rain.wav"), host.service.getCurrentUri());
        assertEquals("Road", host.service.getQueueTitle());
        menu(host, row(main.playlistsList, 0), R.id.rename);
        // The rename dialog starts with the current name; an empty name is refused.
        assertEquals("Road", ((EditText) dialog().findViewById(R.id.edit_text)).getText().toString());
        typeAndOk(host, "");
        toasted(R.string.empty_name);
        menu(host, row(main.playlistsList, 0), R.id.rename);
        typeAndOk(host, "Trip");
        assertArrayEquals(new String[]{"Trip"}, titles(main.playlistsList));
        menu(host, row(main.playlistsList, 0), R.id.delete);
        ok(host, false);
        assertEquals(1, host.service.getPlaylists().size());
        menu(host, row(main.playlistsList, 0), R.id.delete);
        ok(host, true);
        assertEquals(0, host.service.getPlaylists().size());
        toasted(R.string.deleted_successfully);
    }

    @Test
    public void longPressOpensMultiSelectOfEachTab() throws Exception {
        start();
        host.service.createPlaylist("Road");
        host.idle();
        Object[][] cases = {{main.playlistsList, ActivityMultiSelectPlaylists.class, "playlists", "Road"},
                {main.songsList, ActivityMultiSelect.class, "songs", u("evening_road.wav")},
                {main.artistsList, ActivityMultiSelectArtists.class, "artists", "Anna Berg"},
                {main.foldersList, ActivityMultiSelectFolders.class, "folders", host.service.findSongByPath(u("live/night_drive.wav")).getFolder()},
                {main.albumsGrid, ActivityMultiSelectAlbums.class, "albums", "City"},
                {main.genresList, ActivityMultiSelectGenres.class, "genres", "Electronic"}};
        for (Object[] c : cases) {
            AbsListView list = (AbsListView) c[0];
            // The first attached row's long press opens the tab's multi-select screen with the tab
            // name, the row's key and position 0 as extras.
            list.getChildAt(0).performLongClick();
            Intent intent = started(main, (Class<?>) c[1]);
            assertEquals(c[2], intent.getStringExtra("intent_extra"));
            assertEquals(c[3], intent.getStringExtra("tmp3"));
            assertEquals(0, intent.getIntExtra("tmp1", -1));
        }
    }

    @Test
    public void refreshShowsProgressUntilTheScanEnds() throws Exception {
        start();
        assertTrue(new File(host.music, "rain.wav").delete());
        // The progress dialog stays up while the rescan runs and closes once idle lets it end.
        main.refreshButtonClicked(null);
        AlertDialog progress = dialog();
        assertTrue(progress.isShowing());
        host.idle();
        assertFalse(progress.isShowing());
        assertArrayEquals(new String[]{"Evening Road", "Morning Light", "Night Drive", "River Song"}, titles(main.songsList));
    }

    @Test
    public void headerMenuOpensScreensAndHidesSortOnPlaylists() throws Exception {
        start();
        Object[][] cases = {{R.id.search, ActivitySearch.class}, {R.id.equalizer, ActivityEqualizer.class}, {R.id.settings, ActivitySettings.class}};
        for (Object[] c : cases) {
            main.menuButtonClicked(main.findViewById(R.id.header));
            host.clickMenu((int) c[0]);
            started(main, (Class<?>) c[1]);
        }
        main.viewPager.setCurrentItem(0);
        main.menuButtonClicked(main.findViewById(R.id.header));
        // On the playlists tab the header menu has no sort item.
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.sort));
    }

    @Test
    public void sleepTimerStartsOnlyWhenMoved() throws Exception {
        start();
        main.menuButtonClicked(main.findViewById(R.id.header));
        host.clickMenu(R.id.sleep_timer);
        // Confirming the untouched dialog starts no timer.
        ok(host, true);
        assertEquals(0, host.service.getSleepRemaining());
        main.sleepTimerButtonClicked(null);
        ((SeekBar) dialog().findViewById(R.id.sleep_timer_seekbar)).setProgress(30);
        ok(host, true);
        assertEquals("Music will stop after 30 minutes", toast());
        assertTrue(host.service.getSleepRemaining() > 29 * 60000);
        main.sleepTimerButtonClicked(null);
        assertEquals(30, ((SeekBar) dialog().findViewById(R.id.sleep_timer_seekbar)).getProgress());
    }

    @Test
    public void headerButtonsOpenScreens() throws Exception {
        start();
        main.themesButtonClicked(null);
        started(main, ActivityThemes.class);
        main.favoritesListButtonClicked(null);
        started(main, ActivityFavoriteSongs.class);
        main.queueButtonClicked(null);
        started(main, ActivityPlayingQueue.class);
        main.lyricsButtonClicked(null);
        started(main, ActivityLyrics.class);
        main.eqButtonClicked(null);
        started(main, ActivityEqualizer.class);
        main.addFolderListItemClicked(null);
        // The folder chooser is started with add_folders_command set to true.
        assertTrue(started(main, ActivityChooseFolders.class).getBooleanExtra("add_folders_command", false));
    }

    @Test
    public void miniPlayerFollowsAndDrivesPlayback() throws Exception {
        start();
        main.playAllButtonClicked(null);
        host.idle();
        assertEquals("Evening Road", shown(main, R.id.song_name));
        assertEquals("Anna Berg", shown(main, R.id.artist_name));
        main.findViewById(R.id.play_pause).performClick();
        host.idle();
        assertFalse(host.service.isPlaying());
        main.findViewById(R.id.play_pause).performClick();
        host.idle();
        assertTrue(host.service.isPlaying());
        main.nextButtonClicked(null);
        host.idle();
        assertEquals("Morning Light", shown(main, R.id.song_name));
        main.prevButtonClicked(null);
        host.idle();
        assertEquals(u("evening_road.wav"), host.service.getCurrentUri());
        main.findViewById(R.id.bottom).performClick();
        started(main, ActivityPlayer.class);
    }

    @Test
    public void deniedReadAccessKeepsAskingUntilGranted() throws Exception {
        start();
        // A denial of read storage arrives under request code 1234; OK on the explanation opens
        // the app's settings page for result with code 1238.
        main.onRequestPermissionsResult(1234, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        host.idle();
        assertTrue(dialog().isShowing());
        ok(host, true);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(1238, settings.requestCode);
        // Returning without the permission shows the dialog again; once it is granted, the same
        // return closes it.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.idle();
        AlertDialog again = dialog();
        assertTrue(again.isShowing());
        shadowOf(host.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.idle();
        assertFalse(again.isShowing());
    }
}
