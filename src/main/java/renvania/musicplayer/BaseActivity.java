package renvania.musicplayer;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's screens; each screen binds the service and applies its theme itself.
 */
public class BaseActivity extends AppCompatActivity {

    /** Whether the screen has this song selected; the screens that select songs answer it. */
    public boolean isSelected(String path) {
        return false;
    }

    /** Whether this song is the one playing; the screens that mark it answer it. */
    public boolean isCurrentSong(String path) {
        return false;
    }
}
