/*
 * Tests that the playback notification, the media session and the home-screen widget show the
 * current song and pass their buttons on to MainService. playing() starts the app, plays River
 * Song and sets a three-song queue with River in the middle, so next and previous both have a song
 * to reach. Started-service requests are not delivered on their own here. deliver() takes the last
 * one queued, calls onStartCommand by hand and idles the looper, and each button press is followed
 * by it.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Queue order: next from River is Night, and previous from Night is River again.
     */
    static final String EVENING = AppHost.uriOf("evening_road.wav"), RIVER = AppHost.uriOf("river_song.wav"),
            NIGHT = AppHost.uriOf("live/night_drive.wav");

    AppHost host;
    MainService s;

    void playing() throws Exception {
        host = AppHost.started();
        s = host.service;
        s.playSong(RIVER);
        s.replaceQueue(new String[]{EVENING, RIVER, NIGHT});
        host.idle();
    }

    /** Hands the service the intent the system would deliver for the last started-service request. */
    void deliver() throws Exception {
        Intent intent = null;
        // Drains the queue and keeps only the last intent; if none was queued, onStartCommand
        // receives null.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; )
            intent = i;
        s.onStartCommand(intent, 0, 1);
        host.idle();
    }

    void tap(Notification n, int action) throws Exception {
        n.actions[action].actionIntent.send();
        deliver();
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsReachTheService() throws Exception {
        playing();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("River Song", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Carl Dunn", n.extras.getString(Notification.EXTRA_TEXT));
        // Action 1 is play/pause and its icon flips with the state; the test then uses action 2 as
        // next, 0 as previous and 3 as close.
        assertEquals(R.drawable.notify_pause, n.actions[1].getIcon().getResId());
        tap(n, 1);
        assertFalse(s.isPlaying());
        assertEquals(R.drawable.notify_play, shadowOf(s).getLastForegroundNotification().actions[1].getIcon().getResId());
        tap(n, 2);
        assertEquals(NIGHT, s.getCurrentUri());
        tap(n, 0);
        assertEquals(RIVER, s.getCurrentUri());
        assertTrue(s.isPlaying());
        tap(n, 3);
        assertFalse(s.isPlaying());
        // Closing also finishes the open screens and stops the service itself.
        assertTrue("the screens are told to close", host.main.isFinishing());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void mediaSessionShowsTheSongAndTakesCommands() throws Exception {
        playing();
        assertEquals("River Song", s.mediaMetadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(PlaybackState.STATE_PLAYING, s.playbackState.getState());
        // The app's callback is reached through two mCallback fields: the session's inner holder,
        // then the callback that holder keeps.
        MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(s.mediaSession, "mCallback"), "mCallback");
        callback.onPause();
        assertFalse(s.isPlaying());
        assertEquals(PlaybackState.STATE_PAUSED, s.playbackState.getState());
        callback.onSkipToNext();
        assertEquals("Night Drive", s.mediaMetadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        callback.onSkipToPrevious();
        callback.onPause();
        // Previous is followed by pause and play to check resuming; idle lets playback start
        // before the checks.
        callback.onPlay();
        host.idle();
        assertEquals(RIVER, s.getCurrentUri());
        assertTrue(s.isPlaying());
    }

    /** The widget as the home screen shows it, from the views the service last sent. */
    View widget() {
        // Inflates the last RemoteViews the service sent into a fresh parent, as a launcher would.
        return s.widgetViews.apply(host.app, new FrameLayout(host.app));
    }

    @Test
    public void widgetShowsTheSongAndItsButtonsReachTheService() throws Exception {
        playing();
        // Cleared so the checks only see views sent after the widget exists.
        s.widgetViews = null;
        shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(Widget1.class, R.layout.layout_widget_1);
        deliver();
        // Widget text is the title, two spaces, a bullet, two spaces, then the artist.
        assertEquals("River Song  •  Carl Dunn", ((TextView) widget().findViewById(R.id.widtxt1)).getText().toString());
        widget().findViewById(R.id.widpause).performClick();
        deliver();
        assertFalse(s.isPlaying());
        widget().findViewById(R.id.widnext).performClick();
        deliver();
        assertEquals("Night Drive  •  Dana Eve", ((TextView) widget().findViewById(R.id.widtxt1)).getText().toString());
        widget().findViewById(R.id.widprev).performClick();
        deliver();
        assertEquals(RIVER, s.getCurrentUri());
    }
}
