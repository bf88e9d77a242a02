package renvania.musicplayer;

import android.widget.Toast;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.AsyncFileTask;

/**
 * Runs once deletion has finished. It closes the waiting dialog, confirms with a toast, and then
 * drops the path from the service library.
 */
class ActivityPlaylistSongs$DeleteSongThread$DeleteCompletionTask extends AsyncFileTask {
    final ActivityPlaylistSongs$DeleteSongThread thread;

    ActivityPlaylistSongs$DeleteSongThread$DeleteCompletionTask(ActivityPlaylistSongs$DeleteSongThread thread, boolean showErrorMessage) {
        super(showErrorMessage);
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.dialog.cancel();
        Toast.makeText(thread.activity.getApplicationContext(), thread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        thread.activity.service.removeSongFromLibrary(thread.songPath);
    }
}
