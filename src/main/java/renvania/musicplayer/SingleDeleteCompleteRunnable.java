package renvania.musicplayer;

import android.widget.Toast;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.library.AsyncFileTask;

/**
 * Runs when a single delete finishes. It closes the wait dialog and, if the file was deleted, shows
 * the success message and removes the path from the service library.
 */
class SingleDeleteCompleteRunnable extends AsyncFileTask {
    renvania.musicplayer.SingleSongDeleteThread deleteThread;

    SingleDeleteCompleteRunnable(renvania.musicplayer.SingleSongDeleteThread deleteThread, boolean succeeded) {
        super(succeeded);
        this.deleteThread = deleteThread;
    }

    @Override
    public void run() {
        deleteThread.dialog.cancel();
        if (!succeeded)
            return;
        Toast.makeText(deleteThread.activity.getApplicationContext(), deleteThread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        // drop the deleted song from the library
        deleteThread.activity.mainService.removeSongFromLibrary(deleteThread.songPath);
    }
}
