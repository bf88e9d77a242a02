package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.FileOperationTask;

/**
 * Final step of a delete. It touches the waiting dialog and shows a Toast, so it must run on the
 * main thread.
 */
class DeleteCompletionTask extends FileOperationTask {

    private final DeleteSongsThread deleteThread;

    DeleteCompletionTask(DeleteSongsThread deleteThread, int successCount, int failureCount) {
        super(successCount, failureCount);
        this.deleteThread = deleteThread;
    }

    @Override
    public void run() {
        deleteThread.dialog.cancel();
        Context applicationContext;
        String message;
        if (failureCount != 0) {
            applicationContext = deleteThread.activity.getApplicationContext();
            message = String.format(Locale.getDefault(),
                    deleteThread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),
                    failureCount);
        } else {
            applicationContext = deleteThread.activity.getApplicationContext();
            message = deleteThread.activity.getString(R.string.deleted_successfully);
        }
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show();
        // Every requested path is removed from the service's library, including paths whose
        // deletion failed.
        deleteThread.activity.service.removeSongs(deleteThread.paths);
        deleteThread.activity.returnToSearch();
    }
}
