/*
 * Shows the albums of one genre as a grid in which albums can be ticked, and runs bulk actions
 * (play, shuffle, queue, add to playlist, share, delete) on the songs of the ticked albums. Once
 * MainService is bound, the connection callback reads the genre from the intent, groups that
 * genre's songs into albums in loadAlbums, and then applies any selection the caller passed in.
 * Taps go through selectAlbum, deselectAlbum and rebuildSelection, which keep selectedAlbums and
 * selectedPaths in step and in grid order. A timer polls the service to refresh the now-playing
 * bar. Most actions end in returnToGenreSongs, which reopens the genre screen at the same scroll
 * position and finishes this one.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.library.FileOperationTask;

/**
 * Registers itself with the service as both listener kinds in onServiceConnected, and removes
 * itself in onDestroy; onLibraryChanged and onServiceClosing are the callbacks it overrides.
 */
public class ActivityMultiSelectGenreAlbums extends BaseMusicActivity implements PlaybackListener2, PlaybackListener {

    /**
     * Null until onServiceConnected runs; any call through it before then throws and is swallowed
     * by the surrounding catch blocks.
     */
    MainService service;
    Intent serviceIntent;
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    SharedPreferences preferences;
    GridView gridView;
    AlbumGridAdapter albumAdapter;
    /**
     * Albums of the current genre, sorted by upper-cased name; loadAlbums replaces the whole list,
     * and findAlbum and rebuildSelection walk it in this order.
     */
    ArrayList<Album> albums;
    /**
     * Selected albums, kept in the same relative order as albums by rebuildSelection.
     */
    ArrayList<Album> selectedAlbums;
    /**
     * Song paths of every selected album, concatenated album by album; this list, not
     * selectedAlbums, is what the bulk actions hand to the service.
     */
    ArrayList<String> selectedPaths;
    /**
     * Raw songs of the genre from the service, grouped into albums by loadAlbums.
     */
    ArrayList<Song> genreAlbumData;
    ImageView playPauseButton, albumArtView;
    TextView songNameView, artistNameView;
    LayoutInflater layoutInflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    TextView headerText;
    /**
     * Grid scroll state saved before the adapter is replaced in loadAlbums and restored after, so
     * a library refresh keeps the scroll position.
     */
    Parcelable gridState;
    boolean serviceBound = false;
    /**
     * True after select-all, so the next toggleSelectAll clears the selection instead of selecting
     * again.
     */
    boolean allSelected = false;
    /**
     * Last play state seen by the refresh timer; playPauseButtonClicked uses it to choose between
     * pause and start.
     */
    boolean playing = false;
    /**
     * Path of the song last shown in the now-playing bar; a different value from the service
     * triggers a redraw.
     */
    String currentSongPath = "";
    /**
     * Index into themeBackgrounds; -1 means the custom wallpaper file, and any other value falls
     * back to the first background.
     */
    int theme = 0;
    String genreName = "";
    final int[] themeBackgrounds = {
            R.drawable.z_bk_1, R.drawable.z_bk_2
    };

