package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.library.FileOperationTask;

// Reports the delete result, drops the removed songs from the service and closes the selection screen
class DeleteCompletionTask extends FileOperationTask {
    final DeleteSelectedSongsThread thread;

    DeleteCompletionTask(DeleteSelectedSongsThread thread, int i, int j) {
        super(i, j);
        this.thread = thread;
    }

    @Override
    public void run() {
        // The waiting dialog closes first, and failedCount picks the toast. The service then drops
        // every path given to the thread, whether or not each file was deleted, and the screen
        // returns to the folder list.
        thread.dialog.cancel();
        Context context;
        String s;
        if (this.failedCount != 0) {
            context = thread.activity.getApplicationContext();
            s = String.format(Locale.getDefault(),
                    thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),
                    Integer.valueOf(this.failedCount));
        } else {
            context = thread.activity.getApplicationContext();
            s = thread.activity.getString(R.string.deleted_successfully);
        }
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
        thread.activity.mainService.removeSongs(thread.paths);
        thread.activity.returnToFolderSongs();
    }
}
