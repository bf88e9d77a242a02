/*
 * Shared steps for Robolectric tests of the multi-select screens. A test opens a screen by
 * long-pressing a row of the opener's list (longPress, which finds the row with row), taps rows or
 * header buttons, and picks a header menu item (menu). It then checks the player service's queue,
 * playlists, toasts and files, and the Intent the screen started. Every non-static step works
 * through host, so a subclass must set host before calling one. Most action steps end by asserting
 * that the screen is finishing; nothingSelected instead relaunches the screen without its
 * preselection and checks that it stays open.
 */
package renvania.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import music.audio.musicplayer.pro.R;

/** Steps shared by the multi-select tests: open a screen by a long-press, tap, use its menu, check the result. */
abstract class MultiSelectCase {

    /**
     * The running app and its player service. Each subclass sets it before any step, and tab,
     * longPress, menu and every result check read it.
     */
    AppHost host;

    /**
     * Lets pending work run after the page switch, so the page's list is ready before any of its
     * rows is looked up.
     */
    void tab(Activity a, int page) throws Exception {
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(page);
        host.idle();
    }

    /** The row of a list that shows the given text. */
    static int row(AbsListView l, String text) {
        // Each row's text from AppHost.rowText is split on " | " and compared one field at a time,
        // so text must equal a whole field: a row "Rain | Carl Dunn" matches "Rain" but not "Ra".
        // The first matching row wins.
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (Arrays.asList(AppHost.rowText(l.getAdapter(), i, l).split(" \\| ")).contains(text))
                return i;
        // When no row matches, the test fails with the searched text as the message instead of
        // returning -1.
        throw new AssertionError(text);
    }

    /**
     * Builds a new row view from the adapter instead of using the one on screen. A click on it
     * reaches only listeners that the adapter sets on the row view itself.
     */
    static View view(AbsListView l, String text) {
        return l.getAdapter().getView(row(l, text), null, l);
    }

    /** Long-presses a row of the opener's list and starts the screen it asks for. */
    <T extends Activity> T longPress(Activity from, AbsListView list, String text) throws Exception {
        // Calls the list's long-click listener directly, with a new row view and the position
        // passed as both position and id; the listener is what starts the next screen.
        int pos = row(list, text);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
        // host.next reads the activity that from started, so it must come after the long-press.
        return host.next(from);
    }

    static AbsListView list(Activity a) {
        // The list is taken to be the pager's child 0, so these screens must keep their list as
        // that child.
        return (AbsListView) ((ViewPager) a.findViewById(R.id.viewpager)).getChildAt(0);
    }

    static void tap(Activity a, String text) {
        // In the select steps a tap toggles that row. Tapping the only selected row ends the
        // screen and returns to the opener.
        view(list(a), text).performClick();
    }

    /** Taps the header's button at the given place from the end (1: menu, 2: shuffle). */
    static void header(Activity a, int fromEnd) {
        // Counting from the end keeps the positions stable whatever comes before the last two
        // buttons; fromEnd 1 is the last child.
        ViewGroup h = a.findViewById(R.id.header);
        h.getChildAt(h.getChildCount() - fromEnd).performClick();
    }

    void menu(Activity a, int item) throws Exception {
        // The header menu must be open before host.clickMenu can pick the item from it.
        header(a, 1);
        host.clickMenu(item);
    }

    static String uri(String file) {
        // Turns a music-folder file name into the string the service reports, as used with
        // getQueuePaths and findSongByPath.
        return AppHost.uriOf(file);
    }

    static String[] uris(String... files) {
        return Arrays.stream(files).map(AppHost::uriOf).toArray(String[]::new);
    }

