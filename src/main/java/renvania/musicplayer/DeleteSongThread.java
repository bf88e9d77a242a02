/*
 * Deletes one song file for a song list screen. The constructor wraps the single Uri in a list for
 * PerformFileDeleteAsyncTask, picks up the bound MainService from the calling activity, and keeps
 * the waiting dialog and song path. getCompleteTask reports success only when exactly one file was
 * deleted. CompletionTask, when run, closes the dialog, shows a toast and removes the path from
 * the service library.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.library.AsyncFileTask;

class DeleteSongThread extends PerformFileDeleteAsyncTask {
    class CompletionTask extends AsyncFileTask {

        CompletionTask(boolean succeeded) {
            super(succeeded);
        }

        @Override
        public void run() {
            progressDialog.cancel();
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            service.removeSongFromLibrary(songPath);
        }
    }

    public DeleteSongThread(BaseActivity activity, final Context context, final Uri uri1, final Uri uri2, final String filePath, final Handler handler, androidx.appcompat.app.AlertDialog dialog, final String songPath) {
        super(context, new java.util.ArrayList<>(java.util.Collections.singletonList(uri1)), activity, filePath, handler);

        this.activity = activity;
        // Any activity other than ActivityFavoriteSongs is cast to ActivityFolderSongs, so a
        // caller of another type throws ClassCastException here.
        this.service = (activity instanceof ActivityFavoriteSongs) ? ((ActivityFavoriteSongs) activity).service : ((ActivityFolderSongs) activity).service;

        this.songPath = songPath;

        this.progressDialog = dialog;
    }

    @Override
    public DeleteFinishedTask getCompleteTask(int deletedCount, int failedCount) {
        return new DeleteFinishedTask(this, deletedCount == 1);
    }

    BaseActivity activity;
    MainService service;
    androidx.appcompat.app.AlertDialog progressDialog;
    String songPath;
}
