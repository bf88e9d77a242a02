/*
 * Shows the songs of the playlist named by the "playlist_name" extra and lets the user pick
 * several of them by tapping. The picked set can then be played, played next, added to the queue,
 * removed from the playlist, shared, shuffle-played or deleted. The activity binds to MainService
 * in onResume; once connected, it registers itself as a listener, loads the playlist and then
 * applies the caller's extras. A Timer polls the service every 200 ms and posts to the UI thread
 * to keep the bottom bar in sync. Most exits go through returnToPlaylist, which reopens
 * ActivityPlaylistSongs at the same scroll position and finishes this screen.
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

public class ActivityMultiSelectPlaylistSongs extends BaseMusicActivity implements PlaybackListener2, PlaybackListener {

    // Core components and data
    MainService service; // Main music service instance
    /**
     * Set only in onServiceConnected and cleared on disconnect or destroy; onResume binds only
     * while it is false and reapplies intent extras only while it is true.
     */
    boolean bound = false; // Service bound status
    
    // UI Components
    ListView listView; // Song list display
    ImageView nav1; // Playback controls
    TextView headerTxt, songName, artistName; // Text displays
    ImageView albumArt; // Current song album art
    
    // Data management
    SharedPreferences prefs; // Application preferences
    /**
     * Kept in playlist order by refreshSelection; isSelected is a linear contains, so each check
     * walks the whole list.
     */
    ArrayList<String> selected; // List of selected song paths
    /**
     * A fresh copy of the playlist's songs, rebuilt by every loadPlaylist call, so the list never
     * shares the Playlist's own collection.
     */
    ArrayList<Song> songs; // Complete list of songs
    Playlist pl; // Playlist being shown
    SongListAdapter adapter; // List adapter
    
    // UI State
    boolean allSelected = false; // Whether all songs are selected
    /**
     * Last play state seen by the poller, so the play/pause icon is only reset when it changes;
     * playPauseButtonClicked also reads it, so it can lag the service by up to one poll.
     */
    boolean playing = false; // Current playback state
    /**
     * Starts empty, so the first poll that sees a non-empty current URI fills in the title, artist
     * and art.
     */
    String currentSelected = ""; // Currently playing song path
    String fileName = ""; // Playlist name
    /**
     * Saved before the adapter is replaced and restored after, so reloading the playlist keeps the
     * scroll position.
     */
    Parcelable recyclerViewState; // Saved scroll position
    Intent serviceIntent; // Service connection intent
    /**
     * Index into backgrounds; -1 selects the custom wallpaper file and any other out-of-range
     * value falls back to the first background.
     */
    int theme = 0; // Current theme selection
    
    // Timer components
    Timer timer; // Playback state update timer
    /**
     * Created in onCreate on the UI thread, so Runnables posted from the timer thread touch views
     * safely.
     */
    Handler h; // UI thread handler
    TimerTask timerTask; // Timer task for UI updates
    
    // View helpers
    LayoutInflater inflater; // Layout inflater for views
    ViewPager viewPager; // ViewPager for tab layout
    ViewPagerAdapter titlePagerAdapter; // Adapter for ViewPager tabs

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_playlist_songs);

        // Initialize view hierarchy
        LinearLayout ll = findViewById(R.id.root);
        LinearLayout topBar = findViewById(R.id.header);
        LinearLayout bottomBar = findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);
        // Inflated with no parent because the ViewPager adapter, not a layout, hosts it as the
        // only page.
        listView = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = findViewById(R.id.viewpager);

        // Set up ViewPager adapter
        String[] titles = new String[]{getString(R.string.songs)};
        View[] views = new View[]{
                listView
        };
        // The count of 1 matches the single title and the single view handed in.
        titlePagerAdapter = new ViewPagerAdapter(1, titles, views);
        viewPager.setAdapter(titlePagerAdapter);

        // Load application preferences
        try {
            // If this throws, prefs stays null, theme keeps 0, and the later getInt in
            // applyThemeFromPrefs fails inside its own catch.
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme = prefs.getInt("theme", 0);
        } catch (Exception e) {
        }

        // Initialize selection list
        try {
            selected = new ArrayList<>();
        } catch (Exception e) {
        }

        // Initialize playback controls
        albumArt = findViewById(R.id.album_art);
        headerTxt = findViewById(R.id.header_txt);
        songName = findViewById(R.id.song_name);
        artistName = findViewById(R.id.artist_name);
        nav1 = findViewById(R.id.play_pause);

        // Set up UI update timer
        timer = new Timer();
        h = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so all view work is posted through the
                // Handler; before the service connects, service is null and each tick ends in the
                // catch blocks.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // Update playback state
                        try {
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                nav1.setImageResource(playing ? R.drawable.pause_1 : R.drawable.play_1);
                            }
                        } catch (Exception e) {
                        }

                        // Update current song info
                        try {
                            // Each part runs in its own try, so a failure in the play-state check
                            // does not stop the song-info refresh.
                            if (!currentSelected.equals(service.getCurrentUri())) {
                                currentSelected = service.getCurrentUri();
                                songName.setText(service.getCurrentTitle());
                                artistName.setText(service.getCurrentArtist());
                                albumArt.setImageBitmap(service.loadAlbumArt());
                                // Rows are redrawn after the current path changes, so any per-row
                                // current-song state is refreshed.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Establish connection with main service
            try {
                // The cast assumes MainService returns its own ServiceBinder; if it does not, the
                // listeners are never registered and bound stays false.
                MainService.ServiceBinder binder = (MainService.ServiceBinder) iBinder;
                service = binder.getService();
                bound = true;
                service.addPlaybackListener(ActivityMultiSelectPlaylistSongs.this);
                service.addRefreshListener(ActivityMultiSelectPlaylistSongs.this);
            } catch (Exception e) {
            }
            
            // Load playlist information
            try {
                // Read before loadPlaylist because findPlaylist looks the playlist up by this
                // name.
                fileName = getIntent().getStringExtra("playlist_name");
            } catch (Exception e) {
            }
            
            // Initialize UI
            loadPlaylist();
            // Runs after loadPlaylist because it needs the adapter that loadPlaylist creates.
            applyIntentExtras();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the stale service reference is kept, so later calls on it
            // depend on the service object.
            bound = false;
        }
    };

    /**
     * The row tag is a SongViewHolder carrying the song path; the row's selector is recoloured
     * directly rather than through the adapter. Example: with songs A, B, C, tapping C and then A
     * leaves [C, A], which refreshSelection reorders to [A, C].
     */
    public void songClicked(View view) {
        try {
            // Toggle song selection state
            if (isSelected(((SongViewHolder) view.getTag()).path)) {
                selected.remove(((SongViewHolder) view.getTag()).path);
                LinearLayout selector = view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selected.add(((SongViewHolder) view.getTag()).path);
                LinearLayout selector = view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor);
            }
            
            // Update selection display and state
            refreshSelection();
            headerTxt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selected.size()));
            if (selected.size() == 0) {
                // Deselecting the last song leaves multi-select mode entirely.
                returnToPlaylist();
            }
        } catch (Exception e) {
        }
    }

    public void backButtonClicked(View view) {
        returnToPlaylist();
    }

    public void menuButtonClicked(View view) {
        try {
            PopupMenu p = new PopupMenu(ActivityMultiSelectPlaylistSongs.this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select, p.getMenu());
            // These items are stripped from the shared multi-select menu, so only the remaining
            // actions appear here.
            p.getMenu().removeItem(R.id.select_all);
            p.getMenu().removeItem(R.id.add_selected_to_favorites);
            p.getMenu().removeItem(R.id.remove_selected_from_favorites);
            p.getMenu().removeItem(R.id.add_selected_to_playlist);
            p.show();
            p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            playSelectedSongs(null);
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedSongsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedSongsToQueue(null);
                        } else if (item.getItemId() == R.id.remove_selected_from_playlist) {
                            removeSelectedSongsFromPlaylist(null);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedSongs(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedSongs(null);
                        }
                    } catch (Exception e) {
                    }
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public boolean isSelected(String path) {
        return selected.contains(path);
    }

    /**
     * Saves the scroll state, copies the songs of the named playlist, installs a new adapter,
     * resets the header to the playlist name and restores the scroll. If findPlaylist returns
     * null, songs ends up as an empty list; if findPlaylist itself throws, songs keeps its
     * previous value.
     */
    public void loadPlaylist() {
        try {
            recyclerViewState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            pl = service.findPlaylist(fileName);
            songs = new ArrayList<>();
            songs.addAll(pl.getSongs());
        } catch (Exception e) {
        }
        try {
            adapter = new SongListAdapter(ActivityMultiSelectPlaylistSongs.this, songs);
            listView.setAdapter(adapter);
        } catch (Exception e) {
        }
        try {
            // This replaces any "N selected" header text, for example after onLibraryChanged
            // triggers a reload.
            headerTxt.setText(fileName);
        } catch (Exception e) {
        }
        try {
            listView.onRestoreInstanceState(recyclerViewState);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replacing the stored intent lets the following onResume call applyIntentExtras on
            // the new extras.
            setIntent(intent);
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        try {
            if (!bound) {
                serviceIntent = new Intent(ActivityMultiSelectPlaylistSongs.this, MainService.class);
                // Started as a foreground service before binding, so the service outlives this
                // binding.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
        applyThemeFromPrefs();
        // On the first resume the service is not bound yet, so the extras are applied later from
        // onServiceConnected instead.
        if (bound) {
            applyIntentExtras();
        }
        super.onResume();
    }

    // Restores the scroll position and a preselected song passed by the caller
    public void applyIntentExtras() {
        try {
            // All three extras are removed after reading, so a later resume does not reapply them.
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            // Presence is checked separately because a top offset of -1 is a real pixel value, not
            // a missing marker. Example: tmp1 = 12 and tmp2 = -40 put row 12 forty pixels above
            // the list's top edge.
            boolean hasTop = getIntent().hasExtra("tmp2");
            String tmp3 = getIntent().getStringExtra("tmp3");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            if (tmp1 != -1 && hasTop) {
                listView.setSelectionFromTop(tmp1, tmp2);
            }
            if (tmp3 != null && !isSelected(tmp3)) {
                selected.add(tmp3);
                adapter.notifyDataSetChanged();
                headerTxt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selected.size()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Theme 0 maps to the first drawable and theme 1 to the second.
     */
    int[] backgrounds = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2};

    /**
     * Colours the status and navigation bars, then sets the window background from theme. Example:
     * theme 1 uses the second background, theme -1 loads the custom PNG only if that file exists
     * and otherwise leaves the background unchanged, and theme 5 falls back to the first
     * background.
     */
    public void applyWindowTheme(Activity c) {
        try {
            Window window = c.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(c.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(c.getResources().getColor(R.color.bottomNavColorMax));
            if (theme >= 0 && theme < backgrounds.length) {
                window.setBackgroundDrawableResource(backgrounds[theme]);
            } else if (theme == -1) {
                // The custom wallpaper is read from an app-private file under the files directory.
                File f = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org" + ".png");
                if (f.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                    BitmapDrawable p = new BitmapDrawable(b);
                    window.setBackgroundDrawable(p);
                }
            } else {
                window.setBackgroundDrawableResource(backgrounds[0]);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        returnToPlaylist();
    }

    /**
     * Compares against the URI last seen by the poller, not by asking the service.
     */
    public boolean isCurrentSong(String path) {
        return path.equals(currentSelected);
    }

    public void openSongMenu(View v) {
        // Forwards to the parent view so songClicked finds the row's tag and selector; this relies
        // on v sitting directly inside the row.
        songClicked((View) v.getParent());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void openPlayer() {
        try {
            Intent x = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                x.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(x);
        } catch (Exception e) {
        }
    }

    /**
     * Passes the first visible row and its top offset so ActivityPlaylistSongs can restore the
     * scroll position, along with a marker naming this screen. If the list has no children,
     * getChildAt(0) is null, the catch skips startActivity, and the finish call still runs.
     */
    public void returnToPlaylist() {
        try {
            int tmp1 = listView.getFirstVisiblePosition();
            int tmp2 = listView.getChildAt(0).getTop();
            Intent x = new Intent(getApplicationContext(), ActivityPlaylistSongs.class);
            try {
                x.putExtra("tmp1", tmp1);
                x.putExtra("tmp2", tmp2);
                x.putExtra("intent_extra", "multiselect_playlist_songs");
                x.putExtra("playlist_name", fileName);
                // Brings an existing ActivityPlaylistSongs to the front instead of stacking a new
                // one.
                x.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(x);
        } catch (Exception e) {
        }
        // Outside the try so the screen always closes, even when building or starting the intent
        // fails.
        finish();
    }

    @Override
    public void onDestroy() {
        try {
            if (bound) {
                // Listeners are removed only while bound, because before connection there is no
                // service to remove them from.
                service.removePlaybackListener(this);
                service.removeRefreshListener(this);
            }
            // If the service was never bound, unbindService throws and the catch skips resetting
            // bound, which no longer matters at this point.
            unbindService(serviceConnection);
            bound = false;
        } catch (Exception e) {
        }
        try {
            // Stops the 200 ms poller, so no more Runnables are posted to the destroyed activity.
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    // Keeps only the selected paths that are still in the playlist, in playlist order
    public void refreshSelection() {
        // Rebuilds the list by walking songs, which both orders it and drops stale paths. Example:
        // songs [A, B, C] with selected [C, X, A] gives [A, C]. A path that appears twice in the
        // playlist would be added twice.
        try {
            ArrayList<String> tmp = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (isSelected(songs.get(i).getPath())) {
                    tmp.add(songs.get(i).getPath());
                }
            }
            selected.clear();
            selected.addAll(tmp);
        } catch (Exception e) {
        }
    }

    public void applyThemeFromPrefs() {
        try {
            // Re-read on every resume so a theme changed on another screen shows here too.
            theme = prefs.getInt("theme", 0);
            applyWindowTheme(ActivityMultiSelectPlaylistSongs.this);
        } catch (Exception e) {
        }
    }

    public void playSelectedSongs(View view) {
        try {
            if (selected.size() > 0) {
                // Copies the selection in playlist order, so the first path plays first.
                String[] paths = new String[selected.size()];
                for (int i = 0; i < selected.size(); i++) {
                    paths[i] = selected.get(i);
                }
                // Starts the first selected song, then replaces the queue with all selected paths
                // and labels it with the playlist name and type.
                service.playSong(paths[0]);
                service.replaceQueue(paths);
                service.setQueueTitle(fileName);
                service.setQueueType(getString(R.string.playlist));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToPlaylist();
                // Shown after returnToPlaylist has called finish; the application context keeps
                // the toast valid.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void playSelectedSongsNext(View view) {
        try {
            if (selected.size() > 0) {
                String[] paths = new String[selected.size()];
                for (int i = 0; i < selected.size(); i++) {
                    paths[i] = selected.get(i);
                }
                // Same ordered copy as playSelectedSongs, but inserted after the current song
                // instead of replacing the queue.
                service.addToQueueNext(paths);
                returnToPlaylist();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void addSelectedSongsToQueue(View view) {
        try {
            if (selected.size() > 0) {
                String[] paths = new String[selected.size()];
                for (int i = 0; i < selected.size(); i++) {
                    paths[i] = selected.get(i);
                }
                // Appended to the end of the existing queue.
                service.addToQueueLast(paths);
                returnToPlaylist();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void removeSelectedSongsFromPlaylist(View view) {
        try {
            if (selected.size() > 0) {
                // Hands over the live selected list itself rather than a copy.
                service.removeSongsFromPlaylist(fileName, selected);
                returnToPlaylist();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void shareSelectedSongs(View view) {
        try {
            if (selected.size() > 0) {
                // Called first: finish only marks the activity, so the chooser below still starts.
                // Each stored path is turned into a Uri and sent as EXTRA_STREAM with
                // ACTION_SEND_MULTIPLE.
                returnToPlaylist();
                ArrayList<Uri> files = new ArrayList<>();
                for (int i = 0; i < selected.size(); i++) {
                    files.add(Uri.parse(selected.get(i)));
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void shuffleButtonClicked(View view) {
        try {
            if (selected.size() > 0) {
                String[] paths = new String[selected.size()];
                for (int i = 0; i < selected.size(); i++) {
                    paths[i] = selected.get(i);
                }
                Random r = new Random();
                // Picks a uniformly random starting song. Example: with 4 selected songs,
                // nextInt(4) yields an index from 0 to 3.
                String current = selected.get(r.nextInt(selected.size()));
                service.playSong(current);
                service.replaceQueue(paths);
                service.setQueueTitle(fileName);
                service.setQueueType(getString(R.string.playlist));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                // Unlike playSelectedSongs, this also sets repeat mode 3 on the service.
                service.setRepeatMode(3);
                returnToPlaylist();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void checkAndDeleteSelectedSongs(View view) {
        try {
            // Guards the dialog; showDeleteConfirmation repeats the same empty check when it is
            // called directly.
            if (selected.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            } else {
                showDeleteConfirmation();
            }
        } catch (Exception e) {
        }
    }

    public void toggleSelectAll() {
        try {
            // allSelected changes only here, so individual taps do not reset it. A second toggle
            // clears the selection and leaves the screen.
            if (allSelected) {
                selected.clear();
                allSelected = false;
                returnToPlaylist();
            } else {
                selected.clear();
                // Selects every playlist path in list order, replacing any earlier partial
                // selection.
                for (int i = 0; i < songs.size(); i++) {
                    selected.add(songs.get(i).getPath());
                }
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            refreshSelection();
            headerTxt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selected.size()));
        } catch (Exception e) {
        }
    }

    public void playPauseButtonClicked(View view) {
        try {
            // Decides from the polled playing flag, which may lag the service by up to 200 ms.
            if (playing)
                service.pausePlayback();
            else
                service.startPlayback();
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.playPreviousSafely();
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch (Exception e) {
        }
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onServiceClosing(boolean isDeviceRestart) {
        // Closes the screen directly without the returnToPlaylist navigation.
        finish();
    }

    @Override
    public void onLibraryChanged(boolean playing) {
        // Rebuilds the list from the service but leaves selected untouched until the next
        // refreshSelection.
        loadPlaylist();
    }

    public void showDeleteConfirmation() {
        try {
            if (selected.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Passes the live selected list, which the delete thread keeps as its
                        // paths.
                        deleteFiles(selected);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    // Shows a waiting dialog and deletes the files on a background thread
    public void deleteFiles(ArrayList<String> paths) {
        // The dialog is not cancelable, so the user cannot dismiss it; only DeleteResultTask
        // closes it. The strings are turned into Uris for deletion, and the original strings are
        // passed along so the library can be updated afterwards.
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(ActivityMultiSelectPlaylistSongs.this);
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder mDialog = new AlertDialog.Builder(ActivityMultiSelectPlaylistSongs.this);
        mDialog.setView(ll);
        mDialog.setCancelable(false);
        AlertDialog dialog = mDialog.show();
        ArrayList<Uri> tmp = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            tmp.add(Uri.parse(paths.get(i)));
        }
        // Built here on the UI thread and handed to the superclass with the dialog and paths.
        Handler mHandler = new Handler();
        MultiSelectPlaylistSongsDeleteThread deleteThread = new MultiSelectPlaylistSongsDeleteThread(ActivityMultiSelectPlaylistSongs.this, ActivityMultiSelectPlaylistSongs.this, tmp, null, "", mHandler, dialog, paths);
        deleteThread.start();
    }

    /**
     * Deletes the given URIs through the ContentResolver off the UI thread, then reports counts
     * via DeleteResultTask.
     */
    static class MultiSelectPlaylistSongsDeleteThread extends PerformFileDeleteAsyncTask
    {
        /**
         * Used by the completion task for strings, the service and navigation back to the
         * playlist.
         */
        ActivityMultiSelectPlaylistSongs activity;
        AlertDialog dialog;
        /**
         * The original path strings, passed to removeDeletedSongs after the delete finishes.
         */
        ArrayList<String> paths;

        MultiSelectPlaylistSongsDeleteThread(ActivityMultiSelectPlaylistSongs activity, Context context, ArrayList<Uri> uris,
                                             ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                                             AlertDialog dialog, ArrayList<String> paths)
        {
            // destinationUris is accepted but not forwarded; only the URIs, activity, folder and
            // handler reach the superclass.
            super(context, uris, activity, destinationFolder, handler);
            this.activity = activity;
            this.dialog = dialog;
            this.paths = paths;
        }

        @Override
        public DeleteResultTask getCompleteTask(int deletedCount, int failedCount)
        {
            // Packs the counts into a task bound to this thread; when it runs is decided by the
            // superclass.
            return new DeleteResultTask(this, deletedCount, failedCount);
        }

        /**
         * An inner class that also stores its owning thread explicitly and reads the dialog,
         * activity and paths through it.
         */
        class DeleteResultTask extends FileOperationTask {
            final MultiSelectPlaylistSongsDeleteThread deleteThread;

            DeleteResultTask(MultiSelectPlaylistSongsDeleteThread deleteThread, int deletedCount, int failedCount) {
                super(deletedCount, failedCount);
                this.deleteThread = deleteThread;
            }

            @Override
            public void run() {
                // Closes the waiting dialog before reporting the result.
                deleteThread.dialog.cancel();
                // Any failure shows the failure count, otherwise a success message. Example: if 5
                // deletions were requested and 2 failed, the toast reports 2 failed files.
                Toast.makeText(deleteThread.activity.getApplicationContext(), failedCount != 0 ? String.format(Locale.getDefault(), deleteThread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount) : deleteThread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                // The library drops every requested path whose file is gone.
                deleteThread.activity.service.removeDeletedSongs(deleteThread.paths);
                // Every outcome, including a partial failure, ends by reopening the playlist
                // screen.
                deleteThread.activity.returnToPlaylist();
            }
        }
    }
}
