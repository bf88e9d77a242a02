/*
 * A folder's songs, in a list that starts empty, plus the folder's path. The path is readable
 * through either getter.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class FolderGroup extends SongGroup {

    String path;

    public FolderGroup(String name, String path) {
        super(name, new ArrayList<>());
        this.path = path;
    }

    public String getPath() { return path; }
    public String path() { return path; }
}
