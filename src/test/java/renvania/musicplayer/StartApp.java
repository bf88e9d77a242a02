/*
 * Runs the app once over a folder and prints what it shows. Tab names and list views are paired by
 * index, so both arrays must follow the pager's page order; the printed heading comes from the
 * pager itself. Playback starts by passing a fresh first row of the Songs list to songClicked.
 * Assertions apply only to the known sample folder.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import music.audio.musicplayer.pro.R;

/**
 * Starts the app as the launcher would, on the folder given with -Dmusic.dir (the sample songs
 * if none): adds the folder, lets the scan finish, prints each tab, plays the first song and
 * prints the mini player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String dir = System.getProperty("music.dir");
        // getAbsoluteFile resolves a relative -Dmusic.dir against the working directory.
        AppHost host = new AppHost(dir == null ? AppHost.sampleMusic() : new File(dir).getAbsoluteFile());
        ActivityMain main = host.startWithFolder();

        ViewPager pager = main.findViewById(R.id.viewpager);
        String[] tabs = {"Playlists", "Songs", "Artists", "Folders", "Albums", "Genres"};
        AbsListView[] lists = {main.playlistsList, main.songsList, main.artistsList, main.foldersList, main.albumsGrid, main.genresList};
        for (int t = 0; t < tabs.length; t++) {
            System.out.println("== " + pager.getAdapter().getPageTitle(t));
            for (int i = 0; i < lists[t].getAdapter().getCount(); i++)
                System.out.println("   " + AppHost.rowText(lists[t].getAdapter(), i, lists[t]));
        }

        pager.setCurrentItem(1);
        host.idle();
        // Page 1 is Songs; the row is built by the adapter, not taken from the screen.
        View firstRow = main.songsList.getAdapter().getView(0, null, main.songsList);
        main.songClicked(firstRow);
        host.idle();
        TextView song = main.findViewById(R.id.song_name);
        TextView artist = main.findViewById(R.id.artist_name);
        System.out.println("== Playing: " + song.getText() + " - " + artist.getText() + (host.service.isPlaying() ? " (playing)" : ""));

        // Only native graphics mode draws real pixels, so the picture is taken just then.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View screen = main.getWindow().getDecorView();
            // Under w360dp-h640dp-xhdpi, at 2 pixels per dp, the screen is 720 by 1280 pixels.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // The target folder must exist, or opening the stream throws FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Picture: target/start.png");
        }

        if (dir == null) {
            // Five is the sample song count; another folder's contents are not known here.
            assertEquals(5, main.songsList.getAdapter().getCount());
            assertTrue(host.service.isPlaying());
        }
    }
}
