/*
 * Completion step for a multi-song delete: closes its thread's wait dialog, shows either the
 * failed-file count or a success message, then removes the thread's paths from the service library
 * while leaving the activity open.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.library.FileOperationTask;

class MultiDeleteCompleteRunnable extends FileOperationTask {
    renvania.musicplayer.MultiSongDeleteThread deleteThread;

    MultiDeleteCompleteRunnable(renvania.musicplayer.MultiSongDeleteThread deleteThread, int deletedCount, int failedCount) {
        super(deletedCount, failedCount);
        this.deleteThread = deleteThread;
    }

    @Override
    public void run() {
        deleteThread.dialog.cancel();
        // For example, a failedCount of 2 shows the failure message formatted with 2; zero shows
        // success.
        if (failedCount != 0) {
            Toast.makeText(deleteThread.activity.getApplicationContext(), String.format(Locale.getDefault(), deleteThread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(deleteThread.activity.getApplicationContext(), deleteThread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        }
        // drop the deleted songs from the library
        deleteThread.activity.mainService.removeDeletedSongs(deleteThread.paths);
    }
}
