/*
 * Lets the user pick several favorite songs and apply one batch action to them: play, play next,
 * queue, shuffle, add to a playlist, remove from favorites, share or delete. On resume it starts
 * and binds the playback service. Once connected, it registers as a listener, builds the song list
 * from the service's favorites and applies any extras from the launching intent, such as a scroll
 * position and a path to preselect. The selection lives in selectedPaths, which songClicked,
 * toggleSelectAll and handleIntentExtras change and the batch actions read. A timer polls the
 * service every 200 ms to refresh the now-playing bar, and most actions end by returning to the
 * favorites screen with the current scroll position.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.library.FileOperationTask;

public class ActivityMultiSelectFavoriteSongs extends BaseActivity implements PlaybackListener2, PlaybackListener
{
    /**
     * URI of the track last shown in the now-playing bar; the timer compares it with the service's
     * current URI so the bar and the list are refreshed only when the track changes.
     */
    String currentSong = "";
    Handler uiHandler;
    ImageView albumArt;
    ImageView playPauseImage;
    Intent serviceIntent;
    /**
     * Assigned in onServiceConnected and null before that, so any call made earlier throws a
     * NullPointerException that the surrounding catch blocks absorb.
     */
    MainService musicService;
    /**
     * Scroll state of the list, saved before loadSongs replaces the adapter and restored after it.
     */
    Parcelable listState;
    ListView songListView;
    LayoutInflater inflater;
    Timer updateTimer;

    TextView songNameView;
    TextView artistNameView;
    TextView headerText;

    TimerTask updateTask;

    /**
     * Favorites resolved to Song objects in the service's favorites order, skipping any path the
     * service cannot find.
     */
    ArrayList<Song> songs;

    SharedPreferences settings;
    SongListAdapter4 adapter;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    /**
     * Paths of the selected rows; songClicked and toggleSelectAll pass it through syncSelection,
     * which puts it in list order, while handleIntentExtras appends to it directly.
     */
    ArrayList<String> selectedPaths;

    /**
     * Only toggleSelectAll reads or writes this flag; clicking single rows leaves it unchanged.
     */
    boolean allSelected = false;

    boolean serviceBound = false;
    /**
     * Play state last seen by the timer; playPauseButtonClicked uses it to choose between pause
     * and start, so it can lag the service by up to one tick.
     */
    boolean isPlaying = false;

    /**
     * Index into backgrounds, with -1 selecting the custom wallpaper file; applyWindowTheme maps
     * any other value to the first background.
     */
    int theme = 0;

    int[] backgrounds =
    {
        R.drawable.z_bk_1,
        R.drawable.z_bk_2
    };

    /**
     * The connection callbacks run on the main thread, so the views and the selection can be
     * touched here directly.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                MainService.ServiceBinder binder = (MainService.ServiceBinder) service;

                musicService = binder.getService();

                serviceBound = true;

                // Registers this activity under both listener interfaces so the service can call
                // onServiceClosing and onLibraryChanged; onDestroy removes both while bound.
                musicService.addPlaybackListener((PlaybackListener) ActivityMultiSelectFavoriteSongs.this);
                musicService.addRefreshListener((PlaybackListener2) ActivityMultiSelectFavoriteSongs.this);
            }
            catch (Exception e)
            {
            }

            // These run outside the try so they still execute if the listener setup threw;
            // handleIntentExtras must follow loadSongs because it needs the adapter and the list
            // rows to scroll to and refresh.
            loadSongs();

            handleIntentExtras();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag makes the next onResume start and bind the service again.
            serviceBound = false;
        }
    };

    @Override
    public void onBackPressed()
    {
        // Back press goes through returnToFavorites so the favorites screen receives the current
        // scroll position instead of a plain finish.
        returnToFavorites();
    }

    @Override
    public void onServiceClosing(boolean finish)
    {
        finish();
    }

    @Override
    public void onLibraryChanged(boolean list)
    {
        // A library change rebuilds the whole list from the service's favorites, keeping the
        // scroll position.
        loadSongs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_favorite_songs);

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);

        // The list is inflated on its own and handed to the pager as its single page, titled with
        // the songs string.
        songListView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = findViewById(R.id.viewpager);

        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{songListView});

        viewPager.setAdapter(pagerAdapter);

        try
        {
            // Preferences are kept in a field because applyThemeFromPrefs re-reads the theme on
            // every resume.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);

            theme = settings.getInt("theme", 0);
        }
        catch (Exception e)
        {
        }

        try
        {
            selectedPaths = new ArrayList<>();
        }
        catch (Exception e)
        {
        }

        albumArt = findViewById(R.id.album_art);
        headerText = findViewById(R.id.header_txt);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseImage = findViewById(R.id.play_pause);

        /** Periodically refresh the now-playing bar */
        updateTimer = new Timer();
        // Created on the main thread, so runnables posted to it run there; the TimerTask runs on
        // the timer's own thread and must not touch views directly.
        uiHandler = new Handler();
        updateTask = new TimerTask()
        {
            @Override
            public void run()
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // update play/pause icon
                        try
                        {
                            // The icon is swapped only when the play state changes, not on every
                            // tick.
                            if (isPlaying != musicService.isPlaying())
                            {
                                isPlaying = musicService.isPlaying();

                                if (isPlaying)
                                    playPauseImage.setImageResource(R.drawable.pause_1);
                                else
                                    playPauseImage.setImageResource(R.drawable.play_1);
                            }
                        }
                        catch (Exception e)
                        {
                        }

                        // update current song info
                        try
                        {
                            // On a track change the title, artist and art are refreshed and the
                            // adapter is notified, so rows redraw against the new currentSong that
                            // isCurrentSong compares with.
                            if (!currentSong.equals(musicService.getCurrentUri()))
                            {
                                currentSong = musicService.getCurrentUri();

                                songNameView.setText(musicService.getCurrentTitle());
                                artistNameView.setText(musicService.getCurrentArtist());
                                albumArt.setImageBitmap(musicService.loadAlbumArt());

                                adapter.notifyDataSetChanged();
                            }
                        }
                        catch (Exception e)
                        {
                        }

                    }
                });
            }
        };
        // First tick after 100 ms, then one every 200 ms, about five refreshes a second, until
        // onDestroy cancels the timer.
        updateTimer.schedule(updateTask, 100, 200);
    }

    @Override
    public void onDestroy()
    {
        // The listener is removed before unbinding, so the service holds no reference to this
        // destroyed activity. The listener is removed only while bound.
        try /** Unbind MainService */
        {
            if (serviceBound)
            {
                musicService.removePlaybackListener((PlaybackListener) this);
                musicService.removeRefreshListener((PlaybackListener2) this);
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
        catch (Exception e)
        {
        }

        try
        {
            // Cancelling stops further ticks, so no more runnables are posted to update this
            // activity's views after it is destroyed.
            updateTimer.cancel();
        }
        catch (Exception e)
        {
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            // Replacing the stored intent lets handleIntentExtras, run from onResume after
            // onNewIntent, read the new extras instead of those from the original launch.
            setIntent(intent);
        }
        catch (Exception e)
        {
        }

        super.onNewIntent(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        try
        {
            // The service is started as well as bound, so it keeps running on its own when this
            // activity unbinds.
            if (!serviceBound)
            {
                serviceIntent = new Intent(this, MainService.class);

                startForegroundService(serviceIntent);

                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception e)
        {
        }


        // The theme is reapplied on every resume, so a wallpaper change made on another screen
        // shows when the user comes back.
        applyThemeFromPrefs();

        // When already bound, for example after onNewIntent, extras are applied at once; on a
        // first bind, onServiceConnected applies them after loading songs.
        if (serviceBound)
        {
            handleIntentExtras();

        }

        super.onResume();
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

    /** Methods */

    public void applyThemeFromPrefs()
    {
        try
        {
            theme = settings.getInt("theme", 0);

            applyWindowTheme(this);
        }
        catch (Exception e)
        {
        }
    }

    public void applyWindowTheme(final Activity activity)
    {
        try
        {
            Window window = activity.getWindow();

            // The window must draw the system bar backgrounds for the status and navigation bar
            // colors set below to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // For example theme 1 uses z_bk_2, theme -1 uses the custom wallpaper file, and theme
            // 7 falls to the else branch and uses z_bk_0's slot, backgrounds[0].
            if (theme >= 0 && theme < backgrounds.length)
            {
                window.setBackgroundDrawableResource(backgrounds[theme]);
            }
            else if (theme == -1)
            {
                File cFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");

                // If the custom wallpaper file is missing, the window background is left as it
                // was.
                if (cFile.exists())
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(cFile.getAbsolutePath());

                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }
            else
                window.setBackgroundDrawableResource(backgrounds[0]);
        }
        catch (Exception e)
        {
        }
    }

    public void backButtonClicked(View view)
    {
        returnToFavorites();
    }

    public void bottomClicked(View view)
    {
        openPlayer();
    }

    /**
     * An empty selection only shows a toast; otherwise the user must confirm before anything is
     * deleted.
     */
    public void checkAndDeleteSelectedSongs(View view)
    {
        try
        {
            if (selectedPaths.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

                return;
            }

            showDeleteConfirmDialog();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Shows a waiting dialog, converts each path to a Uri in the same order and starts
     * DeleteThread; its DeleteResultTask later closes the dialog, reports the counts and leaves
     * the screen.
     */
    public void deleteFiles(ArrayList<String> paths)
    {
        LayoutInflater inflater = LayoutInflater.from(this);

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(layout);
        // The waiting dialog cannot be dismissed by the user; only DeleteResultTask cancels it.
        builder.setCancelable(false);

        AlertDialog dialog = builder.show();

        final ArrayList<Uri> uriList = new ArrayList<>();

        for (int a = 0; a < paths.size(); a++)
        {
            uriList.add(Uri.parse(paths.get(a)));
        }

        // This is the same list object the caller passed, not a copy, and it reaches
        // removeDeletedSongs through the thread.
        final ArrayList<String> finalPaths = paths;

        // Created on the main thread, so work the delete task posts through it runs there and can
        // show toasts and change screens.
        Handler handler = new Handler();

        DeleteThread thread;
        // destinationUris is passed as null and the constructor does not forward it to the base
        // class.
        thread = new DeleteThread(this, this, uriList, null, "", handler, dialog, finalPaths);
        thread.start();
    }

    /**
     * Reads a scroll position (tmp1 row index, tmp2 pixel offset) and a path to preselect (tmp3),
     * then removes the extras so a later onResume does not apply them again.
     */
    public void handleIntentExtras()
    {
        try
        {
            int index, top;
            String songPath;

            index = getIntent().getIntExtra("tmp1", -1);
            top = getIntent().getIntExtra("tmp2", -1);
            // Presence of tmp2 is checked with hasExtra because a row's top offset can itself be
            // negative, so -1 cannot mark it as missing.
            boolean hasTop = getIntent().hasExtra("tmp2");
            songPath = getIntent().getStringExtra("tmp3");

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            if (index != -1 && hasTop)
                songListView.setSelectionFromTop(index, top);

            // The path is added only when absent, so the same intent applied twice cannot select a
            // song twice; the header then shows the new count.
            if (songPath != null && !isSelected(songPath))
            {
                selectedPaths.add(songPath);

                adapter.notifyDataSetChanged();

                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
            }
        }
        catch (Exception e)
        {
        }
    }

    public boolean isCurrentSong(String path)
    {
        // Compares by string equality; a null path would throw, which callers' catch blocks would
        // absorb.
        return path.equals(currentSong);
    }

    /**
     * A linear search of the selection, which syncSelection calls once per song.
     */
    public boolean isSelected(String path)
    {
        return (selectedPaths.contains(path));
    }

    /**
     * Copies the selection into an array in its current order and appends it to the end of the
     * service's queue, then leaves.
     */
    public void addSelectedSongsToQueue(View view)
    {
        try
        {
            if (selectedPaths.size() > 0)
            {
                String[] rArray = new String[selectedPaths.size()];

                for (int a = 0; a < selectedPaths.size(); a++)
                {
                    rArray[a] = selectedPaths.get(a);
                }

                musicService.addToQueueLast(rArray);

                returnToFavorites();
            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

        }
        catch (Exception e)
        {
        }
    }

    /**
     * index is a position in the service's playlist list, matching the item ids that
     * openPlaylistChooserSelectedSongs assigns, and the playlist is resolved by that position to
     * its name.
     */
    public void addSongToPlaylist(int index)
    {
        try
        {
            musicService.addSongsToPlaylist(((Playlist) musicService.getPlaylists().get(index)).getName(), selectedPaths);

            returnToFavorites();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Saves the scroll state, rebuilds songs from the service's favorites, installs a fresh
     * adapter and restores the scroll state, so a refresh does not jump the list back to the top.
     */
    public void loadSongs()
    {
        try
        {
            listState = songListView.onSaveInstanceState();
        }
        catch (Exception e)
        {
        }

        try
        {
            songs = new ArrayList<>();

            ArrayList<String> favorites = musicService.getFavorites();

            for (int a = 0; a < favorites.size(); a++)
            {
                // Favorites the service cannot resolve are skipped: with favorites [a, b, c] and b
                // unknown, songs becomes [a, c].
                if (musicService.findSongByPath(favorites.get(a)) != null)
                    songs.add(musicService.findSongByPath(favorites.get(a)));
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            adapter = new SongListAdapter4(this, songs);

            songListView.setAdapter(adapter);
        }
        catch (Exception e)
        {
        }

        try
        {
            songListView.onRestoreInstanceState(listState);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reuses the shared multi-select menu and removes three items before showing it; each
     * remaining item calls the matching action with a null view.
     */
    public void menuButtonClicked(View view)
    {
        try
        {

            PopupMenu popup = new PopupMenu(this, view);

            MenuInflater inflaterPopup = getMenuInflater();

            inflaterPopup.inflate(R.menu.menu_multi_select, popup.getMenu());

            popup.getMenu().removeItem(R.id.select_all);
            popup.getMenu().removeItem(R.id.add_selected_to_favorites);
            popup.getMenu().removeItem(R.id.remove_selected_from_playlist);

            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        if (item.getItemId() == R.id.select_all)
                        {
                            toggleSelectAll();
                        }
                        else if (item.getItemId() == R.id.play_selected)
                        {
                            playSelectedSongs(null);
                        }
                        else if (item.getItemId() == R.id.play_selected_next)
                        {
                            playSelectedSongsNext(null);
                        }
                        else if (item.getItemId() == R.id.add_selected_to_queue)
                        {
                            addSelectedSongsToQueue(null);
                        }
                        else if (item.getItemId() == R.id.add_selected_to_playlist)
                        {
                            // The playlist chooser is anchored to the same menu button that opened
                            // this popup.
                            openPlaylistChooserSelectedSongs(view);
                        }
                        else if (item.getItemId() == R.id.remove_selected_from_favorites)
                        {
                            removeSelectedSongsFromFavorites(null);
                        }
                        else if (item.getItemId()==R.id.share_selected)
                        {
                            shareSelectedSongs(null);
                        }
                        else if (item.getItemId() == R.id.delete_selected)
                        {
                            checkAndDeleteSelectedSongs(null);
                        }

                    }
                    catch (Exception e)
                    {
                    }

                    return false;
                }
            });
        }
        catch (Exception e)
        {
        }
    }

    public void nextButtonClicked(View view)
    {
        try
        {
            musicService.playNextTrack();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Builds a popup from the add-to-playlist menu, whose make_playlist item opens the create
     * dialog, and appends one item per playlist.
     */
    public void openPlaylistChooserSelectedSongs(View view)
    {
        try
        {
            if (selectedPaths.size() > 0)
            {
                PopupMenu popup = new PopupMenu(this, view);

                MenuInflater inflaterPopup = getMenuInflater();

                inflaterPopup.inflate(R.menu.menu_add_to_playlist, popup.getMenu());

                try
                {
                    for (int a = 0; a < musicService.getPlaylists().size(); a++)
                    {
                        // Each playlist item uses its list position as its id, in group 1 and
                        // ordered after it; with three playlists the ids are 0, 1 and 2, which
                        // addSongToPlaylist maps back.
                        popup.getMenu().add(1, a, a + 1, ((Playlist) musicService.getPlaylists().get(a)).getName());
                    }
                }
                catch (Exception e)
                {
                }

                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        try
                        {
                            // The create item is checked first; any other id is treated as a
                            // playlist position.
                            if (item.getItemId() == R.id.make_playlist)
                            {
                                showCreatePlaylistDialog();
                            }
                            else
                                addSongToPlaylist(item.getItemId());

                        }
                        catch (Exception e)
                        {
                        }

                        return false;
                    }
                });
            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
        }
    }

    public void openPlayer()
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);

            try
            {
                // Reorder-to-front brings an existing player activity forward instead of stacking
                // a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            }
            catch (Exception e)
            {
            }

            startActivity(intent);
        }
        catch (Exception e)
        {
        }
    }

    public void openSongMenu(View view)
    {
        // The clicked view's parent is the row whose tag holds the SongViewHolder, so this behaves
        // exactly like tapping the row and toggles its selection.
        songClicked((View) view.getParent());
    }

    public void playPauseButtonClicked(View view)
    {
        try
        {
            if (isPlaying)
                musicService.pausePlayback();
            else
                musicService.startPlayback();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Starts the first selected song, replaces the queue with the whole selection in its current
     * order, and marks the queue as a selected favorites queue that has not been modified before
     * leaving.
     */
    public void playSelectedSongs(View view)
    {
        try
        {
            boolean selected = false;

            if (selectedPaths.size() > 0)
            {
                String[] rArray = new String[selectedPaths.size()];

                for (int a = 0; a < selectedPaths.size(); a++)
                {
                    rArray[a] = selectedPaths.get(a);
                }

                musicService.playSong(rArray[0]);

                musicService.replaceQueue(rArray);

                musicService.setQueueTitle("");
                musicService.setQueueType(getString(R.string.favorites));
                musicService.setQueueModified(false);
                musicService.setQueueSelected(true);

                returnToFavorites();

                selected = true;
            }

            if (selected)
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Inserts the selection, in its current order, right after the current track instead of at the
     * end of the queue.
     */
    public void playSelectedSongsNext(View view)
    {
        try
        {
            if (selectedPaths.size() > 0)
            {
                String[] rArray = new String[selectedPaths.size()];

                for (int a = 0; a < selectedPaths.size(); a++)
                {
                    rArray[a] = selectedPaths.get(a);
                }

                musicService.addToQueueNext(rArray);

                returnToFavorites();
            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

        }
        catch (Exception e)
        {
        }
    }

    public void prevButtonClicked(View view)
    {
        try
        {
            musicService.playPreviousSafely();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Removes every selected path from favorites in one service call, then returns to the
     * favorites screen.
     */
    public void removeSelectedSongsFromFavorites(View view)
    {
        try
        {
            if (selectedPaths.size() > 0)
            {
                musicService.removeFavorites(selectedPaths);

                returnToFavorites();
            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sends the first visible row and the pixel offset of its top edge back to the favorites
     * screen as tmp1 and tmp2, along with a marker naming this screen.
     */
    public void returnToFavorites()
    {
        try
        {
            int index = songListView.getFirstVisiblePosition();
            // With no rows, getChildAt(0) is null and the exception skips startActivity; finish
            // still runs because it is outside the try.
            int top = songListView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);

            try
            {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                intent.putExtra("intent_extra", "multiselect_favorite_songs");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e)
            {
            }

            startActivity(intent);
        }
        catch (Exception e)
        {
        }

        finish();
    }

    /**
     * Sends the selected paths as a multiple-stream audio share through the system chooser, each
     * path parsed as a Uri.
     */
    public void shareSelectedSongs(View view)
    {
        try
        {
            if (selectedPaths.size() > 0)
            {
                returnToFavorites();

                ArrayList<Uri> uriList = new ArrayList<>();

                for (int a = 0; a < selectedPaths.size(); a++)
                {
                    uriList.add(Uri.parse(selectedPaths.get(a)));
                }

                Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                i.setType("audio/*");
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

                startActivity(Intent.createChooser(i, getResources().getString(R.string.share_songs)));
            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Starts a randomly chosen selected song while the queue keeps the selection order, then sets
     * repeat mode 3 on the service.
     */
    public void shuffleButtonClicked(View view)
    {
        try
        {
            if (selectedPaths.size() > 0)
            {
                String[] rArray = new String[selectedPaths.size()];

                for (int a = 0; a < selectedPaths.size(); a++)
                {
                    rArray[a] = selectedPaths.get(a);
                }

                Random random = new Random();

                // nextInt is bounded by the selection size: with four selected songs it returns 0
                // to 3, so firstPath is always a selected path.
                int randomIndex = random.nextInt(selectedPaths.size());

                String firstPath = selectedPaths.get(randomIndex);

                musicService.playSong(firstPath);

                musicService.replaceQueue(rArray);

                musicService.setQueueTitle("");
                musicService.setQueueType(getString(R.string.favorites));
                musicService.setQueueModified(false);
                musicService.setQueueSelected(true);

                musicService.setRepeatMode(3);

                returnToFavorites();
            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Asks for a name and creates a playlist holding the whole selection; a name that trims to
     * empty only shows a toast, and the dialog closes in both cases.
     */
    public void showCreatePlaylistDialog()
    {
        try
        {
            LayoutInflater inflater = LayoutInflater.from(this);

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText editText = layout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String text = editText.getText().toString().trim();

                    if (!text.isEmpty())
                    {
                        musicService.createPlaylistWithSongs(selectedPaths, text);

                        returnToFavorites();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });

            builder.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Checks the selection again, since the menu can reach this method directly as well as through
     * checkAndDeleteSelectedSongs.
     */
    public void showDeleteConfirmDialog()
    {
        try
        {
            if (selectedPaths.size() > 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The confirmation closes before deleteFiles opens its waiting dialog.
                        dialog.cancel();

                        deleteFiles(selectedPaths);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * view is a list row whose tag is a SongViewHolder; the row's selector is recolored directly,
     * without notifying the adapter, to show the new state.
     */
    public void songClicked(View view)
    {
        try
        {
            if (isSelected(((SongViewHolder) view.getTag()).path))
            {
                selectedPaths.remove(((SongViewHolder) view.getTag()).path);

                LinearLayout ll = view.findViewById(R.id.selector);

                ll.setBackgroundResource(R.color.multiUnselectedColor);
            }
            else
            {
                selectedPaths.add(((SongViewHolder) view.getTag()).path);

                LinearLayout ll = view.findViewById(R.id.selector);

                ll.setBackgroundResource(R.color.multiSelectedColor);
            }

            // Reorders the selection to match the list, then updates the header count; removing
            // the last selected song leaves the screen.
            syncSelection();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));

            if (selectedPaths.size() == 0)
                 returnToFavorites();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Rebuilds the selection in list order and drops any path not in songs: with selection [c, a]
     * and songs [a, b, c] it becomes [a, c].
     */
    public void syncSelection()
    {
        try
        {
            ArrayList<String> tmp = new ArrayList<>();

            for (int a = 0; a < songs.size(); a++)
            {
                if (isSelected(songs.get(a).getPath()))
                    tmp.add(songs.get(a).getPath());
            }

            // The list is cleared and refilled in place, so holders of the same selectedPaths
            // object see the result.
            selectedPaths.clear();

            selectedPaths.addAll(tmp);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * If the flag is set, the selection is cleared and the screen is left; otherwise every song
     * path is selected, for example ten songs give a count of ten, and the adapter redraws all
     * rows.
     */
    public void toggleSelectAll()
    {
        try
        {
            if (allSelected)
            {
                selectedPaths.clear();

                allSelected = false;

                returnToFavorites();
            }
            else
            {
                selectedPaths.clear();

                for (int a = 0; a < songs.size(); a++)
                {
                    selectedPaths.add(songs.get(a).getPath());
                }

                allSelected = true;

                adapter.notifyDataSetChanged();
            }

            syncSelection();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Deletes the selected favorites off the UI thread, then reports the counts via
     * DeleteResultTask.
     */
    static class DeleteThread extends PerformFileDeleteAsyncTask
    {
        /**
         * References the activity, the waiting dialog and the original path list, so that the
         * result task can reach them after the deletion.
         */
        ActivityMultiSelectFavoriteSongs activity;
        AlertDialog dialog;
        ArrayList<String> paths;

        DeleteThread(ActivityMultiSelectFavoriteSongs activity, Context context, ArrayList<Uri> uris,
                     ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                     AlertDialog dialog, ArrayList<String> paths)
        {
            // The activity is passed to the base class in the position after the Uris, and the
            // destination folder is forwarded unchanged.
            super(context, uris, activity, destinationFolder, handler);
            this.activity = activity;
            this.dialog = dialog;
            this.paths = paths;
        }

        @Override
        public FileOperationTask getCompleteTask(int deletedCount, int failedCount)
        {
            // Builds the reporting task from the counts of deleted and failed files.
            return new DeleteResultTask(this, deletedCount, failedCount);
        }

        /**
         * Runs the final UI steps: close the waiting dialog, toast the outcome, remove the paths
         * from the service's library and return to favorites.
         */
        class DeleteResultTask extends FileOperationTask
        {
            final DeleteThread thread;

            DeleteResultTask(DeleteThread thread, int deletedCount, int failedCount)
            {
                super(deletedCount, failedCount);

                this.thread = thread;
            }

            @Override
            public void run()
            {
                // Closes the waiting dialog that deleteFiles made uncancelable.
                thread.dialog.cancel();

                Context c = null;

                String text = "";

                // A single failure is enough for the failure toast with its count. removeDeletedSongs still
                // receives every path.
                if (failedCount != 0)
                {
                    c = thread.activity.getApplicationContext();
                    // With failedCount 2, the permission-denied message is formatted with the
                    // number 2.
                    text = String.format(Locale.getDefault(), thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount);
                }
                else
                {
                    c = thread.activity.getApplicationContext();
                    text = thread.activity.getString(R.string.deleted_successfully);
                }

                Toast.makeText(c, text, Toast.LENGTH_SHORT).show();

                thread.activity.musicService.removeDeletedSongs(thread.paths);

                // Returning to favorites also finishes this activity, so the deleted songs no
                // longer appear in its list.
                thread.activity.returnToFavorites();
            }
        }
    }
}
