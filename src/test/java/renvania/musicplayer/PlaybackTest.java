/*
 * Robolectric tests that drive MainService directly and check playback, queue navigation, repeat
 * modes, failing sources, the sleep timer and the pause triggers: the noisy-audio broadcast, audio
 * focus and a ringing phone. Most tests go through play(), which starts the app once per test and
 * then reuses the same service, so settings such as the repeat mode carry over between play()
 * calls in one test. Time moves only on the main looper's shadow clock, through wait() or
 * host.idle().
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    static final String EVENING = AppHost.uriOf("evening_road.wav"), RIVER = AppHost.uriOf("river_song.wav"),
            RAIN = AppHost.uriOf("rain.wav"), NIGHT = AppHost.uriOf("live/night_drive.wav");

    AppHost host;
    MainService s;

    /** The app started, the user playing `song` from a queue, as ActivityMain does it. */
    void play(String song, String... queue) throws Exception {
        // Null only before the first call, so a later play() in the same test keeps the started
        // service and whatever was set on it.
        if (host == null) {
            host = AppHost.started();
            s = host.service;
        }
        // The current song is set before the queue is replaced, and host.idle() then runs what
        // both calls posted before anything is asserted.
        s.playSong(song);
        s.replaceQueue(queue);
        host.idle();
    }

    void wait(int seconds) {
        // The extra 100 ms lets tasks due exactly at the boundary run, so wait(3) idles 3100 ms;
        // 1000L keeps the product a long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L + 100));
    }

    @Test
    public void playsPausesAndResumesWhereItWasSought() throws Exception {
        play(EVENING, EVENING, RIVER);
        assertTrue(s.isPlaying());
        assertEquals("Evening Road", s.getCurrentTitle());
        s.pausePlayback();
        assertFalse(s.isPlaying());
        // Seeks while paused, so resuming must start from the sought point rather than from where
        // the pause happened.
        s.seekTo(5000);
        s.startPlayback();
        host.idle();
        assertTrue(s.isPlaying());
        assertTrue(s.getPlaybackPosition() >= 5000);
        assertEquals(EVENING, s.getCurrentUri());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsOfTheQueue() throws Exception {
        play(EVENING, EVENING, RIVER);
        s.playNextTrack();
        assertEquals(RIVER, s.getCurrentUri());
        // From the last entry, next neither moves nor stops: the song stays and a toast explains
        // why. Previous at the first entry behaves the same, and playback keeps running.
        s.playNextTrack();
        assertEquals("This is the last song in the queue", ShadowToast.getTextOfLatestToast());
        assertEquals(RIVER, s.getCurrentUri());
        s.playPreviousSafely();
        assertEquals(EVENING, s.getCurrentUri());
        s.playPreviousSafely();
        assertEquals("This is the first song in the queue", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isPlaying());
    }

    @Test
    public void endOfSongMovesOnAsTheRepeatModeSays() throws Exception {
        // The queue is EVENING, RAIN with RAIN playing, so RAIN's end is the queue's end and the
        // repeat mode decides what follows.
        play(RAIN, EVENING, RAIN);
        wait(3);
        assertFalse("off: stops after the last song", s.isPlaying());
        assertEquals(RAIN, s.getCurrentUri());

        // Mode numbers as the messages state: 1 repeats the list, 2 repeats the song and 3
        // shuffles.
        s.setRepeatMode(1);
        play(RAIN, EVENING, RAIN);
        wait(3);
        assertEquals("all: wraps to the first", EVENING, s.getCurrentUri());

        s.setRepeatMode(2);
        play(RAIN, EVENING, RAIN);
        wait(3);
        assertEquals("one: plays it again", RAIN, s.getCurrentUri());
        assertTrue(s.isPlaying());

        s.setRepeatMode(3);
        play(RAIN, EVENING, RAIN, RIVER, NIGHT);
        // The shuffled order starts with the playing song. With four distinct songs, after RAIN
        // ends shuffled[1] plays and two nexts reach shuffled[3], the last. There getNextUri is
        // empty, and a further next stays put with a toast instead of wrapping.
        String[] shuffled = s.getShuffledQueuePaths();
        assertEquals(RAIN, shuffled[0]);
        wait(3);
        assertEquals("shuffle: the shuffled order", shuffled[1], s.getCurrentUri());
        s.playNextTrack();
        s.playNextTrack();
        assertEquals("", s.getNextUri());
        s.playNextTrack();
        assertEquals("shuffle stops at its end", shuffled[3], s.getCurrentUri());
        assertEquals("This is the last song in the queue", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void queueOfUnplayableSongsLeavesThePlayerStopped() throws Exception {
        // Built by hand instead of through play(), because both sources must be registered as
        // failing before anything loads them; addException makes the shadow player throw that
        // IOException for the source.
        host = AppHost.started();
        s = host.service;
        for (String song : new String[]{EVENING, RIVER})
            ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, Uri.parse(song)), new IOException("broken"));
        // With repeat-all on and every song failing, the loop below runs at most 50 tasks and then
        // demands an idle looper.
        s.setRepeatMode(1);
        s.replaceQueue(new String[]{EVENING, RIVER});
        host.idle();
        s.playSong(RIVER);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs what is due now (threads of earlier tests in this JVM may post too); a retry posts itself again.
        for (int i = 0; i < 50 && !main.isIdle(); i++)
            main.runOneTask();
        assertTrue("no endless retry", main.isIdle());
        assertFalse(s.isPlaying());
        assertEquals(RIVER, s.getCurrentUri());
    }

    @Test
    public void sleepTimerShowsWhatRemainsAndPausesWhenItRunsOut() throws Exception {
        play(RIVER, EVENING, RIVER);
        s.startSleepTimer(10000);
        // A timer of 0 cancels the running one and reports nothing remaining.
        s.startSleepTimer(0);
        assertEquals(0, s.getSleepRemaining());
        wait(10);
        assertTrue("a cancelled timer does not pause", s.isPlaying());

        s.startSleepTimer(10000);
        wait(10);
        assertFalse(s.isPlaying());
        assertEquals("Playback paused by sleep timer", shadowOf(s.notificationManager).getNotification(0).extras.getString("android.title"));

        s.startSleepTimer(120000);
        assertEquals(120000, s.getSleepRemaining());
        // After 61.1 s of a 120000 timer the reported value is 60000, not 58900, so the remaining
        // time is not reported to the millisecond.
        wait(61);
        assertEquals(60000, s.getSleepRemaining());
    }

    @Test
    public void headphonesUnpluggedPauseOnlyWhenTheSettingSaysSo() throws Exception {
        play(RIVER, EVENING, RIVER);
        s.setPauseOnHeadphones(false);
        // ACTION_AUDIO_BECOMING_NOISY is the broadcast Android sends when output is about to move
        // to the speaker, for example when headphones are unplugged.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.idle();
        assertTrue(s.isPlaying());
        s.setPauseOnHeadphones(true);
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.idle();
        assertFalse(s.isPlaying());
    }

    @Test
    public void lostFocusPausesAndRegainedFocusResumesOnlyThatPause() throws Exception {
        play(RIVER, EVENING, RIVER);
        // A transient loss pauses and a later gain resumes. After the user's own pause, a loss and
        // a gain must not restart playback.
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(s.isPlaying());
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.idle();
        assertTrue(s.isPlaying());
        s.pausePlayback();
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.idle();
        assertFalse("a pause of the user's stays", s.isPlaying());
    }

    @Test
    public void incomingCallPauses() throws Exception {
        play(RIVER, EVENING, RIVER);
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow TelephonyManager reports the ringing state to its listeners, and host.idle()
        // lets the service react before the check.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.idle();
        assertFalse(s.isPlaying());
    }
}
