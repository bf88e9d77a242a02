/*
 * Runs after a multi-file delete with the deleted and failed counts passed to its constructor: it
 * closes the FilesDeleteTask waiting dialog, shows a failure-count or success toast, and has the
 * activity's service drop the requested paths.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.FileOperationTask;

class FilesDeleteCallback extends FileOperationTask{

    final FilesDeleteTask task;

    FilesDeleteCallback(FilesDeleteTask t,int deletedCount, int failedCount) {
        super(deletedCount,failedCount);
        this.task = t;
    }

    @Override
    public void run() {

        task.progressDialog.cancel();


        // Any nonzero failedCount, for example 2, shows the permission-denied message with 2, even
        // if other files were deleted.
        if(failedCount!=0){
            Toast.makeText(task.activity.getApplicationContext(), String.format(Locale.getDefault(),
                    task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),failedCount), Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully),
                    Toast.LENGTH_SHORT).show();
        }

        // The library drops every requested path whose file is gone.
        task.activity.mainService.removeDeletedSongs(task.paths);
    }
}
