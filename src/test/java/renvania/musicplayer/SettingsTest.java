/*
 * Robolectric tests of the settings screen. Each test starts the app with AppHost.started(), taps
 * the settings button on the main screen and takes the activity that host.next returns for it. A
 * choice is made in the dialog shown last, typed into its first EditText and confirmed with
 * host.clickDialog. The result is then checked where it lands: label text, songs and playback in
 * host.service, a newly launched main screen or the next started activity.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    AppHost host;
    ActivitySettings settings;

    @Before
    public void open() throws Exception {
        host = AppHost.started();
        // Handlers get a null view here, since no real button is pressed.
        host.main.settingsButtonClicked(null);
        settings = host.next(host.main);
    }

    static AlertDialog dialog() {
        // The cast needs the screen to show an androidx AlertDialog; a platform dialog would throw
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first EditText under a view. */
    static EditText input(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        // The search is depth-first in child order, so the first EditText met wins; a leaf that is
        // not an EditText skips the loop and yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (input(((ViewGroup) view).getChildAt(i)) != null)
                return input(((ViewGroup) view).getChildAt(i));
        return null;
    }

    String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void mainOpensOnTheChosenStartTab() throws Exception {
        assertEquals("Start screen: Songs", text(R.id.start_screen_txt));
        settings.startScreenClicked(null);
        ListView choices = dialog().getListView();
        // Position 4 is the Albums choice and also page 4 of the pager, whose tab order is
        // Playlists, Songs, Artists, Folders, Albums, Genres.
        choices.performItemClick(choices.getAdapter().getView(4, null, choices), 4, 4);
        assertEquals("Start screen: Albums", text(R.id.start_screen_txt));
        // A fresh launch through the launcher intent shows that the saved start tab is read by the
        // main screen, not just shown on the settings screen.
        ActivityMain main = host.launch(ActivityMain.class, host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        assertEquals(4, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    /** Something not a number changes nothing; 5 s hides the 3 s clip from the library and the lists. */
    @Test
    public void shortClipsAreHidden() throws Exception {
        settings.hideShortClipsClicked(null);
        input(dialog().getWindow().getDecorView()).setText("x");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Five songs are the whole sample library, so nothing was hidden.
        assertEquals(5, host.service.getVisibleSongs().size());

        settings.hideShortClipsClicked(null);
        input(dialog().getWindow().getDecorView()).setText("5");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hide clips shorter than 5 seconds", text(R.id.hide_short_clips_txt));
        // One fewer than five: only the 3 s clip falls under a 5 s limit.
        assertEquals(4, host.main.songsList.getAdapter().getCount());
        assertFalse(host.service.getVisibleSongs().contains(host.service.findSongByPath(AppHost.uriOf("rain.wav"))));
    }

    @Test
    public void unpluggingKeepsPlayingWhenPauseIsOff() throws Exception {
        CheckBox box = settings.findViewById(R.id.pause_on_headphones);
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(host.service.isPauseOnHeadphones());
        host.service.playSong(AppHost.uriOf("river_song.wav"));
        host.idle();
        // The system sends this broadcast when headphones are unplugged; idling after it lets the
        // receiver run before isPlaying is checked.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.idle();
        assertTrue(host.service.isPlaying());
    }

    @Test
    public void foldersOpenTheFolderChooser() {
        settings.chooseFoldersClicked(null);
        assertEquals(ActivityChooseFolders.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
