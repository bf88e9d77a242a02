package renvania.musicplayer;

import android.app.Activity;

import java.util.ArrayList;

import renvania.musicplayer.model.ArtistGroup;

/**
 * The artist rows of the multi-select artist screens: the same rows as ArtistAdapter.
 */
public class ArtistListAdapter extends ArtistAdapter {

    public ArtistListAdapter(Activity activity, ArrayList<ArtistGroup> artists) {
        super(activity, artists);
    }
}
