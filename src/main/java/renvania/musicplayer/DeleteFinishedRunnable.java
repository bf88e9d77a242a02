/*
 * Runs after an album deletion finishes: it closes the waiting dialog, shows either the number of
 * failures or a success message, tells the service to drop the deleted paths and returns to the
 * search screen.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.library.FileOperationTask;

    class DeleteFinishedRunnable extends FileOperationTask {
        final ActivityMultiSelectSearchAlbums.DeleteFilesThread thread;

        DeleteFinishedRunnable(ActivityMultiSelectSearchAlbums.DeleteFilesThread thread, int deletedCount, int failedCount) {
            super(deletedCount, failedCount);
            this.thread = thread;
        }

        @Override
        public void run() {
            thread.dialog.cancel();
            if (failedCount != 0) {
                Toast.makeText(thread.activity.getApplicationContext(), String.format(Locale.getDefault(), thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(thread.activity.getApplicationContext(), thread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
            // This runs even when some deletions failed, and it works from the original path
            // strings.
            thread.activity.service.removeDeletedSongs(thread.paths);
            thread.activity.returnToSearch();
        }
    }
