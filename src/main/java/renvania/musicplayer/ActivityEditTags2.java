/*
 * Lets the user rename or merge an artist, album or genre across the songs selected in MainService
 * by rewriting those audio tags. onResume starts and binds MainService. Once it connects, the
 * intent's edit_type picks which fields are shown, the selected songs are copied into tagList and
 * the fields are prefilled from the first song. okClicked checks the shown fields, then saveTags
 * runs a background thread that copies each song to a private temp file, edits its tags with
 * jaudiotagger and copies it back. A main-thread task then reports the result, pushes the new
 * values to the service on success and closes the screen, while a timer meanwhile mirrors the
 * service's playing state and current song.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

import renvania.musicplayer.library.TagWriteResultTask;
import renvania.musicplayer.library.TagWriterThread;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.Song;

/**
 * Receives PlaybackListener callbacks from the bound service; it registers itself on connection
 * and unregisters in onDestroy.
 */
public class ActivityEditTags2 extends BaseMusicActivity implements PlaybackListener {
    MainService service;
    /**
     * Set on connection and cleared on disconnect or destroy; onResume starts and binds the
     * service only while it is false.
     */
    boolean serviceBound = false;
    SharedPreferences preferences;
    boolean lastPlayingState = false;
    String currentSongPath = "";
    int themeIndex = 0;
    Timer timer;
    TimerTask timerTask;
    Handler handler;
    Intent serviceIntent;
    ArrayList<Song> tagList;

    /**
     * Which fields the current edit type shows; okClicked validates only these, and saveTags
     * passes null for any hidden one so that tag is left as it is.
     */
    boolean showAlbum = true, showArtist = true, showGenre = true;

    /**
     * Trimmed input captured by okClicked; saveTags reads these rather than the EditTexts, so a
     * rerun from onActivityResult reuses the last values.
     */
    String artistText = "", albumText = "", genreText = "";
    String editType;
    EditText artistEdit, albumEdit, genreEdit;

    public void applyWindowTheme(Activity activity) {
        try {
            Window landWindow = activity.getWindow();
            landWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            landWindow.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            landWindow.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int[] imageResourceIds = {
                    R.drawable.z_bk_1,
                    R.drawable.z_bk_2
            };

            // Indices 0 and 1 select a bundled drawable and -1 a user wallpaper file; any other
            // value falls back to the first drawable, so a stored theme of 5 shows z_bk_1.
            if (themeIndex >= 0 && themeIndex < imageResourceIds.length) {
                landWindow.setBackgroundDrawableResource(imageResourceIds[themeIndex]);
            } else if (themeIndex == -1) {
                // If the custom wallpaper file is missing, the window background is left
                // unchanged.
                File bckPath = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (bckPath.exists()) {
                    Bitmap bitmapBck = BitmapFactory.decodeFile(bckPath.getAbsolutePath());
                    landWindow.setBackgroundDrawable(new BitmapDrawable(bitmapBck));
                }
            } else {
                landWindow.setBackgroundDrawableResource(imageResourceIds[0]);
            }
        } catch (Exception e) {
        }
    }

    public void setHeaderText(String text) {
        try {
            ((TextView) ActivityEditTags2.this.findViewById(R.id.header_txt)).setText(text);
        } catch (Exception e) {
        }
    }

    /**
     * Any closing of the service, stopped or not, ends this screen, since saving and loading both
     * go through the service.
     */
    @Override
    public void onServiceClosing(boolean stopped) {
        finish();
    }

