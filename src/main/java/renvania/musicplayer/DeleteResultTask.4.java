package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.FileOperationTask;

/**
 * Final step of a delete: closes the waiting dialog, reports the outcome, drops the paths and
 * returns to the genre list.
 */
class DeleteResultTask extends FileOperationTask {

    final DeleteSongsThread thread;

    DeleteResultTask(DeleteSongsThread thread, int deletedCount, int failedCount) {
        super(deletedCount, failedCount);
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.dialog.cancel();

        Context context = thread.activity.getApplicationContext();
        String string;
        // Any failure reports the failed count; success is reported only when failedCount is zero.
        if (failedCount != 0) {
            string = String.format(Locale.getDefault(), this.thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), this.failedCount);
        } else {
            string = this.thread.activity.getString(R.string.deleted_successfully);
        }
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
        this.thread.activity.service.removeSongs(this.thread.songPaths);
        this.thread.activity.returnToGenreSongs();
    }
}
