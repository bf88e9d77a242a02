package renvania.musicplayer;

import android.app.Activity;

import java.util.ArrayList;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.Song;

/**
 * Rows of a playlist (ActivityPlaylistSongs, ActivityFavoriteSongs): song rows that can be
 * dragged (img1) and removed (remove), with a menu button.
 */
public class PlaylistSongsAdapter extends SongListAdapter {

    public PlaylistSongsAdapter(Activity activity, ArrayList<Song> songs) {
        super(activity, songs, R.layout.row_playlist_song);
    }
}
