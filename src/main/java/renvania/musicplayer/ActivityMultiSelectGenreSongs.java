/*
 * Runs a multi-select screen over the songs of one genre, where the user ticks rows and then
 * plays, shuffles, queues, shares, adds to a playlist or deletes the chosen songs. onResume starts
 * and binds MainService, and onServiceConnected registers the listeners, reads the genre name,
 * loads the genre's songs into the list and applies any scroll position and pre-selected path
 * passed in the intent. selectedPaths is the shared state that every action reads and that
 * songClicked, toggleSelectAll and syncSelectionWithSongs change. A Timer posts a refresh onto the
 * UI thread every 200 ms to keep the now-playing bar in step with the service. Most actions end in
 * returnToGenreSongs, which reopens ActivityGenreSongs with the current scroll position and
 * finishes this activity.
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
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.library.FileOperationTask;

public class ActivityMultiSelectGenreSongs extends BaseMusicActivity implements PlaybackListener2, PlaybackListener {

    /**
     * Null until onServiceConnected runs; calls made before then throw and are swallowed by the
     * surrounding try blocks.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Decides whether onResume binds again and whether onDestroy removes the listeners;
     * onServiceConnected and onServiceDisconnected keep it current.
     */
    boolean serviceBound = false;

    LayoutInflater inflater;
    ListView songListView;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    SharedPreferences preferences;
    /**
     * Chooses the window background in applyWindowTheme: 0 and 1 index backgroundResIds, -1
     * selects the custom wallpaper file, and any other value falls back to index 0.
     */
    int themeIndex = 0;

    /**
     * Paths of the ticked songs; syncSelectionWithSongs keeps them in song-list order, and each
     * action copies them out in that order.
     */
    ArrayList<String> selectedPaths;
    /**
     * Rebuilt by reloadSongs from the service's songs for genreName; it stays empty if the service
     * is not yet bound.
     */
    ArrayList<Song> songList;
    SongListAdapter4 songAdapter;
    TextView headerText;
    TextView songNameView;
    TextView artistNameView;
    ImageView albumArtView;
    ImageView playPauseButton;
    Handler handler;
    Timer timer;
    TimerTask refreshTask;

    /**
     * Set only by toggleSelectAll, so it tracks the last select-all toggle rather than whether
     * every row happens to be ticked.
     */
    boolean allSelected = false;
    /**
     * Last play state seen by the refresh task, cached so the play/pause icon is only reset when
     * the service's state changes.
     */
    boolean isPlaying = false;
    /**
     * Starts empty so the first refresh tick that sees a non-empty current URI fills the
     * now-playing bar.
     */
    String currentSongPath = "";
    /**
     * Holds the ListView state across the adapter swap in reloadSongs.
     */
    Parcelable listState;
    /**
     * Filled from the "genre_name" extra on each service connection; it selects the songs and
     * becomes the queue title.
     */
    String genreName = "";

    /**
     * Indexed by themeIndex; index 0 also serves as the fallback for out-of-range values.
     */
    int[] backgroundResIds = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    /**
     * Binding completes asynchronously after onResume, so the song list is first loaded here
     * rather than in onCreate.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            try {
                // A failed cast or a null binder throws here, and the catch leaves service null
                // and serviceBound false.
                MainService.ServiceBinder binder = (MainService.ServiceBinder) service;
                MainService svc = binder.getService();
                ActivityMultiSelectGenreSongs.this.service = svc;
                serviceBound = true;
                // The activity registers under both listener types, so the service can call
                // onServiceClosing and onLibraryChanged on it.
                ActivityMultiSelectGenreSongs.this.service.addPlaybackListener((PlaybackListener) ActivityMultiSelectGenreSongs.this);
                ActivityMultiSelectGenreSongs.this.service.addRefreshListener((PlaybackListener2) ActivityMultiSelectGenreSongs.this);
            } catch (Exception ignored) {
            }

            try {
                // Read here rather than in onCreate so an intent delivered through onNewIntent
                // supplies the genre on the next connection.
                genreName = getIntent().getStringExtra("genre_name");
            } catch (Exception ignored) {
            }

            // reloadSongs must run first because restoreScrollAndSelection scrolls the ListView
            // and notifies songAdapter, and both need the new adapter in place.
            reloadSongs();
            restoreScrollAndSelection();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service field keeps its old reference.
            serviceBound = false;
        }

    };

    /**
     * Toggles between ticking every listed song and leaving multi-select: the second call clears
     * the selection and returns to the genre screen, which finishes this activity.
     */
    public void toggleSelectAll() {

        try {
            // If all selected, close multi-select
            if(allSelected)
            {
                selectedPaths.clear();
                allSelected = false;
                returnToGenreSongs();
            }
            // Select all songs
            else
            {
                // Clearing first stops a path that was already ticked from being listed twice.
                selectedPaths.clear();

                for(int i=0;i<songList.size();++i)
                {
                    selectedPaths.add(songList.get(i).getPath());
                }

                allSelected = true;
                songAdapter.notifyDataSetChanged();
            }
            // Sync selection with songs
            syncSelectionWithSongs();

            // The header count uses the locale-aware format string, for example 12 ticked songs
            // fill its placeholder with 12.
            headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedPaths.size()));
        } catch (Exception ignored) {
        }

    }

    /**
     * REORDER_TO_FRONT brings an existing ActivityPlayer forward instead of stacking a new one.
     */
    public void openNowPlaying() {

        try {
            Context context = getApplicationContext();
            Intent intent = new Intent(context, ActivityPlayer.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }

    }

    /**
     * Colours the system bars and sets the window background from themeIndex; for example a stored
     * theme of 5 is outside 0..1 and not -1, so it falls to backgroundResIds[0].
     */
    public void applyWindowTheme(Activity activity) {

        try {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if(themeIndex>=0 && themeIndex<backgroundResIds.length)
            {
                window.setBackgroundDrawableResource(backgroundResIds[themeIndex]);
            }
            // Theme index -1 uses the custom wallpaper file
            else if(themeIndex==-1)
            {
                // If the wallpaper file is missing nothing is set, so the window keeps whatever
                // background it already had.
                File myFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if(myFile.exists())
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(myFile.getAbsolutePath());
                    Drawable drawable = new BitmapDrawable(bitmap);
                    window.setBackgroundDrawable(drawable);
                }
            }
            else
            {
                window.setBackgroundDrawableResource(backgroundResIds[0]);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Shows a wait dialog the user cannot dismiss and hands it to DeleteSongsThread, whose
     * completion task cancels it; the original path list goes along so the service can drop those
     * songs afterwards.
     */
    public void deleteSongs(ArrayList<String> songPaths) {

        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(linearLayout);
        alertDialogBuilder.setCancelable(false);

        AlertDialog dialog = alertDialogBuilder.show();

        ArrayList<Uri> songUriList = new ArrayList<>();

        for(int i = 0; i < songPaths.size(); ++i)
        {
            // Each stored path string is parsed as a Uri, which is the form the delete task takes.
            Uri uri = Uri.parse(songPaths.get(i));
            songUriList.add(uri);
        }

        DeleteSongsThread deleteSongsThread = new DeleteSongsThread(this, this, songUriList, null, "", new Handler(), dialog, songPaths);
        deleteSongsThread.start();

    }

    @Override
    public void onServiceClosing(boolean finishBack) {
        // The service signals it is closing, so this screen goes away with it.
        finish();
    }

    /**
     * Linear lookup in selectedPaths, used for the row toggle, the sync pass and the intent
     * pre-selection.
     */
    public boolean isSelected(String path) {
        return selectedPaths.contains(path);
    }

    public void addSelectedSongsToQueue(View view) {

        try {
            // An empty selection only shows a toast; otherwise the paths go to the end of the
            // queue in their list order and the screen closes.
            if(selectedPaths.size()>0)
            {
                String[] songPaths = new String[selectedPaths.size()];

                for (int i = 0; i < selectedPaths.size(); ++i)
                {
                    songPaths[i] = selectedPaths.get(i);
                }

                service.addToQueueLast(songPaths);

                returnToGenreSongs();
            }
            else
            {
                Context context = getApplicationContext();
                String string = getResources().getString(R.string.no_song_selected);
                Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * position is an index into service.getPlaylists(); openPlaylistChooserSelectedSongs makes
     * each playlist's menu item id equal to its index so the id can be passed straight here.
     */
    public void addSelectedToPlaylistAt(int position) {
        try {

            Playlist playlist = (Playlist) service.getPlaylists().get(position);

            service.addSongsToPlaylist(playlist.getName(), selectedPaths);

            returnToGenreSongs();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLibraryChanged(boolean songListChanged) {
        // Reloads the genre's songs; the selection is left as it is until the next
        // syncSelectionWithSongs.
        reloadSongs();
    }

    public boolean isCurrentSong(String path) {
        // Compares a row path with the URI last seen by the refresh task, which starts empty so no
        // row matches before the first tick.
        return path.equals(currentSongPath);
    }

    public void backButtonClicked(View view) {
        returnToGenreSongs();
    }

    public void bottomClicked(View view) {
        openNowPlaying();
    }

    /**
     * Both checks here and in showDeleteConfirmDialog guard on an empty selection, so the confirm
     * dialog never opens with nothing selected.
     */
    public void checkAndDeleteSelectedSongs(View view) {
        try {
            if(selectedPaths.size()==0)
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
            else
            {
                showDeleteConfirmDialog();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the action menu from menu_multi_select, removing the select-all, favourites and
     * remove-from-playlist entries this screen does not offer, then routes each click to the
     * matching action.
     */
    public void menuButtonClicked(View view) {

        try {
            PopupMenu popupMenu = new PopupMenu(this, view);

            getMenuInflater().inflate(R.menu.menu_multi_select, popupMenu.getMenu());

            // Remove 'Select All' item
            popupMenu.getMenu().removeItem(R.id.select_all);
            // Remove favorites and playlist removal items
            popupMenu.getMenu().removeItem(R.id.add_selected_to_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_playlist);
            popupMenu.show();
            // Set on item click listener
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    try {
                        if(item.getItemId()==R.id.select_all)
                        {
                            toggleSelectAll();
                        }
                        else if(item.getItemId()==R.id.play_selected)
                        {
                            playSelectedSongs(null);
                        }
                        else if(item.getItemId()==R.id.play_selected_next)
                        {
                            playSelectedSongsNext(null);
                        }
                        else if(item.getItemId() == R.id.add_selected_to_queue)
                        {
                            addSelectedSongsToQueue(null);
                        }
                        else if(item.getItemId() == R.id.add_selected_to_playlist)
                        {
                            // The clicked anchor view is passed on so the playlist chooser pops up
                            // at the same place.
                            openPlaylistChooserSelectedSongs(view);
                        }
                        else if(item.getItemId() == R.id.share_selected)
                        {
                            shareSelectedSongs(null);
                        }
                        else if(item.getItemId() == R.id.delete_selected)
                        {
                            checkAndDeleteSelectedSongs(null);
                        }
                    } catch (Exception ignored) {
                    }

                    // Returning false reports the click as not consumed, leaving the rest to the
                    // popup's default behaviour.
                    return false;
                }
            });
        } catch (Exception ignored) {
        }

    }

    public void nextButtonClicked(View view) {

        try {
            service.playNextTrack();
        } catch (Exception ignored) {
        }

    }

    /**
     * Only forwards to the superclass; no request codes are handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back goes through returnToGenreSongs so the genre screen gets the current scroll
        // position.
        returnToGenreSongs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_genre_songs);

        LinearLayout root = (LinearLayout) this.findViewById(R.id.root);
        LinearLayout header = (LinearLayout) this.findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) this.findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);

        songListView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager)findViewById(R.id.viewpager);

        // The pager holds a single page whose view is the song ListView inflated above.
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{songListView});
        viewPager.setAdapter(pagerAdapter);

        try {
            Context context = getApplicationContext();
            preferences = context.getSharedPreferences("my_settings", 0);
            // "theme" in the "my_settings" preferences is read again in loadTheme on every resume.
            themeIndex = preferences.getInt("theme", 0);
        } catch (Exception ignored) {
        }

        try {
            selectedPaths = new ArrayList<>();
        } catch (Exception ignored) {
        }

        albumArtView = (ImageView) this.findViewById(R.id.album_art);
        headerText = (TextView) this.findViewById(R.id.header_txt);
        songNameView = (TextView) this.findViewById(R.id.song_name);
        artistNameView = (TextView) this.findViewById(R.id.artist_name);
        playPauseButton = (ImageView) this.findViewById(R.id.play_pause);

        // Timer to update button states and the song list
        timer = new Timer();

        handler = new Handler();

        refreshTask = new TimerTask() {
            @Override
            public void run() {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Before binding, service is null and these calls throw into the
                            // catch, so the bar only starts updating once the service is
                            // connected.
                            if(isPlaying!=service.isPlaying())
                            {
                                isPlaying = service.isPlaying();

                                if(isPlaying)
                                {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                }
                                else
                                {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            // A new current URI refreshes title, artist and album art and redraws
                            // the list so the playing row can change.
                            if(!currentSongPath.equals(service.getCurrentUri()))
                            {
                                currentSongPath = service.getCurrentUri();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.loadAlbumArt());

                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });

            }
        };

        // The first refresh runs after 100 ms and then every 200 ms until onDestroy cancels the
        // timer.
        timer.schedule(refreshTask,100,200);


    }

    @Override
    public void onDestroy() {

        try {
            // Listeners are only removed when bound, since service is null otherwise.
            if(serviceBound)
            {
                service.removePlaybackListener((PlaybackListener) this);
                service.removeRefreshListener((PlaybackListener2) this);
            }
            // unbindService throws if the connection was never bound; the catch absorbs that.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception ignored) {
        }

        try {
            // Cancelling stops further refresh ticks once the views are being destroyed.
            timer.cancel();
        } catch (Exception ignored) {
        }

        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {

        try {
            // Replacing the stored intent makes the scroll and pre-selection extras read by
            // restoreScrollAndSelection come from the newest launch.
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
    public void onResume() {

        try {
            // Starts the service as a foreground service and binds to it only when not already
            // bound; later resumes while bound skip this.
            if(!serviceBound)
            {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }

        this.loadTheme();

        // On the first resume binding has not finished yet, so the restore waits for
        // onServiceConnected; on later resumes it runs here and finds the already consumed extras
        // removed.
        if(serviceBound) {
            restoreScrollAndSelection();
        }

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
     * Lists every playlist after the items inflated from menu_add_to_playlist, in group 1 with id
     * i and order i + 1; choosing make_playlist opens the name dialog, and any other id is taken
     * as a playlist index.
     */
    public void openPlaylistChooserSelectedSongs(View view) {
        try {
            if(selectedPaths.size()>0)
            {
                PopupMenu popupMenu = new PopupMenu(this, view);

                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

                try {
                    for(int i=0;i<service.getPlaylists().size();++i)
                    {
                        popupMenu.getMenu().add(1,i,i+1, ((Playlist) service.getPlaylists().get(i)).getName() );
                    }
                }catch (Exception ignored){}

                popupMenu.show();
                // Set on item click listener
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        try {
                            if(item.getItemId()==R.id.make_playlist)
                            {
                                showCreatePlaylistDialog();
                            }
                            else
                            {
                                addSelectedToPlaylistAt(item.getItemId());
                            }
                        } catch (Exception ignored) {
                        }

                        return false;
                    }
                });
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }

    public void openSongMenu(View view) {

        // The clicked control sits inside the row, and songClicked needs the row itself because it
        // carries the SongViewHolder tag and the selector view.
        songClicked((View) view.getParent());

    }

    public void playPauseButtonClicked(View view) {

        try {
            if(isPlaying)
            {
                service.pausePlayback();
            }
            else
            {
                service.startPlayback();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Starts the first selected path, then replaces the queue with all selected paths labelled
     * with the genre name; for example selections [a, b, c] start a and queue a, b, c.
     */
    public void playSelectedSongs(View view) {

        try {
            Context context = getApplicationContext();
            String string;

            if(selectedPaths.size()>0)
            {
                String[] paths = new String[selectedPaths.size()];

                for (int i = 0; i < selectedPaths.size(); i++) {
                    paths[i] = selectedPaths.get(i);
                }

                // paths[0] is the earliest selected song in list order, since
                // syncSelectionWithSongs reorders the selection to match songList.
                service.playSong(paths[0]);
                service.replaceQueue(paths);
                service.setQueueTitle(genreName);
                service.setQueueType(getString(R.string.genre));
                service.setQueueModified(false);
                service.setQueueSelected(true);

                // The playing toast below is still shown after the screen has been told to finish.
                returnToGenreSongs();

                string = getResources().getString(R.string.playing_selected_songs);
            }
            else
            {
                string = getResources().getString(R.string.no_song_selected);
            }

            Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }

    }

    /**
     * Hands the selected paths to the service's addToQueueNext in list order and closes the
     * screen, or shows a toast when nothing is selected.
     */
    public void playSelectedSongsNext(View view) {

        try {
            if(selectedPaths.size()>0)
            {
                String[] songPaths = new String[selectedPaths.size()];

                for (int i = 0; i < selectedPaths.size(); ++i) {
                    songPaths[i] = selectedPaths.get(i);
                }

                service.addToQueueNext(songPaths);

                returnToGenreSongs();
            }
            else
            {
                Context context = getApplicationContext();
                String string = getResources().getString(R.string.no_song_selected);
                Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }

    }

    public void prevButtonClicked(View view) {

        try {
            service.playPreviousSafely();
        } catch (Exception ignored) {
        }

    }

    /**
     * The multi-select screen is closed before the share chooser is started; each path is parsed
     * as a content Uri and sent with ACTION_SEND_MULTIPLE.
     */
    public void shareSelectedSongs(View view) {

        try {
            if(selectedPaths.size()>0)
            {
                returnToGenreSongs();

                ArrayList<Uri> uris = new ArrayList<>();

                for(int i=0;i<selectedPaths.size();++i)
                {
                    uris.add(Uri.parse(selectedPaths.get(i)));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sharingIntent.setType("audio/*");

                sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);

                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_songs)));
            }
            else
            {
                Context context = getApplicationContext();
                String string = getResources().getString(R.string.no_song_selected);
                Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Picks the starting song uniformly at random; for 4 selected songs nextInt(4) returns 0 to 3
     * and that path plays first, while the queue still holds all 4 in list order.
     */
    public void shuffleButtonClicked(View view) {

        try {
            if(selectedPaths.size()>0)
            {
                String[] paths = new String[selectedPaths.size()];

                for(int i=0;i<selectedPaths.size();++i)
                {
                    paths[i] = selectedPaths.get(i);
                }

                Random rand = new Random();
                int randomIndex = rand.nextInt(selectedPaths.size());

                String startSongPath = selectedPaths.get(randomIndex);

                service.playSong(startSongPath);
                service.replaceQueue(paths);
                service.setQueueTitle(genreName);
                service.setQueueType(getString(R.string.genre));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                // The service receives repeat mode 3 as part of starting a shuffle.
                service.setRepeatMode(3);

                returnToGenreSongs();
            }
            else
            {
                Context context = getApplicationContext();
                String string = getResources().getString(R.string.no_song_selected);
                Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Toggles one row, colouring its selector directly rather than redrawing the whole list, then
     * re-syncs and updates the count; removing the last selected song leaves multi-select.
     */
    public void songClicked(View view) {

        try {
            // view must be the row whose tag is a SongViewHolder; any other view throws a
            // ClassCastException that the catch absorbs.
            if(isSelected(((SongViewHolder) view.getTag()).path))
            {
                selectedPaths.remove(((SongViewHolder) view.getTag()).path);

                LinearLayout selector = (LinearLayout) view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiUnselectedColor);
            }
            else
            {
                selectedPaths.add(((SongViewHolder) view.getTag()).path);

                LinearLayout selector = (LinearLayout) view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor);
            }

            syncSelectionWithSongs();

            headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedPaths.size()));

            if(selectedPaths.size()==0)
            {
                returnToGenreSongs();
            }
        } catch (Exception ignored) {
        }

    }

    public void loadTheme() {

        try {
            // Read again on each resume so a theme changed on another screen applies when this one
            // comes back.
            themeIndex = preferences.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ignored) {
        }

    }

    /**
     * Asks for a playlist name and creates a playlist from the selected songs; the name is
     * trimmed, so "  " is treated as empty and only a toast is shown.
     */
    public void showCreatePlaylistDialog() {

        try {
            final LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) linearLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(linearLayout);

            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String playlist_name = editText.getText().toString();
                    playlist_name = playlist_name.trim();

                    if(!playlist_name.isEmpty())
                    {
                        service.createPlaylistWithSongs(selectedPaths,playlist_name);
                        returnToGenreSongs();
                    }
                    else
                    {
                        Context context = getApplicationContext();
                        String string = getString(R.string.empty_name);
                        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
                    }

                    // The dialog is closed whether or not a playlist was created.
                    dialog.cancel();
                }
            });

            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertDialogBuilder.show();
        } catch (Exception ignored) {
        }

    }

    /**
     * Confirms before calling deleteSongs; the dialog is closed first, so the deleteSongs wait
     * dialog is the one left on screen.
     */
    public void showDeleteConfirmDialog() {

        try {
            if(selectedPaths.size()>0) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(getResources().getString(R.string.delete_songs));

                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The live selectedPaths list is passed, not a copy.
                        deleteSongs(selectedPaths);
                    }
                });

                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialogBuilder.show();
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Hands the current scroll position to ActivityGenreSongs so it opens at the same place, then
     * finishes this activity.
     */
    public void returnToGenreSongs() {

        try {
            int tmp1 = songListView.getFirstVisiblePosition();
            // With no rows on screen getChildAt(0) is null, which throws, skips the intent and
            // goes straight to finish().
            int tmp2 = songListView.getChildAt(0).getTop();

            Context context = this.getApplicationContext();
            Intent intent = new Intent(context, ActivityGenreSongs.class);

            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                // Marks the launch as coming from this screen, alongside the genre name the genre
                // screen needs to show the same songs.
                intent.putExtra("intent_extra", "multiselect_genre_songs");
                intent.putExtra("genre_name", genreName);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }

        // Kept outside the try so the activity closes even if building or starting the intent
        // fails.
        finish();
    }

    /**
     * Rebuilds the selection in song-list order, keeping only paths still in songList; for example
     * a selection of [b, x] over songs [a, b, c] becomes [b].
     */
    public void syncSelectionWithSongs() {

        try {
            ArrayList<String> selectedSongs = new ArrayList<>();

            for(int i=0;i<songList.size();++i)
            {
                if(isSelected(songList.get(i).getPath()))
                {
                    selectedSongs.add(songList.get(i).getPath());
                }
            }

            // Clearing and refilling the same list object keeps every holder of the selectedPaths
            // reference in step.
            selectedPaths.clear();
            selectedPaths.addAll(selectedSongs);
        } catch (Exception ignored) {
        }

    }

    /**
     * Replaces the adapter with a fresh one over the genre's current songs, saving the ListView
     * state first and restoring it after so the scroll position survives a library change.
     */
    public void reloadSongs() {

        try {
            listState = songListView.onSaveInstanceState();
        } catch (Exception ignored) {
        }

        try {
            songList = new ArrayList<>();
            songList.addAll(service.getSongsByGenre(genreName));
        } catch (Exception ignored) {
        }

        try {
            songAdapter = new SongListAdapter4(this, songList);
            songListView.setAdapter(songAdapter);
        } catch (Exception ignored) {
        }

        try {
            songListView.onRestoreInstanceState(listState);
        } catch (Exception ignored) {
        }

    }

    public void restoreScrollAndSelection() {

        try {
            // tmp1 is the first visible row and tmp2 that row's top offset in pixels; for example
            // 12 and -40 put row 12 with its top 40 px above the list's top edge.
            int tmp1 = getIntent().getIntExtra("tmp1",-1);
            int tmp2 = getIntent().getIntExtra("tmp2",-1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            // tmp3 is a song path to pre-select when the screen opens.
            String tmp3 = getIntent().getStringExtra("tmp3");

            // The extras are removed once read so a later resume does not scroll or select again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            // -1 is the position's "not passed" default; both values are needed to restore it.
            if(tmp1!=-1 && hasTop)
            {
                songListView.setSelectionFromTop(tmp1, tmp2);
            }

            // Skipped when the path is already selected, so the same path is never added twice.
            if(tmp3!=null && !isSelected(tmp3))
            {
                selectedPaths.add(tmp3);
                songAdapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_selected),selectedPaths.size()));
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Deletes the given URIs through the ContentResolver off the UI thread, then reports counts
     * via DeleteResultTask.
     */
    static class DeleteSongsThread extends PerformFileDeleteAsyncTask
    {
        /**
         * The owning activity, used from the completion task to reach its service, its strings and
         * returnToGenreSongs.
         */
        ActivityMultiSelectGenreSongs activity;
        AlertDialog dialog;
        /**
         * The path strings as originally selected, passed to the service after deletion.
         */
        ArrayList<String> songPaths;

        DeleteSongsThread(ActivityMultiSelectGenreSongs activity, Context context, ArrayList<Uri> uris,
                          ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                          AlertDialog dialog, ArrayList<String> songPaths)
        {
            // The destinationUris argument is not forwarded; only the source URIs, destination
            // folder and handler reach the superclass.
            super(context, uris, activity, destinationFolder, handler);
            this.activity = activity;
            this.dialog = dialog;
            this.songPaths = songPaths;
        }

        @Override
        public DeleteResultTask getCompleteTask(int deletedCount, int failedCount)
        {
            // Wraps the final counts in a task that reports the result to the user and updates the
            // screen.
            return new DeleteResultTask(this, deletedCount, failedCount);
        }

        class DeleteResultTask extends FileOperationTask {

            final DeleteSongsThread thread;

            DeleteResultTask(DeleteSongsThread thread, int deletedCount, int failedCount) {
                super(deletedCount, failedCount);
                this.thread = thread;
            }

            @Override
            public void run() {
                // Closes the non-cancelable wait dialog opened in deleteSongs before the result is
                // reported.
                thread.dialog.cancel();

                Context context = thread.activity.getApplicationContext();
                String string;
                // Any failure selects the failure message carrying the failed count, for example 2
                // in its placeholder; otherwise the success message is shown.
                if (failedCount != 0) {
                    string = String.format(Locale.getDefault(), this.thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), this.failedCount);
                } else {
                    string = this.thread.activity.getString(R.string.deleted_successfully);
                }
                Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
                // The service is given the whole selected path list, whether or not every delete
                // succeeded, before returning to the genre screen.
                this.thread.activity.service.removeDeletedSongs(this.thread.songPaths);
                this.thread.activity.returnToGenreSongs();
            }
        }
    }
}
