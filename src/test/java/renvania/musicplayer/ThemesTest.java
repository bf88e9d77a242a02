/*
 * Opens the themes screen from the main screen and checks where a choice goes. The choice is
 * stored as the "theme" int in the "my_settings" preferences, which savedTheme reads with 0 as the
 * default. It also shows as the window background, read as the resource id it was loaded from.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    AppHost host;
    ActivityThemes themes;

    @Before
    public void open() throws Exception {
        host = AppHost.started();
        host.main.themesButtonClicked(null);
        themes = host.next(host.main);
    }

    static int background(Activity activity) {
        // A picture from a file has no resource id, so the custom image test checks for a
        // BitmapDrawable instead.
        return shadowOf(shadowOf(activity.getWindow()).getBackgroundDrawable()).getCreatedFromResId();
    }

    int savedTheme() {
        return host.app.getSharedPreferences("my_settings", Context.MODE_PRIVATE).getInt("theme", 0);
    }

    @Test
    public void builtInThemeIsSavedAndShownByScreensOnResume() throws Exception {
        themes.theme2Clicked(null);
        // The second theme is saved as 1.
        assertEquals(1, savedTheme());
        assertEquals(R.drawable.z_bk_2, background(themes));
        ActivityMain main = host.launch(ActivityMain.class, host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        assertEquals(R.drawable.z_bk_2, background(main));
    }

    /** A cancelled picker changes nothing; a picked image is stored where the screens load it. */
    @Test
    public void customImageIsStoredAndShown() throws Exception {
        themes.customThemeClicked(null);
        // The picker intent is kept to deliver both the cancelled and the picked result.
        Intent picker = shadowOf(themes).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File wall = new File(host.app.getFilesDir(), "app/custom_wallpaper_org.png");
        shadowOf(themes).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertFalse(wall.exists());
        assertEquals(0, savedTheme());

        // The bytes png returns are what the stored copy must equal, byte for byte.
        byte[] image = ChangeCoverTest.png(host.music, "wall.png");
        shadowOf(themes).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(AppHost.uriOf("wall.png"))));
        assertArrayEquals(image, Files.readAllBytes(wall.toPath()));
        // -1 marks the custom image instead of a built-in theme.
        assertEquals(-1, savedTheme());
        assertTrue(shadowOf(themes.getWindow()).getBackgroundDrawable() instanceof BitmapDrawable);
    }
}
