package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.FileOperationTask;

/**
 * Reports the result of a delete run to the user and refreshes the library.
 */
class DeleteFinishedTask extends FileOperationTask {

    final DeleteFilesThread thread;

    DeleteFinishedTask(DeleteFilesThread deleteFilesThread, int deletedCount, int failedCount) {
        super(deletedCount, failedCount);
        thread = deleteFilesThread;
    }

    @Override
    public void run() {
        // Closes the waiting dialog before the toast.
        thread.dialog.cancel();
        if (failedCount != 0) {
            Toast.makeText(thread.activity.getApplicationContext(), String.format(Locale.getDefault(), thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount), Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(thread.activity.getApplicationContext(), thread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        }
        // removeSongs receives every requested path, whatever failedCount is.
        thread.activity.service.removeSongs(thread.paths);
        thread.activity.goBackToAlbumSongs();
    }

}
