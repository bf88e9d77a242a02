package renvania.musicplayer;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's screens; each screen binds the service and applies its theme itself.
 */
public class BaseActivity extends AppCompatActivity {
}
