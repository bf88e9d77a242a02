package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.FileOperationTask;

/**
 * Runs when a genre deletion finishes: it closes the loading dialog, reports the outcome and
 * returns to the main screen.
 */
class DeleteFinishedTask extends FileOperationTask {
    final DeleteGenresThread thread;

    DeleteFinishedTask(DeleteGenresThread deleteGenresThread, int firstCount, int secondCount) {
        super(firstCount, secondCount);
        this.thread = deleteGenresThread;
    }

    @Override // renvania.musicplayer.library.FileOperationTask
    public void run() {
        this.thread.dialog.cancel();
        Context applicationContext;
        String string;
        if (this.failedCount != 0) {
            applicationContext = this.thread.activity.getApplicationContext();
            string = String.format(Locale.getDefault(), this.thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), Integer.valueOf(this.failedCount));
        } else {
            applicationContext = this.thread.activity.getApplicationContext();
            string = this.thread.activity.getString(R.string.deleted_successfully);
        }
        // Toast duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(applicationContext, string, 0).show();
        // removeSongs receives the full path list in both branches, whatever the failedCount.
        this.thread.activity.musicService.removeSongs(this.thread.paths);
        this.thread.activity.returnToMain();
    }
}
