/*
 * A genre's songs, held in the list the caller passes, so addSong adds to that same list.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class Genre extends SongGroup {

    public Genre(String name, ArrayList<Song> songs) {
        super(name, songs);
    }
}
