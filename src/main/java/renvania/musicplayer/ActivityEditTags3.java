/*
 * Binds to MainService and, once connected, copies the service's selected songs and previews the
 * first one's cover; the user then picks an image through the system content chooser. Saving runs
 * on a worker thread behind a wait dialog. The image is copied to app/tmp_cover and then again as
 * the album's art file. It is then set as the only artwork in each song's tag, using the same
 * temp-copy and write-back steps as ActivityEditTags. Half a second after the worker ends, the
 * main thread closes the dialog, reports the result, asks the service to refresh its listeners and
 * closes. coverSongs and imageUri carry the state from choosing to saving.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import music.audio.musicplayer.pro.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.Song;

/**
 * Changes the cover of the songs selected in MainService (edit_type "change_cover"): the chosen
 * image goes into their tags and becomes the album's cached art, app/album_arts/<album>.
 */
public class ActivityEditTags3 extends BaseMusicActivity implements PlaybackListener {

    Intent serviceIntent;
    MainService service;
    boolean serviceBound = false;
    SharedPreferences settings;
    int theme = 0;
    /**
     * Same theme table as the other screens: indices 0 and 1 pick these, and -1 picks a user file.
     */
    int[] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    /**
     * Snapshot of the service's selection taken on connect, so saving works on this list even if
     * the service's selection changes meanwhile.
     */
    ArrayList<Song> coverSongs;
    /**
     * Stays null until an image is picked; while it is null, okClicked opens the chooser instead
     * of saving.
     */
    Uri imageUri;
    ImageView albumArt;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                MainService.ServiceBinder binder = (MainService.ServiceBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
                service.addPlaybackListener(ActivityEditTags3.this);
            } catch (Exception ignored) {
            }
            // Runs even if registration failed; service is then null, and loadEditData's catch
            // leaves the preview as laid out.
            loadEditData();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Same rules as in ActivityEditTags: theme 0 or 1 picks a wallpaper, -1 a custom file if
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
        // Closes when the service shuts down, since every action here goes through it.
        finish();
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void cancelClicked(View view) {
        finish();
    }

    /**
     * The selection is copied, and the current cover shown until an image is chosen.
     */
    public void loadEditData() {
        try {
            coverSongs = new ArrayList<>();
            // With an empty selection, get(0) below throws and the catch leaves coverSongs empty
            // with no preview; a save then reports an error from the worker.
            coverSongs.addAll(service.getSelectedSongs());
            // An image already picked is kept on screen, for example when the service reconnects
            // after the user chose one.
            if (imageUri == null) {
                Bitmap art = SleepTimerUtils.getAlbumArt(this, coverSongs.get(0).getPath(), coverSongs.get(0).getAlbum());
                // When no art is found, the bundled placeholder is shown.
                if (art != null)
                    albumArt.setImageBitmap(art);
                else
                    albumArt.setImageResource(R.drawable.albumart_1);
            }
        } catch (Exception ignored) {
        }
    }

    public void chooseImageClicked(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // 1245 is the request code that onActivityResult matches.
            startActivityForResult(intent, 1245);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request leaves imageUri as it was.
        if (requestCode == 1245 && resultCode == RESULT_OK && data != null) {
            try {
                imageUri = data.getData();
                // The image is previewed straight from the uri; nothing is copied until saving.
                albumArt.setImageURI(imageUri);
            } catch (Exception ignored) {
            }
        }
    }

    public void okClicked(View view) {
        // Without an image, OK opens the chooser, and a second press after picking saves.
        if (imageUri == null) {
            chooseImageClicked(null);
            return;
        }
        saveCover();
    }

    /**
     * Each file goes through a private copy as in ActivityEditTags2; the album's art file is
     * written first, so screens show the new cover even where a file can't be written.
     */
    public void saveCover() {
        try {
            LinearLayout waitDialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_edit_tags_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(waitDialogView);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.show();
            final Handler handler = new Handler();
            final Context context = getApplicationContext();
            // Captured in finals, so the worker uses the values of this moment even if onNewIntent
            // later resets imageUri or loadEditData replaces coverSongs.
            final Uri coverUri = imageUri;
            final ArrayList<Song> songs = coverSongs;

            new Thread() {
                @Override
                public void run() {
                    boolean success = false;
                    try {
                        String appDirPath = context.getFilesDir().getPath() + "/app/";
                        // One private copy of the picked image serves both the album art file and
                        // the artwork, so the content uri is read only once.
                        File coverFile = new File(appDirPath + "tmp_cover");
                        ActivityEditTags.copyStream(context.getContentResolver().openInputStream(coverUri), new FileOutputStream(coverFile));

                        // The cache file is named after the first song's album, so album "Blue"
                        // gives app/album_arts/Blue. An empty album name skips it. A failure
                        // writing it is ignored and does not stop the tagging.
                        String album = songs.get(0).getAlbum();
                        if (!album.equals("")) {
                            try {
                                new File(appDirPath + "album_arts/").mkdirs();
                                ActivityEditTags.copyStream(new FileInputStream(coverFile), new FileOutputStream(appDirPath + "album_arts/" + album));
                            } catch (Exception ignored) {
                            }
                        }

                        TagOptionSingleton.getInstance().setAndroid(true);
                        // Built once from the image and reused for every song.
                        Artwork artwork = ArtworkFactory.createArtworkFromFile(coverFile);
                        // Starts true, and any song that fails sets it false. A single failure
                        // among many songs therefore reports an error, while the songs already
                        // written stay written.
                        success = true;
                        for (int i = 0; i < songs.size(); i++) {
                            try {
                                String curUri = songs.get(i).getPath();
                                // Each song reuses app/tmp.<ext>, which is overwritten on every
                                // iteration.
                                File tmpFile = new File(appDirPath + "tmp." + curUri.substring(curUri.lastIndexOf(".") + 1));
                                ActivityEditTags.copyStream(context.getContentResolver().openInputStream(Uri.parse(curUri)), new FileOutputStream(tmpFile));

                                AudioFile audioFile = AudioFileIO.read(tmpFile);
                                Tag tag = audioFile.getTagOrCreateAndSetDefault();
                                // Existing pictures are removed first so the chosen image is the
                                // only one left.
                                tag.deleteArtworkField();
                                tag.setField(artwork);
                                audioFile.setTag(tag);
                                AudioFileIO.write(audioFile);

                                ActivityEditTags.writeBack(context, tmpFile, curUri);
                            } catch (Exception e) {
                                // A failing song doesn't stop the loop; the remaining songs are
                                // still tried.
                                success = false;
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // Copied to a final so the main-thread task can read it. It is also false when
                    // anything before the loop failed, such as reading the image.
                    final boolean written = success;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            Toast.makeText(context, getString(written ? R.string.edited_tags_successfully : R.string.error), Toast.LENGTH_SHORT).show();
                            // Listeners are refreshed on every outcome, since the album art file
                            // may have been written even when tagging failed.
                            service.refreshListenersSafely();
                            finish();
                        }
                    }, 500);
                }
            }.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Re-read on each resume so a theme changed elsewhere shows on return.
     */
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
        setContentView(R.layout.activity_edit_tags_3);
        albumArt = findViewById(R.id.album_art);
        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme = settings.getInt("theme", 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
        // A new launch drops any image picked for the previous selection before the selection is
        // reloaded.
        imageUri = null;
        if (serviceBound)
            loadEditData();
    }

    @Override
    public void onResume() {
        try {
            // Binds only while unbound; starting the service first keeps it running independently
            // of this binding.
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
