package renvania.musicplayer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.Song;

/**
 * Song rows, shared by every screen that lists songs. The row and its inner selector both carry
 * the tag, so a button may climb one or two levels to reach it; the tag holds the song's path
 * under each name the screens read it by. The selector is coloured when the screen has the song
 * selected, the title when the song is the current one.
 */
public class SongListAdapter extends ArrayAdapter<Song> {

    Activity activity;
    int layout;

    public SongListAdapter(Activity activity, ArrayList<Song> songs) {
        this(activity, songs, R.layout.row_song);
    }

    SongListAdapter(Activity activity, ArrayList<Song> songs, int layout) {
        super(activity, layout, songs);
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(layout, parent, false);
        Song song = getItem(position);
        AlbumViewHolder holder = new AlbumViewHolder();
        holder.path = holder.songPath = holder.uri = holder.songId = song.getPath();
        row.setTag(holder);
        View selector = row.findViewById(R.id.selector);
        selector.setTag(holder);
        selector.setBackgroundResource(isSelected(holder.path) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
        TextView title = row.findViewById(R.id.title);
        title.setText(song.getTitle());
        title.setTextColor(activity.getResources().getColor(isCurrentSong(holder.path) ? R.color.currentSongText : R.color.rowText));
        long seconds = song.getDuration() / 1000;
        ((TextView) row.findViewById(R.id.subtitle)).setText(song.getArtist() + "  \u2022  " + String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60));
        return row;
    }

    boolean isSelected(String path) {
        return ((BaseActivity) activity).isSelected(path);
    }

    boolean isCurrentSong(String path) {
        return ((BaseActivity) activity).isCurrentSong(path);
    }
}
