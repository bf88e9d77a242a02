package renvania.musicplayer;

import android.app.Activity;

import java.util.ArrayList;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.Song;

/**
 * Queue rows. The queue screens drag and remove them (img1, remove) and take taps through the
 * list; the multi-select queue screens get plain rows whose tap goes to songClicked.
 */
public class QueueAdapter extends SongListAdapter {

    public QueueAdapter(Activity activity, ArrayList<Song> songs) {
        super(activity, songs, activity instanceof ActivityPlayingQueue || activity instanceof ActivityPlayingQueue2 ? R.layout.row_queue : R.layout.row_queue_select);
    }
}
