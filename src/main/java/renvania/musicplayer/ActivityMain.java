/*
 * Acts as the app's library home: it starts and binds MainService, then turns the service's song
 * list and playlists into six tab views and sends taps, long presses and popup-menu picks to
 * playback, queue, playlist and tag-editing calls on the service or to other screens. Data flows
 * one way: refreshLists reads the service, sorts and groups songs into albums, artists, folders
 * and genres, and swaps fresh adapters into the tabs. Two timers poll the service off the main
 * thread and post to Handlers: one keeps the mini player in step every 200 ms, the other fills the
 * scan dialog every 50 ms until onLibraryChanged closes it. The order of allSongs and songPaths is
 * shared state, because tapping a song installs songPaths as the queue, and the name-sorted
 * playlists list gives the item ids of the add-to-playlist popups. Nearly every action needs the
 * bound service, and most catch and drop any exception, so calls made before binding do nothing.
 */
package renvania.musicplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
import android.widget.GridView;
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

import com.google.android.material.tabs.TabLayout;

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
import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.ArtistGroup;
import renvania.musicplayer.model.FolderGroup;
import renvania.musicplayer.model.Genre;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Main screen with six tabs (playlists, songs, artists, folders, albums, genres) built from the
 * library in MainService. It registers itself with the service as both listener types, so scan
 * results and close requests arrive through onLibraryChanged and onServiceClosing.
 */
public class ActivityMain extends BaseMusicActivity implements PlaybackListener2, PlaybackListener {

    /**
     * Built in onCreate from a fixed array of views, so a page index is also a tab index: 0
     * playlists, 1 songs, 2 artists, 3 folders, 4 albums, 5 genres. onPageSelected,
     * menuButtonClicked, sortButtonClicked and refreshLists all rely on this numbering.
     */
    ViewPagerAdapter pagerAdapter;
    ViewPager viewPager;
    TabLayout tabLayout;

    /**
     * Header buttons whose visibility follows the current tab: tab 0 shows create-playlist and
     * favorites, tab 1 shows only shuffle, and every other tab hides all three.
     */
    ImageView createPlaylistButton;
    ImageView shuffleButton;
    ImageView favoritesButton;

    /**
     * Scroll states captured from each list at the start of refreshLists and applied again at its
     * end, so swapping in new adapters does not throw each list back to the top.
     */
    Parcelable playlistsScrollState;
    Parcelable songsScrollState;
    Parcelable artistsScrollState;
    Parcelable foldersScrollState;
    Parcelable albumsScrollState;
    Parcelable genresScrollState;

    /**
     * Mini player views. The refresh timer writes to them only when the service's playing flag or
     * current URI differs from the cached values held in isPlaying and currentSongPath.
     */
    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;

    /**
     * Starts true, so the first onResume starts and binds the service at once; it turns false only
     * when the return from app settings finds the storage read permission still missing.
     */
    boolean permissionGranted = true;
    /**
     * Kept so that later calls can cancel them: dismissPermissionDialog cancels the first and
     * dismissScanDialog the second.
     */
    AlertDialog permissionDialog;
    AlertDialog scanDialog;
    Intent serviceIntent;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onDestroy; onDestroy checks it
     * before removing listeners, and onResume checks it before restoring list positions.
     */
    boolean serviceBound = false;
    /**
     * Null until onServiceConnected runs. Most methods call it inside try blocks, so a tap that
     * comes before binding throws and is silently dropped.
     */
    MainService service;

    /**
     * Cached copies that each refresh tick compares with the service. currentSongPath starts
     * empty, so the first tick that sees a current URI fills in the title, artist and art;
     * isCurrentSong also compares against it.
     */
    boolean isPlaying = false;
    String currentSongPath = "";
    /**
     * Paths of allSongs in display order, rebuilt by refreshLists. songClicked, playSong and
     * shuffleButtonClicked install this array as the queue, so the queue follows the sort order
     * the user sees.
     */
    String[] songPaths;

    /**
     * Created in onCreate and cancelled in onDestroy; the Handler is created on the main thread so
     * posted runnables touch views there.
     */
    Handler refreshHandler;
    Timer refreshTimer;
    TimerTask refreshTask;

    /**
     * Created again by each showScanDialog call and cancelled by dismissScanDialog.
     */
    Handler scanHandler;
    Timer scanTimer;
    TimerTask scanTask;

    /**
     * themeIndex comes from the "theme" preference: 0 and 1 select entries of backgroundDrawables,
     * -1 selects the saved custom wallpaper file, and any other value falls back to entry 0 in
     * applyTheme.
     */
    int themeIndex = 0;
    int[] backgroundDrawables = {R.drawable.z_bk_1, R.drawable.z_bk_2};
    /**
     * Read from "app_start_times" in onCreate, incremented once per creation and written back
     * straight away.
     */
    long appStartCount = 0;

    /**
     * startScreen comes from the "start_screen" preference, defaulting to 1, the songs tab.
     * currentTab starts there, follows each page selection, and is selected again by refreshLists
     * after the adapters are replaced.
     */
    int startScreen = 1;
    int currentTab = 1;

    // Data
    ArrayList<Song> allSongs;
    /**
     * Group lists rebuilt from allSongs on each refreshLists call. Tab rows carry a SongViewHolder
     * tag, and the click, long-click and menu handlers read the album, artist, folder or genre key
     * back from that tag.
     */
    ArrayList<Album> albums;
    ArrayList<ArtistGroup> artists;
    ArrayList<Genre> genres;
    /**
     * Sorted by name in refreshLists. An index into this list is also the item id of a playlist
     * entry in the add-to-playlist popups.
     */
    ArrayList<Playlist> playlists;
    ArrayList<FolderGroup> folders;

    /**
     * Inflated in onCreate with no parent and handed to the pager adapter as its pages.
     */
    ListView playlistsList, songsList, artistsList, foldersList, genresList;
    GridView albumsGrid;

    /**
     * Replaced as a set on each refreshLists call. Each placeholder adapter holds one empty
     * string, so an empty tab shows a single row; songPlaceholderAdapter is shared by the songs,
     * artists, folders, albums and genres tabs.
     */
    PlaylistAdapter playlistAdapter;
    SongListAdapter3 songAdapter;
    ArtistAdapter artistAdapter;
    FolderAdapter folderAdapter;
    AlbumAdapter albumAdapter;
    GenreAdapter genreAdapter;
    EmptyListAdapter playlistPlaceholderAdapter;
    EmptyListAdapter songPlaceholderAdapter;

    LayoutInflater layoutInflater;

    /**
     * Set by showScanDialog and nulled by dismissScanDialog. updateScanProgress writes only while
     * they are non-null, so a progress runnable that was already posted when the dialog closed has
     * no effect.
     */
    TextView scanTextLine1 = null;
    TextView scanTextLine2 = null;

