package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.FileOperationTask;

/**
 * The {@link FileOperationTask} that will be executed after a batch of files has been
 * attempted for deletion.
 */
class BatchDeleteResultTask extends FileOperationTask {
    /**
     * The reference to the owner {@link ActivityBatchDeleteHandler}.
     */
    final ActivityBatchDeleteHandler handler;

    /**
     * @param handler The {@link ActivityBatchDeleteHandler} object instance that creates this task.
     */
    BatchDeleteResultTask(ActivityBatchDeleteHandler handler, int deletedCount, int failedCount) {
        super(deletedCount, failedCount);
        this.handler = handler;
    }

    /**
     * Closes the progress dialog. It then reports either the failure count or plain success, and
     * passes the whole song list to the service.
     */
    @Override
    public void run() {
        String toastMessage;
        handler.progressDialog.cancel();

        if (failedCount != 0) {
            // Uses the default locale so the count appears in the user's digits. The string needs
            // exactly one integer placeholder.
            toastMessage = String.format(
                    Locale.getDefault(),
                    handler.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),
                    failedCount
            );
        } else {
            toastMessage = handler.activity.getString(R.string.deleted_successfully);
        }

        Context applicationContext = handler.activity.getApplicationContext();
        Toast.makeText(applicationContext, toastMessage, Toast.LENGTH_SHORT).show();

        // Passes every song in the batch; one whose deletion failed stays in the library.
        handler.activity.service.removeDeletedSongs(handler.songs);
    }
}
