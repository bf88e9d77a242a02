package renvania.musicplayer;

import android.widget.Toast;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.AsyncFileTask;

/**
 * Runs when a song delete ends: it closes the waiting dialog and, if the delete succeeded, shows a
 * toast and drops the song from the library.
 */
class DeleteFinishedTask extends AsyncFileTask
{
    final DeleteSongThread deleteSongThread;

    DeleteFinishedTask(DeleteSongThread thread, boolean succeeded)
    {
        super(succeeded);
        
        deleteSongThread = thread;
    }


    @Override
    public void run()
    {
        deleteSongThread.progressDialog.cancel();

        if (!succeeded)
        {
            return;
        }

        Toast.makeText(deleteSongThread.activity.getApplicationContext(), deleteSongThread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

        // Library removal comes after the toast and goes through the activity's bound service.
        deleteSongThread.service.removeSongFromLibrary(deleteSongThread.songPath);
    }
}
