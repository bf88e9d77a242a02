/*
 * Binds to MainService on each resume while unbound, and only once it is connected reads the song
 * path from the intent and fills the six fields: five from the service's library entry, and the
 * year from the file's own metadata. Saving copies the song into app/tmp.<ext> in private storage
 * and edits that copy with jaudiotagger on a worker thread. It then streams the copy back over the
 * original through the content resolver. Half a second later, on the main thread, it closes the
 * wait dialog, reports the result and pushes the tags to the service. The bound service, songPath
 * and the EditText fields are the state these steps share.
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
import android.media.MediaMetadataRetriever;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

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
import renvania.musicplayer.model.SongTags;

/**
 * Edits the tags of the one song whose path arrives as "sent_song_uri": writes them into the file
 * and hands them to MainService.updateSongTags. A cleared field is removed from the file.
 */
public class ActivityEditTags extends BaseMusicActivity implements PlaybackListener {

    Intent serviceIntent;
    MainService service;
    boolean serviceBound = false;
    SharedPreferences settings;
    int theme = 0;
    /**
     * Built-in backgrounds indexed by the "theme" setting; the value -1 selects a user wallpaper
     * file instead.
     */
    int[] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    String songPath;
    EditText titleEdit, albumEdit, artistEdit, trackEdit, yearEdit, genreEdit;

    /**
     * The screen really starts here: service must be set before loadTags can look the song up, so
     * the path is read here rather than in onCreate. If the cast or registration throws, loadTags
     * still runs; its library lookup fails and is swallowed, while the year can still load from
     * the file.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                MainService.ServiceBinder binder = (MainService.ServiceBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
                service.addPlaybackListener(ActivityEditTags.this);
            } catch (Exception ignored) {
            }
            songPath = getIntent().getStringExtra("sent_song_uri");
            loadTags();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Copies in 1 KB chunks to the end of the input, then closes both streams, output first; the
     * nested finally closes the input even when closing the output throws. Callers hand over both
     * streams and must not use them afterwards.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws Exception {
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            try {
                outputStream.close();
            } finally {
                inputStream.close();
            }
        }
    }

    /**
     * Streams the re-tagged copy back over the song, truncating it. The copy is opened first, so a
     * copy that can't be read leaves the song as it was.
     */
    public static void writeBack(Context context, File tmpFile, String songUri) throws Exception {
        FileInputStream tmpIn = new FileInputStream(tmpFile);
        OutputStream songOut;
        try {
            // Mode "wt" opens for writing and truncates, so a re-tagged file shorter than the old
            // one leaves no stale bytes at its end.
            songOut = context.getContentResolver().openOutputStream(Uri.parse(songUri), "wt");
        } catch (Exception e) {
            // The copy is already open, and copyStream is never reached to close it, so it is
            // closed here before rethrowing.
            tmpIn.close();
            throw e;
        }
        copyStream(tmpIn, songOut);
    }

