package renvania.musicplayer.library;

/**
 * Posted to the UI thread when a single-file operation has finished, with whether it succeeded.
 */
public abstract class AsyncFileTask implements Runnable {

    protected boolean succeeded;

    public AsyncFileTask(boolean succeeded) {
        this.succeeded = succeeded;
    }
}
