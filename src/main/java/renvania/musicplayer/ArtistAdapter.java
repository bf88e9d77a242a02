/*
 * Builds artist rows and reuses convertView when one is offered. Each bind sets a fresh
 * SongViewHolder as the tag, sets the background from the multi-select host's selection, and
 * writes a song-count subtitle.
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
import renvania.musicplayer.model.ArtistGroup;
import renvania.musicplayer.model.SongViewHolder;

/**
 * Artist rows. The row's tag holds the artist's name; the row is coloured when a multi-select
 * screen has the artist selected.
 */
public class ArtistAdapter extends ArrayAdapter<ArtistGroup> {

    Activity activity;

    public ArtistAdapter(Activity activity, ArrayList<ArtistGroup> artists) {
        super(activity, R.layout.row_artist, artists);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.row_artist, parent, false);
        ArtistGroup artist = getItem(position);
        SongViewHolder holder = new SongViewHolder();
        // The same name fills artistName, artist and name, so code reading any of those fields off
        // the tag gets the artist.
        holder.artistName = holder.artist = holder.name = artist.getName();
        row.setTag(holder);
        row.setBackgroundResource(isSelected(holder.name) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
        ((TextView) row.findViewById(R.id.title)).setText(artist.getName());
        int count = artist.getSongCount();
        ((TextView) row.findViewById(R.id.subtitle)).setText(count + " " + activity.getString(count == 1 ? R.string.song : R.string.songs));
        return row;
    }

    /**
     * Two multi-select screens answer by name. Any other host returns false, so rows there are
     * always unselected.
     */
    boolean isSelected(String name) {
        if (activity instanceof ActivityMultiSelectArtists) return ((ActivityMultiSelectArtists) activity).isArtistSelected(name);
        if (activity instanceof ActivityMultiSelectSearchArtists) return ((ActivityMultiSelectSearchArtists) activity).isSelected(name);
        return false;
    }
}
