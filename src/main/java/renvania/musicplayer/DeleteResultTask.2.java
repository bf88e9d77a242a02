package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.FileOperationTask;

/**
 * Runs with the counts from DeleteThread. It closes the waiting dialog, shows one toast, removes
 * the paths from the service and returns to favorites.
 */
class DeleteResultTask extends FileOperationTask
{
    final DeleteThread thread;

    DeleteResultTask(DeleteThread thread, int sDone, int fDone)
    {
        super(sDone, fDone);

        this.thread = thread;
    }

    @Override
    public void run()
    {
        thread.dialog.cancel();

        Context c = null;

        String text = "";

        // A single failure is enough for the failure toast with its count. removeSongs still
        // receives every path.
        if (failedCount != 0)
        {
            c = thread.activity.getApplicationContext();
            text = String.format(Locale.getDefault(), thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount);
        }
        else
        {
            c = thread.activity.getApplicationContext();
            text = thread.activity.getString(R.string.deleted_successfully);
        }

        Toast.makeText(c, text, Toast.LENGTH_SHORT).show();

        thread.activity.musicService.removeSongs(thread.paths);

        thread.activity.returnToFavorites();
    }
}
