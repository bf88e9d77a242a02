package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.library.FileOperationTask;

class ActivityMultiSelectArtistAlbums$DeleteFilesResultTask extends FileOperationTask
{
    final ActivityMultiSelectArtistAlbums$DeleteFilesTask deleteTask;

    ActivityMultiSelectArtistAlbums$DeleteFilesResultTask(ActivityMultiSelectArtistAlbums$DeleteFilesTask deletefilestask, int deletedCount, int failedCount)
    {
        super(deletedCount, failedCount);
        deleteTask = deletefilestask;
    }

    @Override
    public void run()
    {
        // Closes the waiting dialog before reporting the result.
        deleteTask.dialog.cancel();
        Context context;
        String s;
        // A non-zero failedCount shows how many files could not be deleted. Otherwise it reports
        // success.
        if (failedCount != 0)
        {
            context = deleteTask.activity.getApplicationContext();
            s = String.format(Locale.getDefault(),
                    deleteTask.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),
                    failedCount);
        } else
        {
            context = deleteTask.activity.getApplicationContext();
            s = deleteTask.activity.getString(R.string.deleted_successfully);
        }
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
        // The requested paths whose files are gone are removed from the service.
        deleteTask.activity.mainService.removeDeletedSongs(deleteTask.paths);
        deleteTask.activity.returnToArtistSongs();
    }
}
