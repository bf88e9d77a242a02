package renvania.musicplayer.library;

/**
 * Posted to the UI thread when TagWriterThread has written the tags, with whether the last file
 * succeeded.
 */
public abstract class TagWriteResultTask implements Runnable {

    protected boolean success;

    public TagWriteResultTask(boolean success) {
        this.success = success;
    }
}
