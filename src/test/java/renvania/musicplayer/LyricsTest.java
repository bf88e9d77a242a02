/*
 * Checks the lyrics screen opened from the player's lyrics button: the web search it loads for the
 * playing song, the track and play controls, the seek bar, and how its web view handles links,
 * back presses and load errors. Each test starts a fresh host and goes through PlayerTest's player
 * before reaching the lyrics screen.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

    /**
     * Prefix of each loaded search; the query is artist, title and "lyrics" joined by '+', as the
     * assertions show.
     */
    static final String SEARCH = "https://www.google.com/search?q=";

    /** The lyrics screen as the player's lyrics button opens it. */
    static ActivityLyrics openLyrics(AppHost host) throws Exception {
        ActivityPlayer player = PlayerTest.openPlayer(host);
        player.lyricsButtonClicked(null);
        return host.next(player);
    }

    @Test
    public void loadsTheSearchForTheSongPlayingAndFollowsTheTrack() throws Exception {
        AppHost host = AppHost.started();
        ActivityLyrics lyrics = openLyrics(host);
        // The player opens on Evening Road by Anna Berg, so that is the first search.
        assertEquals(SEARCH + "Anna+Berg+Evening+Road+lyrics", shadowOf(lyrics.lyricsWebView).getLastLoadedUrl());
        assertEquals("Evening Road", lyrics.songName.getText().toString());
        assertEquals("Anna Berg  •  First Songs", lyrics.artistName.getText().toString());
        lyrics.nextButtonClicked(null);
        host.idle();
        assertEquals(SEARCH + "Anna+Berg+Morning+Light+lyrics", shadowOf(lyrics.lyricsWebView).getLastLoadedUrl());
        // The next song's search leaves no history behind, so back does not return to the previous
        // song's page.
        assertFalse(lyrics.lyricsWebView.canGoBack());
        lyrics.prevButtonClicked(null);
        host.idle();
        assertEquals("Evening Road", lyrics.songName.getText().toString());
    }

    @Test
    public void seekBarSeeksAndPlayPauseToggles() throws Exception {
        AppHost host = AppHost.started();
        ActivityLyrics lyrics = openLyrics(host);
        // Touches the middle of the bar: the position lands near 10000 ms within 1500, and the bar
        // near 500 within 75.
        PlayerTest.touch(lyrics.seekBar, lyrics.seekBar.getWidth() / 2f, lyrics.seekBar.getWidth() / 2f);
        host.idle();
        assertEquals(10000, host.service.getPlaybackPosition(), 1500);
        assertEquals(500, lyrics.seekBar.getProgress(), 75);
        lyrics.playPauseButtonClicked(null);
        host.idle();
        assertFalse(host.service.isPlaying());
        lyrics.playPauseButtonClicked(null);
        host.idle();
        assertTrue(host.service.isPlaying());
    }

    @Test
    public void linksStayInsideBackWalksThemAndALoadErrorCloses() throws Exception {
        AppHost host = AppHost.started();
        ActivityLyrics lyrics = openLyrics(host);
        WebViewClient client = shadowOf(lyrics.lyricsWebView).getWebViewClient();
        // Returning true means the client takes the link itself, loading it in the same web view.
        assertTrue(client.shouldOverrideUrlLoading(lyrics.lyricsWebView, "https://example.org/b"));
        assertEquals("https://example.org/b", shadowOf(lyrics.lyricsWebView).getLastLoadedUrl());
        // With history available, back walks it once and the screen stays open.
        shadowOf(lyrics.lyricsWebView).setCanGoBack(true);
        lyrics.onBackPressed();
        assertEquals(1, shadowOf(lyrics.lyricsWebView).getGoBackInvocations());
        assertFalse(lyrics.isFinishing());
        // A host lookup failure shows the connection toast and finishes the screen.
        client.onReceivedError(lyrics.lyricsWebView, WebViewClient.ERROR_HOST_LOOKUP, "offline", SEARCH);
        assertEquals(lyrics.getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
        assertTrue(lyrics.isFinishing());
    }
}
