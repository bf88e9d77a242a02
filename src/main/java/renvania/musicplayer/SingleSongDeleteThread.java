/*
 * Deletes one song for the artist songs screen. The constructor wraps the single URI in a list for
 * PerformFileDeleteAsyncTask. getCompleteTask builds the SingleDeleteCompleteRunnable that carries
 * the result. That runnable receives this task, so the activity, dialog and songPath stored here
 * reach it.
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
 * via SingleDeleteCompleteRunnable.
 */
class SingleSongDeleteThread extends PerformFileDeleteAsyncTask
{
    ActivityArtistSongs activity;
    AlertDialog dialog;
    String songPath;

    SingleSongDeleteThread(ActivityArtistSongs activity, Context context, Uri uri,
                           Uri destinationUri, String destinationFolder, Handler handler,
                           AlertDialog dialog, String songPath)
    {
        // The list is copied into an ArrayList because Collections.singletonList is fixed-size.
        super(context, new ArrayList<>(Collections.singletonList(uri)), activity, destinationFolder, handler);
        this.activity = activity;
        this.dialog = dialog;
        this.songPath = songPath;
    }

    @Override
    public SingleDeleteCompleteRunnable getCompleteTask(int deletedCount, int failedCount)
    {
        // Success is true only when deletedCount is exactly 1; failedCount is not consulted.
        return new SingleDeleteCompleteRunnable(this, deletedCount == 1);
    }
}
