/*
 * Deletes one song for the search screen by wrapping its URI in a one-element list for
 * PerformFileDeleteAsyncTask. getCompleteTask builds the SongDeleteCallback for the result. The
 * callback is handed this task, so the activity, progressDialog and path kept here go with it.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Deletes one song picked in ActivitySearch, then posts SongDeleteCallback.
 */
class SongDeleteTask extends PerformFileDeleteAsyncTask
{
    ActivitySearch activity;
    AlertDialog progressDialog;
    String path;

    SongDeleteTask(ActivitySearch activity, Context context, Uri uri,
                   Uri destinationUri, String destinationFolder, Handler handler,
                   AlertDialog dialog, String path)
    {
        // The list is copied into an ArrayList because Collections.singletonList is fixed-size.
        super(context, new ArrayList<>(Collections.singletonList(uri)), activity, destinationFolder, handler);
        this.activity = activity;
        this.progressDialog = dialog;
        this.path = path;
    }

    @Override
    public SongDeleteCallback getCompleteTask(int deletedCount, int failedCount)
    {
        // Success means deletedCount is exactly 1; failedCount is ignored.
        return new SongDeleteCallback(this, deletedCount == 1);
    }
}