    /**
     * Colours the system bars and picks the window background from theme. A theme of 0 or 1
     * indexes wallpapers. A theme of -1 loads app/custom_wallpaper_org.png, and the background is
     * left unchanged if that file is absent. Any other value falls back to the first wallpaper.
     * Every exception is swallowed, leaving the window's default look.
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

    /**
     * Every action here needs the bound service, so the screen closes when the service reports it
     * is closing, whatever stopped is.
     */
    @Override
    public void onServiceClosing(boolean stopped) {
        finish();
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void cancelClicked(View view) {
        finish();
    }

    /**
     * The library keeps no year, so it is read from the file.
     */
    public void loadTags() {
        // A track number of 0 or less shows as an empty box. If the lookup or any setText throws,
        // the remaining library fields keep their current text.
        try {
            Song song = service.findSongByPath(songPath);
            titleEdit.setText(song.getTitle());
            albumEdit.setText(song.getAlbum());
            artistEdit.setText(song.getArtist());
            trackEdit.setText(song.getTrackNumber() > 0 ? String.valueOf(song.getTrackNumber()) : "");
            genreEdit.setText(song.getGenre());
        } catch (Exception ignored) {
        }
        try {
            // The year comes from the file itself. release runs in finally, so the retriever is
            // freed even when setDataSource fails on an unreadable uri. A null year leaves the box
            // unchanged.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String year;
            try {
                retriever.setDataSource(this, Uri.parse(songPath));
                year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            } finally {
                retriever.release();
            }
            if (year != null)
                yearEdit.setText(year);
        } catch (Exception ignored) {
        }
    }

    public void okClicked(View view) {
        // All six values are trimmed and only the title is required. A title of "  " shows the
        // empty-field toast and nothing is written, while a blank album or genre is allowed and
        // later removed from the file.
        SongTags tags = new SongTags();
        tags.title = titleEdit.getText().toString().trim();
        tags.album = albumEdit.getText().toString().trim();
        tags.artist = artistEdit.getText().toString().trim();
        tags.trackNumber = trackEdit.getText().toString().trim();
        tags.year = yearEdit.getText().toString().trim();
        tags.genre = genreEdit.getText().toString().trim();
        if (tags.title.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_field), Toast.LENGTH_SHORT).show();
            return;
        }
        saveTags(tags);
    }

    /**
     * An empty value deletes the field instead of writing an empty string. value must not be null,
     * which holds for the trimmed EditText text passed in.
     */
    static void setOrDeleteField(Tag tag, FieldKey key, String value) throws Exception {
        if (value.isEmpty())
            tag.deleteField(key);
        else
            tag.setField(key, value);
    }

    /**
     * Writes the tags on a background thread behind a wait dialog, through a private copy of the
     * file as ActivityEditTags2 does, then updates the service and closes.
     */
    public void saveTags(final SongTags tags) {
        try {
            // The wait dialog can't be cancelled by the user; only the posted result task
            // dismisses it.
            LinearLayout waitDialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_edit_tags_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(waitDialogView);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.show();
            // Created on the main thread, so tasks posted from the worker run there, where views
            // and toasts may be touched.
            final Handler handler = new Handler();

            ArrayList<Song> songs = new ArrayList<>();
            // TagWriterThread takes a list, so the single song is wrapped in one. Title, album,
            // artist and genre reach the worker as its tag fields, while track and year are read
            // from tags directly.
            songs.add(service.findSongByPath(songPath));
            new TagWriterThread(getApplicationContext(), tags.title, tags.album, tags.artist, tags.genre, songs) {
                @Override
                public void run() {
                    boolean success = false;
                    try {
                        // Switches jaudiotagger to its Android mode before any read or write.
                        TagOptionSingleton.getInstance().setAndroid(true);
                        String curUri = tagSongs.get(0).getPath();
                        // The temp copy takes the text after the last dot as its extension, so a
                        // path ending "song.mp3" gives app/tmp.mp3; jaudiotagger chooses its
                        // format handler by the file extension.
                        String ext = curUri.substring(curUri.lastIndexOf(".") + 1);
                        File tmpFile = new File(context.getFilesDir().getPath() + "/app/tmp." + ext);
                        // jaudiotagger works on a File, so the song is first copied into private
                        // storage; every save reuses and overwrites the same tmp name.
                        copyStream(context.getContentResolver().openInputStream(Uri.parse(curUri)), new FileOutputStream(tmpFile));

                        AudioFile audioFile = AudioFileIO.read(tmpFile);
                        // Returns the existing tag, or a new default one for an untagged file, so
                        // each setOrDeleteField call has a tag to change.
                        Tag tag = audioFile.getTagOrCreateAndSetDefault();
                        setOrDeleteField(tag, FieldKey.TITLE, tagTitle);
                        setOrDeleteField(tag, FieldKey.ALBUM, tagAlbum);
                        setOrDeleteField(tag, FieldKey.ARTIST, tagArtist);
                        setOrDeleteField(tag, FieldKey.TRACK, tags.trackNumber);
                        setOrDeleteField(tag, FieldKey.YEAR, tags.year);
                        setOrDeleteField(tag, FieldKey.GENRE, tagGenre);
                        audioFile.setTag(tag);
                        // Only the temp copy has changed so far; the song itself changes in
                        // writeBack, so a failure up to here leaves the original as it was.
                        AudioFileIO.write(audioFile);

                        writeBack(context, tmpFile, curUri);
                        // Set only when every step above completed without throwing.
                        success = true;
                    } catch (Exception ignored) {
                    }

                    // Runs on the main thread through handler 500 ms after the worker ends, so the
                    // wait dialog stays up at least that long after the write.
                    handler.postDelayed(new TagWriteResultTask(success) {
                        @Override
                        public void run() {
                            dialog.cancel();
                            if (!success) {
                                Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Toast.makeText(getApplicationContext(), getString(R.string.edited_tags_successfully), Toast.LENGTH_SHORT).show();
                            // updateSongTags parses both numbers; a cleared one counts as 0.
                            if (tags.trackNumber.isEmpty()) tags.trackNumber = "0";
                            if (tags.year.isEmpty()) tags.year = "0";
                            // Reached only after the file write succeeded, so the library is
                            // updated only with tags the file took.
                            service.updateSongTags(songPath, tags);
                            finish();
                        }
                    }, 500);
                }
            }.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Re-reads the theme on every resume, so a change made in another screen shows on returning
     * here.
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
        setContentView(R.layout.activity_edit_tags);
        titleEdit = findViewById(R.id.song_title);
        albumEdit = findViewById(R.id.song_album);
        artistEdit = findViewById(R.id.song_artist);
        trackEdit = findViewById(R.id.song_track);
        yearEdit = findViewById(R.id.song_year);
        genreEdit = findViewById(R.id.song_genre);
        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            // The service is not bound yet, so no song is loaded here; loading waits for
            // onServiceConnected.
            theme = settings.getInt("theme", 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The stored intent is replaced so that a later reconnect reads the new path. When the
        // service is already bound, the new song's tags load at once; otherwise onServiceConnected
        // loads them.
        setIntent(intent);
        super.onNewIntent(intent);
        if (serviceBound) {
            songPath = intent.getStringExtra("sent_song_uri");
            loadTags();
        }
    }

    @Override
    public void onResume() {
        try {
            // Binds only while unbound. startForegroundService runs first, so the service stays
            // started independently of this binding.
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
            // Runs whether or not the bind succeeded; unbinding a connection that was never bound
            // throws, and the catch absorbs it.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
