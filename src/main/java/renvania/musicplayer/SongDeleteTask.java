package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

/**
 * Deletes one song picked in ActivitySearch, then posts SongDeleteCallback.
 */
class SongDeleteTask extends Thread
{
    ActivitySearch activity;
    Context context;

    Uri uri;
    Handler handler;

    AlertDialog progressDialog;
    String path;

    SongDeleteTask(ActivitySearch activity, Context context, Uri uri,
                   Uri destinationUri, String destinationFolder, Handler handler,
                   AlertDialog dialog, String path)
    {
        this.activity = activity;
        this.context = context;

        this.uri = uri;
        this.handler = handler;

        this.progressDialog = dialog;
        this.path = path;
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
        handler.post(new SongDeleteCallback(this, deleted));
    }
}
