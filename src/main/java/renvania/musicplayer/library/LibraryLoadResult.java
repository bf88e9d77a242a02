package renvania.musicplayer.library;

import java.util.ArrayList;

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;

/**
 * Posted to the UI thread when LibraryLoader has finished, with the lists it read. The caller
 * passes the filtered (visible) songs first and all songs second, then the unshuffled queue last.
 */
public abstract class LibraryLoadResult implements Runnable {

    protected ArrayList<Song> visibleSongs2;
    protected ArrayList<Song> allSongs2;
    protected ArrayList<String> scanFolders2;
    protected ArrayList<Playlist> playlists2;
    protected ArrayList<String> favorites2;
    protected ArrayList<String> shuffledQueue2;
    protected ArrayList<String> queue2;
    protected String queueType2;

    public LibraryLoadResult(ArrayList<Song> visibleSongs, ArrayList<Song> allSongs, ArrayList<String> scanFolders, ArrayList<Playlist> playlists, ArrayList<String> favorites, ArrayList<String> shuffledQueue, ArrayList<String> queue, String queueType) {
        this.visibleSongs2 = visibleSongs;
        this.allSongs2 = allSongs;
        this.scanFolders2 = scanFolders;
        this.playlists2 = playlists;
        this.favorites2 = favorites;
        this.shuffledQueue2 = shuffledQueue;
        this.queue2 = queue;
        this.queueType2 = queueType;
    }
}
