/*
 * Finds list rows by the text of their R.id.title view. Reads list and playlist contents as titles
 * joined by ';'. Also finds a row's menu button, writes the saved theme, and reads a screen's
 * background, the latest toast and the next started activity. Subclasses must set host before
 * calling typeName.
 */
package renvania.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;

/** Helpers of the favourites, folder and playlist screen tests. */
abstract class SongScreenCase {

    /**
     * Null until a subclass sets it; typeName needs it.
     */
    AppHost host;

    /** The row of a list that shows the title: the one on screen if laid out. */
    static View row(ListView list, String title) {
        // Laid-out children come first, so a click lands on the view the list really shows; a list
        // with no children yet gets a new adapter row, which is not attached to the list.
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(title(list.getChildAt(i))))
                return list.getChildAt(i);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(title(list.getAdapter().getView(i, null, list))))
                return list.getAdapter().getView(i, null, list);
        throw new AssertionError("no row " + title);
    }

    static String title(View row) {
        TextView title = row.findViewById(R.id.title);
        // Rows without a title view read as empty, so they never match a real title.
        return title == null ? "" : title.getText().toString();
    }

    /** The titles a list shows, each followed by ';'. */
    static String titles(ListView list) {
        // A list showing A then B gives "A;B;", and an empty list gives no text.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.append(title(list.getAdapter().getView(i, null, list))).append(';');
        return out.toString();
    }

    /** The row's menu button. */
    static View dots(View row) {
        ViewGroup selector = row.findViewById(R.id.selector);
        // Only direct children of R.id.selector are searched; a row without that view fails with
        // NullPointerException.
        for (int i = 0; i < selector.getChildCount(); i++)
            if (selector.getChildAt(i) instanceof TextView && "⋮".equals(((TextView) selector.getChildAt(i)).getText().toString()))
                return selector.getChildAt(i);
        throw new AssertionError("no menu button");
    }

    static String names(Playlist playlist) {
        StringBuilder out = new StringBuilder();
        // Uses the same ';' format as titles, so a playlist can be compared with the list that
        // shows it.
        for (Song song : playlist.getSongs())
            out.append(song.getTitle()).append(';');
        return out.toString();
    }

    /** Types a name into the create-playlist dialog shown last and taps OK. */
    void typeName(String name) throws Exception {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText(name);
        // The name is set before the positive button is pressed, so its handler reads it.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks a theme as ActivityThemes saves it. */
    static void theme(int theme) {
        // Mode 0 is MODE_PRIVATE, and commit writes at once, so a screen opened next already reads
        // the theme.
        RuntimeEnvironment.getApplication().getSharedPreferences("my_settings", 0).edit().putInt("theme", theme).commit();
    }

    static int background(Activity screen) {
        // Reads the decor view's background, which ThemesTest reads through the window instead,
        // and gives the resource id the drawable was created from.
        return shadowOf(screen.getWindow().getDecorView().getBackground()).getCreatedFromResId();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    static String started(Activity from) {
        String name = shadowOf(from).getNextStartedActivity().getComponent().getClassName();
        // For renvania.musicplayer.ActivityMain this gives ActivityMain.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    static String[] uris(String... files) {
        String[] out = new String[files.length];
        for (int i = 0; i < files.length; i++)
            out[i] = AppHost.uriOf(files[i]);
        return out;
    }
}
