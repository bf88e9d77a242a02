package renvania.musicplayer;

import android.app.Activity;

import java.util.ArrayList;

import renvania.musicplayer.model.Song;

/**
 * The song rows of ActivityMain, ActivitySearch, ActivityArtistSongs, ActivityFolderSongs and
 * ActivityGenreSongs: the same rows as SongListAdapter.
 */
public class SongListAdapter3 extends SongListAdapter {

    public SongListAdapter3(Activity activity, ArrayList<Song> songs) {
        super(activity, songs);
    }
}
