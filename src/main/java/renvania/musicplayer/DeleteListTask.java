/*
 * Runs as a Thread for ActivityGenreSongs. The base run deletes each URI and counts successes and
 * failures, then posts DeleteListCountCallback to the handler. The activity, dialog and paths are
 * kept for that callback, which is handed this task.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * Deletes the given URIs through the ContentResolver off the UI thread, then reports counts
 * via DeleteListCountCallback.
 */
class DeleteListTask extends PerformFileDeleteAsyncTask
{
    ActivityGenreSongs activity;
    AlertDialog dialog;
    ArrayList<String> paths;

    DeleteListTask(ActivityGenreSongs activity, Context context, ArrayList<Uri> uris,
                   ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                   AlertDialog dialog, ArrayList<String> paths)
    {
        super(context, uris, activity, destinationFolder, handler);
        this.activity = activity;
        this.dialog = dialog;
        this.paths = paths;
    }

    @Override
    public DeleteListCountCallback getCompleteTask(int deletedCount, int failedCount)
    {
        // Both counts pass through unchanged; a URI that deleted no rows is counted as failed.
        return new DeleteListCountCallback(this, deletedCount, failedCount);
    }
}
