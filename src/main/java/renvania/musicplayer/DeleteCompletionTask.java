/*
 * Runs on the UI thread after DeleteFilesThread finishes. It closes the waiting dialog, shows a
 * toast with either the failure count or a success message, passes the paths given to deleteSongs
 * to the service's removeDeletedSongs and returns to the artist song list.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.FileOperationTask;

class DeleteCompletionTask extends FileOperationTask {

    final ActivityMultiSelectArtistSongs.DeleteFilesThread deleteFilesThread;

    DeleteCompletionTask(ActivityMultiSelectArtistSongs.DeleteFilesThread deleteFilesThread, int deletedCount, int failedCount) {
        super(deletedCount, failedCount);
        this.deleteFilesThread = deleteFilesThread;
    }

    @Override
    public void run() {
        deleteFilesThread.dialog.cancel();
        // Any failure decides the message: 5 deleted and 1 failed reports "1" failure, and the
        // success text appears only when failedCount is 0.
        Toast.makeText(deleteFilesThread.activity.getApplicationContext(),
                failedCount != 0
                        ? String.format(Locale.getDefault(), deleteFilesThread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount)
                        : deleteFilesThread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        deleteFilesThread.activity.mainService.removeDeletedSongs(deleteFilesThread.path);
        deleteFilesThread.activity.goBackToArtistSongs();
    }
}
