/*
 * An artist's songs, held in a list that starts empty and that addSong fills.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class ArtistGroup extends SongGroup {

    public ArtistGroup(String name) {
        super(name, new ArrayList<>());
    }
}
