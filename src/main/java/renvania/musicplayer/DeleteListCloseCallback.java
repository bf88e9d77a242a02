/*
 * Runs when a whole-list delete that should close the screen has finished. It cancels the task's
 * waiting dialog, shows the failure count or success, has the service drop task.paths from its
 * library, and finishes task.activity.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;

class DeleteListCloseCallback extends renvania.musicplayer.library.FileOperationTask
{
    final DeleteListCloseTask task;

    DeleteListCloseCallback(DeleteListCloseTask task, int deletedCount, int failedCount)
    {
        super(deletedCount,failedCount);

        this.task = task;
    }

    @Override
    public void run()
    {
        task.dialog.cancel();

        if(failedCount!=0)
            Toast.makeText(
                    task.activity.getApplicationContext(),
                    String.format(Locale.getDefault(),task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),failedCount), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();


        // The paths are removed from the library whatever failedCount is, and only then does the
        // activity finish.
        task.activity.service.removeDeletedSongs(task.paths);
        task.activity.finish();
    }
}
