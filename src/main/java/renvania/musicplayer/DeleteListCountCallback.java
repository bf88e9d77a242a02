/*
 * Runs when a list delete has finished. It cancels the task's waiting dialog, which is the only
 * thing that closes it, shows either the failed-file count or success, and then has the service
 * drop all of task.paths from its library whatever the count.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;

class DeleteListCountCallback extends renvania.musicplayer.library.FileOperationTask
{
    final DeleteListTask task;

    DeleteListCountCallback(DeleteListTask task, int deletedCount, int failedCount)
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

            task.activity.service.removeDeletedSongs(task.paths);

    }
}
