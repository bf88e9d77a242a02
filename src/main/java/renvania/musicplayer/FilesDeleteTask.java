/*
 * Runs as a Thread for ActivitySearch. The base run deletes each URI and tallies deleted and
 * failed ones, then posts FilesDeleteCallback to the handler. The activity, progress dialog and
 * paths are kept for that callback, which is handed this task.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * Deletes the songs of a group picked in ActivitySearch, then posts FilesDeleteCallback.
 */
class FilesDeleteTask extends PerformFileDeleteAsyncTask
{
    ActivitySearch activity;
    AlertDialog progressDialog;
    ArrayList<String> paths;

    FilesDeleteTask(ActivitySearch activity, Context context, ArrayList<Uri> uris,
                    ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                    AlertDialog dialog, ArrayList<String> paths)
    {
        super(context, uris, activity, destinationFolder, handler);
        this.activity = activity;
        this.progressDialog = dialog;
        this.paths = paths;
    }

    @Override
    public FilesDeleteCallback getCompleteTask(int deletedCount, int failedCount)
    {
        // Both counts pass through unchanged and are read on the handler's thread.
        return new FilesDeleteCallback(this, deletedCount, failedCount);
    }
}
