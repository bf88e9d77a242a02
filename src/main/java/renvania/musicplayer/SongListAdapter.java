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
        if (activity instanceof ActivityAddToPlaylist) return ((ActivityAddToPlaylist) activity).isSelected(path);
        if (activity instanceof ActivityMultiSelect) return ((ActivityMultiSelect) activity).isSelected(path);
        if (activity instanceof ActivityMultiSelectAlbumSongs) return ((ActivityMultiSelectAlbumSongs) activity).isSelected(path);
        if (activity instanceof ActivityMultiSelectArtistSongs) return ((ActivityMultiSelectArtistSongs) activity).isSelected(path);
        if (activity instanceof ActivityMultiSelectFavoriteSongs) return ((ActivityMultiSelectFavoriteSongs) activity).isSelected(path);
        if (activity instanceof ActivityMultiSelectFolderSongs) return ((ActivityMultiSelectFolderSongs) activity).isSelected(path);
        if (activity instanceof ActivityMultiSelectGenreSongs) return ((ActivityMultiSelectGenreSongs) activity).isSelected(path);
        if (activity instanceof ActivityMultiSelectPlayingQueue) return ((ActivityMultiSelectPlayingQueue) activity).isSelected(path);
        if (activity instanceof ActivityMultiSelectPlayingQueue2) return ((ActivityMultiSelectPlayingQueue2) activity).isSelected(path);
        if (activity instanceof ActivityMultiSelectPlaylistSongs) return ((ActivityMultiSelectPlaylistSongs) activity).isSelected(path);
        if (activity instanceof ActivityMultiSelectSearchSongs) return ((ActivityMultiSelectSearchSongs) activity).isSelected(path);
        return false;
    }

    boolean isCurrentSong(String path) {
        if (activity instanceof ActivityMain) return ((ActivityMain) activity).isCurrentSong(path);
        if (activity instanceof ActivitySearch) return ((ActivitySearch) activity).isCurrentSong(path);
        if (activity instanceof ActivityAddToPlaylist) return ((ActivityAddToPlaylist) activity).isCurrentSong(path);
        if (activity instanceof ActivityAlbumSongs) return ((ActivityAlbumSongs) activity).isCurrentSong(path);
        if (activity instanceof ActivityArtistSongs) return ((ActivityArtistSongs) activity).isCurrentSong(path);
        if (activity instanceof ActivityFavoriteSongs) return ((ActivityFavoriteSongs) activity).isCurrentSong(path);
        if (activity instanceof ActivityFolderSongs) return ((ActivityFolderSongs) activity).isCurrentSong(path);
        if (activity instanceof ActivityGenreSongs) return ((ActivityGenreSongs) activity).isCurrentSong(path);
        if (activity instanceof ActivityPlaylistSongs) return ((ActivityPlaylistSongs) activity).isCurrentSong(path);
        if (activity instanceof ActivityModifyPlaylistSongs) return ((ActivityModifyPlaylistSongs) activity).isCurrentSong(path);
        if (activity instanceof ActivityPlayingQueue) return ((ActivityPlayingQueue) activity).isCurrentSong(path);
        if (activity instanceof ActivityPlayingQueue2) return ((ActivityPlayingQueue2) activity).isCurrentSong(path);
        if (activity instanceof ActivityMultiSelect) return ((ActivityMultiSelect) activity).isCurrentSong(path);
        if (activity instanceof ActivityMultiSelectAlbumSongs) return ((ActivityMultiSelectAlbumSongs) activity).isCurrentSong(path);
        if (activity instanceof ActivityMultiSelectArtistSongs) return ((ActivityMultiSelectArtistSongs) activity).isCurrentSong(path);
        if (activity instanceof ActivityMultiSelectFavoriteSongs) return ((ActivityMultiSelectFavoriteSongs) activity).isCurrentSong(path);
        if (activity instanceof ActivityMultiSelectFolderSongs) return ((ActivityMultiSelectFolderSongs) activity).isCurrentSong(path);
        if (activity instanceof ActivityMultiSelectGenreSongs) return ((ActivityMultiSelectGenreSongs) activity).isCurrentSong(path);
        if (activity instanceof ActivityMultiSelectPlayingQueue) return ((ActivityMultiSelectPlayingQueue) activity).isCurrentSong(path);
        if (activity instanceof ActivityMultiSelectPlayingQueue2) return ((ActivityMultiSelectPlayingQueue2) activity).isCurrentSong(path);
        if (activity instanceof ActivityMultiSelectPlaylistSongs) return ((ActivityMultiSelectPlaylistSongs) activity).isCurrentSong(path);
        if (activity instanceof ActivityMultiSelectSearchSongs) return ((ActivityMultiSelectSearchSongs) activity).isCurrentSong(path);
        return false;
    }
}
