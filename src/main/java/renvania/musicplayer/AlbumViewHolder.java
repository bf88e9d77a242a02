package renvania.musicplayer;

import renvania.musicplayer.model.SongViewHolder;

/**
 * The row tag under the names the older screens read it by (ActivityAlbums: albumId,
 * ActivityModifyPlaylistSongs: songId). The adapters they share with the other screens tag rows
 * with this, so it is a SongViewHolder too.
 */
public class AlbumViewHolder extends SongViewHolder {
    public String albumId;
    public String songId;
}
