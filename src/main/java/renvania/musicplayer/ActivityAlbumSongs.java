/*
 * Shows the songs of one album, chosen by the album_name and artist_name extras, and turns taps
 * and menus into calls on the bound MainService. onResume starts and binds the service, and
 * onServiceConnected then reads the extras, loads the header art and calls refreshSongLists.
 * refreshSongLists fills albumSongs and songPaths, which the play, queue, playlist and delete
 * actions read. Until the connection arrives musicService is null, so most actions end in a caught
 * exception and do nothing. A Timer task polls the service every 200 ms through a main-thread
 * Handler to update the play/pause icon and the now-playing bar.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Implements both listener interfaces so the service can call onServiceClosing and
 * onLibraryChanged. Registration happens in onServiceConnected and is undone in onDestroy, but
 * only while bound is true.
 */
public class ActivityAlbumSongs extends BaseActivity implements PlaybackListener2, PlaybackListener
{
    /**
     * Set true only in onServiceConnected and false on disconnect or in onDestroy. onResume binds
     * only while it is false, and onDestroy removes the listeners only while it is true.
     */
    boolean bound = false;
    /**
     * Non-null once onResume has tried to start and bind the service; onDestroy calls
     * unbindService only in that case.
     */
    Intent serviceIntent;
    MainService musicService;

    /**
     * Last playing state the poll task read from the service. playPauseButtonClicked picks pause
     * or start from it, so the button acts on a value up to one poll interval old.
     */
    boolean playing = false;
    TimerTask pollTask;
    Timer timer;
    Handler handler;
    /**
     * Path the poll task last saw as current. It starts empty, so the first poll that gets a
     * different path from the service fills the now-playing bar. isCurrentSong compares against
     * this copy, not the service.
     */
    String currentSongPath = "";

    ListView listView;

    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    TextView headerText, songNameView, artistNameView;

    ImageView headerImageView, playPauseView, albumArtView;

    SharedPreferences settings;
    int themeIndex = 0;

    /**
     * albumSongs is the album list the service returned at the last refreshSongLists, and the size
     * checks in the action methods test it. allSongs holds every visible song sorted by title.
     */
    ArrayList<Song> allSongs, albumSongs;

    /**
     * Set by showLoadingDialog and cancelled by dismissLoadingDialog, which onLibraryChanged calls
     * when the rescan reports back.
     */
    AlertDialog loadingDialog;

    EmptyListAdapter emptyAdapter;
    SongListAdapter songAdapter;

    /**
     * List scroll state saved before refreshSongLists swaps the adapter and restored after it, so
     * a refresh keeps the user's position.
     */
    Parcelable listState;

    String albumName, artistName;

    /**
     * sleepMinutes is shared by the seek bar listener and the OK button of the sleep timer dialog.
     * sleepTimerChanged records whether the user moved the bar, so OK leaves an existing timer
     * alone when nothing changed.
     */
    int sleepMinutes = 0;
    boolean sleepTimerChanged = false;

    /**
     * Album song paths in albumSongs order. songClicked, playSong and shuffleButtonClicked pass
     * the array to replaceQueue, so it must be filled by refreshSongLists before any of them runs.
     */
    String[] songPaths;

    /**
     * Indexed by the stored "theme" setting in applyWindowTheme; any index outside this array
     * except -1 falls back to the first entry.
     */
    int[] wallpapers =
            {
                    R.drawable.z_bk_1,
                    R.drawable.z_bk_2
            };

