/*
 * Tests the folder chooser reached from the main screen's add-folder item. open() clears
 * activities already started, opens the chooser and takes the system tree picker it launches at
 * once with request code 1243. It cancels that picker, so tests see only the saved folder list.
 * The tests check that the list shows Music, that removing a folder restarts the main screen with
 * a scan and an empty library, and that back with no change just closes.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvania.musicplayer.MainScreenTest.find;
import static renvania.musicplayer.MainScreenTest.row;
import static renvania.musicplayer.MainScreenTest.titles;

import android.app.Activity;
import android.content.Intent;

import com.android.externalstorage.FolderDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChooseFoldersTest {

    /** The main screen's "add folder", with the system folder picker that opens dismissed. */
    static ActivityChooseFolders open(AppHost host) throws Exception {
        while (shadowOf(host.main).getNextStartedActivity() != null) ; // the picker left open at start
        host.main.addFolderListItemClicked(null);
        ActivityChooseFolders chooser = host.next(host.main);
        // Both the for-result record and the plain started-activity queue are read; the assertion
        // takes the latter's next entry.
        ShadowActivity.IntentForResult picker = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(chooser).getNextStartedActivity().getAction());
        assertEquals(1243, picker.requestCode);
        // A cancelled result with no data must leave the chooser open with its list.
        shadowOf(chooser).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        return chooser;
    }

    @Test
    public void listsTheChosenFolders() throws Exception {
        AppHost host = AppHost.started();
        ActivityChooseFolders chooser = open(host);
        assertArrayEquals(new String[]{"Music"}, titles(chooser.listView));
        // The scan folder is kept as the string of the test documents provider's tree URI.
        assertEquals(FolderDocumentsProvider.treeUri().toString(), host.service.getScanFolders().get(0));
    }

    @Test
    public void removingAFolderRestartsTheAppWithAScan() throws Exception {
        AppHost host = AppHost.started();
        ActivityChooseFolders chooser = open(host);
        // The ✕ in row 0 removes the folder from the service and the list at once, before OK.
        find(row(chooser.listView, 0), "✕").performClick();
        assertEquals(0, host.service.getScanFolders().size());
        assertEquals(0, chooser.listView.getAdapter().getCount());
        chooser.okClicked(null);
        assertTrue(chooser.isFinishing());
        // peek leaves the intent queued so host.next can still start the main activity from it.
        Intent restart = shadowOf(chooser).peekNextStartedActivity();
        assertTrue(restart.getBooleanExtra("scan_command", false));
        ActivityMain main = host.next(chooser);
        host.idle();
        // With no songs, the list shows a single empty_list row.
        assertArrayEquals(new String[]{main.getString(music.audio.musicplayer.pro.R.string.empty_list)}, titles(main.songsList));
        assertEquals(0, host.service.getVisibleSongs().size());
    }

    @Test
    public void backWithoutChangesOnlyCloses() throws Exception {
        AppHost host = AppHost.started();
        ActivityChooseFolders chooser = open(host);
        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());
        assertNull(shadowOf(chooser).getNextStartedActivity());
    }
}
