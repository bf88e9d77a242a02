/*
 * Deletes one song for the album songs screen. The constructor wraps the single URI in a list,
 * because PerformFileDeleteAsyncTask works on lists. getCompleteTask builds the SingleDeleteDone
 * that reports the result. The task hands itself to that runnable, so the activity, dialog and
 * path stored here travel with the result.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Deletes one URI through the ContentResolver off the UI thread, then reports the result
 * via SingleDeleteDone.
 */
class SingleDeleteTask extends PerformFileDeleteAsyncTask
{
    ActivityAlbumSongs activity;
    AlertDialog dialog;
    String path;

    SingleDeleteTask(ActivityAlbumSongs activity, Context context, Uri uri,
                     Uri destinationUri, String destinationFolder, Handler handler,
                     AlertDialog dialog, String path)
    {
        // The list is copied into an ArrayList because Collections.singletonList is fixed-size.
        super(context, new ArrayList<>(Collections.singletonList(uri)), activity, destinationFolder, handler);
        this.activity = activity;
        this.dialog = dialog;
        this.path = path;
    }

    @Override
    public SingleDeleteDone getCompleteTask(int deletedCount, int failedCount)
    {
        // Success means exactly one deletion: deletedCount 1 gives true and 0 gives false.
        // failedCount does not enter into it.
        return new SingleDeleteDone(this, deletedCount == 1);
    }
}
