package renvania.musicplayer;

import android.widget.Toast;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.library.FileOperationTask;

/**
 * Reports the result of a DeleteArtistFilesThread: it closes the waiting dialog, shows a toast and
 * returns to search.
 */
class DeleteResultTask extends FileOperationTask {
    final DeleteArtistFilesThread thread;

    DeleteResultTask(DeleteArtistFilesThread thread, int removable, int failed) {
        super(removable, failed);
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.dialog.cancel();
        if (failedCount != 0)
            Toast.makeText(thread.activity.getApplicationContext(), String.format(java.util.Locale.getDefault(), thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(thread.activity.getApplicationContext(), thread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        // All requested paths are removed from the service's list, including those whose files
        // failed to delete.
        thread.activity.service.removeSongs(thread.paths);
        thread.activity.returnToSearch();
    }
}
