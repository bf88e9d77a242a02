package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

/**
 * Deletes one URI through the ContentResolver off the UI thread, then reports the result
 * via DeleteSongCallback.
 */
class DeleteSongTask extends Thread
{
    ActivityGenreSongs activity;
    Context context;

    Uri uri;
    Handler handler;

    AlertDialog dialog;
    String songPath;

    DeleteSongTask(ActivityGenreSongs activity, Context context, Uri uri,
                   Uri destinationUri, String destinationFolder, Handler handler,
                   AlertDialog dialog, String songPath)
    {
        this.activity = activity;
        this.context = context;

        this.uri = uri;
        this.handler = handler;

        this.dialog = dialog;
        this.songPath = songPath;
    }

    @Override
    public void run()
    {
        boolean deleted;
        try
        {
            deleted = context.getContentResolver().delete(uri, null, null) > 0;
        }
        catch(Exception e)
        {
            deleted = false;
        }
        handler.post(new DeleteSongCallback(this, deleted));
    }
}
