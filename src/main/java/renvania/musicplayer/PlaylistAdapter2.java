package renvania.musicplayer;

import android.app.Activity;

import java.util.ArrayList;

import renvania.musicplayer.model.Playlist;

/**
 * The playlist rows of ActivityMultiSelectPlaylists: the same rows as PlaylistAdapter.
 */
public class PlaylistAdapter2 extends PlaylistAdapter {

    public PlaylistAdapter2(Activity activity, ArrayList<Playlist> playlists) {
        super(activity, playlists);
    }
}
