/*
 * Ends a deletion started by ActivityMultiSelectAlbums.DeleteFilesTask. It closes the waiting
 * dialog, shows either the failure count or a success message, passes the task's paths to the
 * service's removeDeletedSongs, then returns to ActivityMain.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.library.FileOperationTask;

class DeleteCompleteTask extends FileOperationTask {

    final ActivityMultiSelectAlbums.DeleteFilesTask owner;

    DeleteCompleteTask(ActivityMultiSelectAlbums.DeleteFilesTask owner, int deletedCount, int failedCount) {
        super(deletedCount, failedCount);
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.dialog.cancel();
        // A nonzero failedCount is formatted into the message; for example, 3 fills the
        // permission-denied text with 3.
        if (this.failedCount != 0) {
            Toast.makeText(this.owner.activity.getApplicationContext(), String.format(Locale.getDefault(), this.owner.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), this.failedCount), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.owner.activity.getApplicationContext(), this.owner.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        }
        ActivityMultiSelectAlbums.DeleteFilesTask deleteTask = this.owner;
        // Every requested path whose file is gone is removed; a failed deletion keeps its song.
        deleteTask.activity.service.removeDeletedSongs(deleteTask.paths);
        this.owner.activity.returnToMain();
    }
}
