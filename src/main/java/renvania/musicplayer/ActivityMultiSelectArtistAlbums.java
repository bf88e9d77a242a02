/*
 * Lets the user pick several of one artist's albums in a grid and apply one action to all of their
 * songs: play, shuffle, play next, append to the queue, add to a new or existing playlist, share
 * or delete. The screen binds to MainService in onResume. Once connected, it reads the artist from
 * the intent, groups that artist's songs into Album objects for the grid, and applies any scroll
 * position and extra album passed in the intent extras. selectedAlbums and selectedPaths are kept
 * in step by selectAlbum and deselectAlbum, and every action reads the paths list. A timer polls
 * the service to refresh the bottom bar, and most finished actions and the back press end in
 * returnToArtistSongs, which reopens the artist's song screen and finishes this one.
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

import renvania.musicplayer.library.FileOperationTask;
import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Registered with the service as both listener kinds while bound, so library changes reload the
 * grid and a closing service finishes the screen.
 */
public class ActivityMultiSelectArtistAlbums extends BaseMusicActivity implements PlaybackListener2, PlaybackListener {
    /**
     * Set in onServiceConnected. Until then any call on it throws a NullPointerException, which
     * the surrounding catch blocks swallow.
     */
    MainService mainService;
    Intent serviceIntent;
    /**
     * True from onServiceConnected until onServiceDisconnected or onDestroy. onResume binds only
     * while it is false, and onDestroy removes the listeners only while it is true.
     */
    boolean bound = false;

    /**
     * Set only by toggleSelectAll. Single album clicks never change it, so after selecting all and
     * deselecting one album by hand, the next toggle still clears everything.
     */
    boolean allSelected = false;

    SharedPreferences settings;

    GridView gridView;

    AlbumGridAdapter adapter;
    /**
     * Grid contents: one Album per album name (case-insensitive) among the artist's songs, sorted
     * by upper-cased name and rebuilt by loadArtistAlbums.
     */
    ArrayList<Album> allAlbums;
    ArrayList<Album> selectedAlbums;
    /**
     * Song paths of the selected albums, appended album by album. Every action reads this list
     * rather than the Album objects, so it must stay in step with selectedAlbums.
     */
    ArrayList<String> selectedPaths;

    ArrayList<Song> artistSongs;

    ImageView playPauseButton;
    ImageView albumArt;
    TextView songNameView;
    TextView artistNameView;

    /**
     * Mirror of the service's playing state, updated by RefreshTimerTask only when it differs, so
     * the play/pause icon is redrawn only on a change.
     */
    boolean playing = false;
    /**
     * Holds the value of getCurrentUri, not a title. RefreshTimerTask compares against it to
     * detect a track change.
     */
    String currentSongTitle = "";

    LayoutInflater inflater;
    /**
     * Index into wallpaperResIds, or -1 for the custom wallpaper file. It is read from the "theme"
     * preference, which defaults to 0.
     */
    int theme = 0;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    TextView headerText;
    /**
     * Grid scroll state, saved before loadArtistAlbums replaces the adapter and restored after it.
     */
    Parcelable gridState;
    String artistName = "";

    int[] wallpaperResIds = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    Timer timer;
    TimerTask timerTask;
    Handler handler;


    /**
     * Switches between selecting every album and clearing the selection. Clearing goes straight to
     * returnToArtistSongs, which finishes the screen. Selecting clears both lists first, so
     * selectAlbum cannot add duplicates, then adds each album in grid order and refreshes the
     * adapter so every cell redraws.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                // deselect all
                selectedAlbums.clear();
                selectedPaths.clear();
                allSelected = false;

                returnToArtistSongs();

            } else {
                // select all
                selectedAlbums.clear();
                selectedPaths.clear();
                for (int i = 0; i < allAlbums.size(); i++) {
                    selectAlbum(allAlbums.get(i).getName(), allAlbums.get(i).getArtist());
                }
                rebuildSelection();
                allSelected = true;

                adapter.notifyDataSetChanged();
            }
            // Runs in both branches, including after the clearing branch has already started the
            // song screen and called finish.
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));

        } catch (Exception e) {
        }
    }

    public void openNowPlaying() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window w = activity.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int resId;
            // Themes 0 and 1 map to the bundled wallpapers, -1 to the user's custom image, and any
            // other value falls back to the first wallpaper.
            if (theme >= 0 && theme < wallpaperResIds.length)
                resId = wallpaperResIds[theme];
            else if (theme == -1) {
                // The custom wallpaper is read from the app's files directory. If the file is
                // missing, the window background is left unchanged.
                File customWallpaperFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (customWallpaperFile.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(customWallpaperFile.getAbsolutePath());
                    w.setBackgroundDrawable(new BitmapDrawable(b));
                }
                // Returns so the resource background below does not replace the custom bitmap.
                return;
            } else
                resId = wallpaperResIds[0];
            w.setBackgroundDrawableResource(resId);
        } catch (Exception e) {
        }
    }

    /**
     * Adds the Album found by findAlbum and appends every path the service lists for that album
     * and artist. Nothing here checks for duplicates, so callers either test isAlbumSelected first
     * or clear both lists beforehand.
     */
    public void selectAlbum(String name, String artistName) {
        selectedAlbums.add(findAlbum(name, artistName));
        selectedPaths.addAll(mainService.songsToPaths(mainService.getSongsByAlbum(name, artistName)));
    }

