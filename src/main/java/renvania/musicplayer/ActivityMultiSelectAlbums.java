/*
 * Lets the user pick several albums from the library and act on all of their songs at once. Once
 * MainService is bound, reloadAlbums pulls the visible songs, sorts them, groups them into Album
 * objects and shows them in a grid, which is the only page of a ViewPager. restoreSelection then
 * preselects the album named in the launching intent. Selection lives in two lists kept in step:
 * selectedAlbums, and the song paths in selectedPaths. The menu actions pass selectedPaths to the
 * service or to a share intent and then call returnToMain, which hands the grid's scroll position
 * to ActivityMain. A Timer polls the service every 200 ms to keep the mini player at the bottom
 * current.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityMultiSelectAlbums extends BaseActivity implements PlaybackListener2, PlaybackListener
{
    GridView albumsGrid;
    /**
     * Scroll state of the grid, saved by reloadAlbums before it replaces the adapter and reapplied
     * after, so a rebuild keeps the user's place.
     */
    Parcelable gridState;
    /**
     * True from onServiceConnected until onServiceDisconnected or onDestroy. onResume binds only
     * while it is false, and onDestroy unregisters the listeners only while it is true.
     */
    boolean bound = false;
    MainService service;
    Intent serviceIntent;
    AlbumGridAdapter adapter;
    /**
     * Grid contents in display order. They are replaced on each reload, and refreshSelection uses
     * this order to reorder the selection.
     */
    ArrayList<Album> albums;
    /**
     * Visible songs as sorted by reloadAlbums; they are rebuilt on each reload and read only while
     * grouping them into albums.
     */
    ArrayList<Song> songsList;
    /**
     * Paths of the songs in the selected albums, in the order they were added. This order becomes
     * queue order for the play actions, and refreshSelection rebuilds it to follow the grid.
     */
    ArrayList<String> selectedPaths;
    /**
     * Selected Album objects, kept in step with selectedPaths by selectAlbum and deselectAlbum;
     * lookups in it compare album names only.
     */
    ArrayList<Album> selectedAlbums;
    /**
     * Set by toggleSelectAll; while it is true, the next toggle clears everything and leaves the
     * screen.
     */
    boolean allSelected = false;
    SharedPreferences pref;
    ImageView playPauseButton, albumArtView;
    TextView songNameText, artistNameText;
    /**
     * Last play state shown on playPauseButton. RefreshTask changes the icon only when the
     * service's state differs from it, and playPauseButtonClicked uses it to choose between pause
     * and start.
     */
    boolean playing = false;
    /**
     * Path of the song whose title, artist and art are on screen; RefreshTask compares it with the
     * service's current URI to detect a track change.
     */
    String currentSongPath = "";
    Timer refreshTimer;
    Handler refreshHandler;
    TimerTask refreshTask;
    LayoutInflater inflater;
    ViewPagerAdapter pagerAdapter;
    ViewPager viewPager;
    TextView headerText;
    /**
     * 0 or 1 picks a bundled background from backgroundIds, -1 picks the custom wallpaper file,
     * and any other value falls back to the first bundled background.
     */
    int themeIndex = 0;

    //background images
    int backgroundIds[] = { R.drawable.z_bk_1, R.drawable.z_bk_2 };

    //this class handles connection to the service
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Keeps the bound service and registers this activity for playback and refresh callbacks,
        // then builds the album grid and applies any preselection from the intent. reloadAlbums
        // must run before restoreSelection, because selecting an album looks it up in albums and
        // notifies the adapter, and both are created in reloadAlbums.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            try
            {
                MainService.ServiceBinder serviceBinder = (MainService.ServiceBinder) binder;
                service = serviceBinder.getService();
                bound = true;
                // Both listeners are removed again in onDestroy, but only while bound.
                service.addPlaybackListener(ActivityMultiSelectAlbums.this);
                service.addRefreshListener(ActivityMultiSelectAlbums.this);
            }
            catch (Exception ignored)
            {
            }

            reloadAlbums();
            restoreSelection();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared, and service keeps its last reference; because bound is now
            // false, the next onResume binds again.
            bound = false;
        }
    };

    /**
     * Background deletion started by deleteSelectedFiles. It carries the waiting dialog and the
     * requested paths, so that DeleteCompleteTask can close the dialog, report the counts and
     * update the library when the work ends.
     */
    public class DeleteFilesTask extends PerformFileDeleteAsyncTask
    {
        ActivityMultiSelectAlbums activity;
        AlertDialog dialog;
        ArrayList<String> paths;

        public DeleteFilesTask(Context context, ArrayList<Uri> uris, Activity activity, String accessToken, Handler handler, AlertDialog dialog, ArrayList<String> paths)
        {
            super(context, uris, activity, accessToken, handler);
            // The activity field is set to the enclosing instance; the Activity argument is only
            // handed to the superclass.
            this.activity = ActivityMultiSelectAlbums.this;
            this.dialog = dialog;
            this.paths = paths;
        }

        @Override
        public DeleteCompleteTask getCompleteTask(int deletedCount, int failedCount)
        {
            // Called with the totals of the run; the returned task holds this object so it can
            // reach the dialog, the paths and the activity.
            return new DeleteCompleteTask(this, deletedCount, failedCount);
        }
    }

    public class RefreshTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Timer callbacks run on the Timer's own thread, so the view updates are posted to
            // refreshHandler, which onCreate created on the main thread. Before the service is
            // bound the service calls throw, and the empty catch blocks just skip that tick.
            refreshHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The play state and the song info are checked in separate try blocks, so a
                    // failure in one does not stop the other.
                    try
                    {
                        //update play pause button
                        if (playing != service.isPlaying())
                        {
                            playing = service.isPlaying();
                            if (playing)
                            {
                                playPauseButton.setImageResource(R.drawable.pause_1);
                            }
                            else
                            {
                                playPauseButton.setImageResource(R.drawable.play_1);
                            }
                        }
                    } catch (Exception ignored)
                    {
                    }

                    try
                    {
                        //update song name and artist and album art
                        if (!currentSongPath.equals(service.getCurrentUri()))
                        {
                            // The new URI is cached first, so the text, art and grid are redrawn
                            // once per track change rather than on every 200 ms tick.
                            currentSongPath = service.getCurrentUri();
                            songNameText.setText(service.getCurrentTitle());
                            artistNameText.setText(service.getCurrentArtist());
                            albumArtView.setImageBitmap(service.loadAlbumArt());
                            // notifyDataSetChanged makes the grid rebind its item views after the
                            // track changes.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception ignored)
                    {
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_albums);
        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);
        headerText = findViewById(R.id.header_txt);

        //setup view pager
        inflater = LayoutInflater.from(ActivityMultiSelectAlbums.this);
        // The grid is inflated without a parent and handed to ViewPagerAdapter as its single page,
        // titled with the albums string.
        albumsGrid = (GridView) inflater.inflate(R.layout.gridview, null);
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[] {getString(R.string.albums)}, new View[] { albumsGrid });
        viewPager.setAdapter(pagerAdapter);

        //get theme
        try
        {
            // The theme index comes from the my_settings preferences. applyTheme rereads it on
            // each resume, so a value changed while this screen was hidden is picked up then.
            pref = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = pref.getInt("theme", 0);
        } catch (Exception ignored)
        {
        }

        try
        {
            selectedPaths = new ArrayList<>();
            selectedAlbums = new ArrayList<>();
        } catch (Exception ignored)
        {
        }

        albumArtView = findViewById(R.id.album_art);
        songNameText = findViewById(R.id.song_name);
        artistNameText = findViewById(R.id.artist_name);
        playPauseButton = findViewById(R.id.play_pause);

        //start timer to refresh the play button and the current song info
        refreshTimer = new Timer();
        // new Handler() binds to the looper of the calling thread, here the main thread, which is
        // why RefreshTask posts its view updates through it.
        refreshHandler = new Handler();
        refreshTask = new RefreshTask();
        // The first refresh runs after 100 ms, then every 200 ms until onDestroy cancels
        // refreshTimer.
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    /**
     * Back goes through returnToMain, so ActivityMain receives this screen's scroll position
     * rather than a plain finish.
     */
    @Override
    public void onBackPressed()
    {
        //return to main activity
        returnToMain();
    }

    /**
     * Rereads the theme from pref. If pref is null because the read in onCreate failed, the
     * exception is swallowed and the window keeps its current background.
     */
    public void applyTheme()
    {
        try
        {
            themeIndex = pref.getInt("theme", 0);

            applyThemeBackground(ActivityMultiSelectAlbums.this);
        } catch (Exception ignored)
        {
        }
    }


    /**
     * Colours the system bars and picks the window background from themeIndex. For example,
     * themeIndex 1 uses backgroundIds[1]. themeIndex -1 decodes custom_wallpaper_org.png from the
     * app's files directory, and leaves the background unchanged if that file is missing.
     * themeIndex 7 falls back to backgroundIds[0].
     */
    public void applyThemeBackground(Activity activity)
    {
        try
        {
            //change status bar and navigation bar colors
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if(themeIndex >= 0 && themeIndex < backgroundIds.length)
            {
                window.setBackgroundDrawableResource(backgroundIds[themeIndex]);
            }
            else if(themeIndex == -1)
            {
                File imgFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if(imgFile.exists())
                {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                    Drawable d = new BitmapDrawable(myBitmap);
                    window.setBackgroundDrawable(d);
                }
            }
            else{
                window.setBackgroundDrawableResource(backgroundIds[0]);
            }
        } catch (Exception ignored)
        {
        }
    }

    /**
     * setIntent makes later getIntent calls in restoreSelection read the extras of this new intent
     * instead of the one that created the activity. onResume then applies them if the service is
     * already bound.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            setIntent(intent);
        } catch (Exception ignored)
        {
        }

        super.onNewIntent(intent);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Starts the service as a foreground service and binds only while not bound, so repeated
     * resumes don't stack bindings. When already bound, restoreSelection runs here, because
     * onServiceConnected does not fire again for a new intent.
     */
    @Override
    public void onResume()
    {
        try
        {
            //start and bind to the service
            if (!bound)
            {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored)
        {
        }

        // The theme is reapplied on every resume, whatever the service state.
        applyTheme();

        if(bound)
        {
            restoreSelection();
        }

        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * The listeners are removed only while bound, but unbindService is always attempted. If it
     * throws, the catch swallows it, and the timer is still cancelled in the next block.
     */
    @Override
    public void onDestroy()
    {
        //unbind from service
        try
        {
            if (bound)
            {
                service.removePlaybackListener(this);
                service.removeRefreshListener(this);
            }
            unbindService(serviceConnection);
            bound = false;
        } catch (Exception ignored)
        {
        }

        //stop timer
        try
        {
            // Stops further RefreshTask runs, which would otherwise keep posting updates to this
            // activity's views after it is destroyed.
            refreshTimer.cancel();
        } catch (Exception ignored)
        {
        }

        super.onDestroy();
    }

    /**
     * A library change from the service rebuilds the album grid; selectedAlbums and selectedPaths
     * are left as they are.
     */
    @Override
    public void onLibraryChanged(boolean needsRefresh)
    {
        //reload albums
        reloadAlbums();
    }

    public void openPlayer()
    {
        try
        {
            Intent i = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // REORDER_TO_FRONT brings an existing player activity forward instead of stacking
                // a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(i);
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Sends the grid position to ActivityMain and closes this screen. index is the first visible
     * item and top is that item's pixel offset. finish sits outside the try, so the screen still
     * closes if reading the position or starting ActivityMain throws.
     */
    public void returnToMain()
    {
        try
        {
            //get position
            int index = albumsGrid.getFirstVisiblePosition();
            int top = albumsGrid.getChildAt(0).getTop();

            //pass position to previous activity
            Intent i = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                i.putExtra("tmp1", index);
                i.putExtra("tmp2", top);
                // Tells ActivityMain which multi-select screen it is being returned from,
                // alongside the two position extras.
                i.putExtra("intent_extra", "multiselect_albums");
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(i);
        } catch (Exception ignored)
        {
        }
        finish();
    }

    public void backButtonClicked(View v)
    {
        //return to main activity
        returnToMain();
    }

    public void bottomClicked(View v)
    {
        //open main player
        openPlayer();
    }

    /**
     * Picks the action from the cached playing flag, so the toggle follows the last state
     * RefreshTask saw, which can be up to one 200 ms tick old.
     */
    public void playPauseButtonClicked(View v)
    {
        try
        {
            if (playing)
            {
                service.pausePlayback();
            } else
            {
                service.startPlayback();
            }
        } catch (Exception ignored)
        {
        }
    }

    public void prevButtonClicked(View v)
    {
        try
        {
            service.playPreviousSafely();
        } catch (Exception ignored)
        {
        }
    }

    public void nextButtonClicked(View v)
    {
        try
        {
            service.playNextTrack();
        } catch (Exception ignored)
        {
        }
    }

    public void queueClicked(View v)
    {
        try
        {
            Intent i = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(i);
        } catch (Exception ignored)
        {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When the service asks its clients to close, this screen ends without going through
     * returnToMain.
     */
    @Override
    public void onServiceClosing(boolean needsExit)
    {
        finish();
    }

    // method sorts list of songs and groups them into albums
    public void reloadAlbums()
    {
        //save adapter state(scroll positions)
        try {
            // Saved here because setAdapter below resets the grid's scroll; it is restored at the
            // end of this method.
            gridState = albumsGrid.onSaveInstanceState();
        } catch (Exception ignored) {
        }

        //sort songs
        try {
            //receive visible songs
            songsList = new ArrayList<>();
            // The visible songs are copied into a new list, so the sorting below reorders only
            // this copy.
            songsList.addAll(service.getVisibleSongs());

            //sort alphabetically
            songsList.sort(new Comparator<Song>() {
                public int compare(Song k1, Song k2)
                {
                    // Title order comes first and List.sort is stable, so after the preference
                    // sort below, songs with equal keys stay in title order. For example, two
                    // songs by the same artist titled "b" and "A" end up as A, b under the artist
                    // sort.
                    return k1.getTitle().toUpperCase().compareTo(k2.getTitle().toUpperCase());
                }
            });

            //sort by user preference
            String sortSongsBy = service.getSortSongs();
            // Any value other than date, album or artist keeps title order. date puts the newest
            // first, because comparing k2 with k1 reverses the order: dateAdded 200 sorts before
            // 100.
            if(sortSongsBy.equalsIgnoreCase("date"))
            {
                songsList.sort(new Comparator<Song>() {
                    public int compare(Song k1, Song k2)
                    {
                        return Long.compare(k2.getDateAdded(), k1.getDateAdded());
                    }
                });
            }
            else if(sortSongsBy.equalsIgnoreCase("album"))
            {
                songsList.sort(new Comparator<Song>() {
                    public int compare(Song k1, Song k2)
                    {
                        return k1.getAlbum().toUpperCase().compareTo(k2.getAlbum().toUpperCase());
                    }
                });
            }
            else if(sortSongsBy.equalsIgnoreCase("artist"))
            {
                songsList.sort(new Comparator<Song>() {
                    public int compare(Song k1, Song k2)
                    {
                        return k1.getArtist().toUpperCase().compareTo(k2.getArtist().toUpperCase());
                    }
                });
            }

        } catch (Exception ignored)
        {
        }

        //group songs into albums
        try
        {
            // Each song joins the first album whose name equals its album name, ignoring case; if
            // none matches, a new Album takes its name, artist and id from that song. Songs are
            // added in sorted-song order, and this decides which song is getSong(0) for the album
            // date sort below.
            albums = new ArrayList<>();
            // looping through all the songs
            for (int i = 0; i < songsList.size(); i++)
            {
                // if album is already in the list
                if (findAlbum(songsList.get(i).getAlbum(), songsList.get(i).getArtist()) != null)
                {
                    // adding the current song to the album
                    findAlbum(songsList.get(i).getAlbum(), songsList.get(i).getArtist()).addSong(songsList.get(i));
                } else
                {
                    // creating new album
                    Album album = new Album(songsList.get(i).getAlbum(), songsList.get(i).getArtist(), songsList.get(i).getAlbumId());
                    album.addSong(songsList.get(i));
                    albums.add(album);
                }
            }

            //sort alphabetically
            albums.sort(new Comparator<Album>() {
                public int compare(Album k1, Album k2)
                {
                    // Albums are put in name order first; as with songs, the stable preference
                    // sort below keeps name order among ties.
                    return k1.getName().toUpperCase().compareTo(k2.getName().toUpperCase());
                }
            });

            //sort by user preference
            String sortAlbumsBy = service.getSortAlbums();
            // date orders albums by the dateAdded of their first song, newest first. songs_count
            // puts larger albums first: counts 12 and 5 give 5 - 12 = -7, so the 12-song album
            // leads. Any other value keeps name order.
            if(sortAlbumsBy.equalsIgnoreCase("date"))
            {
                albums.sort(new Comparator<Album>() {
                    public int compare(Album k1, Album k2)
                    {
                        return Long.compare(k2.getSong(0).getDateAdded(), k1.getSong(0).getDateAdded());
                    }
                });
            }
            else if(sortAlbumsBy.equalsIgnoreCase("artist"))
            {
                albums.sort(new Comparator<Album>() {
                    public int compare(Album k1, Album k2)
                    {
                        return k1.getArtist().toUpperCase().compareTo(k2.getArtist().toUpperCase());
                    }
                });
            }
            else if(sortAlbumsBy.equalsIgnoreCase("songs_count"))
            {
                albums.sort(new Comparator<Album>() {
                    public int compare(Album k1, Album k2)
                    {
                        return k2.getSongCount() - k1.getSongCount();
                    }
                });
            }
        } catch (Exception ignored)
        {
        }

        //create new adapter and set it to the list
        try {
            adapter = new AlbumGridAdapter(this, albums);
            albumsGrid.setAdapter(adapter);
        } catch (Exception ignored) {
        }

        //restore adapter state(scroll positions)
        try {
            // Reapplies the scroll saved at the top, after the new adapter is in place.
            albumsGrid.onRestoreInstanceState(gridState);
        } catch (Exception ignored) {
        }
    }

    // method finds album in the list
    public Album findAlbum(String albumName, String artistName)
    {
        // Linear scan that returns the first album whose name equals albumName, ignoring case, or
        // null if none does; artistName is not compared.
        for (int i = 0; i < albums.size(); i++)
        {
            if (albums.get(i).getName().equalsIgnoreCase(albumName))
            {
                return albums.get(i);
            }
        }
        return null;
    }

    // method finds selected album in the list
    public Album findSelectedAlbum(String albumName, String artistName)
    {
        // Same name-only, case-insensitive match as findAlbum, but over selectedAlbums.
        for (int i = 0; i < selectedAlbums.size(); i++)
        {
            if (selectedAlbums.get(i).getName().equalsIgnoreCase(albumName))
            {
                return selectedAlbums.get(i);
            }
        }
        return null;
    }

    public boolean isSelected(String albumName, String artistName)
    {
        return (findSelectedAlbum(albumName, artistName) != null);
    }

    // method adds album to the list of selected items
    public void selectAlbum(String albumName, String artistName)
    {
        // Records the grid's Album and appends the paths of its songs, which the service finds by
        // both album and artist. Callers either check isSelected or clear both lists first,
        // because calling this twice for one album would add its paths twice.
        selectedAlbums.add(findAlbum(albumName, artistName));
        selectedPaths.addAll(service.songsToPaths(service.findSongsByAlbumArtist(albumName, artistName)));
    }

    // method removes album from the list of selected items
    public void deselectAlbum(String albumName, String artistName)
    {
        // Removes the album and every occurrence of its songs' paths, since removeAll drops all
        // matching copies.
        selectedAlbums.remove(findAlbum(albumName, artistName));
        selectedPaths.removeAll(service.songsToPaths(service.findSongsByAlbumArtist(albumName, artistName)));
    }

    public void toggleSelectAll()
    {
        try
        {
            // If everything is already selected, the toggle clears the selection and leaves the
            // screen. Otherwise every album is selected, and refreshSelection puts the paths in
            // grid order.
            if (allSelected)
            {
                selectedAlbums.clear();
                selectedPaths.clear();
                allSelected = false;
                returnToMain();
            } else
            {
                selectedAlbums.clear();
                selectedPaths.clear();
                //looping through all the albums and selecting them
                for (int i = 0; i < albums.size(); i++)
                {
                    selectAlbum(albums.get(i).getName(), albums.get(i).getArtist());
                }
                //rebuilding the selection in list order
                refreshSelection();
                allSelected = true;
                adapter.notifyDataSetChanged();
            }

            //updating the header text
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Builds the action popup from menu_multi_select_albums with the select_all entry removed, and
     * routes the chosen item to the matching action. The playlist chooser is anchored on the same
     * view v.
     */
    public void menuButtonClicked(View v)
    {
        try
        {
            //opening the popup menu
            PopupMenu popup = new PopupMenu(ActivityMultiSelectAlbums.this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_multi_select_albums, popup.getMenu());
            popup.getMenu().removeItem(R.id.select_all);
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        if (item.getItemId() == R.id.select_all)
                        {
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected)
                        {
                            playSelectedItems(null);
                        } else if (item.getItemId() == R.id.play_selected_next)
                        {
                            playSelectedItemsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue)
                        {
                            addSelectedItemsToQueue(null);
                        } else if (item.getItemId() == R.id.add_selected_to_playlist)
                        {
                            openPlaylistChooserSelectedItems(v);
                        } else if (item.getItemId() == R.id.share_selected)
                        {
                            shareSelectedItems(null);
                        } else if (item.getItemId() == R.id.delete_selected)
                        {
                            checkAndDeleteSelectedItems(null);
                        }
                    } catch (Exception ignored)
                    {
                    }

                    return false;
                }
            });
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Three getParent calls climb from the tapped view to the root of the grid item, whose tag
     * holds the SongViewHolder. This depends on how deeply the item layout nests that view.
     */
    public void openAlbumMenu(View v)
    {
        //toggle selection of the item that contains this view
        View itemRoot = (View) v.getParent().getParent().getParent();
        albumClicked(itemRoot);
    }

    /**
     * Toggles one album. The SongViewHolder tag of the tapped item supplies the album and artist
     * names, and the selector background changes at once. Both lists are then rebuilt in grid
     * order, and deselecting the last album leaves the screen.
     */
    public void albumClicked(View v)
    {
        try
        {
            String albumName = ((SongViewHolder) v.getTag()).albumName;
            String artistName = ((SongViewHolder) v.getTag()).artistName;
            //if album is already selected that means that we deselect it
            if (isSelected(albumName, artistName))
            {
                deselectAlbum(albumName, artistName);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            }
            //else we select album
            else
            {
                selectAlbum(albumName, artistName);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor2);
            }

            //rebuilding the selection in list order
            refreshSelection();

            //updating the header
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));

            if(selectedAlbums.size() == 0)
            {
                returnToMain();
            }
        } catch (Exception ignored)
        {
        }
    }

    /**
     * The popup shows the menu_add_to_playlist entries plus one item per service playlist. Each
     * playlist item's id is its index in the list, which addToPlaylistAt uses to find the playlist
     * again.
     */
    public void openPlaylistChooserSelectedItems(View v)
    {
        //opening popup menu with the list of playlists
        try
        {
            if (selectedAlbums.size() > 0)
            {
                PopupMenu popup = new PopupMenu(ActivityMultiSelectAlbums.this, v);
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());

                try
                {
                    for (int i = 0; i < service.getPlaylists().size(); i++)
                    {
                        // Group 1, id i, order i + 1: for example, the third playlist gets id 2
                        // and order 3.
                        popup.getMenu().add(1, i, (i + 1), ((Playlist) service.getPlaylists().get(i)).getName());
                    }
                } catch (Exception ignored)
                {
                }

                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        try
                        {
                            if (item.getItemId() == R.id.make_playlist)
                            {
                                showCreatePlaylistDialog();
                            } else
                            {
                                addToPlaylistAt(item.getItemId());
                            }
                        } catch (Exception ignored)
                        {
                        }

                        return false;
                    }
                });
            }
            else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored)
        {
        }
    }

    // method shows a dialog that asks user to enter playlist name
    public void showCreatePlaylistDialog()
    {
        // The entered name is trimmed. A blank name only shows a toast, the dialog still closes
        // and the selection stays. A valid name creates the playlist from selectedPaths and leaves
        // the screen.
        try
        {
            LayoutInflater layoutInflater = LayoutInflater.from(ActivityMultiSelectAlbums.this);
            LinearLayout promptView = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = promptView.findViewById(R.id.edit_text);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityMultiSelectAlbums.this);
            alertDialogBuilder.setView(promptView);

            // setup a dialog window
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    //if user enters the playlist name;
                    //then we are creating the playlist and closing the activity
                    String playlistName = editText.getText().toString().trim();
                    if (!playlistName.isEmpty())
                    {
                        service.createPlaylistWithSongs(selectedPaths, playlistName);
                        returnToMain();
                    } else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            // show the alert dialog
            alertDialogBuilder.show();
        } catch (Exception ignored)
        {
        }
    }

    /**
     * index is the id of the menu item, that is, the playlist's position in
     * service.getPlaylists(); the playlist is then addressed by its name when songs are added.
     */
    public void addToPlaylistAt(int index)
    {
        //adding selected items to the selected playlist
        try
        {
            service.addSongsToPlaylist(((Playlist) service.getPlaylists().get(index)).getName(), selectedPaths);
            returnToMain();
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Copies selectedPaths into an array, starts the first path, then replaces the queue with the
     * whole array and sets the queue's metadata. The paths follow grid order after any change made
     * through albumClicked or toggleSelectAll, since both end in refreshSelection.
     */
    public void playSelectedItems(View v)
    {
        try
        {
            if (selectedAlbums.size() > 0)
            {
                String songsToPlay[] = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++)
                {
                    songsToPlay[i] = selectedPaths.get(i);
                }
                service.playSong(songsToPlay[0]);
                service.replaceQueue(songsToPlay);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToMain();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_albums), Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Only addToQueueNext is called; unlike playSelectedItems, no queue title, type or flags are
     * set here.
     */
    public void playSelectedItemsNext(View v)
    {
        try
        {
            if (selectedAlbums.size() > 0)
            {
                String songsToPlay[] = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++)
                {
                    songsToPlay[i] = selectedPaths.get(i);
                }
                service.addToQueueNext(songsToPlay);
                returnToMain();
            }
            else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored)
        {
        }
    }

    /**
     * The queue keeps selection order, and only the starting song is random: with 10 paths,
     * nextInt(10) returns 0 to 9 and that path plays first. Repeat mode 3 is then set on the
     * service.
     */
    public void shuffleButtonClicked(View v)
    {
        try
        {
            if (selectedAlbums.size() > 0)
            {
                String songsToPlay[] = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++)
                {
                    songsToPlay[i] = selectedPaths.get(i);
                }
                //start from a random selected song
                Random random = new Random();
                String firstSong = selectedPaths.get(random.nextInt(selectedPaths.size()));
                service.playSong(firstSong);
                service.replaceQueue(songsToPlay);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToMain();
            }
            else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Appends the selected paths through addToQueueLast and then leaves, without changing the
     * queue metadata.
     */
    public void addSelectedItemsToQueue(View v)
    {
        try
        {
            if (selectedAlbums.size() > 0)
            {
                String songsToPlay[] = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++)
                {
                    songsToPlay[i] = selectedPaths.get(i);
                }
                service.addToQueueLast(songsToPlay);
                returnToMain();
            }
            else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored)
        {
        }
    }

    public void shareSelectedItems(View v)
    {
        try
        {
            if (selectedAlbums.size() > 0)
            {
                returnToMain();

                //converting paths into uris
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < selectedPaths.size(); i++)
                {
                    Uri uri = Uri.parse(selectedPaths.get(i));
                    uris.add(uri);
                }

                //sharing it with other apps
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            }
            else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored)
        {
        }
    }

    /**
     * This guard checks selectedPaths, while checkAndDeleteSelectedItems checks selectedAlbums. OK
     * closes the dialog and then starts deletion with the live selectedPaths list.
     */
    public void confirmDeleteSelected()
    {
        //show a dialog asking if user wants to delete selected items
        try
        {
            if (selectedPaths.size() > 0)
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityMultiSelectAlbums.this);
                alertDialogBuilder.setTitle(getResources().getString(R.string.delete));
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        deleteSelectedFiles(selectedPaths);
                    }
                });
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

                // create and show the alert dialog
                alertDialogBuilder.show();
            } else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Menu entry point for delete: an empty album selection shows the toast and stops before the
     * confirmation dialog.
     */
    public void checkAndDeleteSelectedItems(View v)
    {
        try
        {
            if (selectedAlbums.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_album_selected), Toast.LENGTH_SHORT).show();
                return;
            }
            confirmDeleteSelected();
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Shows a waiting dialog that can't be cancelled, converts the paths to Uris and starts
     * DeleteFilesTask. The task stores this same paths list, not a copy, and DeleteCompleteTask
     * later closes the dialog and passes that list to the service.
     */
    public void deleteSelectedFiles(ArrayList<String> paths)
    {
        //delete selected items

        //inflate custom layout for delete waiting dialog
        LayoutInflater layoutInflater = LayoutInflater.from(ActivityMultiSelectAlbums.this);
        LinearLayout dialogView = (LinearLayout) layoutInflater.inflate(R.layout.layout_delete_waiting, null);

        // create and show the waiting dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityMultiSelectAlbums.this);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);
        // Builder.show both creates and displays the dialog; its handle is kept so
        // DeleteCompleteTask can cancel it.
        AlertDialog alertDialog = alertDialogBuilder.show();

        //converting paths into uris
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++)
        {
            Uri uri = Uri.parse(paths.get(i));
            uris.add(uri);
        }

        //run delete task
        Handler handler = new Handler();
        // The Handler is created on the calling thread and given to the task together with the
        // dialog and the original paths.
        DeleteFilesTask deleteFiles = new DeleteFilesTask(ActivityMultiSelectAlbums.this, uris, null, "", handler, alertDialog, paths);
        deleteFiles.start();
    }
    
    /**
     * Walks albums in grid order and keeps those currently selected, then clears both lists and
     * selects them again. As a result, the paths follow grid order, and albums no longer in the
     * grid are dropped. Example: selecting C and then A in a grid A, B, C gives the paths of A and
     * then C.
     */
    public void refreshSelection()
    {
        //rebuilding the selection in the order of the album list
        try
        {
            ArrayList<Album> newSelection = new ArrayList<>();
            for(int i = 0; i < albums.size(); i++)
            {
                //if album is selected
                if(findSelectedAlbum(albums.get(i).getName(), albums.get(i).getArtist()) != null)
                {
                    newSelection.add(albums.get(i));
                }
            }
            selectedAlbums.clear();
            selectedPaths.clear();
            for(int j = 0; j < newSelection.size(); j++)
            {
                //select it
                selectAlbum(newSelection.get(j).getName(), newSelection.get(j).getArtist());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Consumes the launch extras once. tmp1 is a grid position, applied only when tmp2 is also
     * present, and tmp3 and tmp4 are the album and artist names to preselect. Removing the extras
     * stops a later onResume from applying them again from the same intent.
     */
    public void restoreSelection()
    {
        try
        {
            //receive data from the intent
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            String tmp3 = getIntent().getStringExtra("tmp3");
            String tmp4 = getIntent().getStringExtra("tmp4");

            //erase this data from the intent, so its not received again later
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            getIntent().removeExtra("tmp4");

            //restoring the position of this activity
            if (tmp1 != -1 && hasTop)
            {
                // setSelection scrolls the grid to that item; the pixel offset in tmp2 is not
                // applied.
                albumsGrid.setSelection(tmp1);
            }

            if (tmp3 != null && tmp4 != null)
            {
                // Skipped when the album is already selected, so its paths are not appended twice.
                if (!isSelected(tmp3, tmp4))
                {
                    selectAlbum(tmp3, tmp4);
                }
                // After the preselection, the grid items are rebound and the header shows the new
                // count.
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedAlbums.size()));
            }
        } catch (Exception ignored) {
        }

    }
}