    /**
     * The dialog cannot be cancelled by the user. It stays up until dismissLoadingDialog cancels
     * the reference kept in loadingDialog.
     */
    public void showLoadingDialog()
    {
        try
        {
            LinearLayout dialogLayout = (LinearLayout) (
                    LayoutInflater.from(ActivityAlbumSongs.this)).inflate(R.layout.layout_loading_media_files, null);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlbumSongs.this);
            alertDialog.setView(dialogLayout);
            alertDialog.setCancelable(false);
            loadingDialog = alertDialog.show();
        }
        catch (Exception ignored) { }
    }

    /**
     * REORDER_TO_FRONT brings an existing player activity forward instead of stacking a new copy;
     * the same flag is used for every screen this activity opens.
     */
    public void openPlayerActivity()
    {
        try
        {
            Intent playerInt = new Intent(getApplicationContext(), ActivityPlayer.class);
            try { playerInt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception ignored) { }
            startActivity(playerInt);
        }
        catch (Exception ignored) { }
    }

    /**
     * Colors the system bars, then picks the window background from themeIndex. For example, theme
     * 1 gives wallpapers[1], theme -1 gives the custom file, and theme 5 falls back to
     * wallpapers[0].
     */
    public void applyWindowTheme(Activity activity)
    {
        try
        {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if (themeIndex >= 0 && themeIndex < wallpapers.length)
                window.setBackgroundDrawableResource(wallpapers[themeIndex]);
            else if (themeIndex == -1)
            {
                // The custom wallpaper is read from the app's private files directory. If the file
                // is missing, the background is left as it was.
                File wallpaperFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");

                if (wallpaperFile.exists())
                    window.setBackgroundDrawable
                        (new BitmapDrawable(BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath())));
            }
            else
                window.setBackgroundDrawableResource(wallpapers[0]);
        }
        catch (Exception ignored) { }
    }

    /**
     * The connection callback runs the setup that needs the service, in this order: keep the
     * service and register the listeners, read the album and artist extras, set the header art,
     * fill the list, then restore the scroll position.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                // The binder is MainService's own ServiceBinder, so the service object is reached
                // directly and called on the main thread.
                musicService = ((MainService.ServiceBinder)
                        service).getService();
                bound = true;

                musicService.addPlaybackListener(ActivityAlbumSongs.this);
                musicService.addRefreshListener(ActivityAlbumSongs.this);
            }
            catch (Exception ignored) { }

            try
            {
                // The extras are read on each connection rather than in onCreate, so they come
                // from whatever intent is current then, including one replaced by onNewIntent.
                albumName = getIntent().getStringExtra("album_name");
                artistName = getIntent().getStringExtra("artist_name");
            }
            catch (Exception ignored) { }

            try
            {
                // The header art comes from the first song of the album. For an empty album,
                // get(0) throws, the exception is caught and the header image is left unchanged.
                headerImageView.setImageBitmap(SleepTimerUtils.getAlbumArt(
                        ActivityAlbumSongs.this,
                        musicService.getSongsByAlbum(albumName, artistName).get(0).getPath(),
                        albumName));
            }
            catch (Exception ignored) { }

            // The list must have its adapter before restoreScrollPosition, because
            // setSelectionFromTop positions rows of the current adapter.
            refreshSongLists();
            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            bound = false;
        }
    };

    public void addToQueue(String path)
    {
        try { musicService.addToQueueLast(path); } catch (Exception ignored) { }
    }

    /**
     * playlistIndex is a menu item id that showPlaylistMenu set equal to the playlist's position
     * in getPlaylists. The playlist name is looked up again here, so the playlist list must not
     * have been reordered in between.
     */
    public void addSongToPlaylist(String songPath, int playlistIndex)
    {
        try
        {
            musicService.addSongToPlaylist
                    (musicService.getPlaylists().get(playlistIndex).getName(), songPath);
        }
        catch (Exception ignored) { }
    }

    /**
     * The playlist names are added after the menu's static items, with item id i and order i + 1,
     * so a click maps back to index i. The static make_playlist item opens a name dialog instead.
     */
    public void showPlaylistMenu(String uri, View view)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(ActivityAlbumSongs.this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try
            {
                for (int i = 0; i < musicService.getPlaylists().size(); i++)
                    popupMenu.getMenu().add(1, i, i + 1, musicService.getPlaylists().get(i).getName());
            }
            catch (Exception ignored) { }

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener
                (new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                try
                {
                    if (menuItem.getItemId() == R.id.make_playlist)
                        createPlaylistWithSong(uri);
                    else
                        addSongToPlaylist(uri, menuItem.getItemId());
                }
                catch (Exception ignored) { }
                return false; }
            });
        }
        catch (Exception ignored) { }
    }

    /**
     * Shows a non-cancellable waiting dialog and starts a MultiDeleteTask on the given paths, each
     * also parsed into a Uri. MultiDeleteDone later reads the dialog, activity and path list back
     * from the task to close the dialog, report the outcome and close this screen.
     */
    public void deleteFiles(ArrayList<String> paths)
    {
        LinearLayout dialogLayout = (LinearLayout) (
                LayoutInflater.from(ActivityAlbumSongs.this)).inflate(
                R.layout.layout_delete_waiting, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlbumSongs.this);
        alertDialog.setView(dialogLayout);
        alertDialog.setCancelable(false);
        AlertDialog deleteDialog = alertDialog.show();

        ArrayList<Uri> uris = new ArrayList<Uri>();

        for (int i = 0; i < paths.size(); i++)
            uris.add(Uri.parse(paths.get(i)));

        // The Handler is created on the calling thread, the main thread when reached from a dialog
        // button, and is handed to the task.
        Handler handler = new Handler();

        MultiDeleteTask multiDeleteTask = new MultiDeleteTask(
                ActivityAlbumSongs.this,
                this,
                uris,
                null,
                "",
                handler,
                deleteDialog,
                paths);

        multiDeleteTask.start();
    }

    @Override
    public void onServiceClosing(boolean wasMainServiceRunning) { finish(); }

    /**
     * Called by the service after a library change, such as the rescan started by
     * refreshButtonClicked. It rebuilds the list and closes the loading dialog if one is showing.
     */
    @Override
    public void onLibraryChanged(boolean listChanged) { refreshSongLists(); dismissLoadingDialog(); }

    public void backButtonClicked(View view)
    {
        try { finish(); } catch (Exception ignored) { }
    }

    /**
     * The size check uses the cached albumSongs, but the queued paths come from a fresh
     * getSongsByAlbum call on the service.
     */
    public void addWholeListToQueue(View view)
    {
        try
        {
            if (albumSongs.size() > 0)
                musicService.addToQueueLast(musicService.songsToPathArray(
                        musicService.getSongsByAlbum(albumName, artistName)));
            else
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ignored) { }
    }

    public void bottomClicked(View view)
    {
        openPlayerActivity();
    }

    @Override
    public void onBackPressed()
    { super.onBackPressed(); }

    /**
     * Adds the album's paths in albumSongs order to the playlist at playlistIndex in getPlaylists,
     * the index that openPlaylistChooserWholeList used as the menu item id.
     */
    public void addAlbumToPlaylistAt(int playlistIndex)
    {
        try
        {
            ArrayList<String> temp_list = new ArrayList<String>();

            for (int i = 0; i < albumSongs.size(); i++)
                temp_list.add(albumSongs.get(i).getPath());

            musicService.addSongsToPlaylist(
                    musicService.getPlaylists().get(playlistIndex).getName(), temp_list);
        }
        catch (Exception ignored) { }
    }

    /**
     * Creates an empty playlist named by the user; the name is trimmed, and a blank name only
     * shows a toast.
     */
    public void createPlaylistButtonClicked(View view)
    {
        try
        {
            LinearLayout dialogLayout = (LinearLayout) (
                    LayoutInflater.from(ActivityAlbumSongs.this)).inflate(
                    R.layout.layout_dialog_create_playlist, null);

            EditText playlistEditMode = (EditText) dialogLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlbumSongs.this);
            alertDialog.setView(dialogLayout);

            alertDialog.setPositiveButton(
                    getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Trimming means a name of only spaces becomes empty and is rejected.
                            // The dialog closes either way.
                            String playlistName = playlistEditMode.getText().toString().trim();

                            if (!playlistName.isEmpty())
                                musicService.createPlaylist(playlistName);
                            else
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();

                            dialog.cancel();
                        }
                    });

            alertDialog.setNegativeButton(
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });

            alertDialog.show();
        }
        catch (Exception ignored) { }
    }

    public void requestDeleteSong(String path)
    {
        try { confirmDeleteSong(path); } catch (Exception ignored) { }
    }

    public void requestEditTags(String path)
    {
        try { openEditTagsActivity(path); } catch (Exception ignored) { }
    }

    /**
     * The one-song list p is built before the dialog opens and is captured by the OK handler.
     */
    public void createPlaylistWithSong(String path)
    {
        try
        {
            ArrayList<String> p = new ArrayList<String>();
            p.add(path);

            LinearLayout dialogLayout = (LinearLayout) (
                    LayoutInflater.from(ActivityAlbumSongs.this)).inflate(
                    R.layout.layout_dialog_create_playlist, null);

            EditText playlistEditMode = (EditText) dialogLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlbumSongs.this);
            alertDialog.setView(dialogLayout);

            alertDialog.setPositiveButton(
                    getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String playlistName = playlistEditMode.getText().toString().trim();

                            if (!playlistName.isEmpty())
                                musicService.createPlaylistWithSongs(p, playlistName);
                            else
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();

                            dialog.cancel();
                        }
                    });

            alertDialog.setNegativeButton(
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });

            alertDialog.show();
        }
        catch (Exception ignored) { }
    }

    /**
     * The album's paths are read when the confirmation dialog is built and captured, so OK deletes
     * that list even if the library changes while the dialog is open.
     */
    public void deleteWholeList(View view)
    {
        try
        {
            final ArrayList<String> paths = musicService.songsToPaths(
                    musicService.getSongsByAlbum(albumName, artistName));

            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    deleteFiles(paths);
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
            };

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlbumSongs.this);
            alertDialog.setTitle(getResources().getString(R.string.delete));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), okListener);
            alertDialog.setNegativeButton(getResources().getString(R.string.cancel), cancelListener);
            alertDialog.show();
        }
        catch (Exception ignored) { }
    }

    /**
     * On OK the confirmation closes before deleteSongFile opens its waiting dialog.
     */
    public void confirmDeleteSong(final String _path)
    {
        try
        {
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    deleteSongFile(_path);
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
            };

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlbumSongs.this);
            alertDialog.setTitle(getResources().getString(R.string.delete_song));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), okListener);
            alertDialog.setNegativeButton(getResources().getString(R.string.cancel), cancelListener);
            alertDialog.show();
        }
        catch (Exception ignored) { }
    }

    public void eqButtonClicked(View view)
    {
        try
        {
            Intent eqInt = new Intent(getApplicationContext(), ActivityEqualizer.class);
            try { eqInt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception ignored) { }
            startActivity(eqInt);
        }
        catch (Exception ignored) { }
    }

    public void openEditTagsActivity(String sentSongUri)
    {
        try
        {
            Intent etInt = new Intent(ActivityAlbumSongs.this, ActivityEditTags.class);
            try { etInt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception ignored) { }
            etInt.putExtra("sent_song_uri", sentSongUri);
            startActivity(etInt);
        }
        catch (Exception ignored) { }
    }

    public void favoritesListButtonClicked(View view)
    {
        try
        {
            Intent favoritesInt = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            try { favoritesInt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception ignored) { }
            startActivity(favoritesInt);
        }
        catch (Exception ignored) { }
    }

    /**
     * Compares against the path recorded by the poll task, so the answer can lag the service by up
     * to one 200 ms poll.
     */
    public boolean isCurrentSong(String path)
    {
        return path.equals(currentSongPath);
    }

    /**
     * Opens the multi-select screen with the scroll position (first visible index and its top
     * offset in pixels), the long-pressed path, the "album_songs" source tag and the album and
     * artist names.
     */
    public void openMultiSelect(String clickedSongPath)
    {
        try
        {
            int index = listView.getFirstVisiblePosition();
            // On an empty list there is no child at 0, so getChildAt returns null; the exception
            // is caught and nothing opens.
            int top = listView.getChildAt(0).getTop();

            Intent multiInt = new Intent(getApplicationContext(), ActivityMultiSelectAlbumSongs.class);
            try
            {
                multiInt.putExtra("tmp1", index);
                multiInt.putExtra("tmp2", top);
                multiInt.putExtra("tmp3", clickedSongPath);
                multiInt.putExtra("intent_extra", "album_songs");
                multiInt.putExtra("album_name", albumName);
                multiInt.putExtra("artist_name", artistName);
            }
            catch (Exception ignored) { }

            try { multiInt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception ignored) { }
            startActivity(multiInt);
        }
        catch (Exception ignored) { }
    }

    /**
     * If the path is already the service's current song, playback resumes only when paused, so it
     * does not restart from the beginning. Otherwise that song starts. In both cases the queue
     * becomes the whole album with this album's title and type.
     */
    public void playSong(String sPath)
    {
        try
        {
            if (musicService.getCurrentUri().equals(sPath))
            {
                if (!musicService.isPlaying()) musicService.startPlayback();
            }
            else musicService.playSong(sPath);

            // The queue is replaced after playback is chosen and is always the full songPaths
            // array, whichever song was picked.
            musicService.replaceQueue(songPaths);
            musicService.setQueueTitle(albumName);
            musicService.setQueueType(getString(R.string.album));
            musicService.setQueueModified(false);
            musicService.setQueueSelected(false);
        }
        catch (Exception ignored) { }
    }

    public void playNext(String path)
    {
        try { musicService.addToQueueNext(path); } catch (Exception ignored) { }
    }

    /**
     * Single-file version of deleteFiles: a non-cancellable waiting dialog and a SingleDeleteTask
     * for the path, which SingleDeleteDone later reads back to close the dialog and update the
     * library.
     */
    public void deleteSongFile(String path)
    {
        final LinearLayout dialogLayout = (LinearLayout) (
                    LayoutInflater.from(ActivityAlbumSongs.this)).inflate(
                    R.layout.layout_delete_waiting, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlbumSongs.this);
        alertDialog.setView(dialogLayout);
        alertDialog.setCancelable(false);
        AlertDialog deleteDialog = alertDialog.show();

        Handler handler = new Handler();

        SingleDeleteTask singleDeleteTask = new SingleDeleteTask(
                ActivityAlbumSongs.this,
                this,
                Uri.parse(path),
                null,
                "",
                handler,
                deleteDialog,
                path
        );

        singleDeleteTask.start();
    }

    /**
     * Writing the default ringtone needs write-settings permission. Without it, a toast is shown
     * and the system screen for granting that permission to this package is opened; the ringtone
     * is not set on this call.
     */
    public void setAsRingtone(String uri)
    {
        try
        {
            if (Settings.System.canWrite(this))
            {
                RingtoneManager.setActualDefaultRingtoneUri(
                        this,
                        RingtoneManager.TYPE_RINGTONE,
                        Uri.parse(uri));

                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
        catch (Exception ignored) { }
    }

    public void lyricsButtonClicked(View view)
    {
        try
        {
            Intent lyricsInt = new Intent(getApplicationContext(), ActivityLyrics.class);
            try { lyricsInt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception ignored) { }
            startActivity(lyricsInt);
        }
        catch (Exception ignored) { }
    }

    public void shareSong(String path)
    {
        try
        {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_song)));
        }
        catch (Exception ignored) { }

    }

    /**
     * Each menu entry calls the matching button handler with a null view; none of those handlers
     * read the view.
     */
    public void menuButtonClicked(View view)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(ActivityAlbumSongs.this, view);
            getMenuInflater().inflate(R.menu.menu_main_album_songs, popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener
                (new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                try
                {
                    if (item.getItemId() == R.id.sort)
                        sortButtonClicked(null);
                    else if (item.getItemId() == R.id.refresh)
                        refreshButtonClicked(null);
                    else if (item.getItemId() == R.id.search)
                        searchButtonClicked(null);
                    else if (item.getItemId() == R.id.sleep_timer)
                        sleepTimerButtonClicked(null);
                    else if (item.getItemId() == R.id.equalizer)
                        eqButtonClicked(null);
                    else if (item.getItemId() == R.id.settings)
                        settingsButtonClicked(null);
                }
                catch (Exception ignored) { }

                return false;
            }
            });
        }
        catch (Exception ignored) { }
    }

    /**
     * Looks the path up in the service's library. An unknown path gives null and no dialog opens.
     */
    public void showSongDetails(String path)
    {
        try
        {
            Song song = musicService.findSongByPath(path);

            if (song != null)
            {
                LinearLayout dialogLayout = (LinearLayout) (
                        LayoutInflater.from(ActivityAlbumSongs.this)).inflate(
                        R.layout.layout_dialog_details, null);

                TextView nameTextView =
                        (TextView) dialogLayout.findViewById(R.id.name);
                TextView albumTextView =
                        (TextView) dialogLayout.findViewById(R.id.album);
                TextView artistTextView =
                        (TextView) dialogLayout.findViewById(R.id.artist);
                TextView durTextView =
                        (TextView) dialogLayout.findViewById(R.id.dur);
                TextView pathTextView =
                        (TextView) dialogLayout.findViewById(R.id.file_path);
                TextView sizeTextView =
                        (TextView) dialogLayout.findViewById(R.id.size);

                // Duration as hours, minutes and seconds. For example, 3,725,000 ms gives 1 hour,
                // 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, shown as 01:02:05.
                long millis = song.getDuration();
                String songDur = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millis),
                        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));

                nameTextView.setText(song.getTitle());
                albumTextView.setText(song.getAlbum());
                artistTextView.setText(song.getArtist());
                durTextView.setText(songDur);
                pathTextView.setText(song.getPath());

                DocumentFile file = DocumentFile.fromSingleUri(ActivityAlbumSongs.this, Uri.parse(song.getPath()));

                // Bytes are divided by 1,048,576 to get mebibytes, so a 5,242,880-byte file shows
                // as 5.0 in the this_many_megabytes format.
                float sizeBytes = ((float) file.length()) / 1048576f;

                sizeTextView.setText(String.format(
                        Locale.getDefault(),
                        getString(R.string.this_many_megabytes), sizeBytes));

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlbumSongs.this);
                alertDialog.setView(dialogLayout);
                alertDialog.show();
            }
        }
        catch (Exception ignored) { }
    }

    public void nextButtonClicked(View view)
    {
        try { musicService.playNextTrack(); } catch (Exception ignored) { }
    }

    /**
     * Only stores the order in the service; the visible list is re-read in the new order when
     * showSortDialog's OK calls refreshSongLists.
     */
    public void setSortOrder(String order)
    {
        try { musicService.setSortAlbumTracks(order); } catch (Exception ignored) { }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the views and starts the poll timer. The service is not bound here but in onResume,
     * so the list stays empty until onServiceConnected fills it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_songs);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);

        inflater = LayoutInflater.from(ActivityAlbumSongs.this);
        // The list view is inflated on its own and given to the pager as its single page, titled
        // with the songs label.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        pagerAdapter = new ViewPagerAdapter(1, new String[]
            {
                getString(R.string.songs),
            }, new View[]
            {
                listView
            });

        viewPager.setAdapter(pagerAdapter);

        try
        {
            // Preferences file "my_settings" in mode 0, the private mode; reloadTheme reads the
            // "theme" key again on each resume.
            settings = ActivityAlbumSongs.this.getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = settings.getInt("theme", 0);
        }
        catch (Exception ignored) { }

        playPauseView = (ImageView) findViewById(R.id.play_pause);

        headerText = (TextView) findViewById(R.id.header_txt);

        albumArtView = (ImageView) findViewById(R.id.album_art);
        headerImageView = (ImageView) findViewById(R.id.img1);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);

        // A long press opens multi-select on the pressed row's path, taken from the SongViewHolder
        // tag. The size check keeps the empty-list placeholder row from opening it. Returning true
        // marks the press as handled.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(
                    AdapterView<?> adapterView, View view, int position, long id)
            {
                try
                {
                    if (albumSongs.size() > 0)
                    openMultiSelect(((SongViewHolder) view.getTag()).path);
                }
                catch (Exception ignored) { }

                return true;
            }
        });

        // The Handler is created on the main thread in onCreate, so work posted to it from the
        // Timer thread touches views safely.
        timer = new Timer();
        handler = new Handler();

        // Polls the service to keep the play/pause button and now-playing bar up to date
        pollTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask.run executes on the Timer's own thread, so the view updates are posted
                // to the main thread.
                handler.post(new Runnable()
                {
                @Override
                public void run()
                {
                    try
                    {
                        // The icon is changed only when the state differs from the last poll, not
                        // on every 200 ms tick.
                        if (playing != musicService.isPlaying())
                        {
                            playing = musicService.isPlaying();

                            if (playing)
                                playPauseView.setImageResource(R.drawable.pause_1);
                            else
                                playPauseView.setImageResource(R.drawable.play_1);
                        }
                    }
                    catch (Exception ignored) { }

                    try
                    {
                        // A new current path refreshes the title, artist and art, and notifies the
                        // adapter so the rows can redraw against the new currentSongPath.
                        if (!currentSongPath.equals(musicService.getCurrentUri()))
                        {
                            currentSongPath = musicService.getCurrentUri();
                            songNameView.setText(musicService.getCurrentTitle());
                            artistNameView.setText(musicService.getCurrentArtist());
                            albumArtView.setImageBitmap(musicService.loadAlbumArt());
                            songAdapter.notifyDataSetChanged();
                        }
                    }
                    catch (Exception ignored) { }
                }
            });
            }
        };

        // First poll after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(pollTask, 100, 200);
    }

    /**
     * Removes the listeners before unbinding, while musicService is still usable. The timer is
     * then cancelled so no poll posts work to a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            if (bound)
            {
            musicService.removeRefreshListener(this);
            musicService.removePlaybackListener(this);
            }
        }
        catch (Exception ignored) { }

        try
        {
            if (serviceIntent != null) unbindService(serviceConnection);
            bound = false;
        }
        catch (Exception ignored) { }

        try
        {
            timer.cancel();
        }
        catch (Exception ignored) { }

        super.onDestroy();
    }

    /**
     * Replacing the intent makes later reads in onServiceConnected and restoreScrollPosition see
     * the newest extras when this activity is brought back to the front.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        try { setIntent(intent); } catch (Exception ignored) { }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The service is both started and bound. A started service keeps running after this activity
     * unbinds. bound only turns true when the connection callback arrives.
     */
    @Override
    public void onResume()
    {
        try
        {
            if (!bound)
            {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        catch (Exception ignored) { }

        // Reloads the theme on each resume, so a theme picked in ActivityThemes applies on return.
        reloadTheme();

        // On the first resume the list is still empty, so the scroll restore waits for
        // onServiceConnected. On later resumes it runs here.
        if (bound) restoreScrollPosition();

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Offers the album as a whole to an existing playlist or to a new one. Playlist item ids are
     * their indexes, as in showPlaylistMenu. An empty album only shows a toast.
     */
    public void openPlaylistChooserWholeList(View view)
    {
        try
        {
            if (albumSongs.size() > 0)
            {
                PopupMenu popupMenu = new PopupMenu(ActivityAlbumSongs.this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

                try
                {
                    for (int i = 0; i < musicService.getPlaylists().size(); i++)
                        popupMenu.getMenu().add(1, i, i + 1, musicService.getPlaylists().get(i).getName());
                }
                catch (Exception ignored) { }

                popupMenu.show();

                popupMenu.setOnMenuItemClickListener
                    (new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                try
                {
                    if (menuItem.getItemId() == R.id.make_playlist)
                        createPlaylistFromAlbum();
                    else
                        addAlbumToPlaylistAt(menuItem.getItemId());
                }
                catch (Exception ignored) { }
                return false; }
            });
            }
            else
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ignored) { }
    }

    /**
     * Per-row song menu. The row's path is read from the SongViewHolder tag two parents above the
     * pressed button, so the button must stay nested at that depth in the row layout.
     */
    public void openSongMenu(View b)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(ActivityAlbumSongs.this, b);
            getMenuInflater().inflate(R.menu.menu_song, popupMenu.getMenu());
            popupMenu.show();
            final String path = ((SongViewHolder)
                    ((View) b.getParent().getParent()).getTag()).path;
            popupMenu.setOnMenuItemClickListener
                (new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        if (item.getItemId() == R.id.play)
                            playSong(path);
                        else if (item.getItemId() == R.id.play_next)
                            playNext(path);
                        else if (item.getItemId() == R.id.add_to_queue)
                            addToQueue(path);
                        else if (item.getItemId() == R.id.add_to_playlist)
                            showPlaylistMenu(path, b);
                        else if (item.getItemId() == R.id.set_ringtone)
                            setAsRingtone(path);
                        else if (item.getItemId() == R.id.share)
                            shareSong(path);
                        else if (item.getItemId() == R.id.details)
                            showSongDetails(path);
                        else if (item.getItemId() == R.id.delete)
                            requestDeleteSong(path);
                        else if (item.getItemId() == R.id.edit_tags)
                            requestEditTags(path);
                    }
                    catch (Exception ignored) { }

                    return false;
                }
            });
        }
        catch (Exception ignored) { }
    }

    public void playAllButtonClicked(View view)
    {
        playAlbum();
    }

    /**
     * Pauses or starts based on the polled playing flag rather than a fresh query to the service.
     */
    public void playPauseButtonClicked(View view)
    {
        try
        {
            if (playing)
                musicService.pausePlayback();
            else
                musicService.startPlayback();
        }
        catch (Exception ignored) { }
    }

    public void prevButtonClicked(View view)
    {
        try { musicService.playPreviousSafely(); } catch (Exception ignored) { }
    }

    public void queueButtonClicked(View view)
    {
        try
        {
            Intent queueIntent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try { queueIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception ignored) { }
            startActivity(queueIntent);
        }
        catch (Exception ignored) { }
    }

    public void refreshButtonClicked(View view)
    {
        try
        {
            // The scan is requested before the dialog is built. The dialog is closed later by
            // onLibraryChanged.
            musicService.reloadAndScan();
            showLoadingDialog();
        }
        catch (Exception ignored) { }
    }

    public void searchButtonClicked(View view)
    {
        try
        {
            Intent searchInt = new Intent(getApplicationContext(), ActivitySearch.class);

            try { searchInt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception ignored) { }

            startActivity(searchInt);
        }
        catch (Exception ignored) { }
    }

    public void settingsButtonClicked(View view)
    {
        try
        {
            Intent i = new Intent(getApplicationContext(), ActivitySettings.class);

            try { i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception ignored) { }

            startActivity(i);
        }
        catch (Exception ignored) { }
    }

    /**
     * Starts a random song from the album, or resumes it if it is already current, then sets the
     * whole album as the queue and sets the repeat mode to 3.
     */
    public void shuffleButtonClicked(View view)
    {
        try
        {
            if (albumSongs.size() > 0)
            {
                Random rand = new Random();
                // nextInt(size) gives 0 to size - 1. For example, a 12-song album picks an index
                // from 0 to 11.
                String path = albumSongs.get(rand.nextInt(albumSongs.size())).getPath();

                if (musicService.getCurrentUri().equals(path))
                {
                    if (!musicService.isPlaying()) musicService.startPlayback();
                }
                else musicService.playSong(path);

                musicService.replaceQueue(songPaths);
                musicService.setQueueTitle(albumName);
                musicService.setQueueType(getString(R.string.album));
                musicService.setQueueModified(false);
                musicService.setQueueSelected(false);
                musicService.setRepeatMode(3);
                Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ignored) { }
    }

    /**
     * Builds the sleep timer dialog from the service's remaining time. The dialog cannot be
     * dismissed by tapping outside it, only by OK or Cancel.
     */
    public void sleepTimerButtonClicked(View view)
    {
        try
        {
            LinearLayout dialogLayout = (LinearLayout) (
                    LayoutInflater.from(ActivityAlbumSongs.this)).inflate(
                    R.layout.layout_sleep_timer_dialog, null);

            final TextView sleepTxt = (TextView) dialogLayout.findViewById(R.id.sleep_timer_txt);
            SeekBar sleepVolSeekBar = (SeekBar) dialogLayout.findViewById(R.id.sleep_timer_seekbar);

            sleepTimerChanged = false;

            // Remaining time in milliseconds divided by 1000 gives seconds.
            sleepMinutes = (int) (musicService.getSleepRemaining() / 1000L);

            // Caps the value at 10,800 seconds (3 hours). For example, 4 hours remaining (14,400
            // s) becomes 10,800 s before SleepTimerUtils.secondsToMinutes converts it for the seek
            // bar.
            if (sleepMinutes > 60 * 3 * 60) sleepMinutes = 60 * 3 * 60;

            sleepMinutes = SleepTimerUtils.secondsToMinutes(sleepMinutes);
            // The progress is set before the change listener is attached, so this initial value
            // does not mark sleepTimerChanged.
            sleepVolSeekBar.setProgress(sleepMinutes);

            sleepTxt.setText((sleepMinutes == 0) ? getString(R.string.off) :
                    String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));

            sleepVolSeekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser)
                {
                    sleepMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;

                    if (sleepMinutes == 0)
                        sleepTxt.setText(getString(R.string.off));
                    else
                        sleepTxt.setText(String.format(Locale.getDefault(),
                                getString(R.string.this_many_minutes), sleepMinutes));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    sleepMinutes = seekBar.getProgress();

                    if (sleepMinutes == 0)
                        sleepTxt.setText(getString(R.string.off));
                    else
                        sleepTxt.setText(String.format(Locale.getDefault(),
                                getString(R.string.this_many_minutes), sleepMinutes));
                }
            });

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlbumSongs.this);
            alertDialog.setView(dialogLayout);
            alertDialog.setCancelable(false);

            alertDialog.setPositiveButton(
                    getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The timer is sent only if the bar was moved. For example, 30 minutes becomes
                    // 30 × 60000 = 1,800,000 ms, and the long multiply keeps large values from
                    // overflowing an int. The toast shows for any non-zero value, changed or not.
                    if (sleepTimerChanged)
                        musicService.startSleepTimer(sleepMinutes * 60000L);

                    if (sleepMinutes != 0)
                        Toast.makeText(
                                getApplicationContext(), String.format(
                                        Locale.getDefault(),
                                        getString(R.string.music_will_stop_after_this_many_minutes),
                                        sleepMinutes), Toast.LENGTH_SHORT).show();

                    dialog.cancel();
                }
            });

            alertDialog.setNegativeButton(
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });

            alertDialog.show();
        }
        catch (Exception ignored) { }
    }

    /**
     * Same flow as playSong, but the path comes from the tapped row's SongViewHolder tag.
     */
    public void songClicked(View view)
    {
        try
        {
            if (musicService.getCurrentUri().equals(((SongViewHolder) view.getTag()).path))
            {
                if (!musicService.isPlaying()) musicService.startPlayback();
            }
            else musicService.playSong(((SongViewHolder) view.getTag()).path);

            musicService.replaceQueue(songPaths);

            musicService.setQueueTitle(albumName);
            musicService.setQueueType(getString(R.string.album));
            musicService.setQueueModified(false);
            musicService.setQueueSelected(false);
        }
        catch (Exception ignored) { }
    }

    /**
     * Not wrapped in a try like the other handlers, so it relies on albumSongs being set by
     * refreshSongLists.
     */
    public void sortButtonClicked(View view)
    {
        if (albumSongs.size() > 0)
            showSortDialog();
        else
            Toast.makeText(getApplicationContext(),
                    getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
    }

    public void reloadTheme()
    {
        try
        {
            themeIndex = settings.getInt("theme", 0);
            applyWindowTheme(ActivityAlbumSongs.this);
        }
        catch (Exception ignored) { }
    }

    public void themesButtonClicked(View view)
    {
        try
        {
            Intent themesInt = new Intent(getApplicationContext(), ActivityThemes.class);
            try { themesInt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception ignored) { }
            startActivity(themesInt);
        }
        catch (Exception ignored) { }
    }

    /**
     * Does nothing if no loading dialog was ever shown.
     */
    public void dismissLoadingDialog()
    {
        try { if (loadingDialog != null) loadingDialog.cancel(); } catch (Exception ignored) { }
    }

    /**
     * The album's paths are copied when the dialog opens and captured by the OK handler, so the
     * new playlist gets that snapshot in albumSongs order.
     */
    public void createPlaylistFromAlbum()
    {
        try
        {
            final ArrayList<String> temp_list = new ArrayList<String>();

            for (int i = 0; i < albumSongs.size(); i++)
                temp_list.add(albumSongs.get(i).getPath());

            LinearLayout dialogLayout = (LinearLayout) (
                    LayoutInflater.from(ActivityAlbumSongs.this)).inflate(
                    R.layout.layout_dialog_create_playlist, null);

            EditText playlistEditMode = (EditText) dialogLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlbumSongs.this);
            alertDialog.setView(dialogLayout);

            alertDialog.setPositiveButton(
                    getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String playlistName = playlistEditMode.getText().toString().trim();

                    if (!playlistName.isEmpty())
                        musicService.createPlaylistWithSongs(temp_list, playlistName);
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();

                    dialog.cancel();
                }
            });

            alertDialog.setNegativeButton(
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });

            alertDialog.show();
        }
        catch (Exception ignored) { }
    }

    /**
     * Pre-selects the radio button for the stored order: "name" checks child 0 and "track_number"
     * checks child 2. Any other value leaves the group as inflated.
     */
    public void showSortDialog()
    {
        try
        {
            LinearLayout dialogLayout = (LinearLayout) (
                    LayoutInflater.from(ActivityAlbumSongs.this)).inflate(
                            R.layout.chooser_sort_album_songs, null);

            RadioGroup radioGroup =
                    (RadioGroup) dialogLayout.findViewById(R.id.sort_album_songs_chooser);

            String order = musicService.getSortAlbumTracks();

            if (order.equalsIgnoreCase("name"))
                ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
            else if (order.equalsIgnoreCase("track_number"))
                ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);

            // The listener is attached after the pre-selection, so opening the dialog does not
            // call setSortOrder. Each later choice is stored at once.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    if (checkedId == R.id.name)
                        setSortOrder("name");
                    else if (checkedId == R.id.track_number)
                        setSortOrder("track_number");
                }
            });

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlbumSongs.this);
            alertDialog.setView(dialogLayout);
            alertDialog.setCancelable(false);

            alertDialog.setPositiveButton(
                    getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // OK is the only button, and the dialog cannot be cancelled otherwise, so the
                    // list is always rebuilt in the chosen order when it closes.
                    dialog.cancel();
                    refreshSongLists();
                }
            });

            alertDialog.show();
        }
        catch (Exception ignored) { }
    }

    /**
     * Starts the album's first song and queues the whole album. Both are read fresh from the
     * service; the cached albumSongs is used only for the empty check.
     */
    public void playAlbum()
    {
        try
        {
            if (albumSongs.size() > 0)
            {
                musicService.playSong(musicService.getSongsByAlbum(
                        albumName, artistName).get(0).getPath());
                musicService.replaceQueue(musicService.songsToPathArray(
                        musicService.getSongsByAlbum(albumName, artistName)));
                musicService.setQueueTitle(albumName);
                musicService.setQueueType(getString(R.string.album));
                musicService.setQueueModified(false);
                musicService.setQueueSelected(false);
                Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ignored) { }
    }

    /**
     * Rebuilds both song lists and the path array from the service, swaps the adapter and restores
     * the scroll state. Each step has its own try, so a failure in one does not skip the later
     * steps.
     */
    public void refreshSongLists()
    {
        try
        {
            listState = listView.onSaveInstanceState();
        }
        catch (Exception ignored) { }

        try
        {
            allSongs = new ArrayList<Song>();
            allSongs.addAll(musicService.getVisibleSongs());

            // Sorts by upper-cased title, so case does not affect the order. For example, "apple"
            // and "Banana" compare as "APPLE" and "BANANA", so apple comes first.
            allSongs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song first, Song second) {
                    return first.getTitle().toUpperCase().compareTo(second.getTitle().toUpperCase());
                }
            });
        }
        catch (Exception ignored) { }

        try
        {
            albumSongs = new ArrayList<Song>();
            albumSongs.addAll(musicService.getSongsByAlbum(
                    albumName, artistName));
        }
        catch (Exception ignored) { }

        try
        {
            // songPaths is rebuilt in albumSongs order, which is the queue order used when a song
            // is played.
            songPaths = new String[albumSongs.size()];

            for (int i = 0; i < albumSongs.size(); i++)
                songPaths[i] = albumSongs.get(i).getPath();
        }
        catch (Exception ignored) { }

        try
        {
            songAdapter = new SongListAdapter(ActivityAlbumSongs.this, albumSongs);
            // An empty album gets a placeholder adapter with one empty-string item instead of the
            // song adapter.
            emptyAdapter = new EmptyListAdapter(ActivityAlbumSongs.this, new ArrayList<String>(Collections.singleton("")));
            listView.setAdapter((albumSongs.size() > 0) ? songAdapter : emptyAdapter);
        }
        catch (Exception ignored) { }

        try
        {
            // The header is the album label, a bullet with two spaces on each side, and the album
            // name.
            headerText.setText(getString(R.string.album) + "  " +
                    "\u2022" + "  " + albumName);
        }
        catch (Exception ignored) { }

        try
        {
            // Restores the scroll state saved at the start of this method onto the new adapter.
            listView.onRestoreInstanceState(listState);
        }
        catch (Exception ignored) { }
    }

    /**
     * Applies a scroll position passed as intent extras, such as the one openMultiSelect sends. An
     * index of -1 or a missing top offset leaves the list where it is.
     */
    public void restoreScrollPosition()
    {
        try
        {
            int index = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");

            // The extras are removed after reading, so the position is applied once and later
            // resumes do not jump back to it.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");

            if (index != -1 && hasTop)
                listView.setSelectionFromTop(index, top);
        }
        catch (Exception ignored) { }
    }
}
