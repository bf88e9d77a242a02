package renvania.musicplayer;

import android.widget.Toast;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.AsyncFileTask;

/**
 * The {@link AsyncFileTask} that will be executed when a file has been deleted.
 */
class DeleteSuccessTask extends AsyncFileTask {
    /**
     * The reference to the owner {@link ActivityDeleteHandler}.
     */
    final ActivityDeleteHandler handler;

    /**
     * @param handler The {@link ActivityDeleteHandler} object instance that creates this task.
     */
    DeleteSuccessTask(ActivityDeleteHandler handler, boolean succeeded) {
        super(succeeded);
        this.handler = handler;
    }

    /**
     * Closes the progress dialog and, if the file was deleted, confirms the deletion, then drops the
     * path from the service's library.
     */
    @Override
    public void run() {
        handler.progressDialog.cancel();
        if (!succeeded)
            return;
        Toast.makeText(
                handler.activity.getApplicationContext(),
                handler.activity.getString(R.string.deleted_successfully),
                Toast.LENGTH_SHORT
        ).show();

        // Uses the path held by the owning handler.
        handler.activity.service.removeSongFromLibrary(handler.path);
    }
}
