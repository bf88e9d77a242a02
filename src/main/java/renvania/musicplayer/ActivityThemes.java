/*
 * Lets the user choose a window background and applies it to this screen. The choice is stored as
 * the int "theme" in "my_settings". chooseTheme writes it, loadTheme reads it into the theme
 * field, and applyTheme turns that field into a drawable. A picked image is first copied into the
 * app's files directory and only then chosen as -1. onResume also starts and binds MainService and
 * registers this screen as a playback listener, so the screen finishes when the service reports it
 * is closing.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.PlaybackListener;

/**
 * Picks the window background that every screen reads as "theme" from "my_settings": 0 and 1 are
 * the built-in ones, -1 an image of the user's, kept as app/custom_wallpaper_org.png.
 */
public class ActivityThemes extends BaseActivity implements PlaybackListener {

    Intent serviceIntent;
    MainService service;
    /**
     * Set only after the binder cast succeeds, so a failed connection leaves it false and the next
     * onResume starts and binds the service again.
     */
    boolean serviceBound = false;
    SharedPreferences settings;
    /**
     * Cached copy of the stored choice. applyTheme reads only this field, so loadTheme must
     * refresh it before applying.
     */
    int theme = 0;
    /**
     * Indexed directly by theme: 0 gives z_bk_1 and 1 gives z_bk_2.
     */
    int[] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                MainService.ServiceBinder binder = (MainService.ServiceBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
                service.addPlaybackListener(ActivityThemes.this);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Resolves theme in three cases. An index inside wallpapers uses that resource, -1 decodes the
     * saved image, and any other value, for example 2 or -5, falls back to wallpapers[0]. The
     * image path comes from this activity's files directory, whichever activity is passed in.
     */
    public void applyTheme(Activity current) {
        try {
            Window w = current.getWindow();
            // The window must draw the system bar backgrounds for the two bar colours below to
            // show.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(current.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(current.getResources().getColor(R.color.bottomNavColorMax));
            if (theme >= 0 && theme < wallpapers.length) {
                w.setBackgroundDrawableResource(wallpapers[theme]);
            } else if (theme == -1) {
                File bigFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                // With no saved image, the window keeps the background it already had.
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

    public void theme1Clicked(View view) {
        chooseTheme(0);
    }

    public void theme2Clicked(View view) {
        chooseTheme(1);
    }

    public void customThemeClicked(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 1244);
        } catch (Exception ignored) {
        }
    }

    /**
     * The chosen image is copied as it is; the screens decode it when they apply the theme.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data leaves the stored theme untouched.
        if (requestCode == 1244 && resultCode == RESULT_OK && data != null) {
            try {
                File appDir = new File(getFilesDir().getPath() + "/app/");
                // Creates the app folder on the first pick so the output stream can be opened; a
                // folder that already exists does no harm.
                appDir.mkdirs();
                ActivityEditTags.copyStream(getContentResolver().openInputStream(data.getData()),
                        new FileOutputStream(new File(appDir, "custom_wallpaper_org.png")));
                // Reached only if the copy did not throw, so a failed copy never switches the
                // theme to -1.
                chooseTheme(-1);
            } catch (Exception ignored) {
            }
        }
    }

    public void chooseTheme(int index) {
        try {
            // If settings is null because onCreate failed, this write fails silently. loadTheme
            // then throws at getInt as well, so nothing is applied.
            settings.edit().putInt("theme", index).commit();
        } catch (Exception ignored) {
        }
        loadTheme();
    }

    public void loadTheme() {
        try {
            // A screen that has never stored a choice gets 0, the first built-in wallpaper.
            theme = settings.getInt("theme", 0);
            applyTheme(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme = settings.getInt("theme", 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                // Starting the service as well as binding it keeps it running after this screen
                // unbinds.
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
                // The listener is removed before unbinding so the service stops calling back into
                // a destroyed screen.
                service.removePlaybackListener(this);
            }
            // Runs even when the service was never bound; the exception unbindService throws in
            // that case is swallowed.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
