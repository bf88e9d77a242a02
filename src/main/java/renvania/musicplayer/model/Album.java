package renvania.musicplayer.model;

import java.util.ArrayList;

/**
 * The songs of one album; path is a song's path, from which the album art is read.
 */
public class Album {

    String name;
    String artist;
    String path;
    ArrayList<Song> songs = new ArrayList<>();

    public Album(String name, String artist, String path) {
        this.name = name;
        this.artist = artist;
        this.path = path;
    }

    public String getName() { return name; }
    public String getAlbumName() { return name; }
    public String getArtist() { return artist; }
    public String getArtistName() { return artist; }
    public void addSong(Song song) { songs.add(song); }
    public Song getSong(int index) { return songs.get(index); }
    public int getSongCount() { return songs.size(); }
}
