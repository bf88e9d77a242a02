/*
 * Wraps the shared delete task for a delete of several songs started in ActivityMain. It keeps the
 * activity, its progress dialog and the song list alongside the task. The superclass does the
 * deleting and asks getCompleteTask for the follow-up task, passing the counts.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * Deletes the songs of a group picked in ActivityMain, then posts BatchDeleteResultTask.
 */
class ActivityBatchDeleteHandler extends PerformFileDeleteAsyncTask
{
    ActivityMain activity;
    AlertDialog progressDialog;
    ArrayList<String> songs;

    ActivityBatchDeleteHandler(ActivityMain activity, Context context, ArrayList<Uri> uris,
                               ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                               AlertDialog dialog, ArrayList<String> songs)
    {
        // Only the source uris and the folder reach the superclass; the activity is passed to it
        // as well as stored here.
        super(context, uris, activity, destinationFolder, handler);
        this.activity = activity;
        this.progressDialog = dialog;
        this.songs = songs;
    }

    @Override
    public BatchDeleteResultTask getCompleteTask(int deletedCount, int failedCount)
    {
        // Both counts go through unchanged, together with this handler.
        return new BatchDeleteResultTask(this, deletedCount, failedCount);
    }
}
