/*
 * Completion step of a folder delete: closes the waiting dialog, reports how many files failed,
 * removes the deleted songs from the service and returns to the main screen.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.FileOperationTask;

class DeleteCompleteRunnable extends FileOperationTask
{
    final DeleteFilesTask deleteTask;
    DeleteCompleteRunnable(DeleteFilesTask deleteTask, int deletedCount, int failedCount)
    {
        super(deletedCount, failedCount);
        this.deleteTask = deleteTask;
    }

    @Override
    public void run()
    {
        // Closes the waiting dialog first; a nonzero failedCount shows a count toast instead of
        // the success message.
        deleteTask.dialog.cancel();
        if (failedCount != 0)
        {
            Toast.makeText(deleteTask.activity.getApplicationContext(), String.format(Locale.getDefault(), deleteTask.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(deleteTask.activity.getApplicationContext(), deleteTask.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        }
        // Only the paths whose files are gone leave the service's library.
        deleteTask.activity.service.removeDeletedSongs(deleteTask.paths);
        deleteTask.activity.returnToMain();
    }
}
