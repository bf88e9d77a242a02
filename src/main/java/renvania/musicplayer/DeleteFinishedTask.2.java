package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.FileOperationTask;

/**
 * Final step of a song deletion: closes the waiting dialog, reports the result, removes the paths
 * from the service and leaves the multi-select screen.
 */
class DeleteFinishedTask extends FileOperationTask {

    final DeleteSongsTask owner;

    DeleteFinishedTask(DeleteSongsTask owner, int total, int errorCount) {
        super(total, errorCount);
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dialog.cancel();

        // errorCount is counted by the base task. Any nonzero count shows the permission-denied
        // message with that number; zero shows the success message.
        String message = "";

        if (errorCount != 0) {
            message = String.format(Locale.getDefault(),
                    owner.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),
                    errorCount);
        } else {
            message = owner.activity.getString(R.string.deleted_successfully);
        }

        Toast.makeText(owner.activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();

        // Every selected path is passed on, whatever errorCount is.
        owner.activity.playbackService.removeSongs(owner.selectedPaths);

        owner.activity.returnToMain();
    }
}
