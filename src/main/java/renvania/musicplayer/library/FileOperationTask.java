package renvania.musicplayer.library;

/**
 * Posted to the UI thread when a delete thread has finished: the counts of deleted and failed files.
 */
public abstract class FileOperationTask implements Runnable {

    protected int doneCount;
    protected int failedCount;

    public FileOperationTask(int doneCount, int failedCount) {
        this.doneCount = doneCount;
        this.failedCount = failedCount;
    }
}
