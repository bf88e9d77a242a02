/*
 * Runs after a single-song delete: it always closes the SongDeleteTask waiting dialog, and only
 * when succeeded is true does it show a success toast and remove the path from the service's
 * library.
 */
package renvania.musicplayer;

import android.widget.Toast;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.AsyncFileTask;

class SongDeleteCallback extends AsyncFileTask {

    final SongDeleteTask task;

    SongDeleteCallback(SongDeleteTask t,boolean succeeded) {
        super(succeeded);
        this.task = t;
    }

    @Override
    public void run() {

        task.progressDialog.cancel();

        if (!succeeded)
            return;

        Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully),
                Toast.LENGTH_SHORT).show();

        task.activity.mainService.removeSongFromLibrary(task.path);
    }
}
