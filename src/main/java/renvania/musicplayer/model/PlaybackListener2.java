package renvania.musicplayer.model;

/**
 * Told when the library (songs, playlists, favourites, queue) has changed.
 */
public interface PlaybackListener2 {
    void onLibraryChanged(boolean changed);
}
