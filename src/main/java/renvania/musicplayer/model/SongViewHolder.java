package renvania.musicplayer.model;

/**
 * The tag of a list row: what the row stands for, under the name each screen reads it by.
 */
public class SongViewHolder {
    public String path;
    public String songPath;
    public String uri;
    public String artistName;
    public String artist;
    public String albumName;
    public String name;
    public String folderPath;
    public String genreName;
    public String playlistName;
    public String folderUri;
}
