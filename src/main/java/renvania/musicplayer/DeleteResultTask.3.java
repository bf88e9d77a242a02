package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.FileOperationTask;

/**
 * Runs once deletion is done: closes the waiting dialog, reports the result, and updates the
 * library.
 */
class DeleteResultTask extends FileOperationTask {

    DeleteFilesThread thread;

    DeleteResultTask(DeleteFilesThread thread, int progress, int errors) {
        super(progress, errors);
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.dialog.cancel();
        if (failedCount != 0) {
            Toast.makeText(thread.activity.getApplicationContext(), String.format(Locale.getDefault(),
                    thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(thread.activity.getApplicationContext(),
                    thread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        }
        // Every path given to the thread is removed from the library, whatever failedCount is. The
        // screen then returns to the genre list.
        thread.activity.service.removeSongs(thread.paths);
        thread.activity.returnToGenreSongs();
    }
}