    /**
     * Shows a non-cancelable waiting dialog, turns each path string into a Uri with Uri.parse, and
     * starts DeleteFilesTask. The waiting dialog is closed only by DeleteFilesResultTask.run.
     */
    public void deleteFiles(ArrayList<String> filesToRemove) {
        ArrayList<Uri> safUris;

        // instantiate the dialog box
        LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(ll);
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();

        safUris = new ArrayList<>();
        for (int i = 0; i < filesToRemove.size(); i++) {
            safUris.add(Uri.parse(filesToRemove.get(i)));
        }
        // Created here on the UI thread, because deleteFiles runs from a dialog click, and handed
        // to the task together with the dialog.
        Handler handler = new Handler();
        DeleteFilesTask deleteFilesTask = new DeleteFilesTask(this, this, safUris, null, "", handler, dialog, filesToRemove);
        deleteFilesTask.start();
    }

    @Override
    public void onServiceClosing(boolean delete) {
        // Finishes the screen whatever the delete flag says.
        finish();
    }

    /**
     * Copies selectedPaths into an array, appends it to the end of the service queue, then leaves
     * the screen. The emptiness check is on selectedAlbums, not on the paths.
     */
    public void addSelectedItemsToQueue(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                String[] paths = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    paths[i] = selectedPaths.get(i);
                }

                mainService.addToQueueLast(paths);
                returnToArtistSongs();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Toggles one album using the names in the cell's SongViewHolder tag. It recolours the cell's
     * selector directly instead of redrawing the whole grid, and leaves the screen once the last
     * album is deselected.
     */
    public void albumClicked(View v) {
        try {
            String name = ((SongViewHolder) v.getTag()).albumName;
            String artistName = ((SongViewHolder) v.getTag()).artistName;

            if (isAlbumSelected(name, artistName)) {
                // album is selected
                deselectAlbum(name, artistName);
                LinearLayout l = v.findViewById(R.id.selector);
                l.setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                // album is not selected
                selectAlbum(name, artistName);
                LinearLayout l = v.findViewById(R.id.selector);
                l.setBackgroundResource(R.color.multiSelectedColor2);
            }

            // Puts selectedPaths back into grid order. For example, with grid A, B, C, clicking C
            // and then A holds C's paths before A's until this call, and A's before C's after it.
            rebuildSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));

