package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * Deletes the songs of a group picked in ActivityMain, then posts BatchDeleteResultTask.
 */
class ActivityBatchDeleteHandler extends Thread
{
    ActivityMain activity;
    Context context;

    ArrayList<Uri> uris;
    Handler handler;

    AlertDialog progressDialog;
    ArrayList<String> songs;

    ActivityBatchDeleteHandler(ActivityMain activity, Context context, ArrayList<Uri> uris,
                               ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                               AlertDialog dialog, ArrayList<String> songs)
    {
        this.activity = activity;
        this.context = context;

        this.uris = uris;
        this.handler = handler;

        this.progressDialog = dialog;
        this.songs = songs;
    }

    @Override
    public void run()
    {
        int deleted = 0;
        int failed = 0;
        for(Uri uri : uris)
        {
            try
            {
                if(context.getContentResolver().delete(uri, null, null) > 0)
                    deleted++;
                else
                    failed++;
            }
            catch(Exception e)
            {
                failed++;
            }
        }
        handler.post(new BatchDeleteResultTask(this, deleted, failed));
    }
}
