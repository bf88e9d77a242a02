package renvania.musicplayer.model;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Songs gathered under one name: the common part of an artist, genre or folder.
 */
public class SongGroup {

    String name;
    ArrayList<Song> songs;

    SongGroup(String name, ArrayList<Song> songs) {
        this.name = name;
        this.songs = songs;
    }

    public void addSong(Song song) { songs.add(song); }
    public String getName() { return name; }
    public String name() { return name; }
    public int getSongCount() { return songs.size(); }
    public int songCount() { return songs.size(); }

    /** The number of different albums among the songs. */
    public int getAlbumCount() {
        HashSet<String> albums = new HashSet<>();
        for (Song song : songs)
            albums.add(song.getAlbum());
        return albums.size();
    }

    public int albumCount() { return getAlbumCount(); }
}
