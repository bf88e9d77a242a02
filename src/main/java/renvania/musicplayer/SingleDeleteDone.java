/*
 * Completion step for a SingleDeleteTask such as the one deleteSongFile starts: it always closes
 * the waiting dialog, then on success toasts and drops the path from the library.
 */
package renvania.musicplayer;

import android.widget.Toast;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.library.AsyncFileTask;

class SingleDeleteDone extends AsyncFileTask
{
    final SingleDeleteTask task;

    SingleDeleteDone(SingleDeleteTask _task, boolean succeeded)
    {
        super(succeeded);
        task = _task;
    }

    @Override
    public void run()
    {
        task.dialog.cancel();

        // On failure no toast appears and the library keeps the song.
        if (!succeeded)
            return;

        Toast.makeText(
                task.activity.getApplicationContext(),
                task.activity.getString(R.string.deleted_successfully),
                Toast.LENGTH_SHORT).show();

        task.activity.musicService.
                removeSongFromLibrary(task.path);
    }
}
