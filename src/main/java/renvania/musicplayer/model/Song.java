/*
 * Holds one song's tag and file data. It is written as a serialized object into the songs file by
 * LibraryRefreshTask.saveSongs. Many getters are aliases that return the same few fields under
 * other names. Setters let tag edits change the title, artist, album, genre, track and year in
 * place.
 */
package renvania.musicplayer.model;

import java.io.Serializable;

/**
 * One audio file of the library, as SongScanner reads it and the songs file keeps it.
 */
public class Song implements Serializable {

    /**
     * Fixed so that songs files written earlier still read back after compatible changes to this
     * class. Changing it makes ObjectInputStream reject those files with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    String title;
    String artist;
    String album;
    /**
     * Milliseconds: SongListAdapter divides this by 1000 and shows the result as m:ss.
     */
    long duration;
    /**
     * Playlists save this path for each song, and Playlist.containsPath matches on it.
     */
    String path;
    /**
     * Returned both by getDate and by the added-date aliases.
     */
    long date;
    int trackNumber;
    String genre;
    int year;
    /**
     * Returned by getFolder, getFolderPath and folderPath, while folderName is held separately.
     */
    String folder;
    String folderName;

    public Song(String title, String artist, String album, long duration, String path, long date,
                int trackNumber, String genre, int year, String folder, String folderName) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.path = path;
        this.date = date;
        this.trackNumber = trackNumber;
        this.genre = genre;
        this.year = year;
        this.folder = folder;
        this.folderName = folderName;
    }

    public String getTitle() { return title; }
    public String getArtist() { return artist; }
    public String getAlbum() { return album; }
    public long getDuration() { return duration; }
    public String getPath() { return path; }
    public long getDate() { return date; }
    public int getTrackNumber() { return trackNumber; }
    public String getGenre() { return genre; }
    public String getFolder() { return folder; }
    public String getFolderName() { return folderName; }

    // the same values under the names some screens read them by
    public long getDateAdded() { return date; }
    public String getFolderPath() { return folder; }
    /**
     * getUri, getAlbumId and getAlbumArt all return the path, not separate values.
     */
    public String getUri() { return path; }
    public String getAlbumId() { return path; }
    public String getAlbumArt() { return path; }
    public String title() { return title; }
    public String artist() { return artist; }
    public String album() { return album; }
    public String path() { return path; }
    public String genre() { return genre; }
    public String folderName() { return folderName; }
    public String folderPath() { return folder; }
    public long duration() { return duration; }
    public long dateAdded() { return date; }

    /**
     * Only the tag fields have setters; path, duration, date and the folder fields stay as
     * constructed.
     */
    public void setTitle(String title) { this.title = title; }
    public void setArtist(String artist) { this.artist = artist; }
    public void setAlbum(String album) { this.album = album; }
    public void setGenre(String genre) { this.genre = genre; }
    public void setTrackNumber(int trackNumber) { this.trackNumber = trackNumber; }
    public void setYear(int year) { this.year = year; }
}
