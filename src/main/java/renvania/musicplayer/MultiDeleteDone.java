/*
 * Runs once a multi-file delete finishes, reading the activity, waiting dialog and requested paths
 * back from its MultiDeleteTask.
 */
package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.library.FileOperationTask;

class MultiDeleteDone extends FileOperationTask
{
    final MultiDeleteTask task;

    MultiDeleteDone(MultiDeleteTask _task, int deletedCount, int failedCount)
    {
        super(deletedCount, failedCount);
        task = _task;
    }

    @Override
    public void run()
    {
        task.dialog.cancel();
        Context context = task.activity.getApplicationContext();

        // FileOperationTask holds the counts passed to the constructor. Zero failures gives the
        // success toast; otherwise the failed count is formatted into the failure message, for
        // example 2.
        if (failedCount == 0)
            Toast.makeText(context,
                    task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(context,
                    String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount),
                    Toast.LENGTH_SHORT).show();

        // The requested paths whose files are gone are removed from the library. The album screen is
        // then closed rather than refreshed.
        task.activity.musicService.removeDeletedSongs(task.paths);
        task.activity.finish();
    }
}