    /**
     * Hides each EditText together with its label. The flags are assigned after all six lookups,
     * so if one lookup throws they keep their previous values.
     */
    public void setEditFieldsVisible(boolean visibleAlbum, boolean visibleArtist, boolean visibleGenre) {
        try {
            ((EditText) ActivityEditTags2.this.findViewById(R.id.song_artist)).setVisibility(visibleArtist ? View.VISIBLE : View.GONE);
            ((EditText) ActivityEditTags2.this.findViewById(R.id.song_album)).setVisibility(visibleAlbum ? View.VISIBLE : View.GONE);
            ((EditText) ActivityEditTags2.this.findViewById(R.id.song_genre)).setVisibility(visibleGenre ? View.VISIBLE : View.GONE);

            ((TextView) ActivityEditTags2.this.findViewById(R.id.artist_txt)).setVisibility(visibleArtist ? View.VISIBLE : View.GONE);
            ((TextView) ActivityEditTags2.this.findViewById(R.id.album_txt)).setVisibility(visibleAlbum ? View.VISIBLE : View.GONE);
            ((TextView) ActivityEditTags2.this.findViewById(R.id.genre_txt)).setVisibility(visibleGenre ? View.VISIBLE : View.GONE);

            showAlbum = visibleAlbum;
            showArtist = visibleArtist;
            showGenre = visibleGenre;
        } catch (Exception e) {
        }
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void cancelClicked(View view) {
        finish();
    }

    /**
     * Example: in merge_genres only genre is shown, so an empty artist field passes while an empty
     * genre field shows the toast.
     */
    public void okClicked(View view) {
        artistText = artistEdit.getText().toString().trim();
        albumText = albumEdit.getText().toString().trim();
        genreText = genreEdit.getText().toString().trim();

        // && binds tighter than ||, so each emptiness check counts only for a visible field.
        if (showAlbum && albumText.isEmpty() || showArtist && artistText.isEmpty() || showGenre && genreText.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_field), Toast.LENGTH_SHORT).show();
            return;
        }

