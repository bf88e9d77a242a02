/*
 * Finishes a bulk delete started from the multi-select artists screen: closes the waiting dialog,
 * shows either the failure count or a success toast, tells the service to drop the deleted paths
 * and returns to the main screen.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.FileOperationTask;

/** Handles the completion of file deletion (success or failure). */
class DeleteResultTask extends FileOperationTask
{
	final ActivityMultiSelectArtists.DeleteFilesThread thread;

	DeleteResultTask(ActivityMultiSelectArtists.DeleteFilesThread thread, int deletedCount, int failedCount)
	{
		super(deletedCount, failedCount);
		this.thread = thread;
	}

	@Override
	public void run()
	{
		thread.dialog.cancel();

		if(failedCount != 0)
			Toast.makeText(thread.activity.getApplicationContext(), String.format(Locale.getDefault(), thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount), Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(thread.activity.getApplicationContext(), thread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

		// Passes the full list of path strings the deletion started with.
		thread.activity.playerService.removeDeletedSongs(thread.paths);

		thread.activity.returnToMain();
	}
}
