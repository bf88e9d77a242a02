/*
 * Robolectric UI tests for ActivityPlayer, reached by building the first row of the main songs
 * list, passing it to songClicked, then opening the player from the mini player. The helpers send
 * synthetic touch gestures through the window's root view, let the player's periodic refresh run
 * against real time, and read back which drawable resource an ImageView shows. Each test starts
 * its own AppHost. It then compares the screen's text, icons, menus, dialogs, toasts and started
 * intents against what the service reports.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** Plays the first song of the songs tab and opens the player from the mini player. */
    static ActivityPlayer openPlayer(AppHost host) throws Exception {
        // getView builds the first row as the adapter would draw it and passes it to songClicked
        // as a tapped row; later asserts show this is Evening Road.
        host.main.songClicked(host.main.songsList.getAdapter().getView(0, null, host.main.songsList));
        host.idle();
        host.main.bottomClicked(null);
        // host.next returns the activity that the main screen started, here the player opened by
        // bottomClicked.
        return host.next(host.main);
    }

    /** A finger put down on the view at fromX and lifted at toX (px from its left), sent through the window. */
    static void touch(View view, float fromX, float toX) {
        // Window coordinates plus the view's offset let the events go through the root view, so
        // they reach the view the way a real touch would, hitting any view on top first.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        long t = SystemClock.uptimeMillis();
        float y = at[1] + view.getHeight() / 2f;
        // All three events share down time t, which ties them into one gesture: DOWN at t, one
        // MOVE jumping straight to toX at t+50, UP at t+100, all at the view's vertical middle.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + fromX, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, at[0] + toX, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + toX, y, 0));
    }

    /** Lets the screen's timer poll the service while the clock stands still. */
    static void poll() throws Exception {
        // Forty rounds of a 10 ms real sleep, each followed by running what is due on the main
        // looper, give about 400 ms of wall time without moving the looper's clock.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static int icon(ImageView view) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so icons can be
        // compared with R.drawable values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheSongPlayingWithItsTimes() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayer player = openPlayer(host);
        host.service.seekTo(0);
        // Starting from 0 and idling 5 s should show 00:05 elapsed; 00:20 is the length of Evening
        // Road, and (1/5) is its place among the five songs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        poll();
        assertEquals("Evening Road", player.songNameText.getText().toString());
        assertEquals("Anna Berg", player.artistNameText.getText().toString());
        assertEquals("All songs (1/5)", player.nowPlayingText.getText().toString());
        assertEquals("00:05", player.elapsedTimeText.getText().toString());
        assertEquals("00:20", player.totalTimeText.getText().toString());
        assertEquals(R.drawable.pause_1, icon(player.playPauseButton));
        assertTrue(player.albumArtView.getDrawable() != null);
    }

    @Test
    public void seeksWhereTheWaveformIsTouched() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayer player = openPlayer(host);
        // Dragging from the left edge to half the width lands in the middle of a 20 s song, so
        // about 10000 ms, with 300 ms of tolerance for rounding to pixels.
        touch(player.waveformSeekBar, 0, player.waveformSeekBar.getWidth() / 2f);
        poll();
        assertEquals(10000, host.service.getPlaybackPosition(), 300);
        assertEquals("00:10", player.elapsedTimeText.getText().toString());
    }

    @Test
    public void transportButtonsAndSwipesOnTheArt() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayer player = openPlayer(host);
        player.nextButtonClicked(null);
        host.idle();
        assertEquals("Morning Light", player.songNameText.getText().toString());
        player.prevButtonClicked(null);
        host.idle();
        assertEquals("Evening Road", host.service.getCurrentTitle());
        float w = player.albumArtView.getWidth();
        // A swipe from 80% to 20% of the width (leftwards) goes to the next song, and the reverse
        // swipe returns to the previous one.
        touch(player.albumArtView, w * 0.8f, w * 0.2f);
        host.idle();
        assertEquals("Morning Light", host.service.getCurrentTitle());
        touch(player.albumArtView, w * 0.2f, w * 0.8f);
        host.idle();
        assertEquals("Evening Road", host.service.getCurrentTitle());
        // performClick on the found view goes through whatever listener the layout attached, and
        // the icon switches between play_1 and pause_1 with the state.
        player.findViewById(R.id.play_pause).performClick();
        host.idle();
        assertFalse(host.service.isPlaying());
        assertEquals(R.drawable.play_1, icon(player.playPauseButton));
        player.findViewById(R.id.play_pause).performClick();
        host.idle();
        assertTrue(host.service.isPlaying());
    }

    @Test
    public void repeatButtonCyclesTheModes() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayer player = openPlayer(host);
        // From mode 0 each click advances 1, 2, 3 and back to 0. The toast and icon arrays are
        // indexed in step with the modes.
        int[] modes = {1, 2, 3, 0};
        int[] toasts = {R.string.repeating_this_list, R.string.repeating_this_song, R.string.shuffling_this_list, R.string.playing_in_order};
        int[] icons = {R.drawable.repeat_4, R.drawable.repeat_3, R.drawable.shuffle_3, R.drawable.repeat_1};
        for (int i = 0; i < modes.length; i++) {
            player.repeatButton.performClick();
            host.idle();
            assertEquals(modes[i], host.service.getRepeatMode());
            assertEquals(player.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], icon(player.repeatButton));
        }
    }

    @Test
    public void favouriteTogglesAndLongPressOpensFavourites() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayer player = openPlayer(host);
        String song = AppHost.uriOf("evening_road.wav");
        // The favourite flag and its icon change at once, with no idle; a long press opens the
        // favourites screen and leaves the flag as it was.
        player.favoriteButton.performClick();
        assertTrue(host.service.isFavorite(song));
        assertEquals(R.drawable.favorite_3, icon(player.favoriteButton));
        player.favoriteButton.performClick();
        assertFalse(host.service.isFavorite(song));
        assertEquals(R.drawable.favorite_1, icon(player.favoriteButton));
        player.favoriteButton.performLongClick();
        assertFalse(host.service.isFavorite(song));
        assertEquals(ActivityFavoriteSongs.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensLyricsSharesAndSetsTheSleepTimer() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayer player = openPlayer(host);
        // menuButtonClicked takes the view the menu anchors to; clickMenu then picks the item with
        // the given id from the menu on show.
        player.menuButtonClicked(player.nowPlayingText);
        host.clickMenu(R.id.lyrics);
        Intent lyrics = shadowOf(player).getNextStartedActivity();
        assertEquals(ActivityLyrics.class.getName(), lyrics.getComponent().getClassName());
        assertEquals("Anna Berg", lyrics.getStringExtra("artist_name"));
        assertEquals("Evening Road", lyrics.getStringExtra("song_name"));

        player.menuButtonClicked(player.nowPlayingText);
        host.clickMenu(R.id.share);
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does, so the
        // action and stream are read from the inner intent.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse(AppHost.uriOf("evening_road.wav")), share.getParcelableExtra(Intent.EXTRA_STREAM));

        player.menuButtonClicked(player.nowPlayingText);
        host.clickMenu(R.id.sleep_timer);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sleep_timer_seekbar)).setProgress(30);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(30 * 60000L, host.service.getSleepRemaining(), 1000);
        assertEquals(String.format(player.getString(R.string.music_will_stop_after_this_many_minutes), 30), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuAddsTheSongToANewOrAnExistingPlaylist() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayer player = openPlayer(host);
        player.menuButtonClicked(player.nowPlayingText);
        host.clickMenu(R.id.add_to_playlist);
        host.clickMenu(R.id.make_playlist);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("  ");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(player.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.service.getPlaylists().size());

        player.addToPlaylistButtonClicked(player.nowPlayingText);
        host.clickMenu(R.id.make_playlist);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("Drive");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Drive now holds Evening Road. After moving to Morning Light, item 0 of the
        // add-to-playlist menu is taken as Drive, which then lists the two songs in the order they
        // were added.
        player.nextButtonClicked(null);
        host.idle();
        player.addToPlaylistButtonClicked(player.nowPlayingText);
        host.clickMenu(0);
        assertEquals(2, host.service.getPlaylistSongs("Drive").size());
        assertEquals("Morning Light", host.service.getPlaylistSongs("Drive").get(1).getTitle());
        player.createPlaylistButtonClicked(null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("drive ");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(player.getString(R.string.playlist_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.service.getPlaylists().size());
    }

    static void assertOpened(android.app.Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls check the
        // screens in the order they were started.
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headerButtonsOpenTheirScreens() throws Exception {
        AppHost host = AppHost.started();
        ActivityPlayer player = openPlayer(host);
        player.openEQButtonClicked(null);
        assertOpened(player, ActivityEqualizer.class);
        player.openPlayingQueueButtonClicked(null);
        assertOpened(player, ActivityPlayingQueue.class);
        player.openFavoritesButtonClicked(null);
        assertOpened(player, ActivityFavoriteSongs.class);
        player.searchButtonClicked(null);
        assertOpened(player, ActivitySearch.class);
        player.settingsButtonClicked(null);
        assertOpened(player, ActivitySettings.class);
        player.themesButtonClicked(null);
        assertOpened(player, ActivityThemes.class);
        player.backButtonClicked(null);
        assertTrue(player.isFinishing());
    }
}
