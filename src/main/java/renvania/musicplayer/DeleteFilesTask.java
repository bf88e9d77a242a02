/*
 * Runs as a Thread for ActivityMultiSelectFolders. The base run deletes each URI, counts deleted
 * and failed ones, and posts the Runnable built here to the handler. The activity, dialog and
 * paths are kept for that completion object, which is handed this task.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import renvania.musicplayer.library.FileOperationTask;

/**
 * Deletes the selected folders' songs off the UI thread, then reports the counts via
 * DeleteCompleteRunnable.
 */
class DeleteFilesTask extends PerformFileDeleteAsyncTask
{
    ActivityMultiSelectFolders activity;
    AlertDialog dialog;
    ArrayList<String> paths;

    DeleteFilesTask(ActivityMultiSelectFolders activity, Context context, ArrayList<Uri> uris,
                    ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                    AlertDialog dialog, ArrayList<String> paths)
    {
        super(context, uris, activity, destinationFolder, handler);
        this.activity = activity;
        this.dialog = dialog;
        this.paths = paths;
    }

    @Override
    public FileOperationTask getCompleteTask(int deletedCount, int failedCount)
    {
        // Passes both counts on unchanged; the result runs on the handler's thread once every URI
        // has been tried.
        return new DeleteCompleteRunnable(this, deletedCount, failedCount);
    }
}
