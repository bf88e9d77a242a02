package renvania.musicplayer;

import android.app.Activity;

import java.util.ArrayList;

import renvania.musicplayer.model.Song;

/**
 * The song rows of the multi-select song screens: the same rows as SongListAdapter.
 */
public class SongListAdapter4 extends SongListAdapter {

    public SongListAdapter4(Activity activity, ArrayList<Song> songs) {
        super(activity, songs);
    }
}