    /**
     * The "my_settings" preferences; the editor is used in onCreate to store the start counter.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * The binder must be MainService.ServiceBinder. Registering both listeners here means refresh
     * and close events only arrive while the activity is bound.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once binding completes; the body below binds, registers
        // listeners, and then either shows the scan dialog or builds the lists.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            try {
                // A binder of any other class makes this cast throw; the catch drops the error and
                // service stays unset.
                MainService.ServiceBinder binder = (MainService.ServiceBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
                // The activity registers itself twice, once as a playback listener and once as a
                // refresh listener; onDestroy removes both again before unbinding.
                service.addPlaybackListener(ActivityMain.this);
                service.addRefreshListener(ActivityMain.this);
            } catch (Exception ignored) {
            }

            // If a scan is already running, the lists are built later in onLibraryChanged.
            // Otherwise they are built now and any saved scroll position is applied at once.
            if (service.loadingActive) {
                showScanDialog();
            } else {
                refreshLists();
                restoreListPositions();
            }
        }

        // The service field is not cleared here. Only serviceBound changes, so the next onResume
        // binds again.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Cancels any earlier permission dialog first, so repeated denials do not stack dialogs. The
     * dialog cannot be cancelled by the user; its only button opens the app's settings page.
     */
    public void showPermissionDialog() {
        try {
            dismissPermissionDialog();
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.layout_dialog_grant_media_permission, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
            builder.setView(layout);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // openAppSettings uses request code 1238, so onActivityResult checks the
                    // permission again when the user comes back from settings.
                    openAppSettings();
                    dialog.cancel();
                }
            });
            permissionDialog = builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Blocking progress dialog. It cannot be cancelled by the user and closes only through
     * dismissScanDialog, which onLibraryChanged calls.
     */
    public void showScanDialog() {
        try {
            // The two text views are kept in fields so that updateScanProgress can write the
            // progress text into them from the timer's posted runnables.
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_scanning_media_files, null);
            scanTextLine1 = layout.findViewById(R.id.txt1);
            scanTextLine2 = layout.findViewById(R.id.txt2);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setCancelable(false);
            scanDialog = builder.show();

            // A new Timer and Handler are made for each dialog, and dismissScanDialog cancels this
            // Timer.
            scanTimer = new Timer();
            scanHandler = new Handler();

            // Polls the service for scan progress while the dialog is shown
            scanTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask.run executes on the Timer's own thread, so the view update is
                    // posted to scanHandler, which was created on the main thread.
                    scanHandler.post(new Runnable() {
                        public void run() {
                            try {
                                // If service is still null, this throws and the catch skips the
                                // update for that tick.
                                updateScanProgress(service.getProgressText(), service.getProgressNote());
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            };

            // First poll after 50 ms and then every 50 ms, until dismissScanDialog cancels the
            // timer.
            scanTimer.schedule(scanTask, 50, 50);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starting the service as a foreground service before binding keeps it running after this
     * activity unbinds. BIND_AUTO_CREATE creates it if needed, and serviceBound only becomes true
     * later in onServiceConnected.
     */
    public void startAndBindService() {
        if (!serviceBound) {
            serviceIntent = new Intent(getApplicationContext(), MainService.class);
            startForegroundService(serviceIntent);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing player screen to the front instead of
     * stacking a new one. The other screen launchers in this class use the same flag.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the status and navigation bar colours from resources, then chooses the window
     * background from themeIndex.
     */
    public void applyTheme(Activity activity) {
        try {
            Window w = activity.getWindow();

            // This flag is needed for the setStatusBarColor and setNavigationBarColor calls below
            // to take effect.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            int topBarColor = activity.getResources().getColor(R.color.topStatusBarColorMax);
            int bottomBarColor = activity.getResources().getColor(R.color.bottomNavColorMax);

            w.setStatusBarColor(topBarColor);
            w.setNavigationBarColor(bottomBarColor);

            // The bounds check limits the index to backgroundDrawables; with two entries,
            // themeIndex 1 selects the second drawable, and a value such as 5 falls to the final
            // else and gets entry 0.
            if (themeIndex >= 0 && themeIndex < backgroundDrawables.length) {
                w.setBackgroundDrawableResource(backgroundDrawables[themeIndex]);
            } else if (themeIndex == -1) {
                // The custom wallpaper is read from files/app/custom_wallpaper_org.png under the
                // app's private directory; if that file is absent, the window background is left
                // as it was.
                File f = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (f.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    w.setBackgroundDrawable(new BitmapDrawable(myBitmap));
                }
            } else {
                w.setBackgroundDrawableResource(backgroundDrawables[0]);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends one song to the end of the service queue. If the service is not bound, the exception
     * is dropped and nothing happens.
     */
    public void addToQueue(String songPath) {
        try {
            service.addToQueueLast(songPath);
        } catch (Exception ignored) {
        }
    }

    /**
     * position is taken as an index into the name-sorted playlist list that the popup shows, and
     * that playlist's name is used as the key.
     */
    public void addSongToPlaylist(String songPath, int position) {
        // The position is read from the playlists list when the item is clicked, not when the menu
        // was built.
        try {
            service.addSongToPlaylist(playlists.get(position).name(), songPath);
        } catch (Exception ignored) {
        }
    }

    /**
     * Inflates menu_add_to_playlist, which contains the make_playlist entry, then adds one item
     * per playlist in group 1, using the list index as the item id and index + 1 as the order.
     */
    public void showAddSongToPlaylistMenu(String songPath, View view) {
        try {
            PopupMenu menu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, menu.getMenu());
            try {
                for (int i = 0; i < playlists.size(); i++) {
                    // Example: with playlists [Chill, Rock], the ids are 0 and 1, so clicking Rock
                    // calls addSongToPlaylist(path, 1) and that resolves to
                    // playlists.get(1).name(), which is "Rock".
                    menu.getMenu().add(1, i, i + 1, playlists.get(i).name());
                }
            } catch (Exception ignored) {
            }
            menu.show();
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // The make_playlist id is checked first; any other id is taken as an index
                        // into playlists.
                        if (item.getItemId() == R.id.make_playlist) {
                            showNewPlaylistForSongDialog(songPath);
                        } else {
                            addSongToPlaylist(songPath, item.getItemId());
                        }
                    } catch (Exception ignored) {
                    }
                    // Returning false leaves the click unconsumed here; the action has already
                    // run.
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Collects the paths of the album's songs, hands them to the service as the selection, and
     * opens the cover editor with edit_type "change_cover". The songs travel through the service
     * rather than in the intent.
     */
    public void changeAlbumCover(String albumName, String artistName) {
        try {
            ArrayList<String> albumPaths = new ArrayList<>();
            // The service result is copied into a new list, so the size check and setSelectedSongs
            // both work on this copy.
            albumPaths.addAll(service.songsToPaths(service.getSongsByAlbum(albumName, artistName)));
            if (albumPaths.size() > 0) {
                service.setSelectedSongs(albumPaths);
                Intent intent = new Intent(this, ActivityEditTags3.class);
                intent.putExtra("edit_type", "change_cover");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception ignored) {
                }
                startActivity(intent);
            } else {
                // An album that the service finds empty opens no editor; a toast is shown instead.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only asks for confirmation; the actual delete starts in performDeleteSongs after the user
     * presses OK.
     */
    public void deleteSongs(ArrayList<String> paths) {
        try {
            confirmDeleteSongs(paths);
        } catch (Exception ignored) {
        }
    }

    /**
     * The multi-song counterpart of addSongToPlaylist; position is again an index into the
     * name-sorted playlists.
     */
    public void addSongsToPlaylist(ArrayList<String> songPaths, int position) {
        try {
            service.addSongsToPlaylist(playlists.get(position).name(), songPaths);
        } catch (Exception ignored) {
        }
    }

    /**
     * Works like showAddSongToPlaylistMenu but carries a list of paths; make_playlist opens
     * showNewPlaylistDialog with the whole list.
     */
    public void showAddSongsToPlaylistMenu(ArrayList<String> paths, View view) {
        try {
            PopupMenu menu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, menu.getMenu());
            try {
                for (int i = 0; i < playlists.size(); i++) {
                    menu.getMenu().add(1, i, i + 1, playlists.get(i).name());
                }
            } catch (Exception ignored) {
            }
            menu.show();
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            showNewPlaylistDialog(paths);
                        } else {
                            addSongsToPlaylist(paths, item.getItemId());
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes this screen whenever the service announces it is shutting down; onDestroy then
     * unbinds and stops the timers.
     */
    @Override
    public void onServiceClosing(boolean hasSongs) {
        ActivityMain.this.finish();
    }

    /**
     * Opens the folder chooser with add_folders_command set to true.
     */
    public void addFolderListItemClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityChooseFolders.class);
            intent.putExtra("add_folders_command", true);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Album and artist names come from the tapped row's SongViewHolder tag and are passed to the
     * album screen as extras; a row without such a tag throws, and the catch ignores the tap.
     */
    public void albumClicked(View view) {
        try {
            String albumName = ((SongViewHolder) view.getTag()).albumName;
            String artistName = ((SongViewHolder) view.getTag()).artistName;
            Intent intent = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            intent.putExtra("album_name", albumName);
            intent.putExtra("artist_name", artistName);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the artist name from the row tag and opens the artist's song list with it.
     */
    public void artistClicked(View view) {
        try {
            String artistName = ((SongViewHolder) view.getTag()).artistName;
            Intent intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
            intent.putExtra("artist_name", artistName);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Linear search that returns the first album whose name equals albumName, ignoring case, or
     * null when none does. Only the album name is compared.
     */
    public Album findAlbum(String albumName, String artistName) {
        for (int i = 0; i < albums.size(); i++) {
            if (albumName.equalsIgnoreCase(albums.get(i).getAlbumName())) {
                return albums.get(i);
            }
        }
        return null;
    }

    /**
     * Like deleteSongs, this only asks for confirmation first.
     */
    public void deleteSong(String songPath) {
        try {
            confirmDeleteSong(songPath);
        } catch (Exception ignored) {
        }
    }

    /**
     * The playlist is created only when the trimmed name is not empty; for an empty name a toast
     * is shown. The dialog closes in both cases.
     */
    public void showNewPlaylistDialog(ArrayList<String> paths) {
        try {
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = layout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String name = editText.getText().toString().trim();
                    if (!name.isEmpty()) {
                        service.createPlaylistWithSongs(paths, name);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the lists before closing the scan dialog, so the dialog goes away over lists that
     * are already up to date.
     */
    @Override
    public void onLibraryChanged(boolean refreshSuccessful) {
        refreshLists();
        dismissScanDialog();
    }

    /**
     * Tapping the mini-player area opens the full player screen.
     */
    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Opens the tag editor for a single song through openTagEditor.
     */
    public void editTags(String songPath) {
        try {
            openTagEditor(songPath);
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes the grid's first visible position (tmp1) and the top offset of its first child (tmp2)
     * so the list position can be restored later, plus the long-pressed album and artist. If the
     * grid has no children, getChildAt(0) returns null, the call throws, and nothing opens.
     */
    public void openAlbumsMultiSelect(String albumName, String artistName) {
        try {
            int vis_pos = albumsGrid.getFirstVisiblePosition();
            int top = albumsGrid.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectAlbums.class);
            try {
                intent.putExtra("tmp1", vis_pos);
                intent.putExtra("tmp2", top);
                intent.putExtra("tmp3", albumName);
                intent.putExtra("tmp4", artistName);
                intent.putExtra("intent_extra", "albums");
            } catch (Exception ignored) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * The confirm dialog is cancelled before performDeleteSongs runs, so only the non-cancelable
     * waiting dialog stays on screen.
     */
    public void confirmDeleteSongs(final ArrayList<String> songPaths) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    performDeleteSongs(songPaths);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates an empty playlist with the trimmed name; an empty name shows a toast instead. The
     * dialog closes either way.
     */
    public void createPlaylistButtonClicked(View view) {
        try {
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = layout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String name = editText.getText().toString().trim();
                    if (!name.isEmpty()) {
                        service.createPlaylist(name);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps the single path in a one-element list so it can reuse the same service call as the
     * multi-song dialog.
     */
    public void showNewPlaylistForSongDialog(String songPath) {
        try {
            ArrayList<String> pathList = new ArrayList<>();
            pathList.add(songPath);
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = layout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String name = editText.getText().toString().trim();
                    if (!name.isEmpty()) {
                        service.createPlaylistWithSongs(pathList, name);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * If the chosen song is already current, playback only resumes when paused, so the song does
     * not restart. Any other song starts playing. In both cases the whole sorted list becomes the
     * queue. Example: with songs shown as [A, B, C], choosing B plays B and sets the queue to [A,
     * B, C].
     */
    public void playSong(String paths, String command) {
        try {
            if (service.getCurrentUri().equals(paths)) {
                if (!service.isPlaying()) {
                    service.startPlayback();
                }
            } else {
                service.playSong(paths);
            }
            // The queue is reset together with its title, type and two flags, so the service
            // treats it as the unmodified all-songs list.
            service.replaceQueue(songPaths);
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.all_songs));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Not wrapped in try, so an inflate or dialog error here propagates to the caller. The waiting
     * dialog cannot be cancelled and is passed to ActivityBatchDeleteHandler together with a
     * main-thread Handler; this method does not dismiss it itself.
     */
    public void performDeleteSongs(final ArrayList<String> songPaths) {
        @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
        builder.setView(layout);
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();

        ArrayList<Uri> trackUris = new ArrayList<>();
        for (int i = 0; i < songPaths.size(); i++) {
            // Song paths are URI strings, so each one is parsed into a Uri for the delete handler;
            // the original strings are also passed along.
            trackUris.add(Uri.parse(songPaths.get(i)));
        }

        Handler handler = new Handler();
        ActivityBatchDeleteHandler dth = new ActivityBatchDeleteHandler(ActivityMain.this, ActivityMain.this, trackUris, null, "", handler, dialog, songPaths);
        dth.start();
    }

    /**
     * The success toast is shown right after removePlaylist returns.
     */
    public void confirmDeletePlaylist(final String playlistName) {
        try {
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_delete_playlist, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    service.removePlaylist(playlistName);
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same flow as changeAlbumCover, but it opens ActivityEditTags2 with edit_type "rename_album".
     */
    public void renameAlbum(String albumName, String artistName) {
        try {
            ArrayList<String> albumPaths = new ArrayList<>();
            albumPaths.addAll(service.songsToPaths(service.getSongsByAlbum(albumName, artistName)));
            if (albumPaths.size() > 0) {
                service.setSelectedSongs(albumPaths);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_album");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception ignored) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    public void shareSongs(ArrayList<String> paths) {
        try {
            ArrayList<Uri> contentUris = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                contentUris.add(Uri.parse(paths.get(i)));
            }
            Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.setType("audio/*");
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, contentUris);
            startActivity(Intent.createChooser(i, getResources().getString(R.string.share)));
        } catch (Exception ignored) {
        }
    }

    public void eqButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Single-song version of confirmDeleteSongs; the song is removed in performDeleteSong.
     */
    public void confirmDeleteSong(final String songPath) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    performDeleteSong(songPath);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the first view is checked, because showScanDialog sets both views and dismissScanDialog
     * clears both.
     */
    public void updateScanProgress(String txt1, String txt2) {
        try {
            if (scanTextLine1 != null) {
                scanTextLine1.setText(txt1);
                scanTextLine2.setText(txt2);
            }
        } catch (Exception ignored) {
        }
    }

    public void favoritesListButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * The folder's path from the row tag is the key passed to the folder screen.
     */
    public void folderClicked(View view) {
        try {
            String folderPath = ((SongViewHolder) view.getTag()).folderPath;
            Intent intent = new Intent(getApplicationContext(), ActivityFolderSongs.class);
            intent.putExtra("folder_path", folderPath);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * The song is passed as the "sent_song_uri" extra.
     */
    public void openTagEditor(String songPath) {
        try {
            Intent intent = new Intent(this, ActivityEditTags.class);
            intent.putExtra("sent_song_uri", songPath);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the genre's song list, using the genre name from the row tag.
     */
    public void genreClicked(View view) {
        try {
            String genreName = ((SongViewHolder) view.getTag()).genreName;
            Intent intent = new Intent(getApplicationContext(), ActivityGenreSongs.class);
            intent.putExtra("genre_name", genreName);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first artist whose name equals artistName ignoring case, or null; refreshLists
     * uses this to merge songs into one group per artist.
     */
    public ArtistGroup findArtist(String artistName) {
        for (int i = 0; i < artists.size(); i++) {
            if (artistName.equalsIgnoreCase(artists.get(i).name())) {
                return artists.get(i);
            }
        }
        return null;
    }

    /**
     * Folders are matched by their full path, ignoring case, not by their display name.
     */
    public FolderGroup findFolder(String folderPath) {
        for (int i = 0; i < folders.size(); i++) {
            if (folderPath.equalsIgnoreCase(folders.get(i).path())) {
                return folders.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the first genre whose name equals genreName ignoring case, or null.
     */
    public Genre findGenre(String genreName) {
        for (int i = 0; i < genres.size(); i++) {
            if (genreName.equalsIgnoreCase(genres.get(i).name())) {
                return genres.get(i);
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive comparison with the path cached by the refresh timer, so it can trail
     * the service by up to one 200 ms tick.
     */
    public boolean isCurrentSong(String songPath) {
        return songPath.equals(currentSongPath);
    }

    /**
     * Same position hand-off as openAlbumsMultiSelect, for the songs list; tmp3 carries the
     * long-pressed song.
     */
    public void openSongsMultiSelect(String songPath) {
        try {
            int vis_pos = songsList.getFirstVisiblePosition();
            int top = songsList.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelect.class);
            try {
                intent.putExtra("tmp1", vis_pos);
                intent.putExtra("tmp2", top);
                intent.putExtra("tmp3", songPath);
                intent.putExtra("intent_extra", "songs");
            } catch (Exception ignored) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void lyricsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes the artists list position and the long-pressed artist name to the artist multi-select
     * screen.
     */
    public void openArtistsMultiSelect(String artistName) {
        try {
            int vis_pos = artistsList.getFirstVisiblePosition();
            int top = artistsList.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectArtists.class);
            try {
                intent.putExtra("tmp1", vis_pos);
                intent.putExtra("tmp2", top);
                intent.putExtra("tmp3", artistName);
                intent.putExtra("intent_extra", "artists");
            } catch (Exception ignored) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * The sort entry is removed on tab 0, since sortButtonClicked has no case for playlists.
     */
    public void menuButtonClicked(View v) {
        try {
            PopupMenu menu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_main, menu.getMenu());
            try {
                if (viewPager.getCurrentItem() == 0) {
                    menu.getMenu().removeItem(R.id.sort);
                }
            } catch (Exception ignored) {
            }
            menu.show();
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.sort) {
                            // The click handlers ignore their View argument, so passing null to
                            // them is fine.
                            sortButtonClicked(null);
                        } else if (item.getItemId() == R.id.refresh) {
                            refreshButtonClicked(null);
                        } else if (item.getItemId() == R.id.search) {
                            searchButtonClicked(null);
                        } else if (item.getItemId() == R.id.sleep_timer) {
                            sleepTimerButtonClicked(null);
                        } else if (item.getItemId() == R.id.equalizer) {
                            eqButtonClicked(null);
                        } else if (item.getItemId() == R.id.settings) {
                            settingsButtonClicked(null);
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Same position hand-off as the other multi-select launchers, for the folders list.
     */
    public void openFoldersMultiSelect(String folderPath) {
        try {
            int vis_pos = foldersList.getFirstVisiblePosition();
            int top = foldersList.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectFolders.class);
            try {
                intent.putExtra("tmp1", vis_pos);
                intent.putExtra("tmp2", top);
                intent.putExtra("tmp3", folderPath);
                intent.putExtra("intent_extra", "folders");
            } catch (Exception ignored) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the service to skip to the next track; the mini player catches up on the next refresh
     * tick.
     */
    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same position hand-off as the other multi-select launchers, for the genres list.
     */
    public void openGenresMultiSelect(String genreName) {
        try {
            int vis_pos = genresList.getFirstVisiblePosition();
            int top = genresList.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectGenres.class);
            try {
                intent.putExtra("tmp1", vis_pos);
                intent.putExtra("tmp2", top);
                intent.putExtra("tmp3", genreName);
                intent.putExtra("intent_extra", "genres");
            } catch (Exception ignored) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1238 comes from openAppSettings. Because the settings page returns no grant
        // result, the permission is checked again here.
        if (requestCode == 1238) {
            try {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // With read access granted, the service is started and bound, write access is
                    // requested where applicable, and the permission dialog closes.
                    permissionGranted = true;
                    startAndBindService();
                    requestWritePermission();
                    dismissPermissionDialog();
                } else {
                    // Still denied: the flag stops onResume from binding, and the dialog is shown
                    // again.
                    permissionGranted = false;
                    showPermissionDialog();
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Preferences are read before super.onCreate, so themeIndex and the start tab are
            // already set when the views are built.
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            themeIndex = prefs.getInt("theme", 0);
            startScreen = prefs.getInt("start_screen", 1);
            currentTab = startScreen;
            prefs.getBoolean("ratings_given", false);
            appStartCount = prefs.getLong("app_start_times", 0);
            // Example: a stored count of 4 becomes 5 and is written back; commit writes
            // synchronously.
            appStartCount++;
            prefsEditor.putLong("app_start_times", appStartCount);
            prefsEditor.commit();
        } catch (Exception ignored) {
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);

        createPlaylistButton = findViewById(R.id.create_playlist_button);
        shuffleButton = findViewById(R.id.shuffle_button);
        favoritesButton = findViewById(R.id.favorites_playlist_button);
        playPauseButton = findViewById(R.id.play_pause);
        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);

        layoutInflater = LayoutInflater.from(ActivityMain.this);

        // Inflated without a parent because the pager adapter, not a layout, attaches these views.
        playlistsList = (ListView) layoutInflater.inflate(R.layout.listview_2, null);
        songsList = (ListView) layoutInflater.inflate(R.layout.listview, null);
        artistsList = (ListView) layoutInflater.inflate(R.layout.listview, null);
        foldersList = (ListView) layoutInflater.inflate(R.layout.listview, null);
        albumsGrid = (GridView) layoutInflater.inflate(R.layout.gridview, null);
        genresList = (ListView) layoutInflater.inflate(R.layout.listview, null);

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);

        // Titles and views must stay in the same order, because page indices are used as tab
        // numbers throughout the class.
        pagerAdapter = new ViewPagerAdapter(6,

                new String[]{getString(R.string.playlists),
                        getString(R.string.songs),
                        getString(R.string.artists),
                        getString(R.string.folders),
                        getString(R.string.albums),
                        getString(R.string.genres)},

                new View[]{playlistsList, songsList, artistsList, foldersList, albumsGrid, genresList}
        );

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                try
                {
                    currentTab = position;
                    // Same visibility rules as the end of refreshLists; both must change together.
                    if (position == 0)
                    {
                        createPlaylistButton.setVisibility(View.VISIBLE);
                        favoritesButton.setVisibility(View.VISIBLE);
                        shuffleButton.setVisibility(View.GONE);
                    }
                    else if (position == 1)
                    {
                        createPlaylistButton.setVisibility(View.GONE);
                        favoritesButton.setVisibility(View.GONE);
                        shuffleButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        createPlaylistButton.setVisibility(View.GONE);
                        favoritesButton.setVisibility(View.GONE);
                        shuffleButton.setVisibility(View.GONE);
                    }
                }
                catch (Exception ignored)
                {
                }
            }

        });

        try
        {
            // ViewPager keeps up to five pages on each side of the current one, which covers all
            // six tabs, so no tab is torn down while you swipe.
            viewPager.setOffscreenPageLimit(5);
        }
        catch (Exception ignored)
        {
        }

        playlistsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            public boolean onItemLongClick(AdapterView<?> l, View view, int position, long id)
            {
                // Checks that the list has items before reading the row tag; an empty tab shows
                // only the placeholder row, and a long press there opens nothing.
                if (playlists.size() > 0)
                {
                    openPlaylistsMultiSelect(((SongViewHolder) view.getTag()).playlistName);
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }

        });

        songsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            public boolean onItemLongClick(AdapterView<?> l, View view, int position, long id)
            {
                // Same guard for the songs tab, based on allSongs.
                if (allSongs.size() > 0)
                {
                    openSongsMultiSelect(((SongViewHolder) view.getTag()).songPath);
                }
                return true;
            }

        });

        artistsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            public boolean onItemLongClick(AdapterView<?> l, View view, int position, long id)
            {
                // Same guard for the artists tab.
                if (artists.size() > 0)
                {
                    openArtistsMultiSelect(((SongViewHolder) view.getTag()).artistName);
                }
                return true;
            }

        });

        foldersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            public boolean onItemLongClick(AdapterView<?> l, View view, int position, long id)
            {
                // Same guard for the folders tab.
                if (folders.size() > 0)
                {
                    openFoldersMultiSelect(((SongViewHolder) view.getTag()).folderPath);
                }
                return true;
            }

        });

        albumsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            public boolean onItemLongClick(AdapterView<?> l, View view, int position, long id)
            {
                // Same guard for the albums grid; both album and artist names are read from the
                // tag.
                if (albums.size() > 0)
                {
                    openAlbumsMultiSelect(((SongViewHolder) view.getTag()).albumName, ((SongViewHolder) view.getTag()).artistName);
                }
                return true;
            }

        });

        genresList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            public boolean onItemLongClick(AdapterView<?> l, View view, int position, long id)
            {
                // Same guard for the genres tab.
                if (genres.size() > 0)
                {
                    openGenresMultiSelect(((SongViewHolder) view.getTag()).genreName);
                }
                return true;
            }

        });

        refreshTimer = new Timer();
        refreshHandler = new Handler();

        // Keeps the mini player in sync with the service
        refreshTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // The TimerTask runs on the Timer's background thread, so view work is posted to
                // refreshHandler, which was created on the main thread in onCreate.
                refreshHandler.post(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Updating only on a change avoids resetting the icon five times a
                            // second.
                            if (isPlaying != service.isPlaying())
                            {
                                isPlaying = service.isPlaying();

                                if (isPlaying)
                                {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                }
                                else
                                {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                        try
                        {
                            // A new current URI refreshes title, artist and art, and redraws the
                            // song list so rows that depend on currentSongPath reflect the new
                            // song.
                            if (!currentSongPath.equals(service.getCurrentUri()))
                            {
                                currentSongPath = service.getCurrentUri();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.loadAlbumArt());
                                // This runs only after currentSongPath has been updated, so rows
                                // check against the new path; if songAdapter is still null, the
                                // throw is caught after the header has already updated.
                                songAdapter.notifyDataSetChanged();
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                });
            }
        };

        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                // The casts pick which listener interface to unregister, matching the two
                // registrations in onServiceConnected.
                service.removeRefreshListener((PlaybackListener2) this);
                service.removePlaybackListener((PlaybackListener) this);
            }
            // unbindService throws IllegalArgumentException when the connection is not bound; the
            // catch absorbs that.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception ignored) {
        }
        try {
            // Cancelling stops future ticks; a runnable already posted can still run once.
            refreshTimer.cancel();
        } catch (Exception ignored) {
        }
        // Also stops the scan timer if a scan dialog is still open.
        dismissScanDialog();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Stores the new intent so the next onResume reads its scan_command, tmp1, tmp2 and
            // intent_extra extras instead of the old ones.
            setIntent(intent);
        } catch (Exception ignored) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // A grant for request 1234 takes the same path as a successful return from app
            // settings; a denial shows the permission dialog again, but permissionGranted is left
            // as it is.
            if (requestCode == 1234) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                    startAndBindService();
                    requestWritePermission();
                    dismissPermissionDialog();
                } else {
                    showPermissionDialog();
                }
            } else if (requestCode == 1235) {
                // For the write request (1235), the first result is read but does not change any
                // state.
                if (grantResults.length > 0) {
                    int writeResult = grantResults[0];
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        try {
            // Repeats startAndBindService inline, but only while the read permission is believed
            // granted.
            if (permissionGranted && !serviceBound) {
                serviceIntent = new Intent(getApplicationContext(), MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }
        // The theme preference is read again on each resume, so a change made on the themes screen
        // shows when the user returns.
        loadTheme();
        // When the service is not yet bound, onServiceConnected restores the positions once the
        // lists exist.
        if (serviceBound) {
            restoreListPositions();
        }
        // Runs after restoreListPositions has read intent_extra, because this method also removes
        // that extra.
        handleScanCommand();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void openAlbumMenu(View view) {
        try {
            PopupMenu menu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_album, menu.getMenu());
            menu.show();
            // The anchor view sits three levels below the row that carries the SongViewHolder tag;
            // changing the album item layout's nesting breaks this lookup.
            View mainLayout = (View) view.getParent().getParent().getParent();
            final String albumName = ((SongViewHolder) mainLayout.getTag()).albumName;
            final String artistName = ((SongViewHolder) mainLayout.getTag()).artistName;
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            // Plays the album's first song and queues all of its songs, titled
                            // with the album name. If the service returns no songs, get(0) throws,
                            // the catch ends the action, and the queue stays unchanged.
                            service.playSong(((Song) service.getSongsByAlbum(albumName, artistName).get(0)).path());
                            service.replaceQueue(service.songsToPathArray(service.getSongsByAlbum(albumName, artistName)));
                            service.setQueueTitle(albumName);
                            service.setQueueType(getString(R.string.album));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_album), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            // play_next inserts all the album's songs after the current one, while
                            // add_to_queue appends them.
                            service.addToQueueNext(service.songsToPathArray(service.getSongsByAlbum(albumName, artistName)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            service.addToQueueLast(service.songsToPathArray(service.getSongsByAlbum(albumName, artistName)));
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            // The menu's anchor view is reused as the anchor for the playlist
                            // chooser popup.
                            showAddSongsToPlaylistMenu(service.songsToPaths(service.getSongsByAlbum(albumName, artistName)), view);
                        } else if (item.getItemId() == R.id.rename) {
                            renameAlbum(albumName, artistName);
                        } else if (item.getItemId() == R.id.change_cover) {
                            changeAlbumCover(albumName, artistName);
                        } else if (item.getItemId() == R.id.share) {
                            shareSongs(service.songsToPaths(service.getSongsByAlbum(albumName, artistName)));
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSongs(service.songsToPaths(service.getSongsByAlbum(albumName, artistName)));
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void openArtistMenu(View view) {
        try {
            PopupMenu menu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_artist, menu.getMenu());
            menu.show();
            // Artist rows are one level shallower: the anchor's direct parent carries the tag.
            View mainLayout = (View) view.getParent();
            final String artistName = ((SongViewHolder) mainLayout.getTag()).artistName;
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            // Same play sequence as the album menu, but titled with the artist
                            // name and typed as an artist queue.
                            service.playSong(((Song) service.getSongsByArtist(artistName).get(0)).path());
                            service.replaceQueue(service.songsToPathArray(service.getSongsByArtist(artistName)));
                            service.setQueueTitle(artistName);
                            service.setQueueType(getString(R.string.artist));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_artist), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            service.addToQueueNext(service.songsToPathArray(service.getSongsByArtist(artistName)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            service.addToQueueLast(service.songsToPathArray(service.getSongsByArtist(artistName)));
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddSongsToPlaylistMenu(service.songsToPaths(service.getSongsByArtist(artistName)), view);
                        } else if (item.getItemId() == R.id.rename) {
                            // Artist rename goes through renameArtist, which hands the songs to
                            // the tag editor.
                            renameArtist(artistName);
                        } else if (item.getItemId() == R.id.share) {
                            shareSongs(service.songsToPaths(service.getSongsByArtist(artistName)));
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSongs(service.songsToPaths(service.getSongsByArtist(artistName)));
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void openFolderMenu(View view) {
        try {
            PopupMenu menu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_folder, menu.getMenu());
            menu.show();
            // Folder rows also carry the tag on the anchor's direct parent; the key is the folder
            // path.
            View mainLayout = (View) view.getParent();
            final String folderPath = ((SongViewHolder) mainLayout.getTag()).folderPath;
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            service.playSong(((Song) service.getSongsByFolder(folderPath).get(0)).path());
                            service.replaceQueue(service.songsToPathArray(service.getSongsByFolder(folderPath)));
                            // The queue title is the folder's full path, not its display name.
                            service.setQueueTitle(folderPath);
                            service.setQueueType(getString(R.string.folder));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_folder), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            service.addToQueueNext(service.songsToPathArray(service.getSongsByFolder(folderPath)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            service.addToQueueLast(service.songsToPathArray(service.getSongsByFolder(folderPath)));
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddSongsToPlaylistMenu(service.songsToPaths(service.getSongsByFolder(folderPath)), view);
                        } else if (item.getItemId() == R.id.share) {
                            shareSongs(service.songsToPaths(service.getSongsByFolder(folderPath)));
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSongs(service.songsToPaths(service.getSongsByFolder(folderPath)));
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void openGenreMenu(View view) {
        try {
            PopupMenu menu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_genre, menu.getMenu());
            menu.show();
            // Genre rows carry the tag on the anchor's direct parent.
            View mainLayout = (View) view.getParent();
            final String genreName = ((SongViewHolder) mainLayout.getTag()).genreName;
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            service.playSong(((Song) service.getSongsByGenre(genreName).get(0)).path());
                            service.replaceQueue(service.songsToPathArray(service.getSongsByGenre(genreName)));
                            // Same play sequence as the album menu, titled with the genre name and
                            // typed as a genre queue.
                            service.setQueueTitle(genreName);
                            service.setQueueType(getString(R.string.genre));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_genre), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            service.addToQueueNext(service.songsToPathArray(service.getSongsByGenre(genreName)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            service.addToQueueLast(service.songsToPathArray(service.getSongsByGenre(genreName)));
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddSongsToPlaylistMenu(service.songsToPaths(service.getSongsByGenre(genreName)), view);
                        } else if (item.getItemId() == R.id.rename) {
                            renameGenre(genreName);
                        } else if (item.getItemId() == R.id.share) {
                            shareSongs(service.songsToPaths(service.getSongsByGenre(genreName)));
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSongs(service.songsToPaths(service.getSongsByGenre(genreName)));
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void openPlaylistMenu(View view) {
        try {
            PopupMenu menu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_playlist, menu.getMenu());
            menu.show();
            // Playlist rows nest three levels deep, like album items.
            View mainLayout = (View) view.getParent().getParent().getParent();
            final String playlistName = ((SongViewHolder) mainLayout.getTag()).playlistName;
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            // Unlike the other menus, an empty playlist is checked explicitly, and
                            // a toast is shown instead of a silent failure.
                            if (service.getPlaylistSongs(playlistName).size() == 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            service.playSong(((Song) service.getPlaylistSongs(playlistName).get(0)).path());
                            service.replaceQueue(service.songsToPathArray(service.getPlaylistSongs(playlistName)));
                            service.setQueueTitle(playlistName);
                            service.setQueueType(getString(R.string.playlist));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_playlist), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            if (service.getPlaylistSongs(playlistName).size() == 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            service.addToQueueNext(service.songsToPathArray(service.getPlaylistSongs(playlistName)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            if (service.getPlaylistSongs(playlistName).size() == 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            service.addToQueueLast(service.songsToPathArray(service.getPlaylistSongs(playlistName)));
                        } else if (item.getItemId() == R.id.share) {
                            if (service.getPlaylistSongs(playlistName).size() == 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            shareSongs(service.songsToPaths(service.getPlaylistSongs(playlistName)));
                        } else if (item.getItemId() == R.id.rename) {
                            // Rename and delete open their own dialogs and do not need the
                            // playlist to have songs.
                            showRenamePlaylistDialog(playlistName);
                        } else if (item.getItemId() == R.id.delete) {
                            confirmDeletePlaylist(playlistName);
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void openSongMenu(View view) {
        try {
            PopupMenu menu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_song, menu.getMenu());
            menu.show();
            // Song rows nest two levels above the menu anchor.
            View mainLayout = (View) view.getParent().getParent();
            final String songPath = ((SongViewHolder) mainLayout.getTag()).songPath;
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            // Play goes through playSong, so the queue becomes the full sorted
                            // song list, not just this song.
                            playSong(songPath, getString(R.string.all_songs));
                        } else if (item.getItemId() == R.id.play_next) {
                            playNext(songPath);
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            addToQueue(songPath);
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddSongToPlaylistMenu(songPath, view);
                        } else if (item.getItemId() == R.id.set_ringtone) {
                            // Setting a ringtone can send the user to the system write-settings
                            // screen.
                            setAsRingtone(songPath);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(songPath);
                        } else if (item.getItemId() == R.id.details) {
                            showSongDetails(songPath);
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSong(songPath);
                        } else if (item.getItemId() == R.id.edit_tags) {
                            editTags(songPath);
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Same position hand-off as the other multi-select launchers, for the playlists list; tmp3
     * carries the playlist name.
     */
    public void openPlaylistsMultiSelect(String playlistName) {
        try {
            int vis_pos = playlistsList.getFirstVisiblePosition();
            int top = playlistsList.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectPlaylists.class);
            try {
                intent.putExtra("tmp1", vis_pos);
                intent.putExtra("tmp2", top);
                intent.putExtra("tmp3", playlistName);
                intent.putExtra("intent_extra", "playlists");
            } catch (Exception ignored) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void playAllButtonClicked(View view) {
        try {
            if (allSongs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            // Starts at the first song in display order and queues the whole list. For example, if
            // the sort is by date, the newest song plays first.
            service.playSong(allSongs.get(0).path());
            service.replaceQueue(service.songsToPathArray(allSongs));
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.all_songs));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    public void playPauseButtonClicked(View view) {
        try {
            // Uses the cached isPlaying, which can lag the service by up to one 200 ms tick.
            if (isPlaying) {
                service.pausePlayback();
            } else {
                service.startPlayback();
            }
        } catch (Exception ignored) {
        }
    }

    public void playlistClicked(View view) {
        try {
            // Playlist rows hand over their name; the playlist screen uses it as the key.
            String playlistName = ((SongViewHolder) view.getTag()).playlistName;
            Intent intent = new Intent(getApplicationContext(), ActivityPlaylistSongs.class);
            intent.putExtra("playlist_name", playlistName);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            // The mini player picks up the previous track on the next refresh tick.
            service.playPreviousSafely();
        } catch (Exception ignored) {
        }
    }

    public void playNext(String songPath) {
        try {
            // Inserts one song to play after the current one, unlike addToQueue, which appends it.
            service.addToQueueNext(songPath);
        } catch (Exception ignored) {
        }
    }

    public void queueButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Single-song version of performDeleteSongs; it is not wrapped in try and passes one parsed
     * Uri plus the original string to ActivityDeleteHandler.
     */
    public void performDeleteSong(String songPath) {
        @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
        builder.setView(layout);
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        Handler handler = new Handler();
        ActivityDeleteHandler dth = new ActivityDeleteHandler(ActivityMain.this, ActivityMain.this, Uri.parse(songPath), null, "", handler, dialog, songPath);
        dth.start();
    }

    /**
     * The scan dialog is shown straight after starting the scan. The service's onLibraryChanged
     * callback closes it.
     */
    public void refreshButtonClicked(View view) {
        try {
            service.reloadAndScan();
            showScanDialog();
        } catch (Exception ignored) {
        }
    }

    public void renameArtist(String artistName) {
        try {
            // Despite its name, albumPaths holds every song by the artist here; the edit type
            // "rename_artist" tells ActivityEditTags2 what to change.
            ArrayList<String> albumPaths = new ArrayList<>();
            albumPaths.addAll(service.songsToPaths(service.getSongsByArtist(artistName)));
            if (albumPaths.size() > 0) {
                service.setSelectedSongs(albumPaths);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_artist");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception ignored) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    public void searchButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void settingsButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void shuffleButtonClicked(View v) {
        try {
            if (allSongs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            // nextInt(size) returns an index from 0 to size - 1; with 10 songs, any of the ten can
            // be chosen as the starting song.
            Random random = new Random();
            String songPath = allSongs.get(random.nextInt(allSongs.size())).path();

            if (service.getCurrentUri().equals(songPath)) {
                if (!service.isPlaying()) {
                    service.startPlayback();
                }
            } else {
                service.playSong(songPath);
            }

            // The queue is the sorted songPaths; the random choice only picks the starting song,
            // and repeat mode 3 is set after the queue is in place.
            service.replaceQueue(songPaths);
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.all_songs));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            service.setRepeatMode(3);

            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shared between the sleep dialog and its listeners. sleepMinutes holds the bar's value;
     * sleepMinutesChanged is reset each time the dialog opens and set by any progress change after
     * that.
     */
    int sleepMinutes = 0;
    boolean sleepMinutesChanged = false;

    public void sleepTimerButtonClicked(View view) {
        try {
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView valueView = layout.findViewById(R.id.sleep_timer_txt);
            SeekBar seekBar = layout.findViewById(R.id.sleep_timer_seekbar);
            sleepMinutesChanged = false;
            // The remaining time is divided by 1000 and capped at 10800 before it is converted to
            // minutes for the seek bar.
            sleepMinutes = (int) (service.getSleepRemaining() / (long) 1000);
            if (sleepMinutes > 10800) {
                sleepMinutes = 10800;
            }
            sleepMinutes = SleepTimerUtils.secondsToMinutes(sleepMinutes);
            // setProgress is called before the listener is attached, so showing the current value
            // does not mark it as changed.
            seekBar.setProgress(sleepMinutes);
            valueView.setText(sleepMinutes == 0 ? getString(R.string.off) : String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    sleepMinutes = seekBar.getProgress();
                    sleepMinutesChanged = true;
                    if (sleepMinutes == 0) {
                        valueView.setText(getString(R.string.off));
                    } else {
                        valueView.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepMinutes = seekBar.getProgress();
                    if (sleepMinutes == 0) {
                        valueView.setText(getString(R.string.off));
                    } else {
                        valueView.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (sleepMinutesChanged) {
                        // The timer is restarted only if the bar was moved. For example, 15
                        // minutes becomes 15 * 60 * 1000 = 900000; moving to 0 passes 0.
                        service.startSleepTimer((long) sleepMinutes * 60 * 1000);
                    }
                    // The toast appears whenever the value is non-zero, even when OK was pressed
                    // without moving the bar.
                    if (sleepMinutes != 0) {
                        Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    public void songClicked(View view) {
        try {
            // Same play-or-resume rule as playSong, with the path read from the tapped row's tag;
            // the queue is again the full sorted song list.
            if (service.getCurrentUri().equals(((SongViewHolder) view.getTag()).songPath)) {
                if (!service.isPlaying()) {
                    service.startPlayback();
                }
            } else {
                service.playSong(((SongViewHolder) view.getTag()).songPath);
            }
            service.replaceQueue(songPaths);
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.all_songs));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception ignored) {
        }
    }

    public void sortButtonClicked(View v) {
        try {
            // Without songs every grouped tab is empty too, so sorting is blocked on all tabs.
            if (allSongs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            // Dispatch follows the page numbering; tab 0 has no sort dialog, and menuButtonClicked
            // hides the entry there.
            if (viewPager.getCurrentItem() == 1) {
                showSortSongsDialog();
            } else if (viewPager.getCurrentItem() == 2) {
                showSortArtistsDialog();
            } else if (viewPager.getCurrentItem() == 3) {
                showSortFoldersDialog();
            } else if (viewPager.getCurrentItem() == 4) {
                showSortAlbumsDialog();
            } else if (viewPager.getCurrentItem() == 5) {
                showSortGenresDialog();
            }
        } catch (Exception ignored) {
        }
    }

    public void loadTheme() {
        try {
            // Reads the "theme" preference on each resume and applies it through applyTheme.
            themeIndex = prefs.getInt("theme", 0);
            applyTheme(this);
        } catch (Exception ignored) {
        }
    }

    public void renameGenre(String genreName) {
        try {
            // The list holds the genre's songs; edit type "rename_genre" selects the change in
            // ActivityEditTags2.
            ArrayList<String> albumPaths = new ArrayList<>();
            albumPaths.addAll(service.songsToPaths(service.getSongsByGenre(genreName)));
            if (albumPaths.size() > 0) {
                service.setSelectedSongs(albumPaths);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_genre");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception ignored) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    public void themesButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void dismissPermissionDialog() {
        try {
            // Only cancels when a dialog has been shown at least once.
            if (permissionDialog != null) {
                permissionDialog.cancel();
            }
        } catch (Exception ignored) {
        }
    }

    public void showRenamePlaylistDialog(final String playlistName) {
        try {
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_rename_playlist, null);
            final EditText editText = layout.findViewById(R.id.edit_text);
            // The field is pre-filled with the current name, so pressing OK without edits sends
            // the same name back.
            editText.setText(playlistName);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String name = editText.getText().toString().trim();
                    if (!name.isEmpty()) {
                        // Passes the old name and the trimmed new name to the service, then shows
                        // the renamed toast.
                        service.addPlaylistEntry(playlistName, name);
                        Toast.makeText(getApplicationContext(), getString(R.string.renamed_successfully), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    public void dismissScanDialog() {
        try {
            if (scanDialog != null) {
                // The text views are cleared before the timer stops, so a progress runnable
                // already posted finds null and writes nothing.
                scanTextLine1 = null;
                scanTextLine2 = null;
                scanTimer.cancel();
                scanDialog.cancel();
            }
        } catch (Exception ignored) {
        }
    }

    public void setAsRingtone(String songPath) {
        try {
            // Writing the default ringtone needs the write-settings permission; without it, the
            // system screen for granting it to this package is opened.
            if (Settings.System.canWrite(this)) {
                // The song path is parsed as a URI and set as the default ringtone for incoming
                // calls.
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, Uri.parse(songPath));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }

    public void handleScanCommand() {
        try {
            // A launch intent that asks for a scan sets scan_command to true.
            boolean refresh = getIntent().getBooleanExtra("scan_command", false);
            getIntent().getStringExtra("intent_extra");
            // The extras are removed once read, so a later resume with the same intent does not
            // start a second scan.
            getIntent().removeExtra("scan_command");
            getIntent().removeExtra("intent_extra");
            if (refresh) {
                Handler handler = new Handler();
                // The scan starts 100 ms later on the main thread.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        refreshButtonClicked(null);
                    }
                }, 100);
            }
        } catch (Exception ignored) {
        }
    }

    public void shareSong(String songPath) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("audio/*");
            // A null path is sent as a null stream rather than being parsed.
            i.putExtra(Intent.EXTRA_STREAM, songPath == null ? null : Uri.parse(songPath));
            startActivity(Intent.createChooser(i, getResources().getString(R.string.share_song)));
        } catch (Exception ignored) {
        }
    }

    public void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            // Request code 1238 ties the return from the settings page to the permission check in
            // onActivityResult.
            startActivityForResult(intent, 1238);
        } catch (Exception ignored) {
        }
    }

    public void showSongDetails(String songPath) {
        try {
            Song song = service.findSongByPath(songPath);
            // A path the service cannot resolve shows no dialog.
            if (song != null) {
                @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_details, null);
                TextView trackNameView = layout.findViewById(R.id.name);
                TextView albumNameView = layout.findViewById(R.id.album);
                TextView artistNameView = layout.findViewById(R.id.artist);
                TextView durationView = layout.findViewById(R.id.dur);
                TextView filePathView = layout.findViewById(R.id.file_path);
                TextView fileSizeView = layout.findViewById(R.id.size);

                long millis = song.duration();
                // Example: 3725000 ms gives hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 =
                // 5, shown as "01:02:05".
                String timeString = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millis),
                        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));

                trackNameView.setText(song.title());
                albumNameView.setText(song.album());
                artistNameView.setText(song.artist());
                durationView.setText(timeString);
                filePathView.setText(song.path());

                // File size in megabytes
                float f = (float) DocumentFile.fromSingleUri(this, Uri.parse(song.path())).length() / 1048576f;
                fileSizeView.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), f));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.show();
            }
        } catch (Exception ignored) {
        }
    }

    public void showSortAlbumsDialog() {
        try {
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_sort_albums, null);
            RadioGroup radioGroup = layout.findViewById(R.id.sort_albums_chooser);
            RadioButton radioButton;
            String sort = service.getSortAlbums();
            // The radio buttons sit at even child indices of the group (0, 2, 4, 6), so these
            // indices must follow the chooser layout.
            if (sort.equalsIgnoreCase("name")) {
                radioButton = (RadioButton) radioGroup.getChildAt(0);
                radioButton.setChecked(true);
            } else if (sort.equalsIgnoreCase("date")) {
                radioButton = (RadioButton) radioGroup.getChildAt(2);
                radioButton.setChecked(true);
            } else if (sort.equalsIgnoreCase("artist")) {
                radioButton = (RadioButton) radioGroup.getChildAt(4);
                radioButton.setChecked(true);
            } else if (sort.equalsIgnoreCase("songs_count")) {
                radioButton = (RadioButton) radioGroup.getChildAt(6);
                radioButton.setChecked(true);
            }
            // The listener is attached after the current choice is checked, so pre-selecting a
            // button does not write a sort setting; each later tap saves its choice straight away.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setSortAlbums("name");
                    } else if (checkedId == R.id.date) {
                        setSortAlbums("date");
                    } else if (checkedId == R.id.artist) {
                        setSortAlbums("artist");
                    } else if (checkedId == R.id.songs_count) {
                        setSortAlbums("songs_count");
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setCancelable(false);
            // The dialog cannot be cancelled, so leaving it always goes through OK, which rebuilds
            // the lists with the saved sort.
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    refreshLists();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Saves the choice in the service; refreshLists reads it back through getSortAlbums.
     */
    public void setSortAlbums(String command) {
        try {
            service.setSortAlbums(command);
        } catch (Exception ignored) {
        }
    }

    public void showSortArtistsDialog() {
        try {
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_sort_artists, null);
            RadioGroup radioGroup = layout.findViewById(R.id.sort_artists_chooser);
            RadioButton radioButton;
            String sort = service.getSortArtists();
            // Artist sort options sit at child indices 0, 2 and 4 of the chooser group.
            if (sort.equalsIgnoreCase("name")) {
                radioButton = (RadioButton) radioGroup.getChildAt(0);
                radioButton.setChecked(true);
            } else if (sort.equalsIgnoreCase("songs_count")) {
                radioButton = (RadioButton) radioGroup.getChildAt(2);
                radioButton.setChecked(true);
            } else if (sort.equalsIgnoreCase("albums_count")) {
                radioButton = (RadioButton) radioGroup.getChildAt(4);
                radioButton.setChecked(true);
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setSortArtists("name");
                    } else if (checkedId == R.id.songs_count) {
                        setSortArtists("songs_count");
                    } else if (checkedId == R.id.albums_count) {
                        setSortArtists("albums_count");
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    refreshLists();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    public void setSortArtists(String command) {
        try {
            service.setSortArtists(command);
        } catch (Exception ignored) {
        }
    }

    public void showSortFoldersDialog() {
        try {
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.chooser_sort_folders, null);
            RadioGroup radioGroup = layout.findViewById(R.id.sort_folders_chooser);
            RadioButton radioButton;
            String sort = service.getSortFolders();
            // Folders support only name and song-count sorting, at child indices 0 and 2.
            if (sort.equalsIgnoreCase("name")) {
                radioButton = (RadioButton) radioGroup.getChildAt(0);
                radioButton.setChecked(true);
            } else if (sort.equalsIgnoreCase("songs_count")) {
                radioButton = (RadioButton) radioGroup.getChildAt(2);
                radioButton.setChecked(true);
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setSortFolders("name");
                    } else if (checkedId == R.id.songs_count) {
                        setSortFolders("songs_count");
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
            builder.setView(layout);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    refreshLists();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    public void setSortFolders(String command) {
        try {
            service.setSortFolders(command);
        } catch (Exception ignored) {
        }
    }

    public void showSortGenresDialog() {
        try {
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_sort_genres, null);
            RadioGroup radioGroup = layout.findViewById(R.id.sort_genres_chooser);
            RadioButton radioButton;
            String sort = service.getSortGenres();
            // Genre sort options sit at child indices 0, 2 and 4, like the artist options.
            if (sort.equalsIgnoreCase("name")) {
                radioButton = (RadioButton) radioGroup.getChildAt(0);
                radioButton.setChecked(true);
            } else if (sort.equalsIgnoreCase("songs_count")) {
                radioButton = (RadioButton) radioGroup.getChildAt(2);
                radioButton.setChecked(true);
            } else if (sort.equalsIgnoreCase("albums_count")) {
                radioButton = (RadioButton) radioGroup.getChildAt(4);
                radioButton.setChecked(true);
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setSortGenres("name");
                    } else if (checkedId == R.id.songs_count) {
                        setSortGenres("songs_count");
                    } else if (checkedId == R.id.albums_count) {
                        setSortGenres("albums_count");
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    refreshLists();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    public void setSortGenres(String command) {
        try {
            service.setSortGenres(command);
        } catch (Exception ignored) {
        }
    }

    public void showSortSongsDialog() {
        try {
            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.chooser_sort_songs, null);
            RadioGroup radioGroup = layout.findViewById(R.id.sort_songs_chooser);
            RadioButton radioButton;
            String sort = service.getSortSongs();
            // Song sort options sit at child indices 0, 2, 4 and 6 of the chooser group.
            if (sort.equalsIgnoreCase("name")) {
                radioButton = (RadioButton) radioGroup.getChildAt(0);
                radioButton.setChecked(true);
            } else if (sort.equalsIgnoreCase("date")) {
                radioButton = (RadioButton) radioGroup.getChildAt(2);
                radioButton.setChecked(true);
            } else if (sort.equalsIgnoreCase("album")) {
                radioButton = (RadioButton) radioGroup.getChildAt(4);
                radioButton.setChecked(true);
            } else if (sort.equalsIgnoreCase("artist")) {
                radioButton = (RadioButton) radioGroup.getChildAt(6);
                radioButton.setChecked(true);
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setSortSongs("name");
                    } else if (checkedId == R.id.date) {
                        setSortSongs("date");
                    } else if (checkedId == R.id.album) {
                        setSortSongs("album");
                    } else if (checkedId == R.id.artist) {
                        setSortSongs("artist");
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
            builder.setView(layout);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    refreshLists();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    public void setSortSongs(String command) {
        try {
            service.setSortSongs(command);
        } catch (Exception ignored) {
        }
    }

    // Rebuilds all tab lists from the service's songs, keeping each list's scroll position
    public void refreshLists() {
        try {
            // States are saved before the adapters are replaced, and then applied again at the end
            // of this method.
            playlistsScrollState = playlistsList.onSaveInstanceState();
            songsScrollState = songsList.onSaveInstanceState();
            artistsScrollState = artistsList.onSaveInstanceState();
            foldersScrollState = foldersList.onSaveInstanceState();
            albumsScrollState = albumsGrid.onSaveInstanceState();
            genresScrollState = genresList.onSaveInstanceState();
        } catch (Exception ignored) {
        }
        try {
            allSongs = new ArrayList<>();
            allSongs.addAll(service.getVisibleSongs());
            // The title sort runs first, and ArrayList.sort is stable, so the chosen sort below
            // keeps songs in title order when their keys tie; for example, two songs on the same
            // album stay alphabetical.
            allSongs.sort(new Comparator<Song>() {
                public int compare(Song o1, Song o2) {
                    return o1.title().toUpperCase().compareTo(o2.title().toUpperCase());
                }
            });
            String sort = service.getSortSongs();
            // Newest first: comparing o2 to o1 reverses the order of dateAdded.
            if (sort.equalsIgnoreCase("date")) {
                allSongs.sort(new Comparator<Song>() {
                    public int compare(Song o1, Song o2) {
                        return Long.compare(o2.dateAdded(), o1.dateAdded());
                    }
                });
            } else if (sort.equalsIgnoreCase("album")) {
                allSongs.sort(new Comparator<Song>() {
                    public int compare(Song o1, Song o2) {
                        return o1.album().toUpperCase().compareTo(o2.album().toUpperCase());
                    }
                });
            } else if (sort.equalsIgnoreCase("artist")) {
                allSongs.sort(new Comparator<Song>() {
                    public int compare(Song o1, Song o2) {
                        return o1.artist().toUpperCase().compareTo(o2.artist().toUpperCase());
                    }
                });
            }
        } catch (Exception ignored) {
        }
        try {
            // Built after sorting, so index i here is the same song as allSongs.get(i).
            songPaths = new String[allSongs.size()];
            for (int i = 0; i < allSongs.size(); i++) {
                songPaths[i] = allSongs.get(i).path();
            }
        } catch (Exception ignored) {
        }
        try {
            albums = new ArrayList<>();
            for (int i = 0; i < allSongs.size(); i++) {
                // Each song joins the first album with the same name, ignoring case, or starts a
                // new Album seeded with its album, artist and path.
                if (findAlbum(allSongs.get(i).album(), allSongs.get(i).artist()) != null) {
                    findAlbum(allSongs.get(i).album(), allSongs.get(i).artist()).addSong(allSongs.get(i));
                } else {
                    Album album = new Album(allSongs.get(i).album(), allSongs.get(i).artist(), allSongs.get(i).path());
                    album.addSong(allSongs.get(i));
                    albums.add(album);
                }
            }
            // The name sort comes first, so any tie in the chosen sort below keeps albums
            // alphabetical.
            albums.sort(new Comparator<Album>() {
                public int compare(Album o1, Album o2) {
                    return o1.getAlbumName().toUpperCase().compareTo(o2.getAlbumName().toUpperCase());
                }
            });
            String sort = service.getSortAlbums();
            if (sort.equalsIgnoreCase("date")) {
                albums.sort(new Comparator<Album>() {
                    public int compare(Album o1, Album o2) {
                        // Compares each album's first song, which is its first song in allSongs
                        // order, newest first.
                        return Long.compare(o2.getSong(0).dateAdded(), o1.getSong(0).dateAdded());
                    }
                });
            } else if (sort.equalsIgnoreCase("artist")) {
                albums.sort(new Comparator<Album>() {
                    public int compare(Album o1, Album o2) {
                        return o1.getArtistName().toUpperCase().compareTo(o2.getArtistName().toUpperCase());
                    }
                });
            } else if (sort.equalsIgnoreCase("songs_count")) {
                albums.sort(new Comparator<Album>() {
                    public int compare(Album o1, Album o2) {
                        // Descending by song count; for example, albums with 12, 3 and 7 songs
                        // come out as 12, 7, 3.
                        return o2.getSongCount() - o1.getSongCount();
                    }
                });
            }
        } catch (Exception ignored) {
        }
        try {
            artists = new ArrayList<>();
            for (int i = 0; i < allSongs.size(); i++) {
                // Songs are grouped by artist name, ignoring case; the first spelling seen names
                // the group.
                if (findArtist(allSongs.get(i).artist()) != null) {
                    findArtist(allSongs.get(i).artist()).addSong(allSongs.get(i));
                } else {
                    ArtistGroup artistGroup = new ArtistGroup(allSongs.get(i).artist());
                    artistGroup.addSong(allSongs.get(i));
                    artists.add(artistGroup);
                }
            }
            artists.sort(new Comparator<ArtistGroup>() {
                public int compare(ArtistGroup o1, ArtistGroup o2) {
                    return o1.name().toUpperCase().compareTo(o2.name().toUpperCase());
                }
            });
            String sort = service.getSortArtists();
            if (sort.equalsIgnoreCase("songs_count")) {
                artists.sort(new Comparator<ArtistGroup>() {
                    public int compare(ArtistGroup o1, ArtistGroup o2) {
                        // Largest artists first; ties keep the alphabetical order from the sort
                        // above.
                        return o2.songCount() - o1.songCount();
                    }
                });
            } else if (sort.equalsIgnoreCase("albums_count")) {
                artists.sort(new Comparator<ArtistGroup>() {
                    public int compare(ArtistGroup o1, ArtistGroup o2) {
                        return o2.albumCount() - o1.albumCount();
                    }
                });
            }
        } catch (Exception ignored) {
        }
        try {
            genres = new ArrayList<>();
            for (int i = 0; i < allSongs.size(); i++) {
                // Genres group the same way as artists, keyed by the song's genre name.
                if (findGenre(allSongs.get(i).genre()) != null) {
                    findGenre(allSongs.get(i).genre()).addSong(allSongs.get(i));
                } else {
                    Genre genre = new Genre(allSongs.get(i).genre(), new ArrayList<>());
                    genre.addSong(allSongs.get(i));
                    genres.add(genre);
                }
            }
            genres.sort(new Comparator<Genre>() {
                public int compare(Genre o1, Genre o2) {
                    return o1.name().toUpperCase().compareTo(o2.name().toUpperCase());
                }
            });
            String sort = service.getSortGenres();
            if (sort.equalsIgnoreCase("songs_count")) {
                genres.sort(new Comparator<Genre>() {
                    public int compare(Genre o1, Genre o2) {
                        return o2.songCount() - o1.songCount();
                    }
                });
            } else if (sort.equalsIgnoreCase("albums_count")) {
                genres.sort(new Comparator<Genre>() {
                    public int compare(Genre o1, Genre o2) {
                        return o2.albumCount() - o1.albumCount();
                    }
                });
            }
        } catch (Exception ignored) {
        }
        try {
            playlists = new ArrayList<>();
            // Playlists come straight from the service and are only sorted by name; their indices
            // then serve as popup item ids.
            playlists.addAll(service.getPlaylists());
            playlists.sort(new Comparator<Playlist>() {
                public int compare(Playlist o1, Playlist o2) {
                    return o1.name().toUpperCase().compareTo(o2.name().toUpperCase());
                }
            });
        } catch (Exception ignored) {
        }
        try {
            folders = new ArrayList<>();
            for (int i = 0; i < allSongs.size(); i++) {
                // Grouped by folder path; the display name comes from the first song seen in each
                // folder.
                if (findFolder(allSongs.get(i).folderPath()) != null) {
                    findFolder(allSongs.get(i).folderPath()).addSong(allSongs.get(i));
                } else {
                    FolderGroup folder = new FolderGroup(allSongs.get(i).folderName(), allSongs.get(i).folderPath());
                    folder.addSong(allSongs.get(i));
                    folders.add(folder);
                }
            }
            folders.sort(new Comparator<FolderGroup>() {
                public int compare(FolderGroup o1, FolderGroup o2) {
                    return o1.name().toUpperCase().compareTo(o2.name().toUpperCase());
                }
            });
            String sort = service.getSortFolders();
            if (sort.equalsIgnoreCase("songs_count")) {
                folders.sort(new Comparator<FolderGroup>() {
                    public int compare(FolderGroup o1, FolderGroup o2) {
                        return o2.songCount() - o1.songCount();
                    }
                });
            }
        } catch (Exception ignored) {
        }
        try {
            // New adapters are made each time instead of reusing old ones with new data.
            playlistAdapter = new PlaylistAdapter(ActivityMain.this, playlists);
            songAdapter = new SongListAdapter3(ActivityMain.this, allSongs);
            artistAdapter = new ArtistAdapter(ActivityMain.this, artists);
            folderAdapter = new FolderAdapter(ActivityMain.this, folders);
            albumAdapter = new AlbumAdapter(ActivityMain.this, albums);
            genreAdapter = new GenreAdapter(ActivityMain.this, genres);
            playlistPlaceholderAdapter = new EmptyListAdapter(ActivityMain.this, new ArrayList<>(Collections.singleton("")));
            songPlaceholderAdapter = new EmptyListAdapter(ActivityMain.this, new ArrayList<>(Collections.singleton("")));
            // An empty list gets the one-row placeholder; songPlaceholderAdapter can be attached
            // to several tabs at once.
            playlistsList.setAdapter(playlists.size() > 0 ? playlistAdapter : playlistPlaceholderAdapter);
            songsList.setAdapter(allSongs.size() > 0 ? songAdapter : songPlaceholderAdapter);
            artistsList.setAdapter(artists.size() > 0 ? artistAdapter : songPlaceholderAdapter);
            foldersList.setAdapter(folders.size() > 0 ? folderAdapter : songPlaceholderAdapter);
            albumsGrid.setAdapter(albums.size() > 0 ? albumAdapter : songPlaceholderAdapter);
            genresList.setAdapter(genres.size() > 0 ? genreAdapter : songPlaceholderAdapter);
            // Two columns for album tiles, one for the placeholder row so it spans the width.
            albumsGrid.setNumColumns(albums.size() > 0 ? 2 : 1);
        } catch (Exception ignored) {
        }
        try {
            // Selecting without animation restores the tab; the button visibility is then set here
            // too, since re-selecting the current page may not call onPageSelected.
            viewPager.setCurrentItem(currentTab, false);

            if (viewPager.getCurrentItem() == 0) {
                createPlaylistButton.setVisibility(View.VISIBLE);
                favoritesButton.setVisibility(View.VISIBLE);
                shuffleButton.setVisibility(View.GONE);
            } else if (viewPager.getCurrentItem() == 1) {
                createPlaylistButton.setVisibility(View.GONE);
                favoritesButton.setVisibility(View.GONE);
                shuffleButton.setVisibility(View.VISIBLE);
            } else {
                createPlaylistButton.setVisibility(View.GONE);
                favoritesButton.setVisibility(View.GONE);
                shuffleButton.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
        try {
            // Applies the states captured at the top; with new adapters, a saved position past the
            // new end can shift.
            playlistsList.onRestoreInstanceState(playlistsScrollState);
            songsList.onRestoreInstanceState(songsScrollState);
            artistsList.onRestoreInstanceState(artistsScrollState);
            foldersList.onRestoreInstanceState(foldersScrollState);
            albumsGrid.onRestoreInstanceState(albumsScrollState);
            genresList.onRestoreInstanceState(genresScrollState);
        } catch (Exception ignored) {
        }
    }

    public void requestWritePermission() {
        // Write access is asked for only up to Android 10 (API 29) and only when not yet granted;
        // the result arrives with request code 1235.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1235);
            }
        }
    }

    // Scrolls back to the position a multi-select screen was opened from
    public void restoreListPositions() {
        try {
            // Reads tmp1 and tmp2, the first visible position and top offset sent back by a
            // multi-select screen, with -1 as the default.
            int vis_pos = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            // hasExtra is checked because -1 is a valid top offset, so the default cannot show
            // that tmp2 was missing.
            boolean hasTop = getIntent().hasExtra("tmp2");
            String command = getIntent().getStringExtra("intent_extra");
            // Removing the extras lets the position apply once; a later resume with the same
            // intent leaves the lists alone.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");
            // Scrolling happens only when both values arrived; intent_extra names the list to
            // scroll, for example "multiselect_artists" for the artists tab.
            if (!(vis_pos == -1 || !hasTop)) {
                if (command.equalsIgnoreCase("multiselect_playlists")) {
                    playlistsList.setSelectionFromTop(vis_pos, top);
                } else if (command.equalsIgnoreCase("multiselect")) {
                    songsList.setSelectionFromTop(vis_pos, top);
                } else if (command.equalsIgnoreCase("multiselect_artists")) {
                    artistsList.setSelectionFromTop(vis_pos, top);
                } else if (command.equalsIgnoreCase("multiselect_folders")) {
                    foldersList.setSelectionFromTop(vis_pos, top);
                }
                if (command.equalsIgnoreCase("multiselect_albums")) {
                    // The albums grid restores only the first visible item, not the pixel offset.
                    albumsGrid.setSelection(vis_pos);
                } else if (command.equalsIgnoreCase("multiselect_genres")) {
                    genresList.setSelectionFromTop(vis_pos, top);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
