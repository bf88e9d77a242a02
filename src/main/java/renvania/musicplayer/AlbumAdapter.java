/*
 * Builds the album grid cells and reuses convertView when the grid offers one. Each bind stores a
 * fresh AlbumViewHolder with the album and artist names as the cell's tag. It also colours the
 * selector from the hosting activity's selection.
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
import renvania.musicplayer.model.Album;

/**
 * Album cells of the album grids. The cell's tag holds the album and artist names; the selector
 * is coloured when a multi-select screen has the album selected.
 */
public class AlbumAdapter extends ArrayAdapter<Album> {

    Activity activity;

    public AlbumAdapter(Activity activity, ArrayList<Album> albums) {
        super(activity, R.layout.row_album, albums);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.row_album, parent, false);
        Album album = getItem(position);
        // A new holder on every bind keeps a recycled cell from carrying the names of the album it
        // showed before.
        AlbumViewHolder holder = new AlbumViewHolder();
        holder.albumName = album.getName();
        holder.artistName = album.getArtist();
        cell.setTag(holder);
        // Both branches set a colour, so a recycled cell that was highlighted is reset when its
        // new album is not selected.
        cell.findViewById(R.id.selector).setBackgroundResource(isSelected(holder.albumName, holder.artistName) ? R.color.multiSelectedColor2 : R.color.multiUnselectedColor);
        ((TextView) cell.findViewById(R.id.title)).setText(album.getName());
        ((TextView) cell.findViewById(R.id.subtitle)).setText(album.getArtist());
        return cell;
    }

    /**
     * Matches on the album and artist pair, so two albums with the same name by different artists
     * are told apart. Any other host activity returns false, so the cell gets no highlight.
     */
    boolean isSelected(String albumName, String artistName) {
        if (activity instanceof ActivityMultiSelectAlbums) return ((ActivityMultiSelectAlbums) activity).isSelected(albumName, artistName);
        if (activity instanceof ActivityMultiSelectArtistAlbums) return ((ActivityMultiSelectArtistAlbums) activity).isAlbumSelected(albumName, artistName);
        if (activity instanceof ActivityMultiSelectGenreAlbums) return ((ActivityMultiSelectGenreAlbums) activity).isAlbumSelected(albumName, artistName);
        if (activity instanceof ActivityMultiSelectSearchAlbums) return ((ActivityMultiSelectSearchAlbums) activity).isSelected(albumName, artistName);
        return false;
    }
}
