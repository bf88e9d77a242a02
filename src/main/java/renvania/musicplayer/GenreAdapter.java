/*
 * Builds genre rows and reuses convertView when one is offered. Each bind tags the row with a
 * fresh SongViewHolder holding the genre name and colours the row from ActivityMultiSelectGenres'
 * selection. It also shows the name and song count.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.Genre;
import renvania.musicplayer.model.SongViewHolder;

/**
 * Genre rows. The row's tag holds the genre's name; the row is coloured when the multi-select
 * screen has the genre selected.
 */
public class GenreAdapter extends ArrayAdapter<Genre> {

    Activity activity;

    public GenreAdapter(Activity activity, ArrayList<Genre> genres) {
        super(activity, R.layout.row_genre, genres);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.row_genre, parent, false);
        Genre genre = getItem(position);
        SongViewHolder holder = new SongViewHolder();
        // The name fills both genreName and name, so code reading either field off the tag gets
        // the genre.
        holder.genreName = holder.name = genre.getName();
        row.setTag(holder);
        // Only ActivityMultiSelectGenres can highlight a row. Any other host always gets the
        // unselected colour.
        row.setBackgroundResource(activity instanceof ActivityMultiSelectGenres && ((ActivityMultiSelectGenres) activity).isGenreSelected(holder.name) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
        ((TextView) row.findViewById(R.id.title)).setText(genre.getName());
        int count = genre.getSongCount();
        ((TextView) row.findViewById(R.id.subtitle)).setText(count + " " + activity.getString(count == 1 ? R.string.song : R.string.songs));
        return row;
    }
}
