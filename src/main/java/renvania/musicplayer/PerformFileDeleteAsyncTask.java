package renvania.musicplayer;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Deletes the given URIs through the ContentResolver off the UI thread, then posts the completion
 * task that getCompleteTask builds from the deleted and failed counts to the handler's thread.
 */
public abstract class PerformFileDeleteAsyncTask extends Thread
{
    Context context;
    ArrayList<Uri> uris;
    Handler handler;

    public PerformFileDeleteAsyncTask(Context context, ArrayList<Uri> uris, Activity activity, String accessToken, Handler handler)
    {
        this.context = context;
        this.uris = uris;
        this.handler = handler;
    }

    public abstract Runnable getCompleteTask(int deletedCount, int failedCount);

    @Override
    public void run()
    {
        // A zero row count counts as a failure, the same as a thrown exception.
        int deleted = 0;
        int failed = 0;
        for (Uri uri : uris)
        {
            try
            {
                if (context.getContentResolver().delete(uri, null, null) > 0)
                    deleted++;
                else
                    failed++;
            }
            catch (Exception e)
            {
                failed++;
            }
        }
        // The completion task touches the dialog and toasts, so it runs on the handler's thread.
        handler.post(getCompleteTask(deleted, failed));
    }
}
