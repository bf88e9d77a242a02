/*
 * Shared helpers for the multi-select screen tests. They hold the running AppHost and fake a long
 * press by calling the list's listener. They open a screen's menu reflectively and pick an item.
 * They also assert on the return intent, toasts, colours, shares and refusals. Subclasses must set
 * host before using queue, playlist, menu, addToExistingPlaylist, newPlaylist or delete, since all
 * of these go through it. Screens are handled as plain Activity, and their click methods are found
 * by name at run time.
 */
package renvania.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import music.audio.musicplayer.pro.R;

/** Steps shared by the tests of the genre, playlist, queue and search multi-select screens. */
abstract class MultiSelectScreenCase {

    /**
     * The app harness for the running test, set by each subclass's opener.
     */
    AppHost host;

    /**
     * Passes the visible child index as the adapter position too, so it is correct only while the
     * list's first visible position is 0.
     */
    static void longPress(AbsListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
    }

    /**
     * Activity doesn't declare menuButtonClicked, so it is looked up by name on the runtime class;
     * getMethod finds only public methods, and the header text view serves as the clicked view.
     * host.clickMenu then picks the item from the opened menu.
     */
    void menu(Activity screen, int item) throws Exception {
        screen.getClass().getMethod("menuButtonClicked", View.class).invoke(screen, screen.findViewById(R.id.header_txt));
        host.clickMenu(item);
    }

    /** The screen went back to its opener, handing over the list's scroll position and its own name. */
    static Intent assertReturned(Activity screen, Class<?> to, String extra, AbsListView list) {
        // Takes the next started activity recorded by Robolectric, so each call consumes one
        // intent.
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(to.getName(), back.getComponent().getClassName());
        // intent_extra names the multi-select screen that sent the user back.
        assertEquals(extra, back.getStringExtra("intent_extra"));
        // tmp1 and tmp2 must carry the first visible position and the top offset of the first
        // visible row, read from the screen's list at assertion time; -1 is the default when an
        // extra is absent.
        assertEquals(list.getFirstVisiblePosition(), back.getIntExtra("tmp1", -1));
        assertEquals(list.getChildAt(0).getTop(), back.getIntExtra("tmp2", -1));
        assertTrue(screen.isFinishing());
        return back;
    }

    static void assertToast(int id, Object... args) {
        // Formats the string resource with args, as with the failure count 1 in the delete tests,
        // and compares the result only with the latest toast.
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(id), args), ShadowToast.getTextOfLatestToast());
    }

    static void assertColour(int id, View view) {
        // The view's background must be a ColorDrawable, otherwise the cast throws instead of
        // failing the assertion.
        assertEquals(RuntimeEnvironment.getApplication().getColor(id), ((ColorDrawable) view.getBackground()).getColor());
    }

    static void assertShared(Activity screen, List<String> paths) {
        // The send intent is read from EXTRA_INTENT, where a chooser intent carries its target.
        // The streams must equal the paths parsed as Uris, in the same order.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(paths.stream().map(Uri::parse).collect(Collectors.toList()), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    /** Each action, called with nothing selected, shows the screen's toast. */
    static void assertRefused(Activity screen, int toast, String... actions) throws Exception {
        for (String action : actions) {
            // Resets first so a toast left by an earlier action or the setup can't satisfy this
            // check.
            ShadowToast.reset();
            // Each action is invoked by name with the header view, the same way menu() invokes
            // menuButtonClicked.
            screen.getClass().getMethod(action, View.class).invoke(screen, screen.findViewById(R.id.header_txt));
            assertToast(toast);
        }
    }

    List<String> queue() {
        // Wraps the service's array in a List so it compares by value and supports subList.
        return Arrays.asList(host.service.getQueuePaths());
    }

    List<String> playlist(String name) {
        return host.service.songsToPaths(host.service.getPlaylistSongs(name));
    }

    void addToExistingPlaylist(Activity screen) throws Exception {
        // An empty playlist named Mix is created first so the chooser has an existing playlist to
        // offer.
        host.service.createPlaylistWithSongs(new ArrayList<>(), "Mix");
        menu(screen, R.id.add_selected_to_playlist);
        // Picks entry 0 of the chooser, which the tests then read back as Mix.
        host.clickMenu(0);
    }

    /** A blank name is refused, then a new playlist is made under the trimmed name. */
    void newPlaylist(Activity screen) throws Exception {
        // The single-space name runs first, so its refusal is checked while no playlist exists and
        // the screen is still open. The padded name must then end up as Wet.
        for (String name : new String[]{" ", " Wet "}) {
            menu(screen, R.id.add_selected_to_playlist);
            host.clickMenu(R.id.make_playlist);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText(name);
            host.clickDialog(DialogInterface.BUTTON_POSITIVE);
            // Only the single-space name is blank.
            if (name.isBlank()) {
                assertToast(R.string.empty_name);
                assertTrue(host.service.getPlaylists().isEmpty() && !screen.isFinishing());
            }
        }
    }

    void delete(Activity screen) throws Exception {
        menu(screen, R.id.delete_selected);
        // Confirms the delete dialog with its positive button.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }
}
