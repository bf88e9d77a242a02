package renvania.musicplayer.model;

/**
 * Told when the service is closing (from the notification's close action), so screens can finish.
 */
public interface PlaybackListener {
    void onServiceClosing(boolean closing);
}
