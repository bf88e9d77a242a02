package renvania.musicplayer;

import android.app.Activity;

import java.util.ArrayList;

import renvania.musicplayer.model.Album;

/**
 * The album cells of the multi-select album screens: the same cells as AlbumAdapter.
 */
public class AlbumGridAdapter extends AlbumAdapter {

    public AlbumGridAdapter(Activity activity, ArrayList<Album> albums) {
        super(activity, albums);
    }
}