    static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.header_txt)).getText().toString();
    }

    /**
     * Sorting a copy lets checks ignore order without reordering the caller's array, such as CARL.
     * play and shuffle therefore check the queue's contents, not its order.
     */
    static String[] sorted(String[] paths) {
        String[] copy = paths.clone();
        Arrays.sort(copy);
        return copy;
    }

    static void returned(Activity a, Class<?> to, String extra) {
        // getNextStartedActivity takes the Intent off the pending list, so back peeks at it before
        // calling this.
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(to.getName(), back.getComponent().getClassName());
        // intent_extra tells the opener which multi-select screen it came back from.
        assertEquals(extra, back.getStringExtra("intent_extra"));
        assertTrue(a.isFinishing());
    }

    /** Plays the selection (sel); the queue holds it, starting at its first song. */
    void play(Activity a, String[] sel, String label, String toast) throws Exception {
        menu(a, R.id.play_selected);
        // The queue must hold exactly the selection, in any order.
        assertArrayEquals(sorted(sel), sorted(host.service.getQueuePaths()));
        // Playback starts at the head of the queue.
        assertEquals(host.service.getQueuePaths()[0], host.service.getCurrentUri());
        // Title and type are joined with "/", so an empty title gives a label such as "/Artists".
        assertEquals(label, host.service.getQueueTitle() + "/" + host.service.getQueueType());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    void shuffle(Activity a, String[] sel) throws Exception {
        header(a, 2);
        // Lets the shuffle finish before the queue is read.
        host.idle();
        assertArrayEquals(sorted(sel), sorted(host.service.getQueuePaths()));
        assertTrue(Arrays.asList(sel).contains(host.service.getCurrentUri()));
        assertEquals(3, host.service.getRepeatMode());
        assertTrue(a.isFinishing());
    }

    void playNext(Activity a, String[] sel) throws Exception {
        // The slot right after the current song, recorded before the action. For example, with
        // index 0 and two selected songs, the selection must fill positions 1 and 2, in any order.
        int at = host.service.getQueueIndex() + 1;
        menu(a, R.id.play_selected_next);
        String[] queue = host.service.getQueuePaths();
        assertArrayEquals(sorted(sel), sorted(Arrays.copyOfRange(queue, at, at + sel.length)));
        assertTrue(a.isFinishing());
    }

    void addToQueue(Activity a, String[] sel) throws Exception {
        menu(a, R.id.add_selected_to_queue);
        String[] queue = host.service.getQueuePaths();
        // The selection must be the last sel.length entries of the queue, in any order.
        assertArrayEquals(sorted(sel), sorted(Arrays.copyOfRange(queue, queue.length - sel.length, queue.length)));
        assertTrue(a.isFinishing());
    }

    String[] playlist(String name) {
        return host.service.getPlaylistSongs(name).stream().map(s -> s.getPath()).toArray(String[]::new);
    }

    void addToPlaylist(Activity a, String[] sel) throws Exception {
        // Mix must already exist for the chooser to offer it; the test expects it to be the entry
        // that clickMenu(0) picks.
        host.service.createPlaylist("Mix");
        menu(a, R.id.add_selected_to_playlist);
        host.clickMenu(0);
        assertArrayEquals(sorted(sel), sorted(playlist("Mix")));
        assertTrue(a.isFinishing());
    }

    /** An empty name is refused; a new name makes a playlist of the selection. */
    void newPlaylist(Activity a, String[] sel) throws Exception {
        menu(a, R.id.add_selected_to_playlist);
        host.clickMenu(R.id.make_playlist);
        // The dialog is confirmed with its name field untouched, so the empty name is refused and
        // the screen stays open.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Empty name", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // The chooser and dialog are opened again before a name is typed.
        menu(a, R.id.add_selected_to_playlist);
        host.clickMenu(R.id.make_playlist);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText(" New ");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(sorted(sel), sorted(playlist("New")));
        assertTrue(a.isFinishing());
    }

    void share(Activity a, String[] sel) throws Exception {
        menu(a, R.id.share_selected);
        // Share goes out as a chooser that wraps one ACTION_SEND_MULTIPLE Intent. Its EXTRA_STREAM
        // URIs are compared with the selection as strings, in any order.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(sorted(sel), sorted(streams.stream().map(Uri::toString).toArray(String[]::new)));
    }

    /** The selected files are deleted and leave the library; the waiting dialog closes. */
    void delete(Activity a, String... files) throws Exception {
        menu(a, R.id.delete_selected);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Lets the deletion finish and post its toast before the checks.
        host.idle();
        assertEquals("Deleted successfully", ShadowToast.getTextOfLatestToast());
        // The latest dialog is the waiting dialog shown while deleting, and it must be closed by
        // now.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (String f : files) {
            assertFalse(new File(host.music, f).exists());
            assertNull(host.service.findSongByPath(uri(f)));
        }
        // The library is expected to start with 5 visible songs, so deleting two files leaves 3.
        assertEquals(5 - files.length, host.service.getVisibleSongs().size());
        assertTrue(a.isFinishing());
    }

    /** A file that cannot be deleted (gone already) is reported. */
    void deleteFailed(Activity a, String file) throws Exception {
        // The file is removed before the screen tries to delete it, so its delete fails. The toast
        // reports one failure, and the screen still finishes.
        new File(host.music, file).delete();
        menu(a, R.id.delete_selected);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.idle();
        assertEquals("Delete failed for 1 files: permission denied", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    /** The screen opened with the opener's extras but nothing preselected. */
    <T extends Activity> T empty(T a) throws Exception {
        // Copies the screen's Intent, so the relaunch keeps every extra except tmp3. Dropping tmp3
        // leaves nothing preselected.
        Intent i = new Intent(a.getIntent());
        a.finish();
        i.removeExtra("tmp3");
        return (T) host.launch(a.getClass(), i);
    }

    /** With nothing selected every action is refused with a toast. */
    void nothingSelected(Activity a, String toast) throws Exception {
        // Snapshot of the queue, so the final check shows that no refused action changed it.
        String[] queue = host.service.getQueuePaths();
        Activity none = empty(a);
        for (int item : new int[]{R.id.play_selected, R.id.play_selected_next, R.id.add_selected_to_queue,
                R.id.add_selected_to_playlist, R.id.share_selected, R.id.delete_selected}) {
            // The toast is reset before each action, so each action must post its own refusal
            // instead of leaving an earlier one to be read.
            ShadowToast.reset();
            menu(none, item);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        // The shuffle button must refuse in the same way.
        header(none, 2);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertArrayEquals(queue, host.service.getQueuePaths());
        assertFalse(none.isFinishing());
    }

    /** Back returns to the opener with this list's scroll position. */
    void back(Activity a, Class<?> to, String extra) throws Exception {
        AbsListView l = list(a);
        // Scrolls to row 1 (row 0 for a one-row list) and 30 px past its top, moving the list away
        // from its resting position.
        l.setSelectionFromTop(Math.min(1, l.getCount() - 1), -30);
        host.idle();
        int first = l.getFirstVisiblePosition(), top = l.getChildAt(0).getTop();
        // Makes sure the scroll took effect; otherwise the position handed back below would prove
        // nothing.
        assertTrue(first != 0 || top != 0);
        ((ViewGroup) a.findViewById(R.id.header)).getChildAt(0).performClick();
        // Peeks instead of taking the Intent, because returned still needs to read it.
        Intent back = shadowOf(a).peekNextStartedActivity();
        // tmp1 and tmp2 carry the first visible position and its top offset, with -1 marking a
        // missing extra. For example, "1/-30".
        assertEquals(first + "/" + top, back.getIntExtra("tmp1", -1) + "/" + back.getIntExtra("tmp2", -1));
        returned(a, to, extra);
    }
}
