/*
 * Drives the albums screen under Robolectric in two modes, one listing an artist's albums and one
 * listing the albums that hold a genre, and checks its grid, header, mini player, overflow menu,
 * sleep timer, refresh and custom-theme background. Each test first calls open, which resets
 * AppCompat's night-mode state, starts a fresh test host and launches the screen with the mode
 * under "intentextra" plus one keyed value. The host and screen fields that open sets are what
 * grid, cell, text and started read afterwards, so open must run before any of them. Expected
 * strings come from the sample songs of the started host, such as Carl Dunn's album Water.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class LegacyAlbumsTest {

    /**
     * Set by open; the tests use its service, app and music folder directly.
     */
    AppHost host;
    /**
     * Set by open; customThemeIsShown replaces it with a relaunched screen.
     */
    ActivityAlbums screen;

    /**
     * The older screens set AppCompat's night mode as they resume (day for theme 1, night for the
     * others), which recreates every open screen: the app starts in the mode they will set, and
     * screens left by earlier tests, whose windows died with them, are forgotten first.
     */
    static void nightMode() throws Exception {
        // The field is private, so setAccessible is needed before get(null) can read its static
        // value; if the field did not exist, getDeclaredField would throw NoSuchFieldException and
        // every test would fail here.
        Field open = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        open.setAccessible(true);
        ((Collection<?>) open.get(null)).clear();
        // Set only after the clear, so the mode change finds no stale screens to recreate.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }

    /** The custom theme, as ActivityThemes leaves it. */
    static void customTheme(AppHost host) throws Exception {
        // The app subfolder may not exist in a fresh host, so mkdirs runs before the file is
        // written.
        File wall = new File(host.app.getFilesDir(), "app/custom_wallpaper_org.png");
        wall.getParentFile().mkdirs();
        // The image is written through ChangeCoverTest's helper; customThemeIsShown relies on it
        // loading as a BitmapDrawable.
        ChangeCoverTest.png(wall.getParentFile(), wall.getName());
        // commit writes synchronously, so the value is stored before the relaunch reads it.
        host.app.getSharedPreferences("my_settings", Context.MODE_PRIVATE).edit().putInt("theme", -1).commit();
    }

    /**
     * Mode picks the listing ("artist" or "genre" here), and key and value name its subject, e.g.
     * "artist" with "Carl Dunn" or "genreid" with "Pop".
     */
    ActivityAlbums open(String mode, String key, String value) throws Exception {
        nightMode();
        host = AppHost.started();
        screen = host.launch(ActivityAlbums.class, new Intent(host.app, ActivityAlbums.class).putExtra("intentextra", mode).putExtra(key, value));
        return screen;
    }

    GridView grid() {
        return screen.findViewById(R.id.grid);
    }

    /**
     * The expected strings show the joined format, parts separated by " | ": "Water | Carl Dunn |
     * ⋮" is title, artist and the menu button.
     */
    String cell(int i) {
        return AppHost.rowText(grid().getAdapter(), i, grid());
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Each call consumes one started intent, so successive calls see successive launches in order.
     */
    Intent started() {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void artistModeListsTheArtistsAlbumsAndLinksAllSongs() throws Exception {
        open("artist", "artist", "Carl Dunn");
        assertEquals(1, grid().getAdapter().getCount());
        // Carl Dunn has a single album, Water; the all-songs link is visible here but GONE in
        // genre mode.
        assertEquals("Water | Carl Dunn | ⋮", cell(0));
        assertEquals("Carl Dunn", text(R.id.headertxt));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.all_songs).getVisibility());
        // The handler is called directly, so a null view is enough; the artist name travels as
        // artist_name.
        screen.allSongsClicked(null);
        Intent intent = started();
        assertEquals(ActivityArtistSongs.class.getName(), intent.getComponent().getClassName());
        assertEquals("Carl Dunn", intent.getStringExtra("artist_name"));
    }

    @Test
    public void genreModeListsAlbumsHoldingTheGenre() throws Exception {
        // The extra is keyed "genreid" but holds the genre name; only First Songs by Anna Berg has
        // a Pop song.
        open("genre", "genreid", "Pop");
        assertEquals(1, grid().getAdapter().getCount());
        assertEquals("First Songs | Anna Berg | ⋮", cell(0));
        assertEquals("Pop", text(R.id.headertxt));
        assertEquals(View.GONE, screen.findViewById(R.id.all_songs).getVisibility());
    }

    /** A tap on the cell and one on its ⋮ both open the album's songs. */
    @Test
    public void albumTapOpensTheAlbum() throws Exception {
        open("artist", "artist", "Anna Berg");
        // A freshly built cell is passed as the tapped view; host.next returns the album screen it
        // started.
        screen.albumClicked(grid().getAdapter().getView(0, null, grid()));
        ActivityAlbumSongs album = host.next(screen);
        assertEquals("First Songs", album.getIntent().getStringExtra("album_name"));
        assertEquals("Anna Berg", album.getIntent().getStringExtra("artist_name"));
        // ChangeCoverTest.albumDots finds the ⋮ view of the First Songs cell, and its handler
        // starts the same album screen.
        screen.openAlbumMenu(ChangeCoverTest.albumDots(grid(), "First Songs"));
        assertEquals("First Songs", started().getStringExtra("album_name"));
    }

    @Test
    public void miniPlayerShowsAndControlsPlayback() throws Exception {
        open("artist", "artist", "Carl Dunn");
        // Playback is started on the service directly; idle lets the mini player pick up the new
        // song.
        host.service.playSong(AppHost.uriOf("rain.wav"));
        host.idle();
        assertEquals("Rain", text(R.id.songname));
        assertEquals("Carl Dunn", text(R.id.artistname));
        // Each click is followed by idle so the play state settles before it is checked; the
        // second click resumes playback.
        screen.findViewById(R.id.playpause).performClick();
        host.idle();
        assertEquals(false, host.service.isPlaying());
        screen.findViewById(R.id.playpause).performClick();
        host.idle();
        assertTrue(host.service.isPlaying());
        // Next must change the uri, and the shown title must match whatever the service reports,
        // without assuming which song follows.
        String before = host.service.getCurrentUri();
        screen.findViewById(R.id.next).performClick();
        host.idle();
        assertTrue(!before.equals(host.service.getCurrentUri()));
        assertEquals(host.service.getCurrentTitle(), text(R.id.songname));
    }

    /**
     * Opens the popup through the dots view, then taps the item with the given id.
     */
    void overflow(int item) throws Exception {
        screen.findViewById(R.id.dots).performClick();
        host.clickMenu(item);
    }

    /**
     * SettingsTest supplies the lookups for the latest dialog and its text field; the positive
     * button confirms.
     */
    void enterMinutes(String minutes) throws Exception {
        SettingsTest.input(SettingsTest.dialog().getWindow().getDecorView()).setText(minutes);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** 1..600 minutes are accepted; a running timer is announced before a new one is asked for. */
    @Test
    public void sleepTimerIsSetFromTheOverflow() throws Exception {
        open("artist", "artist", "Carl Dunn");
        overflow(R.id.sleeptimer);
        // 601 is one above the range, so a toast names the range and no timer starts.
        enterMinutes("601");
        assertEquals(screen.getString(R.string.enter_between_1_600_minutes), ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.service.getSleepRemaining());
        overflow(R.id.sleeptimer);
        enterMinutes("10");
        // Ten minutes is 600000 ms; more than 540000 remaining shows the timer began, with room
        // for elapsed time.
        assertTrue(host.service.getSleepRemaining() > 9 * 60000);
        overflow(R.id.sleeptimer);
        // With a timer running, the dialog shown first is the one announcing it, whose positive
        // button reads Yes.
        assertEquals(screen.getString(R.string.yes), SettingsTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    @Test
    public void overflowAndBarOpenTheirScreens() throws Exception {
        open("artist", "artist", "Carl Dunn");
        // Parallel arrays: overflow item i must start screens[i].
        int[] items = {R.id.equalizer, R.id.settings, R.id.search};
        Class<?>[] screens = {ActivityEqualizer.class, ActivitySettings.class, ActivitySearch.class};
        for (int i = 0; i < items.length; i++) {
            overflow(items[i]);
            assertEquals(screens[i].getName(), started().getComponent().getClassName());
        }
        screen.bottomClicked(null);
        assertEquals(ActivityPlayer.class.getName(), started().getComponent().getClassName());
        screen.queueClicked(null);
        assertEquals(ActivityPlayingQueue.class.getName(), started().getComponent().getClassName());
        // Back finishes this screen instead of starting another.
        screen.backClicked(null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshShowsTheRescannedLibrary() throws Exception {
        open("artist", "artist", "Carl Dunn");
        // Rain and River Song are Carl Dunn's only songs, so his album list is empty after the
        // rescan.
        assertTrue(new File(host.music, "rain.wav").delete());
        assertTrue(new File(host.music, "river_song.wav").delete());
        // idle lets the rescan finish before the grid is counted.
        screen.refreshClicked(null);
        host.idle();
        assertEquals(0, grid().getAdapter().getCount());
    }

    @Test
    public void customThemeIsShown() throws Exception {
        open("artist", "artist", "Carl Dunn");
        // The theme is written after the first launch, so only the relaunch with the same intent
        // reads it.
        customTheme(host);
        screen = host.launch(ActivityAlbums.class, screen.getIntent());
        assertTrue(((ImageView) screen.findViewById(R.id.back_img)).getDrawable() instanceof BitmapDrawable);
    }
}
