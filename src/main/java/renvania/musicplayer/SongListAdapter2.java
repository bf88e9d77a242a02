package renvania.musicplayer;

import android.app.Activity;

import java.util.ArrayList;

import renvania.musicplayer.model.Song;

/**
 * The song rows of ActivityMultiSelectAlbumSongs: the same rows as SongListAdapter.
 */
public class SongListAdapter2 extends SongListAdapter {

    public SongListAdapter2(Activity activity, ArrayList<Song> songs) {
        super(activity, songs);
    }
}
