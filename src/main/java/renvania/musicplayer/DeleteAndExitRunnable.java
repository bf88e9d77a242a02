/*
 * Completion step for a delete-and-exit run: closes its thread's wait dialog, reports the result,
 * removes the thread's paths from the service library and finishes the activity. The counts come
 * in through the FileOperationTask constructor.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.library.FileOperationTask;

class DeleteAndExitRunnable extends FileOperationTask {
    renvania.musicplayer.DeleteSongsAndExitThread deleteThread;

    DeleteAndExitRunnable(renvania.musicplayer.DeleteSongsAndExitThread deleteThread, int deletedCount, int failedCount) {
        super(deletedCount, failedCount);
        this.deleteThread = deleteThread;
    }

    @Override
    public void run() {
        deleteThread.dialog.cancel();
        // A single failure is enough to show the failure message with failedCount; library removal
        // and finish happen in both cases.
        if (failedCount != 0) {
            Toast.makeText(deleteThread.activity.getApplicationContext(), String.format(Locale.getDefault(), deleteThread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(deleteThread.activity.getApplicationContext(), deleteThread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        }
        // drop the deleted songs from the library, then leave the screen
        deleteThread.activity.mainService.removeDeletedSongs(deleteThread.paths);
        deleteThread.activity.finish();
    }
}
