package renvania.musicplayer;

import android.app.Activity;

import java.util.ArrayList;

import renvania.musicplayer.model.Genre;

/**
 * The genre rows of ActivityMultiSelectGenres: the same rows as GenreAdapter.
 */
public class GenreListAdapter extends GenreAdapter {

    public GenreListAdapter(Activity activity, ArrayList<Genre> genres) {
        super(activity, genres);
    }
}
