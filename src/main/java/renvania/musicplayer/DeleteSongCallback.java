/*
 * Runs when a single-file delete has finished. It cancels the task's waiting dialog. On failure it
 * shows a permission message; only on success does it remove task.songPath from the service's
 * library.
 */
package renvania.musicplayer;

import android.widget.Toast;

import music.audio.musicplayer.pro.R;

class DeleteSongCallback extends renvania.musicplayer.library.AsyncFileTask
{
    final DeleteSongTask task;

    DeleteSongCallback(DeleteSongTask task,boolean succeeded)
    {
        super(succeeded);
        this.task = task;
    }

    @Override
    public void run()
    {
        task.dialog.cancel();

        if (!succeeded)
        {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully),Toast.LENGTH_SHORT).show();
            task.activity.service.removeSongFromLibrary(task.songPath);
        }

    }
}
