package renvania.musicplayer.model;

/**
 * A chosen scan folder: its tree URI and the name shown for it.
 */
public class FolderItem {

    String uri;
    String name;
    boolean selected;

    public FolderItem(String uri, String name, boolean selected) {
        this.uri = uri;
        this.name = name;
        this.selected = selected;
    }

    public String getUri() { return uri; }
    public String getName() { return name; }
}
