package renvania.musicplayer.model;

/**
 * The tags of one song as the user edits them; trackNumber and year hold numbers as text.
 */
public class SongTags {
    public String title;
    public String album;
    public String artist;
    public String trackNumber;
    public String year;
    public String genre;
}
