package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.FileOperationTask;

/**
 * Completion step of a playlist multi-select delete. It closes the waiting dialog and reports
 * failedCount, the number of files that could not be deleted.
 */
class DeleteResultTask extends FileOperationTask {
    final MultiSelectPlaylistSongsDeleteThread deleteThread;

    DeleteResultTask(MultiSelectPlaylistSongsDeleteThread deleteThread, int numberOfFiles, int numberOfFolders) {
        super(numberOfFiles, numberOfFolders);
        this.deleteThread = deleteThread;
    }

    @Override
    public void run() {
        deleteThread.dialog.cancel();
        Toast.makeText(deleteThread.activity.getApplicationContext(), failedCount != 0 ? String.format(Locale.getDefault(), deleteThread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount) : deleteThread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        // The library is updated with every requested path, including any whose deletion failed.
        deleteThread.activity.service.removeSongs(deleteThread.paths);
        deleteThread.activity.returnToPlaylist();
    }
}
