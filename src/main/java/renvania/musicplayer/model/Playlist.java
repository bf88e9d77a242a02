/*
 * Holds a playlist's name, its file path and a song list that it edits in place. The list is the
 * one passed to the constructor, not a copy.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

/**
 * A named list of songs, kept in its own file (path) under the playlists folder.
 */
public class Playlist {

    String name;
    String path;
    ArrayList<Song> songs;

    public Playlist(String name, String path, ArrayList<Song> songs) {
        this.name = name;
        this.path = path;
        this.songs = songs;
    }

    public String getName() { return name; }
    public String name() { return name; }
    public String getPath() { return path; }
    public ArrayList<Song> getSongs() { return songs; }
    public void addSong(Song song) { songs.add(song); }
    /**
     * List.remove(Object) drops only the first matching entry. Song does not override equals, so
     * only that same Song object is removed.
     */
    public void removeSong(Song song) { songs.remove(song); }

    /**
     * Matches by path string, so a different Song object for the same file still counts.
     */
    public boolean containsPath(String path) {
        for (Song song : songs)
            if (song.getPath().equals(path))
                return true;
        return false;
    }

    public void moveSong(int from, int to) {
        // The song is removed first and then inserted at the index in the shortened list. For
        // example, moving from 0 to 2 in [A,B,C] gives [B,C] and then [B,C,A].
        songs.add(to, songs.remove(from));
    }

    public void rename(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