            // return to song category
            if (selectedAlbums.size() == 0) {
                returnToArtistSongs();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Linear search of allAlbums that compares album names only, ignoring case; the artistName
     * argument is not consulted. Returns null when no name matches.
     */
    public Album findAlbum(String name, String artistName) {
        for (int a = 0; a < allAlbums.size(); a++) {
            if (allAlbums.get(a).getName().equalsIgnoreCase(name)) {
                return allAlbums.get(a);
            }
        }
        return null;
    }


    /**
     * a is the clicked menu item id, which openPlaylistChooserSelectedItems sets to the playlist's
     * index in getPlaylists(). An index out of range throws and is swallowed, so the screen stays
     * open.
     */
    public void addToPlaylistAt(int a) {
        try {
            mainService.addSongsToPlaylist(mainService.getPlaylists().get(a).getName(), selectedPaths);
            returnToArtistSongs();
        } catch (Exception e) {
        }
    }

    @Override
    public void onLibraryChanged(boolean modified) {
        // Rebuilds the grid whatever the modified flag says. The selection lists are left
        // untouched, and they still match the new Album objects because selection is checked by
        // name.
        loadArtistAlbums();
    }

    public void backButtonClicked(View v) {
        returnToArtistSongs();
    }

    public void bottomClicked(View v) {
        openNowPlaying();
    }

    /**
     * Same name-only, case-insensitive search as findAlbum, but over selectedAlbums.
     * isAlbumSelected relies on it, so the selection is keyed by album name.
     */
    public Album findSelectedAlbum(String name, String artistName) {
        for (int a = 0; a < selectedAlbums.size(); a++) {
            if (selectedAlbums.get(a).getName().equalsIgnoreCase(name)) {
                return selectedAlbums.get(a);
            }
        }
        return null;
    }

    public void checkAndDeleteSelectedItems(View v) {
        try {
            // Checks selectedAlbums here. showDeleteConfirmDialog then checks selectedPaths as a
            // second guard.
            if (selectedAlbums.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            } else {
                showDeleteConfirmDialog();
            }
        } catch (Exception e) {
        }
    }

    public boolean isAlbumSelected(String name, String artistName) {
        return findSelectedAlbum(name, artistName) != null;
    }

    public void deselectAlbum(String name, String artistName) {
        // Removes the matching Album and every occurrence of that album's song paths, as listed by
        // the service at the time of the call.
        selectedAlbums.remove(findAlbum(name, artistName));
        selectedPaths.removeAll(mainService.songsToPaths(mainService.getSongsByAlbum(name, artistName)));
    }

    /**
     * Builds the popup from the multi-select albums menu with its select-all entry removed. Each
     * remaining entry calls the method behind the matching button with a null view, except
     * add-to-playlist, which passes the anchor view so the playlist popup opens at the same place.
     */
    public void menuButtonClicked(View v) {
        try {
            PopupMenu p = new PopupMenu(this, v);

            getMenuInflater().inflate(R.menu.menu_multi_select_albums, p.getMenu());
            p.getMenu().removeItem(R.id.select_all);

            p.show();
            p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                            openPlaylistChooserSelectedItems(v);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedItems(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedItems(null);
                        }
                    } catch (Exception e) {
                    }

                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View v) {
        try {
            mainService.playNextTrack();
        } catch (Exception e) {
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back goes through returnToArtistSongs so the song screen receives the scroll position
        // and artist name. super is not called, so the default back handling never runs.
        returnToArtistSongs();
    }

    /**
     * Sets up a one-page ViewPager around an inflated GridView, reads the theme, creates empty
     * selection lists and starts the refresh timer. The service is bound in onResume, and the grid
     * has no adapter until onServiceConnected runs loadArtistAlbums.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_artist_albums);

        LinearLayout rl = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);
        headerText = findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);
        gridView = (GridView) inflater.inflate(R.layout.gridview, null);
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.albums)}, new View[]{gridView});
        viewPager.setAdapter(pagerAdapter);

        try {
            // If this block fails, settings stays null. applyTheme's read then throws and is
            // swallowed, and the window theme is not applied.
            settings = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme = settings.getInt("theme", 0);
        } catch (Exception e) {
        }

        try {
            selectedPaths = new ArrayList<>();
            selectedAlbums = new ArrayList<>();
        } catch (Exception e) {
        }


        albumArt = findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        // The first tick comes after 100 ms and then one every 200 ms, on the Timer's own thread.
        // RefreshTimerTask therefore posts its work through handler, which is created here on the
        // main thread.
        timer = new Timer();
        handler = new Handler();
        timerTask = new RefreshTimerTask();
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        // unbindService is attempted even when binding never happened, and any resulting exception
        // is swallowed. Cancelling the timer stops new ticks, but a runnable already posted to
        // handler can still run.
        try {
            if (bound) {
                mainService.removePlaybackListener(this);
                mainService.removeRefreshListener(this);
            }
            unbindService(serviceConnection);
            bound = false;
        } catch (Exception e) {
        }
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // setIntent makes the next handleIncomingSelection, called from onResume while bound,
            // read this intent's extras instead of the launch intent's.
            setIntent(intent);
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs once the bind from onResume completes. It registers this activity as both kinds of
     * listener, then builds the grid for the artist named in the intent.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                MainService.ServiceBinder binder = (MainService.ServiceBinder) service;
                mainService = binder.getService();
                bound = true;
                mainService.addPlaybackListener((PlaybackListener) ActivityMultiSelectArtistAlbums.this);
                mainService.addRefreshListener((PlaybackListener2) ActivityMultiSelectArtistAlbums.this);
            } catch (Exception e) {
            }

            try {
                // Read here rather than in onCreate, so the value comes from the intent current
                // when the service connects.
                artistName = getIntent().getStringExtra("artist_name");
            } catch (Exception e) {
            }

            // Loading must come first: handleIncomingSelection matches names against allAlbums and
            // refreshes the adapter created by loadArtistAlbums.
            loadArtistAlbums();
            handleIncomingSelection();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; mainService keeps its old reference.
            bound = false;
        }
    };


    /**
     * Starts MainService as a foreground service and binds to it while unbound. Binding finishes
     * later in onServiceConnected, which handles the intent extras itself. When already bound,
     * extras from onNewIntent are applied here.
     */
    @Override
    public void onResume() {
        try {
            // bind service
            if (!bound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }

        applyTheme();


        if (bound)
            handleIncomingSelection();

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

    public void openAlbumMenu(View v) {
        // Treats the view three parents above the clicked view as the grid cell carrying the
        // SongViewHolder tag, and handles it like a click on that cell.
        albumClicked((View) v.getParent().getParent().getParent());
    }


    /**
     * Builds the chooser from menu_add_to_playlist plus one item per playlist in group 1, whose id
     * is the playlist's index and whose order is index plus one. For example, playlists Gym and
     * Road get ids 0 and 1, so tapping Road calls addToPlaylistAt(1).
     */
    public void openPlaylistChooserSelectedItems(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                PopupMenu p = new PopupMenu(this, v);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, p.getMenu());

                try {
                    for (int m = 0; m < mainService.getPlaylists().size(); m++) {
                        p.getMenu().add(1, m, m + 1, mainService.getPlaylists().get(m).getName());
                    }
                } catch (Exception e) {
                }

                p.show();
                p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addToPlaylistAt(item.getItemId());
                            }
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Chooses pause or start from the playing field, which the refresh timer updates up to 200 ms
     * late, instead of asking the service at click time.
     */
    public void playPauseButtonClicked(View v) {
        try {
            if (playing) {
                mainService.pausePlayback();
            } else {
                mainService.startPlayback();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays the first selected path, then replaces the queue with all selected paths, titled with
     * an empty string and typed with the albums string. If albums are selected but hold no paths,
     * paths[0] throws and the catch ends the action with no toast.
     */
    public void playSelectedItems(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                String[] paths = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    paths[i] = selectedPaths.get(i);
                }

                mainService.playSong(paths[0]);
                mainService.replaceQueue(paths);
                mainService.setQueueTitle("");
                mainService.setQueueType(getString(R.string.albums));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);
                returnToArtistSongs();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_albums), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void playSelectedItemsNext(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                String[] paths = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    paths[i] = selectedPaths.get(i);
                }

                mainService.addToQueueNext(paths);
                returnToArtistSongs();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View v) {
        try {
            mainService.playPreviousSafely();
        } catch (Exception e) {
        }
    }

    public void queueClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * returnToArtistSongs runs first and calls finish, but finish does not end this method, so the
     * share chooser is still started from this activity. Each path is parsed with Uri.parse
     * unchanged and sent as an EXTRA_STREAM entry.
     */
    public void shareSelectedItems(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                returnToArtistSongs();

                ArrayList<Uri> safUris = new ArrayList<>();
                for (int i = 0; i < selectedPaths.size(); i++) {
                    safUris.add(Uri.parse(selectedPaths.get(i)));
                }

                // Create the new Intent using the 'Send' action.
                Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);

                // Set the MIME type
                share.setType("audio/*");
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, safUris);

                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays one path chosen by random.nextInt(size), so 12 paths give an index from 0 to 11. It
     * then replaces the queue with all paths in selection order and passes repeat mode 3 to the
     * service. With no paths, nextInt(0) throws IllegalArgumentException and the catch ends the
     * action.
     */
    public void shuffleButtonClicked(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                String[] paths = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    paths[i] = selectedPaths.get(i);
                }

                // get random song
                Random random = new Random();
                String r = selectedPaths.get(random.nextInt(selectedPaths.size()));

                mainService.playSong(r);
                mainService.replaceQueue(paths);
                mainService.setQueueTitle("");
                mainService.setQueueType(getString(R.string.albums));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);
                mainService.setRepeatMode(3);
                returnToArtistSongs();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Re-reads the theme on each resume, so a theme changed elsewhere takes effect when this
     * screen returns.
     */
    public void applyTheme() {
        try {
            // read theme from settings
            theme = settings.getInt("theme", 0);

            applyWindowTheme(this);
        } catch (Exception e) {
        }
    }

    /**
     * The typed name is trimmed before use. An empty name only shows a toast and keeps the screen,
     * while a successful create leaves it. The dialog is cancelled either way.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            EditText editText = ll.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(ll);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String input = editText.getText().toString().trim();
                    if (!input.isEmpty()) {
                        mainService.createPlaylistWithSongs(selectedPaths, input);
                        returnToArtistSongs();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Tests selectedPaths rather than selectedAlbums, so selected albums that hold no paths still
     * get the no-album toast.
     */
    public void showDeleteConfirmDialog() {
        try {
            if (selectedPaths.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes this dialog before deleteFiles opens the waiting dialog.
                        dialog.cancel();
                        deleteFiles(selectedPaths);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends the first visible grid position as tmp1 and the first child's pixel offset as tmp2,
     * tags the intent with the multiselect_artist_albums marker and the artist, and brings
     * ActivityArtistSongs to the front. finish runs outside the try, so the screen closes even
     * when building or starting the intent throws, for example when the grid has no children and
     * getChildAt(0) returns null.
     */
    public void returnToArtistSongs() {
        try {
            int index = gridView.getFirstVisiblePosition();
            int top = gridView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                intent.putExtra("intent_extra", "multiselect_artist_albums");
                intent.putExtra("artist_name", artistName);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
        finish();
    }

    /**
     * Collects the selected albums in allAlbums order, clears both lists, and selects them again.
     * selectedPaths therefore ends up in grid order, with each album's paths fetched from the
     * service afresh.
     */
    public void rebuildSelection() {
        try {
            // save selected albums temporarily
            ArrayList<Album> save = new ArrayList<>();
            for (int i = 0; i < allAlbums.size(); i++) {
                if (findSelectedAlbum(allAlbums.get(i).getName(), allAlbums.get(i).getArtist()) != null) {
                    save.add(allAlbums.get(i));
                }
            }

            selectedAlbums.clear();
            selectedPaths.clear();

            // reselect saved albums
            for (int i = 0; i < save.size(); i++) {
                selectAlbum(save.get(i).getName(), save.get(i).getArtist());
            }
        } catch (Exception e) {
        }
    }

    public void loadArtistAlbums() {
        try {
            // Saved before a new adapter replaces the old one, and restored at the end, so the
            // grid keeps its scroll position across a reload.
            gridState = gridView.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            // get all artist songs
            artistSongs = new ArrayList<>();
            // The list is created before addAll, so a failing service call, such as one made
            // before binding, leaves an empty list and therefore an empty grid.
            artistSongs.addAll(mainService.getSongsByArtist(artistName));
        } catch (Exception e) {
        }
        try {
            // generate all albums
            allAlbums = new ArrayList<>();
            for (int i = 0; i < artistSongs.size(); i++) {
                // Grouping goes through findAlbum, so songs whose album names differ only in case
                // join the first such Album, which keeps that first song's artist and album id.
                // For example, songs on "Live", "live" and "Best" give two albums.
                if (findAlbum(artistSongs.get(i).getAlbum(), artistSongs.get(i).getArtist()) != null) {
                    findAlbum(artistSongs.get(i).getAlbum(), artistSongs.get(i).getArtist()).addSong(artistSongs.get(i));
                } else {
                    Album tmp = new Album(artistSongs.get(i).getAlbum(), artistSongs.get(i).getArtist(), artistSongs.get(i).getAlbumId());
                    tmp.addSong(artistSongs.get(i));
                    allAlbums.add(tmp);
                }
            }
            allAlbums.sort(new Comparator<Album>() {
                @Override
                public int compare(Album o1, Album o2) {
                    // Compares upper-cased names, so "best" sorts before "Live".
                    return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
                }
            });
        } catch (Exception e) {
        }

        // setup adapter
        try {
            adapter = new AlbumGridAdapter(this, allAlbums);
            gridView.setAdapter(adapter);
        } catch (Exception e) {
        }

        try {
            gridView.onRestoreInstanceState(gridState);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the scroll extras (tmp1, tmp2) and an album to add (tmp3 name, tmp4 artist), then
     * removes all four, so a later onResume does not apply them twice.
     */
    public void handleIncomingSelection() {
        try {
            // temporary gridView scroll information
            int index = getIntent().getIntExtra("tmp1", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            String name = getIntent().getStringExtra("tmp3");
            String artistName = getIntent().getStringExtra("tmp4");

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            getIntent().removeExtra("tmp4");

            // The offset is only checked for presence. Only index is used to position the grid.
            if (index != -1 && hasTop) {
                gridView.setSelection(index);
            }

            // select added album
            if (name != null && artistName != null && !isAlbumSelected(name, artistName)) {
                selectAlbum(name, artistName);
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the Timer thread and posts its body through handler, so view updates and service
     * reads happen on the main thread. Before the service connects, mainService is null and both
     * blocks throw silently.
     */
    class RefreshTimerTask extends TimerTask {

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playing != mainService.isPlaying()) {
                            playing = mainService.isPlaying();

                            if (playing) {
                                playPauseButton.setImageResource(R.drawable.pause_1);
                            } else {
                                playPauseButton.setImageResource(R.drawable.play_1);
                            }
                        }
                    } catch (Exception e) {
                    }

                    try {
                        // Refreshes the title, artist, album art and grid only when the service's
                        // current uri changes, not on every 200 ms tick.
                        if (!currentSongTitle.equals(mainService.getCurrentUri())) {
                            currentSongTitle = mainService.getCurrentUri();
                            songNameView.setText(mainService.getCurrentTitle());
                            artistNameView.setText(mainService.getCurrentArtist());
                            albumArt.setImageBitmap(mainService.loadAlbumArt());

                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {}
                }
            });
        }
    }

    /**
     * Deletes the selected albums' songs off the UI thread, then reports the counts via
     * DeleteFilesResultTask.
     */
    static class DeleteFilesTask extends PerformFileDeleteAsyncTask
    {
        /**
         * Kept so the result step can reach the activity's service and leave the screen.
         */
        ActivityMultiSelectArtistAlbums activity;
        AlertDialog dialog;
        /**
         * The original path strings. The result step passes them to removeDeletedSongs.
         */
        ArrayList<String> paths;

        /**
         * Forwards context, uris, the activity, the destination folder and the handler to
         * PerformFileDeleteAsyncTask, and keeps the dialog and paths for the result step.
         */
        DeleteFilesTask(ActivityMultiSelectArtistAlbums activity, Context context, ArrayList<Uri> uris,
                        ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                        AlertDialog dialog, ArrayList<String> paths)
        {
            super(context, uris, activity, destinationFolder, handler);
            this.activity = activity;
            this.dialog = dialog;
            this.paths = paths;
        }

        @Override
        public FileOperationTask getCompleteTask(int deletedCount, int failedCount)
        {
            // Builds the result step from the deleted and failed counts it is given, linked back
            // to this task so it can reach the dialog, paths and activity.
            return new DeleteFilesResultTask(this, deletedCount, failedCount);
        }
    }

    static class DeleteFilesResultTask extends FileOperationTask
    {
        final DeleteFilesTask deleteTask;

        DeleteFilesResultTask(DeleteFilesTask deleteTask, int deletedCount, int failedCount)
        {
            super(deletedCount, failedCount);
            this.deleteTask = deleteTask;
        }

        /**
         * Closes the waiting dialog, then shows a toast: the failure message formatted with
         * failedCount when any file failed, otherwise the success message. For example, 5 paths
         * with 2 failures give the failure message with 2. It then updates the service and leaves
         * the screen.
         */
        @Override
        public void run()
        {
            deleteTask.dialog.cancel();
            Context context;
            String s;
            if (failedCount != 0)
            {
                context = deleteTask.activity.getApplicationContext();
                s = String.format(Locale.getDefault(),
                        deleteTask.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),
                        failedCount);
            } else
            {
                context = deleteTask.activity.getApplicationContext();
                s = deleteTask.activity.getString(R.string.deleted_successfully);
            }
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            // The requested paths whose files are gone are removed from the service.
            deleteTask.activity.mainService.removeDeletedSongs(deleteTask.paths);
            deleteTask.activity.returnToArtistSongs();
        }
    }
}
