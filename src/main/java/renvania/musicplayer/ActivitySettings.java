/*
 * Binds to MainService, which holds the short-clip limit and the headphone pause, while the start
 * tab is kept directly in the "my_settings" preferences. showSettings fills the three views. It
 * runs once in onCreate, while the service is still unbound, so only the start tab can show then.
 * It runs again when the service connects and after each change. Values held by the service are
 * changed through its setters followed by requestSavePreferences(1); folder choice is left to
 * ActivityChooseFolders.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.PlaybackListener;

/**
 * The settings the app reads: the tab ActivityMain opens on ("start_screen" in "my_settings"),
 * the service's short-clip limit and headphone pause, and the scan folders.
 */
public class ActivitySettings extends BaseActivity implements PlaybackListener {

    Intent serviceIntent;
    MainService service;
    boolean serviceBound = false;
    SharedPreferences settings;
    int theme = 0;
    /**
     * Theme table as in the other screens: indices 0 and 1 pick these, and -1 picks a user
     * wallpaper file.
     */
    int[] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    /**
     * Index into tabNames; it defaults to 1, the songs tab, when nothing is stored.
     */
    int startScreen = 1;
    String[] tabNames;
    TextView startScreenText, hideShortClipsText;
    CheckBox pauseOnHeadphonesBox;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                MainService.ServiceBinder binder = (MainService.ServiceBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
                service.addPlaybackListener(ActivitySettings.this);
            } catch (Exception ignored) {
            }
            // Called again once bound so the values held by the service appear.
            showSettings();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Same rules as the other screens: theme 0 or 1 picks a wallpaper, -1 a custom file if
     * present, and any other value the first wallpaper.
     */
    public void applyTheme(Activity current) {
        try {
            Window w = current.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(current.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(current.getResources().getColor(R.color.bottomNavColorMax));
            if (theme >= 0 && theme < wallpapers.length) {
                w.setBackgroundDrawableResource(wallpapers[theme]);
            } else if (theme == -1) {
                File bigFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (bigFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(bigFile.getAbsolutePath());
                    w.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            } else {
                w.setBackgroundDrawableResource(wallpapers[0]);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onServiceClosing(boolean stopped) {
        finish();
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void showSettings() {
        try {
            // If the stored index is outside tabNames, the lookup throws and the label keeps its
            // previous text.
            startScreenText.setText(getString(R.string.start_screen) + ": " + tabNames[startScreen]);
        } catch (Exception ignored) {
        }
        try {
            // Before the service binds, these calls throw on the null service and are skipped; the
            // call from onServiceConnected fills them.
            hideShortClipsText.setText(getString(R.string.hide_clips_shorter_than_this_many_seconds, service.getHideShortClips()));
            pauseOnHeadphonesBox.setChecked(service.isPauseOnHeadphones());
        } catch (Exception ignored) {
        }
    }

    /**
     * ActivityMain reads the tab on its next start; the order is that of its pager.
     */
    public void startScreenClicked(View view) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.start_screen));
            // The current tab is preselected. Picking one stores it at once with commit, which
            // writes synchronously, and closes the dialog without an OK button.
            builder.setSingleChoiceItems(tabNames, startScreen, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startScreen = which;
                    settings.edit().putInt("start_screen", which).commit();
                    showSettings();
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * The limit is in seconds; 0 shows every song.
     */
    public void hideShortClipsClicked(View view) {
        try {
            // Accepts digits only. An empty box, or a number too large for an int such as
            // 99999999999, makes parseInt throw, and the old limit is kept.
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(String.valueOf(service.getHideShortClips()));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(input);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        service.setHideShortClips(Integer.parseInt(input.getText().toString().trim()));
                        // The new limit is first set on the service and then saved through it.
                        service.requestSavePreferences(1);
                    } catch (Exception ignored) {
                    }
                    showSettings();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.show();
        } catch (Exception ignored) {
        }
    }

    public void pauseOnHeadphonesClicked(View view) {
        try {
            // A CheckBox has already toggled when its click handler runs, so isChecked gives the
            // new value.
            service.setPauseOnHeadphones(pauseOnHeadphonesBox.isChecked());
            service.requestSavePreferences(1);
        } catch (Exception ignored) {
        }
    }

    public void chooseFoldersClicked(View view) {
        try {
            startActivity(new Intent(this, ActivityChooseFolders.class));
        } catch (Exception ignored) {
        }
    }

    public void loadTheme() {
        try {
            theme = settings.getInt("theme", 0);
            applyTheme(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        startScreenText = findViewById(R.id.start_screen_txt);
        hideShortClipsText = findViewById(R.id.hide_short_clips_txt);
        pauseOnHeadphonesBox = findViewById(R.id.pause_on_headphones);
        // start_screen stores an index into this array, so 4 means albums.
        tabNames = new String[]{getString(R.string.playlists), getString(R.string.songs), getString(R.string.artists),
                getString(R.string.folders), getString(R.string.albums), getString(R.string.genres)};
        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme = settings.getInt("theme", 0);
            startScreen = settings.getInt("start_screen", 1);
        } catch (Exception ignored) {
        }
        // The service isn't bound yet, so this first pass fills only the start tab label.
        showSettings();
    }

    @Override
    public void onResume() {
        try {
            // Binds on each resume while unbound; loadTheme then applies the theme, which may have
            // changed elsewhere.
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }
        loadTheme();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                service.removePlaybackListener(this);
            }
            // Runs even if the bind never succeeded; the exception that unbinding then throws is
            // absorbed by the catch.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
