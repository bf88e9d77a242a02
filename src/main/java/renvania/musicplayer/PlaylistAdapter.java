/*
 * Builds playlist rows and reuses convertView when one is offered. Each bind tags the row with a
 * fresh SongViewHolder holding the playlist name. It colours the row's selector from
 * ActivityMultiSelectPlaylists' selection and shows the name and song count.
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
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.SongViewHolder;

/**
 * Playlist rows. The row's tag holds the playlist's name; the selector is coloured when the
 * multi-select screen has the playlist selected.
 */
public class PlaylistAdapter extends ArrayAdapter<Playlist> {

    Activity activity;

    public PlaylistAdapter(Activity activity, ArrayList<Playlist> playlists) {
        super(activity, R.layout.row_playlist, playlists);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.row_playlist, parent, false);
        Playlist playlist = getItem(position);
        SongViewHolder holder = new SongViewHolder();
        // The name fills both playlistName and name, so code reading either field off the tag gets
        // the playlist.
        holder.playlistName = holder.name = playlist.getName();
        row.setTag(holder);
        // The selector child is coloured rather than the row. Only ActivityMultiSelectPlaylists
        // can highlight it, and any other host gets the unselected colour.
        row.findViewById(R.id.selector).setBackgroundResource(activity instanceof ActivityMultiSelectPlaylists && ((ActivityMultiSelectPlaylists) activity).isPlaylistSelected(holder.name) ? R.color.multiSelectedColor2 : R.color.multiUnselectedColor);
        ((TextView) row.findViewById(R.id.title)).setText(playlist.getName());
        // The count is the size of the playlist's song list, so an empty playlist shows 0 with the
        // plural string.
        int count = playlist.getSongs().size();
        ((TextView) row.findViewById(R.id.subtitle)).setText(count + " " + activity.getString(count == 1 ? R.string.song : R.string.songs));
        return row;
    }
}
