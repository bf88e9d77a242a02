package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * Deletes the given URIs through the ContentResolver off the UI thread, then reports counts
 * via MultiDeleteCompleteRunnable.
 */
class MultiSongDeleteThread extends Thread
{
    ActivityArtistSongs activity;
    Context context;

    ArrayList<Uri> uris;
    Handler handler;

    AlertDialog dialog;
    ArrayList<String> paths;

    MultiSongDeleteThread(ActivityArtistSongs activity, Context context, ArrayList<Uri> uris,
                          ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                          AlertDialog dialog, ArrayList<String> paths)
    {
        this.activity = activity;
        this.context = context;

        this.uris = uris;
        this.handler = handler;

        this.dialog = dialog;
        this.paths = paths;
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
        handler.post(new MultiDeleteCompleteRunnable(this, deleted, failed));
    }
}