        saveTags();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either of these request codes with RESULT_OK reruns saveTags with the values stored by
        // the last okClicked, without validating them again.
        if ((requestCode == 1240 && resultCode == RESULT_OK) || (requestCode == 1241 && resultCode == RESULT_OK)) {
            try {
                saveTags();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The work runs on a TagWriterThread so file copying and tag writing stay off the main thread;
     * the non-cancelable dialog blocks input until the result task closes it.
     */
    public void saveTags() {
        try {
            LayoutInflater inflater = LayoutInflater.from(ActivityEditTags2.this);
            LinearLayout waitDialogView = (LinearLayout) inflater.inflate(R.layout.layout_edit_tags_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditTags2.this);
            builder.setView(waitDialogView);
            builder.setCancelable(false);

            final AlertDialog dialog = builder.show();

            // Created on the calling main thread, so the result task posted to it can close the
            // dialog and show toasts. It shadows the handler field.
            final Handler handler = new Handler();
            new TagWriterThread(
                    getApplicationContext(),
                    null,
                    showAlbum ? albumText : null,
                    showArtist ? artistText : null,
                    showGenre ? genreText : null,
                    tagList
            ) {
                // Each song is processed independently; a failure on one is recorded and the loop
                // moves on to the next.
                @Override
                public void run() {
                    // True only when every processed file was written
                    boolean success = false;
                    try {
                        String appDirPath = context.getFilesDir().getPath() + "/app/";
                        AudioFile audioFile;
                        Tag tag;
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        File tmpFile;
                        // Puts jaudiotagger into its Android mode before any file is read.
                        TagOptionSingleton.getInstance().setAndroid(true);

                        for (int v = 0; v < tagSongs.size(); v++) {
                            try {
                                // Reset per song so the catch below closes only streams opened in
                                // this iteration.
                                inputStream = null;
                                outputStream = null;
                                String curUri = tagSongs.get(v).getPath();
                                String tmpPathWithoutExt = appDirPath + "tmp";
                                // The temp file keeps the song's extension because jaudiotagger
                                // chooses its reader from it; for ".../song.mp3" the temp path is
                                // ".../app/tmp.mp3". The same temp path is overwritten for every
                                // song.
                                String ext = curUri.substring(curUri.lastIndexOf(".") + 1);
                                tmpPathWithoutExt += "." + ext;

                                tmpFile = new File(tmpPathWithoutExt);
                                outputStream = new FileOutputStream(tmpFile);

                                // The song path is parsed as a URI and opened through the
                                // ContentResolver rather than by direct file access.
                                inputStream = context.getContentResolver().openInputStream(Uri.parse(curUri));
                                byte[] tmpBuffer = new byte[1024];
                                int lenOfInputTmpBuff;
                                // read returns -1 at end of stream, which ends the loop.
                                while ((lenOfInputTmpBuff = inputStream.read(tmpBuffer)) > 0) {
                                    outputStream.write(tmpBuffer, 0, lenOfInputTmpBuff);
                                }
                                outputStream.close();
                                inputStream.close();

                                audioFile = AudioFileIO.read(tmpFile);
                                // A song without a tag gets a default one so the fields can still
                                // be set.
                                tag = audioFile.getTagOrCreateAndSetDefault();

                                // A null value means the field was hidden, so that tag keeps its
                                // existing content.
                                if (tagArtist != null) tag.setField(FieldKey.ARTIST, tagArtist);
                                if (tagAlbum != null) tag.setField(FieldKey.ALBUM, tagAlbum);
                                if (tagGenre != null) tag.setField(FieldKey.GENRE, tagGenre);

                                audioFile.setTag(tag);
                                // Writes the edited tag into the temp file; the song itself is
                                // replaced only by the copy below.
                                AudioFileIO.write(audioFile);

                                inputStream = new FileInputStream(tmpFile);
                                // Mode "wt" truncates the target first, so a shorter edited file
                                // leaves none of the old bytes behind.
                                outputStream = context.getContentResolver().openOutputStream(Uri.parse(curUri), "wt");
                                byte[] tmpOutBuffer = new byte[1024];
                                int lenOfOutputTmpBuff;
                                while ((lenOfOutputTmpBuff = inputStream.read(tmpOutBuffer)) > 0) {
                                    outputStream.write(tmpOutBuffer, 0, lenOfOutputTmpBuff);
                                }

                                outputStream.close();
                                inputStream.close();

                                // Example with three songs: the first success sets true and the
                                // second keeps it; if the third throws, the catch sets false. A
                                // failure at any index stays false, since later songs only keep
                                // the existing value, and an empty list leaves it false.
                                success = v == 0 || success;
                            } catch (Exception e) {
                                success = false;
                                try {
                                    if (inputStream != null) inputStream.close();
                                } catch (Exception ignored) {
                                }
                                try {
                                    if (outputStream != null) outputStream.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Runs even when some writes failed.
                    try {
                        if (tagAlbum != null) {
                            File oldAlbumArt, newAlbumArt;
                            String imgDirPath = context.getFilesDir().getPath() + "/app/album_arts/";
                            // Cover art is stored under the album name; move it to the new name
                            String oldAlbum = tagSongs.get(0).getAlbum();
                            // Uses only the first song's album, read before the posted task calls
                            // updateSongsMetadata; when albums are merged, art stored under the
                            // other songs' album names is not moved.
                            oldAlbumArt = new File(imgDirPath + oldAlbum);
                            newAlbumArt = new File(imgDirPath + tagAlbum);
                            if (oldAlbumArt.exists()) {
                                // The result of renameTo is ignored, so a failed move does not
                                // change success.
                                oldAlbumArt.renameTo(newAlbumArt);
                            }
                        }
                    } catch (Exception e) {
                    }

                    // The local success is reassigned and so cannot be captured by the anonymous
                    // class; its value goes through TagWriteResultTask's constructor instead. The
                    // task runs on the main thread 500 ms after the work ends.
                    handler.postDelayed(new TagWriteResultTask(success) {
                        @Override
                        public void run() {
                            dialog.cancel();
                            Toast.makeText(ActivityEditTags2.this.getApplicationContext(), ActivityEditTags2.this.getString(success ? R.string.edited_tags_successfully : R.string.error), Toast.LENGTH_SHORT).show();
                            MainService svc = ActivityEditTags2.this.service;
                            // The service's song data is updated only after a fully successful
                            // write, using the same null-for-hidden values that were given to the
                            // thread.
                            if (success) svc.updateSongsMetadata(
                                    ActivityEditTags2.this.tagList,
                                    showAlbum ? albumText : null,
                                    showArtist ? artistText : null,
                                    showGenre ? genreText : null
                            );
                            // The screen closes whether or not the write succeeded.
                            ActivityEditTags2.this.finish();
                        }
                    }, 500);
                }
            }.start();
        } catch (Exception e) {
        }
    }

    /**
     * On each connection the intent extras are read again and loadEditData reloads the fields, so
     * an intent stored by onNewIntent takes effect on the next connection.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                MainService.ServiceBinder serviceBinder = (MainService.ServiceBinder) service;
                ActivityEditTags2.this.service = serviceBinder.getService();
                ActivityEditTags2.this.serviceBound = true;
                (ActivityEditTags2.this.service).addPlaybackListener(ActivityEditTags2.this);
            } catch (Exception e) {
            }

            // Read after the binder block, so a failed cast still sets these; loadEditData then
            // sets up the fields but leaves tagList empty because the service is null.
            editType = getIntent().getStringExtra("edit_type");
            albumName = getIntent().getStringExtra("sent_album_name");
            artistName = getIntent().getStringExtra("sent_artist_name");
            genreName = getIntent().getStringExtra("sent_genre_name");

            loadEditData();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, so onDestroy skips removing the listener and runs just the
            // unbind.
            ActivityEditTags2.this.serviceBound = false;
        }
    };

    String albumName, artistName, genreName;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tags_2);

        // Views are looked up here, before any connection, because loadEditData writes into these
        // fields.
        LinearLayout rootLayout = findViewById(R.id.root);
        LinearLayout headerLayout = findViewById(R.id.header);
        artistEdit = findViewById(R.id.song_artist);
        albumEdit = findViewById(R.id.song_album);
        genreEdit = findViewById(R.id.song_genre);

        try {
            preferences = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = preferences.getInt("theme", 0);
        } catch (Exception e) {
        }

        // Ticks every 200 ms after a 100 ms start, and each tick posts to the main thread so the
        // service is queried there. Before the service connects the calls throw and the catches
        // absorb them.
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (lastPlayingState != ActivityEditTags2.this.service.isPlaying()) {
                                lastPlayingState = ActivityEditTags2.this.service.isPlaying();
                            }
                        } catch (Exception e) {
                        }

                        try {
                            if (!currentSongPath.equals(ActivityEditTags2.this.service.getCurrentUri())) {
                                currentSongPath = ActivityEditTags2.this.service.getCurrentUri();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // The listener is removed only while bound. The unbind also runs for a bind still waiting
            // for its connection; for a connection that was never bound it throws, and the catch
            // takes it.
            if (ActivityEditTags2.this.serviceBound) {
                (ActivityEditTags2.this.service).removePlaybackListener(ActivityEditTags2.this);
            }
            unbindService(serviceConnection);
            ActivityEditTags2.this.serviceBound = false;
        } catch (Exception e) {
        }
        try {
            // Stops the polling so no further ticks post to the destroyed activity.
            timer.cancel();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Stores the new intent so the next onServiceConnected reads its extras.
            setIntent(intent);
        } catch (Exception e) {
        }

        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // Checked on every resume, so after a disconnect the service is started and bound
            // again; starting it before binding keeps it running independently of this binding.
            if (!ActivityEditTags2.this.serviceBound) {
                serviceIntent = new Intent(ActivityEditTags2.this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }

        // Rereads the theme each resume so a change saved on another screen shows here.
        applyTheme();

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void applyTheme() {
        try {
            themeIndex = preferences.getInt("theme", 0);
            applyWindowTheme(ActivityEditTags2.this);
        } catch (Exception e) {
        }
    }

    public void loadEditData() {
        try {
            // Matching ignores case. Both album modes show album and artist, the artist modes
            // artist only and the genre modes genre only; an unknown type leaves every field
            // visible with the header unchanged, and a null type throws before tagList is built.
            if (editType.equalsIgnoreCase("merge_artists")) {
                setEditFieldsVisible(false, true, false);
                setHeaderText(getString(R.string.merge_artists));
            } else if (editType.equalsIgnoreCase("merge_albums")) {
                setEditFieldsVisible(true, true, false);
                setHeaderText(getString(R.string.merge_albums));
            } else if (editType.equalsIgnoreCase("merge_genres")) {
                setEditFieldsVisible(false, false, true);
                setHeaderText(getString(R.string.merge_genres));
            } else if (editType.equalsIgnoreCase("rename_artist")) {
                setEditFieldsVisible(false, true, false);
                setHeaderText(getString(R.string.rename_artist));
            } else if (editType.equalsIgnoreCase("rename_album")) {
                setEditFieldsVisible(true, true, false);
                setHeaderText(getString(R.string.rename_album));
            } else if (editType.equalsIgnoreCase("rename_genre")) {
                setEditFieldsVisible(false, false, true);
                setHeaderText(getString(R.string.rename_genre));
            }

            // tagList is a separate list, so later changes to the collection the service returns
            // do not alter which songs are written.
            tagList = new ArrayList<>();
            tagList.addAll(service.getSelectedSongs());

            // The first song's values prefill all three fields, even hidden ones; an empty
            // selection throws here, leaving tagList empty and the fields as the layout set them.
            artistText = tagList.get(0).getArtist();
            albumText = tagList.get(0).getAlbum();
            genreText = tagList.get(0).getGenre();

            artistEdit.setText(artistText);
            albumEdit.setText(albumText);
            genreEdit.setText(genreText);
        } catch (Exception e) {
        }
    }
}
