package renvania.musicplayer.library;

import android.content.Context;

import java.util.ArrayList;

import renvania.musicplayer.model.Song;

/**
 * Writes the edited tags into the files of tagSongs; the caller's run() does the writing. A null
 * tag is left untouched.
 */
public abstract class TagWriterThread extends Thread {

    protected Context context;
    protected String tagTitle;
    protected String tagAlbum;
    protected String tagArtist;
    protected String tagGenre;
    protected ArrayList<Song> tagSongs;

    public TagWriterThread(Context context, String tagTitle, String tagAlbum, String tagArtist, String tagGenre, ArrayList<Song> tagSongs) {
        this.context = context;
        this.tagTitle = tagTitle;
        this.tagAlbum = tagAlbum;
        this.tagArtist = tagArtist;
        this.tagGenre = tagGenre;
        this.tagSongs = tagSongs;
    }
}
