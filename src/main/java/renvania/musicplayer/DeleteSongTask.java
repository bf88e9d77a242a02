/*
 * Deletes a single song's URI on a background Thread for ActivityGenreSongs. DeleteSongCallback
 * receives a plain success flag instead of counts. The activity, dialog and song path are kept for
 * that callback, which is handed this task.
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
 * via DeleteSongCallback.
 */
class DeleteSongTask extends PerformFileDeleteAsyncTask
{
    ActivityGenreSongs activity;
    AlertDialog dialog;
    String songPath;

    DeleteSongTask(ActivityGenreSongs activity, Context context, Uri uri,
                   Uri destinationUri, String destinationFolder, Handler handler,
                   AlertDialog dialog, String songPath)
    {
        // The base class takes a list, so the one URI is wrapped in a one-element ArrayList.
        super(context, new ArrayList<>(Collections.singletonList(uri)), activity, destinationFolder, handler);
        this.activity = activity;
        this.dialog = dialog;
        this.songPath = songPath;
    }

    @Override
    public DeleteSongCallback getCompleteTask(int deletedCount, int failedCount)
    {
        // True only when the single delete removed rows; a zero row count or an exception gives
        // false.
        return new DeleteSongCallback(this, deletedCount == 1);
    }
}
