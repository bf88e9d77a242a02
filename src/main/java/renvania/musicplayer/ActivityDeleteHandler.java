/*
 * Single-song counterpart of the batch handler: it wraps one uri so the shared delete task can
 * treat it like a batch, and keeps the activity, progress dialog and path for the completion task.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Deletes one song picked in ActivityMain, then posts DeleteSuccessTask.
 */
class ActivityDeleteHandler extends PerformFileDeleteAsyncTask
{
    ActivityMain activity;
    AlertDialog progressDialog;
    String path;

    ActivityDeleteHandler(ActivityMain activity, Context context, Uri uri,
                          Uri destinationUri, String destinationFolder, Handler handler,
                          AlertDialog dialog, String path)
    {
        // A new ArrayList is built because the superclass takes ArrayList<Uri>, which
        // singletonList does not return.
        super(context, new ArrayList<>(Collections.singletonList(uri)), activity, destinationFolder, handler);
        this.activity = activity;
        this.progressDialog = dialog;
        this.path = path;
    }

    @Override
    public DeleteSuccessTask getCompleteTask(int deletedCount, int failedCount)
    {
        // Success means exactly one file was deleted; failedCount is not consulted, so
        // deletedCount 0 gives false.
        return new DeleteSuccessTask(this, deletedCount == 1);
    }
}