    /**
     * All setup that needs the service runs here rather than in onCreate, because binding only
     * completes asynchronously after onResume.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                MainService.ServiceBinder binder2 = (MainService.ServiceBinder) binder;
                service = binder2.getService();
                serviceBound = true;
                // Adds this activity as a listener so the service can call back on library changes
                // and on closing; onDestroy removes it again.
                service.addPlaybackListener((PlaybackListener) ActivityMultiSelectGenreAlbums.this);
                service.addRefreshListener((PlaybackListener2) ActivityMultiSelectGenreAlbums.this);
            } catch (Exception exception) {
            }
            try {
                // The genre is read on every connection, so it follows whatever intent onNewIntent
                // last set.
                genreName = getIntent().getStringExtra("genre_name");
            } catch (Exception exception) {
            }
            // loadAlbums must run first: applyPendingSelection selects through findAlbum, which
            // searches the albums list, and then refreshes albumAdapter.
            loadAlbums();
            applyPendingSelection();
        }

        // Only the flag is cleared; onResume binds again the next time the screen resumes while it
        // is false.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Toggles between selecting every album and clearing the selection; clearing also leaves the
     * screen, because an empty selection ends multi-select.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedAlbums.clear();
                selectedPaths.clear();
                allSelected = false;
                // With nothing selected there is nothing to act on, so control goes back to the
                // genre screen.
                returnToGenreSongs();
            } else {
                selectedAlbums.clear();
                selectedPaths.clear();
                for (int i = 0; i < albums.size(); i++) {
                    // Both lists are cleared first, so each album's paths are added exactly once.
                    selectAlbum(albums.get(i).getName(), albums.get(i).getArtist());
                }
                // Re-selects the albums in grid order, so the paths follow the alphabetical album
                // order.
                rebuildSelection();
                allSelected = true;
                albumAdapter.notifyDataSetChanged();
            }
            // Fills the count into the localized "selected" string, for example 3 albums gives
            // that string with 3.
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
        } catch (Exception exception) {
        }
    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // REORDER_TO_FRONT brings an existing player instance forward instead of stacking
                // a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exception) {
            }
            startActivity(intent);
        } catch (Exception exception) {
        }
    }

    /**
     * Colours the status and navigation bars and sets the window background from the current theme
     * value.
     */
    public void applyWindowStyle(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // 0 or 1 pick a bundled background, -1 loads the saved wallpaper file, and anything
            // else, such as 5, uses the first background.
            if (theme >= 0 && theme < themeBackgrounds.length) {
                window.setBackgroundDrawableResource(themeBackgrounds[theme]);
            } else if (theme == -1) {
                // The wallpaper is read from the app's private files directory; if the file is
                // absent, the background is left unchanged.
                File customWallpaper = new File(getFilesDir().getPath() + "/app/" + "custom_wallpaper_org.png");
                if (customWallpaper.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(customWallpaper.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            } else {
                window.setBackgroundDrawableResource(themeBackgrounds[0]);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Adds one album to the selection; callers are expected to run rebuildSelection afterwards to
     * restore grid order.
     */
    public void selectAlbum(String name, String artist) {
        selectedAlbums.add(findAlbum(name, artist));
        // The paths come from the service's album query, not from the songs grouped in loadAlbums.
        selectedPaths.addAll(service.songsToPaths(service.getSongsByAlbum(name, artist)));
    }

    /**
     * Shows a blocking progress dialog and starts the background delete; DeleteResultTask closes
     * the dialog and leaves the screen when it finishes.
     */
    public void deleteFiles(ArrayList<String> paths) {
        LinearLayout dialogLayout = (LinearLayout) (LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        // Not cancelable, so the dialog stays until DeleteResultTask cancels it.
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            // Each stored path is wrapped as a Uri, because the delete task takes Uris.
            Uri uri = Uri.parse(paths.get(i));
            uris.add(uri);
        }
        // The Handler binds to the calling thread's looper; when called from the confirm dialog's
        // click, that is the UI thread.
        Handler handler = new Handler();
        // The activity serves as both owner and context, and the original path list travels with
        // the task so those paths can be removed from the library afterwards.
        DeleteFilesThread deleteFilesThread = new DeleteFilesThread(this, this, uris, null, "", handler, dialog, paths);
        deleteFilesThread.start();
    }

    @Override
    public void onServiceClosing(boolean finishAll) {
        // Closes this screen whenever the service reports it is closing.
        finish();
    }

    /**
     * Appends the selected songs, in selection order, to the end of the play queue, then leaves
     * multi-select.
     */
    public void addSelectedItemsToQueue(View v) {
        try {
            // The guard tests the album count; the array is built from the path list.
            if (selectedAlbums.size() > 0) {
                String[] songs = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++)
                    songs[i] = selectedPaths.get(i);
                service.addToQueueLast(songs);
                returnToGenreSongs();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Toggles one album from its grid cell, recolours the cell's selector, and leaves multi-select
     * when the last album is unticked.
     */
    public void albumClicked(final View cell) {
        try {
            // The cell's tag is a SongViewHolder that carries the album and artist names shown in
            // that cell.
            String albumName = ((SongViewHolder) cell.getTag()).albumName;
            String artistName = ((SongViewHolder) cell.getTag()).artistName;
            if (isAlbumSelected(albumName, artistName)) {
                deselectAlbum(albumName, artistName);
                ((LinearLayout) cell.findViewById(R.id.selector)).
                        setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectAlbum(albumName, artistName);
                ((LinearLayout) cell.findViewById(R.id.selector)).
                        setBackgroundResource(R.color.multiSelectedColor2);
            }

            // Restores grid order after the toggle; a newly added album would otherwise sit at the
            // end of both lists.
            rebuildSelection();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            // Unticking the last album ends multi-select and returns to the genre screen.
            if (selectedAlbums.size() == 0) returnToGenreSongs();
        } catch (Exception exception) {
        }
    }

    /**
     * Matches on the album name alone, ignoring case, and returns the first match in list order or
     * null.
     */
    public Album findAlbum(String name, String artist) {
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).getName().equalsIgnoreCase(name)) {
                return albums.get(i);
            }
        }
        return null;
    }

    /**
     * Adds all selected paths to the playlist at position playlistID in the service's playlist
     * list, then leaves the screen.
     */
    public void addSelectedToPlaylist(int playlistID) {
        try {
            // playlistID is a list index, matching the item ids assigned in
            // openPlaylistChooserSelectedItems.
            service.addSongsToPlaylist(((Playlist) service.getPlaylists().get(playlistID)).getName(), selectedPaths);
            returnToGenreSongs();
        } catch (Exception exception) {
        }
    }

    @Override
    public void onLibraryChanged(boolean finishAll) {
        // Regrouping on a library change rebuilds the grid; loadAlbums keeps its scroll position.
        loadAlbums();
    }

    public void backButtonClicked(View v) {
        returnToGenreSongs();
    }

    public void bottomClicked(View v) {
        openPlayer();
    }

    /**
     * Same name-only, case-insensitive match as findAlbum, but searches only the selection.
     */
    public Album findSelectedAlbum(String name, String artist) {
        for (int i = 0; i < selectedAlbums.size(); i++) {
            if (selectedAlbums.get(i).getName().equalsIgnoreCase(name)) {
                return selectedAlbums.get(i);
            }
        }
        return null;
    }

    /**
     * Shows a toast when nothing is selected; otherwise asks for confirmation before deleting.
     */
    public void checkAndDeleteSelectedItems(View v) {
        try {
            if (selectedAlbums.size() == 0) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            } else {
                confirmDeleteSelected();
            }
        } catch (Exception exception) {
        }
    }

    public boolean isAlbumSelected(String name, String artist) {
        return (findSelectedAlbum(name, artist) != null);
    }

    /**
     * Removes the album object and every occurrence of its song paths from the selection.
     */
    public void deselectAlbum(String name, String artist) {
        selectedAlbums.remove(findAlbum(name, artist));
        selectedPaths.removeAll(service.songsToPaths(service.getSongsByAlbum(name, artist)));
    }

    /**
     * Opens the bulk-action popup anchored on the tapped view and sends each item to its handler.
     */
    public void menuButtonClicked(final View cell) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, cell);
            getMenuInflater().inflate(R.menu.menu_multi_select_albums, popupMenu.getMenu());
            // The select-all entry is removed from this popup, so it is not offered here.
            popupMenu.getMenu().removeItem(R.id.select_all);
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            playSelectedItems(null);
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedItemsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedItemsToQueue(null);
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            // The tapped view serves as the anchor for the second popup.
                            openPlaylistChooserSelectedItems(cell);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedItems(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedItems(null);
                        }
                    } catch (Exception exception) {
                    }
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });
        } catch (Exception exception) {
        }
    }

    public void nextButtonClicked(View v) {
        try {
            // Skipping to the next track is left entirely to the service.
            service.playNextTrack();
        } catch (Exception exception) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the back button: it returns to the genre screen with the scroll
        // position instead of simply finishing.
        returnToGenreSongs();
    }

    /**
     * Builds the views, reads the theme, creates the selection lists and starts polling;
     * service-dependent loading waits for the connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_genre_albums);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);
        layoutInflater = LayoutInflater.from(this);
        // The grid is inflated on its own and becomes the only page of the ViewPager.
        gridView = (GridView) layoutInflater.inflate(R.layout.gridview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1,
                new String[]{getString(R.string.albums)},
                new View[]{gridView});
        viewPager.setAdapter(pagerAdapter);

        try {
            preferences = getApplicationContext()
                    .getSharedPreferences("my_settings", MODE_PRIVATE);
            // Reads the saved theme index, defaulting to 0.
            theme = preferences.getInt("theme", 0);
        } catch (Exception exception) {
        }

        try {
            // The lists exist before any service callback or tap, so select and deselect never
            // meet null lists.
            selectedPaths = new ArrayList<>();
            selectedAlbums = new ArrayList<>();
        } catch (Exception exception) {
        }

        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        timer = new Timer();
        handler = new Handler();
        timerTask = new RefreshTimerTask();
        // First poll after 100 ms, then one every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);
    }

    // Polls the service to keep the play button and the now-playing bar in sync.
    class RefreshTimerTask extends TimerTask {
        /**
         * Runs on the Timer's background thread, so all view work is posted to the handler created
         * in onCreate on the UI thread.
         */
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The icon is set only when the state changes, not on every tick.
                        if (playing != service.isPlaying()) {
                            playing = service.isPlaying();
                            if (playing) {
                                playPauseButton.setImageResource(R.drawable.pause_1);
                            } else {
                                playPauseButton.setImageResource(R.drawable.play_1);
                            }
                        }
                    } catch (Exception exception) {
                    }
                    try {
                        // A different current song refreshes the title, artist and art once, and
                        // redraws the grid cells.
                        if (!currentSongPath.equals(service.getCurrentUri())) {
                            currentSongPath = service.getCurrentUri();
                            songNameView.setText(service.getCurrentTitle());
                            artistNameView.setText(service.getCurrentArtist());
                            albumArtView.setImageBitmap(service.loadAlbumArt());
                            albumAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception exception) {
                    }
                }
            });
        }
    }

    /**
     * Detaches from the service and stops polling before the activity goes away.
     */
    @Override
    public void onDestroy() {
        try {
            // Listeners are removed only when they were added, that is, after a completed
            // connection.
            if (serviceBound) {
                service.removePlaybackListener((PlaybackListener) this);
                service.removeRefreshListener((PlaybackListener2) this);
            }
            // Unbinding when no binding exists throws; the catch absorbs that case.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception exception) {
        }
        try {
            // Stops the polling task so it no longer posts work to this activity's views.
            timer.cancel();
        } catch (Exception exception) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replacing the intent lets onResume's applyPendingSelection and a later connection
            // read the new extras; onResume runs after this.
            setIntent(intent);
        } catch (Exception exception) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Binds on first resume and re-applies pending selection extras on later resumes.
     */
    @Override
    public void onResume() {
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                // The service is started as a foreground service before binding, so it outlives
                // this binding.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception exception) {
        }
        loadTheme();
        // On a first bind the connection callback calls applyPendingSelection; this call handles a
        // return to an already bound screen.
        if (serviceBound) applyPendingSelection();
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

    /**
     * Handles the tap on a cell's menu control as a tap on the whole cell.
     */
    public void openAlbumMenu(View cell) {
        // Climbs three view levels from the tapped control to the grid cell that holds the
        // SongViewHolder tag.
        View parentCell = (View) cell.getParent().getParent().getParent();
        albumClicked(parentCell);
    }

    /**
     * Lists the existing playlists plus a create entry; picking one adds every selected path to
     * it.
     */
    public void openPlaylistChooserSelectedItems(View button) {
        try {
            if (selectedAlbums.size() > 0) {
                PopupMenu addMenu = new PopupMenu(this, button);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, addMenu.getMenu());
                try {
                    // Each playlist item gets its list index as id and index + 1 as order, so
                    // addSelectedToPlaylist can look it up by id.
                    for (int i = 0; i < service.getPlaylists().size(); i++)
                        addMenu.getMenu().add(1, i, i + 1, ((Playlist) service.getPlaylists().get(i)).getName());
                } catch (Exception exception) {
                }
                addMenu.show();
                addMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // The create entry comes from the menu resource; every other id is
                            // treated as a playlist index.
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addSelectedToPlaylist(item.getItemId());
                            }
                        } catch (Exception exception) {
                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Uses the cached play state from the refresh timer rather than asking the service.
     */
    public void playPauseButtonClicked(View v) {
        try {
            if (playing) {
                service.pausePlayback();
            } else {
                service.startPlayback();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Replaces the queue with the selected songs, starts the first one and leaves multi-select.
     */
    public void playSelectedItems(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                String[] songs = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++)
                    songs[i] = selectedPaths.get(i);
                // Starts playback of the first path in selection order, which is the first song of
                // the alphabetically first selected album.
                service.playSong(songs[0]);
                service.replaceQueue(songs);
                // The queue is marked as an unmodified, selected albums queue with an empty title.
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToGenreSongs();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.playing_selected_albums), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
        }
    }

    public void playSelectedItemsNext(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                String[] songs = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++)
                    songs[i] = selectedPaths.get(i);
                // Hands the selected paths to the service's play-next insertion and then leaves
                // multi-select.
                service.addToQueueNext(songs);
                returnToGenreSongs();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
        }
    }

    public void prevButtonClicked(View v) {
        try {
            // Going back a track is left to the service's playPreviousSafely.
            service.playPreviousSafely();
        } catch (Exception exception) {
        }
    }

    public void queueClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                // Reuses an existing queue screen instead of starting a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exception) {
            }
            startActivity(intent);
        } catch (Exception exception) {
        }
    }

    /**
     * Sends the selected songs to the system share chooser as a multi-item audio share.
     */
    public void shareSelectedItems(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                // The return intent and finish are started before the chooser; the path list is
                // still read afterwards.
                returnToGenreSongs();
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < selectedPaths.size(); i++) {
                    Uri uri = Uri.parse(selectedPaths.get(i));
                    uris.add(uri);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                // Each path is parsed into a Uri and attached as one of the EXTRA_STREAM items.
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent,
                        getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Loads the selected songs as the queue, starts a random one of them, and sets repeat mode 3
     * on the service.
     */
    public void shuffleButtonClicked(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                String[] songs = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++)
                    songs[i] = selectedPaths.get(i);
                Random randomizer = new Random();
                // nextInt(size) gives an index from 0 to size minus 1; with 5 paths that is 0 to
                // 4. The queue itself stays in selection order.
                String firstSong = selectedPaths.get(randomizer.nextInt(selectedPaths.size()));
                service.playSong(firstSong);
                service.replaceQueue(songs);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToGenreSongs();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Re-reads the theme on every resume, so a theme changed on another screen applies when the
     * user returns.
     */
    public void loadTheme() {
        try {
            theme = preferences.getInt("theme", 0);
            applyWindowStyle(this);
        } catch (Exception exception) {
        }
    }

    /**
     * Asks for a playlist name and creates a playlist holding all selected paths.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout dialogLayout = (LinearLayout) (LayoutInflater.from(this)
                    .inflate(R.layout.layout_dialog_create_playlist, null));
            EditText editText = (EditText) dialogLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The name is trimmed, so a name of only spaces counts as empty and only shows
                    // a toast.
                    String name = editText.getText().toString().trim();
                    if (!name.isEmpty()) {
                        service.createPlaylistWithSongs(selectedPaths, name);
                        returnToGenreSongs();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name),
                                Toast.LENGTH_SHORT).show();
                    }
                    // The dialog closes in both cases; after an empty name the user must reopen
                    // it.
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception exception) {
        }
    }

    /**
     * Confirms before deleting; the live selectedPaths list itself, not a copy, is what gets
     * deleted.
     */
    public void confirmDeleteSelected() {
        try {
            if (selectedPaths.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Because the same list object reaches the delete task, later changes to
                        // the selection would also change what the task later removes from the
                        // library.
                        deleteFiles(selectedPaths);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Reopens the genre songs screen at this grid's scroll position, tagged as coming from album
     * multi-select, and always finishes this screen.
     */
    public void returnToGenreSongs() {
        try {
            // Passes the first visible position and the top pixel offset of the first visible
            // cell, so the genre screen can restore the same scroll.
            int tmp1 = gridView.getFirstVisiblePosition();
            int tmp2 = gridView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityGenreSongs.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                // Tags the return with this screen's marker and the genre name so the genre screen
                // knows where the user came from and what to show.
                intent.putExtra("intent_extra", "multiselect_genre_albums");
                intent.putExtra("genre_name", genreName);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exception) {
            }
            startActivity(intent);
        } catch (Exception exception) {
        }
        // Runs even if building the intent failed, so this screen always closes.
        finish();
    }

    /**
     * Re-selects the selected albums in grid order. Example: ticking Zeta and then Alpha leaves
     * [Zeta, Alpha]; after this call both lists start with Alpha and its paths.
     */
    public void rebuildSelection() {
        try {
            ArrayList<Album> tmp = new ArrayList<>();
            for (int i = 0; i < albums.size(); i++) {
                if (findSelectedAlbum(albums.get(i).getName(), albums.get(i).getArtist()) != null) {
                    tmp.add(albums.get(i));
                }
            }
            selectedAlbums.clear();
            selectedPaths.clear();
            for (int i = 0; i < tmp.size(); i++) {
                selectAlbum(tmp.get(i).getName(), tmp.get(i).getArtist());
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Rebuilds the album list from the service's songs for the genre and installs a fresh adapter
     * while keeping the scroll position.
     */
    public void loadAlbums() {

        try {
            // Saved before the adapter changes, because setAdapter resets the scroll position.
            gridState = gridView.onSaveInstanceState();
        } catch (Exception exception) {
        }

        try {
            // The list is created before addAll, so if the service is not ready the grid is simply
            // built from an empty list.
            genreAlbumData = new ArrayList<Song>();
            genreAlbumData.addAll(service.getSongsByGenre(genreName));
        } catch (Exception exception) {
        }

        try {
            albums = new ArrayList<Album>();
            for (int i = 0; i < genreAlbumData.size(); i++) {
                // Songs join an album found by name alone, ignoring case, so "abc" and "ABC"
                // merge; the first song seen sets the album's artist and id.
                if ((findAlbum(genreAlbumData.get(i).getAlbum(), genreAlbumData.get(i).getArtist()) != null)) {
                    findAlbum(genreAlbumData.get(i).getAlbum(), genreAlbumData.get(i).getArtist()).addSong(genreAlbumData.get(i));
                } else {
                    Album album = new Album(genreAlbumData.get(i).getAlbum(), genreAlbumData.get(i).getArtist(), genreAlbumData.get(i).getAlbumId());
                    album.addSong(genreAlbumData.get(i));
                    albums.add(album);
                }
            }
            // Sorts by upper-cased name, so "beta" comes before "Gamma".
            albums.sort(new Comparator<Album>() {
                public int compare(Album a, Album b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });
        } catch (Exception exception) {
        }

        try {
            albumAdapter = new AlbumGridAdapter(this, albums);
            gridView.setAdapter(albumAdapter);
        } catch (Exception exception) {
        }

        try {
            // Restores the state saved above onto the new adapter.
            gridView.onRestoreInstanceState(gridState);
        } catch (Exception exception) {
        }
    }

    // Restores the scroll position and selects an album passed in by the caller.
    public void applyPendingSelection() {
        try {
            // tmp1 is a grid position; tmp3 and tmp4 name an album and artist to preselect. Only
            // the presence of tmp2 is checked here.
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            String tmp3 = getIntent().getStringExtra("tmp3");
            String tmp4 = getIntent().getStringExtra("tmp4");
            // The extras are removed once read, so a later resume or reconnect does not apply them
            // again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            getIntent().removeExtra("tmp4");
            // The scroll is restored only when both a position and an offset were sent.
            if (tmp1 != -1 && hasTop) {
                gridView.setSelection(tmp1);
            }
            // Skipped when the named album is already selected, so the selection never holds that
            // album twice.
            if (tmp3 != null && tmp4 != null && !isAlbumSelected(tmp3, tmp4)) {
                selectAlbum(tmp3, tmp4);
                albumAdapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Deletes the selected albums' songs off the UI thread, then reports the counts via
     * DeleteResultTask.
     */
    static class DeleteFilesThread extends PerformFileDeleteAsyncTask {

        ActivityMultiSelectGenreAlbums activity;
        AlertDialog dialog;
        ArrayList<String> paths;

        /**
         * Keeps the activity, the progress dialog and the original path list for the completion
         * task; destinationUris is accepted but not passed on.
         */
        DeleteFilesThread(ActivityMultiSelectGenreAlbums activity, Context context, ArrayList<Uri> uris,
                          ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                          AlertDialog dialog, ArrayList<String> paths) {
            // The activity is passed as the owner along with the context, the Uris to delete, the
            // destination folder and the UI handler.
            super(context, uris, activity, destinationFolder, handler);
            this.activity = activity;
            this.dialog = dialog;
            this.paths = paths;
        }

        @Override
        public FileOperationTask getCompleteTask(int deletedCount, int failedCount) {
            return new DeleteResultTask(this, deletedCount, failedCount);
        }

        class DeleteResultTask extends FileOperationTask {

            DeleteFilesThread thread;

            /**
             * failedCount is set by the base FileOperationTask constructor and read in run.
             */
            DeleteResultTask(DeleteFilesThread thread, int deletedCount, int failedCount) {
                super(deletedCount, failedCount);
                this.thread = thread;
            }

            @Override
            public void run() {
                // The waiting dialog was created non-cancelable, so this is what closes it.
                thread.dialog.cancel();
                // Any failure shows the failure count, for example 2 files gives the
                // permission-denied message with 2; otherwise a success message is shown.
                if (failedCount != 0) {
                    Toast.makeText(thread.activity.getApplicationContext(), String.format(Locale.getDefault(),
                            thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(thread.activity.getApplicationContext(),
                            thread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                }
                // The paths given to the thread whose files are gone leave the library. The screen then
                // returns to the genre list.
                thread.activity.service.removeDeletedSongs(thread.paths);
                // Leaving goes through the usual return path, so the genre screen opens at the
                // saved scroll position.
                thread.activity.returnToGenreSongs();
            }
        }
    }
}
