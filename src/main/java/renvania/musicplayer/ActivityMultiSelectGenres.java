/*
 * Lets the user pick several music genres at once and act on all their songs together: play,
 * shuffle, queue, add to a playlist, share or delete. reloadGenres builds the genres by grouping
 * the service's visible songs. The selection lives in two parallel lists, selectedGenres and
 * selectedPaths, which selectGenre, deselectGenre and rebuildSelection keep in step. Nearly
 * everything needs musicService, which exists only after onResume binds the service and
 * onServiceConnected runs, so the list and any selection passed in the intent are applied from
 * there. A timer polls the service every 200 ms to refresh the now-playing bar, and the selection
 * actions end by returning to ActivityMain with the list's scroll position.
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
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.Genre;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.library.FileOperationTask;

public class ActivityMultiSelectGenres extends BaseActivity
        implements PlaybackListener2, PlaybackListener {

    /**
     * True only between onServiceConnected and onServiceDisconnected or onDestroy; onResume uses
     * it to avoid binding twice and to decide whether the intent selection can be applied at once.
     */
    boolean serviceBound = false;
    /**
     * Null until the binding completes; calls made before then throw and are absorbed by the
     * surrounding catch blocks.
     */
    MainService musicService;
    Intent serviceIntent;

    /**
     * Set by toggleSelectAll so that a second select-all toggle clears everything instead of
     * selecting again; other selection changes do not reset it.
     */
    boolean allSelected = false;
    /**
     * Last play state seen by the polling task; it also decides whether the play/pause button
     * pauses or starts playback.
     */
    boolean isPlaying = false;
    /**
     * URI of the song last shown in the now-playing bar; starting from an empty string makes the
     * first poll that gets a URI fill the bar.
     */
    String currentSongKey = "";
    Timer timer;
    Handler handler;
    TimerTask refreshTask;

    SharedPreferences prefs;
    /**
     * Scroll state saved before reloadGenres replaces the adapter and restored right after, so a
     * library change does not jump the list back to the top.
     */
    Parcelable listState;

    ListView genreListView;
    GenreListAdapter genreAdapter;

    /**
     * Rebuilt from scratch by each reloadGenres with new Genre instances, so selections are
     * matched by name rather than by reference.
     */
    ArrayList<Genre> genres;
    /**
     * Selected genres, compared case-insensitively by name; selectGenre appends without checking,
     * so callers first check isGenreSelected or clear the list.
     */
    ArrayList<Genre> selectedGenres;
    /**
     * Paths of the songs in the selected genres, in the order selectGenre added them;
     * rebuildSelection reorders them to follow the genre list.
     */
    ArrayList<String> selectedPaths;
    ArrayList<Song> allSongs;

    ImageView playPauseView;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;

    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    TextView headerText;

    /**
     * Read from the "theme" preference: 0 and 1 index backgroundResIds, -1 picks the custom
     * wallpaper file, and any other value falls back to the first background.
     */
    int themeIndex = 0;
    int[] backgroundResIds = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    /**
     * Receives the bound service and registers this activity for playback and library-change
     * callbacks, then builds the genre list and applies the intent's selection; those last two
     * calls sit outside the try, so they run even if registering fails.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                MainService.ServiceBinder binder = (MainService.ServiceBinder) service;
                musicService = binder.getService();
                serviceBound = true;
                musicService.addPlaybackListener(ActivityMultiSelectGenres.this);
                musicService.addRefreshListener(ActivityMultiSelectGenres.this);
            } catch (Exception ignored) {}
            reloadGenres();
            applyIntentSelection();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * A second call undoes the first: when allSelected is set it empties both lists and leaves the
     * screen, otherwise it selects the genres in list order. Example: with Jazz and Rock listed,
     * the first call selects both and shows 2 selected; the next call clears them and returns to
     * the main screen.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedGenres.clear();
                selectedPaths.clear();
                allSelected = false;
                returnToMain();
            } else {
                selectedGenres.clear();
                selectedPaths.clear();
                // Both lists were cleared just before this loop because selectGenre appends
                // without checking, and leftover entries would duplicate paths.
                for (int i = 0; i < genres.size(); i++) {
                    selectGenre(genres.get(i).getName());
                }
                rebuildSelection();
                allSelected = true;
                genreAdapter.notifyDataSetChanged();
            }
            // Still runs after returnToMain, since finish only schedules the activity's end.
            headerText.setText(String.format(Locale.getDefault(),
                    getString(R.string.this_many_selected), selectedGenres.size()));
        } catch (Exception ignored) {}
    }

    /**
     * The reorder-to-front flag brings an existing player screen forward instead of stacking a new
     * one.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception ignored) {}
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Colors the status and navigation bars, then sets the window background from themeIndex.
     * Example: themeIndex 1 uses the second background, while themeIndex 7 matches neither checked
     * case and gets the first. With -1 and no wallpaper file, the background is left as it was.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            int statusColorResId = R.color.topStatusBarColorMax;
            int navColorResId    = R.color.bottomNavColorMax;
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(statusColorResId));
            window.setNavigationBarColor(activity.getResources().getColor(navColorResId));
            if (themeIndex >= 0 && themeIndex < backgroundResIds.length) {
                window.setBackgroundDrawableResource(backgroundResIds[themeIndex]);
            } else if (themeIndex == -1) {
                // Theme -1 means a user-chosen wallpaper stored in the app's files
                File customWallpaper = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (customWallpaper.exists()) {
                    Bitmap customBackground = BitmapFactory.decodeFile(customWallpaper.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(customBackground));
                }
            } else {
                window.setBackgroundDrawableResource(backgroundResIds[0]);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Adds the Genre found by name and appends the paths of all songs the service lists for that
     * genre; nothing here stops the same genre from being added twice, which would duplicate its
     * paths.
     */
    public void selectGenre(String genreName) {
        selectedGenres.add(findGenre(genreName));
        selectedPaths.addAll(musicService.songsToPaths(musicService.getSongsByGenre(genreName)));
    }

    /**
     * The loading dialog cannot be cancelled by the user. It stays until DeleteFinishedTask
     * cancels it. The same paths list reaches the thread and later removeDeletedSongs, so it must not
     * be altered while deletion runs.
     */
    public void deleteGenreFiles(ArrayList<String> paths) {
        LinearLayout loadingLayout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setView(loadingLayout);
        builder.setCancelable(false);
        AlertDialog loadingDialog = builder.show();

        // Each path becomes a Uri in the same order, so the deletion covers exactly the entries in
        // paths.
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            uris.add(Uri.parse(paths.get(i)));
        }

        // Created on the calling thread's looper and handed to the delete task together with the
        // dialog and the path list.
        Handler delayHandler = new Handler();
        // The activity is passed both as the owner and as the Context; the destination URIs are
        // null and the destination folder is empty.
        DeleteGenresThread thread = new DeleteGenresThread(
                this, this, uris, null, "", delayHandler, loadingDialog, paths);
        thread.start();
    }

    /**
     * Closes this screen when the service reports that it is shutting down.
     */
    @Override
    public void onServiceClosing(boolean unbindService) {
        finish();
    }

    /**
     * Appends the selected song paths to the end of the queue and leaves the screen; with no genre
     * selected it only shows a toast. The list is copied into an array because addToQueueLast
     * takes a String array.
     */
    public void addSelectedItemsToQueue(View view) {
        try {
            if (selectedGenres.size() > 0) {
                String[] addPaths = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    addPaths[i] = selectedPaths.get(i);
                }
                musicService.addToQueueLast(addPaths);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_genre_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Case-insensitive linear search used while grouping, so genre tags that differ only in case,
     * such as "rock" and "Rock", fall into one Genre named after the first song met. Returns null
     * when nothing matches.
     */
    public Genre findGenreByName(String name) {
        for (int i = 0; i < genres.size(); i++) {
            if (name.equalsIgnoreCase(genres.get(i).getName())) return genres.get(i);
        }
        return null;
    }

    /**
     * The index is the id of the chosen menu item, which openPlaylistChooserSelectedItems sets to
     * the playlist's position in getPlaylists; the service receives that playlist's name.
     */
    public void addToPlaylist(int index) {
        try {
            musicService.addSongsToPlaylist(
                    ((Playlist) musicService.getPlaylists().get(index)).getName(), selectedPaths);
            returnToMain();
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds the genre list when the service reports a library change; the selection lists are
     * left as they are.
     */
    @Override
    public void onLibraryChanged(boolean unbindService) {
        reloadGenres();
    }

    public void backButtonClicked(View view) {
        returnToMain();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Same case-insensitive search as findGenreByName with the comparison run the other way round;
     * returns null when no genre matches.
     */
    public Genre findGenre(String genreName) {
        for (int i = 0; i < genres.size(); i++) {
            if (genres.get(i).getName().equalsIgnoreCase(genreName)) {
                return genres.get(i);
            }
        }
        return null;
    }

    /**
     * First check before deleting: at least one genre must be selected, and
     * showDeleteConfirmDialog then checks that the selection also holds song paths.
     */
    public void checkAndDeleteSelectedItems(View view) {
        try {
            if (selectedGenres.size() == 0) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_genre_selected),
                        Toast.LENGTH_SHORT).show();
            } else {
                showDeleteConfirmDialog();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Searches only the selection, by name, so it still works after a reload has replaced the
     * Genre objects in genres.
     */
    public Genre findSelectedGenre(String genreName) {
        for (int i = 0; i < selectedGenres.size(); i++) {
            if (selectedGenres.get(i).getName().equalsIgnoreCase(genreName)) return selectedGenres.get(i);
        }
        return null;
    }

    public boolean isGenreSelected(String genreName) {
        return findSelectedGenre(genreName) != null;
    }

    /**
     * Removes the Genre found by name and the paths the service lists for it. removeAll drops
     * every equal entry, so a path also reached through another selected genre goes too; the
     * rebuildSelection call that follows in genreClicked restores the full set.
     */
    public void deselectGenre(String genreName) {
        selectedGenres.remove(findGenre(genreName));
        selectedPaths.removeAll(musicService.songsToPaths(musicService.getSongsByGenre(genreName)));
    }

    /**
     * Toggles the tapped row's genre and recolors the row's root directly, so the row changes
     * without an adapter refresh. The view's tag is expected to be a SongViewHolder whose name is
     * the genre name. Example: with one genre selected, tapping it drops the count to 0 and the
     * screen returns to main.
     */
    public void genreClicked(View view) {
        try {
            String genreName = ((SongViewHolder) view.getTag()).name;
            if (isGenreSelected(genreName)) {
                deselectGenre(genreName);
                ((LinearLayout) view.findViewById(R.id.root)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectGenre(genreName);
                ((LinearLayout) view.findViewById(R.id.root)).setBackgroundResource(R.color.multiSelectedColor);
            }
            // Rebuilds both lists in genre-list order, so selectedPaths follows the displayed
            // order whatever order the rows were tapped in.
            rebuildSelection();
            headerText.setText(String.format(Locale.getDefault(),
                    getString(R.string.this_many_selected), selectedGenres.size()));
            if (selectedGenres.size() == 0) returnToMain();
        } catch (Exception ignored) {}
    }

    /**
     * Shows the actions popup anchored on the button and dispatches each item to the matching
     * method. Those methods get null as their view, except the playlist chooser, which needs the
     * button as its anchor. The listener returns false for each item.
     */
    public void menuButtonClicked(final View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select_genres, popup.getMenu());
            // The select-all entry is removed before the popup is shown, so it offers only the
            // remaining actions.
            popup.getMenu().removeItem(R.id.select_all);
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                            openPlaylistChooserSelectedItems(view);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedItems(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedItems(null);
                        }
                    } catch (Exception ignored) {}
                    return false;
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Errors such as a not-yet-bound service are swallowed, so the tap does nothing.
     */
    public void nextButtonClicked(View view) {
        try {
            musicService.playNextTrack();
        } catch (Exception ignored) {}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back goes through returnToMain so the main screen receives the list's scroll position.
     */
    @Override
    public void onBackPressed() {
        returnToMain();
    }

    /**
     * Builds a one-page pager holding the genre list view, reads the theme index, creates the
     * empty selection lists and starts the polling timer. The list stays empty here and is filled
     * once the service binding completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_genres);
        LinearLayout viewRoot    = findViewById(R.id.root);
        LinearLayout headerLayout = findViewById(R.id.header);
        LinearLayout bottomLayout = findViewById(R.id.bottom);
        headerText = findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);
        // Inflated without a parent because the ViewPagerAdapter takes it as its only page.
        genreListView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1,
                new String[]{getString(R.string.genres)},
                new View[]{genreListView});
        viewPager.setAdapter(pagerAdapter);

        try {
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = prefs.getInt("theme", 0);
        } catch (Exception ignored) {}

        try {
            selectedPaths = new ArrayList<>();
            // Created before the service binds, so selection methods called early find empty lists
            // rather than null.
            selectedGenres = new ArrayList<>();
        } catch (Exception ignored) {}

        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseView = findViewById(R.id.play_pause);

        // A TimerTask runs on the Timer's own thread, so each tick posts its work to a Handler
        // created here on the UI thread, where the views can be updated.
        timer = new Timer();
        handler = new Handler();
        // Polls the service to keep the play/pause button and now-playing bar in sync
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Compares first so the icon is changed only when the play state
                            // actually flips.
                            if (isPlaying != musicService.isPlaying()) {
                                isPlaying = musicService.isPlaying();
                                if (isPlaying) playPauseView.setImageResource(R.drawable.pause_1);
                                else           playPauseView.setImageResource(R.drawable.play_1);
                            }
                        } catch (Exception ignored) {}
                        try {
                            // The current URI stands for the song's identity: when it changes,
                            // title, artist and album art are refreshed and the adapter redrawn.
                            // While musicService is null these calls throw and the tick is
                            // skipped.
                            if (!currentSongKey.equals(musicService.getCurrentUri())) {
                                currentSongKey = musicService.getCurrentUri();
                                songNameView.setText(musicService.getCurrentTitle());
                                artistNameView.setText(musicService.getCurrentArtist());
                                albumArtView.setImageBitmap(musicService.loadAlbumArt());
                                genreAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {}
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(refreshTask, 100, 200);
    }

    /**
     * Listeners are removed only when bound, but unbindService is attempted regardless; if it
     * throws, the catch skips resetting serviceBound. The timer is cancelled in its own try so
     * polling stops even if unbinding fails.
     */
    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                musicService.removePlaybackListener(this);
                musicService.removeRefreshListener(this);
            }
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception ignored) {}
        try { timer.cancel(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so the next applyIntentSelection, run from onResume, reads
        // the new extras.
        try { setIntent(intent); } catch (Exception ignored) {}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * When not bound, starts the service in the foreground and binds; binding finishes later in
     * onServiceConnected, which applies the intent itself. When already bound, the intent is
     * applied here, which covers a new intent delivered to the running activity.
     */
    @Override
    public void onResume() {
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {}
        loadTheme();
        if (serviceBound) applyIntentSelection();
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

    public void openGenreMenu(View view) {
        // A tap on a row's child view is redirected to its parent row, whose tag genreClicked
        // reads.
        genreClicked((View) view.getParent());
    }

    /**
     * Builds a popup from the add-to-playlist menu resource, which holds the create-playlist item,
     * and appends one item per playlist in the service; with no genre selected it shows a toast
     * instead.
     */
    public void openPlaylistChooserSelectedItems(View view) {
        try {
            if (selectedGenres.size() > 0) {
                PopupMenu popupMenu = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
                try {
                    // Menu item ids are the playlist indexes
                    for (int i = 0; i < musicService.getPlaylists().size(); i++) {
                        // Added in group 1 with order i + 1, so the playlists keep the service's
                        // order in the menu.
                        popupMenu.getMenu().add(1, i, i + 1,
                                ((Playlist) musicService.getPlaylists().get(i)).getName());
                    }
                } catch (Exception ignored) {}
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuitem) {
                        try {
                            // The create-playlist item is checked first; any other id is taken as
                            // a playlist index.
                            if (menuitem.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addToPlaylist(menuitem.getItemId());
                            }
                        } catch (Exception ignored) {}
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_genre_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Acts on the isPlaying value cached by the poll, so a tap right after a state change and
     * before the next 200 ms tick acts on the previous state.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (isPlaying) musicService.pausePlayback();
            else           musicService.startPlayback();
        } catch (Exception ignored) {}
    }

    /**
     * Starts the first selected path, then replaces the queue with all selected paths and marks it
     * as an unmodified, selected genre queue with an empty title. Example: selecting Jazz with
     * songs a and b plays a with the queue [a, b]. If the selected genres hold no paths, paths[0]
     * throws and nothing happens.
     */
    public void playSelectedItems(View view) {
        try {
            if (selectedGenres.size() > 0) {
                String[] paths = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    paths[i] = selectedPaths.get(i);
                }
                musicService.playSong(paths[0]);
                musicService.replaceQueue(paths);
                musicService.setQueueTitle("");
                musicService.setQueueType(getString(R.string.genres));
                musicService.setQueueModified(false);
                musicService.setQueueSelected(true);
                returnToMain();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.playing_selected_genres),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_genre_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Hands the selected paths to the service's addToQueueNext and leaves the screen; with no
     * genre selected it only shows a toast.
     */
    public void playSelectedItemsNext(View view) {
        try {
            if (selectedGenres.size() > 0) {
                String[] addPaths = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    addPaths[i] = selectedPaths.get(i);
                }
                musicService.addToQueueNext(addPaths);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_genre_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Delegates to the service's previous-track method; errors are swallowed.
     */
    public void prevButtonClicked(View view) {
        try {
            musicService.playPreviousSafely();
        } catch (Exception ignored) {}
    }

    /**
     * Opens the queue screen, bringing an existing instance forward through the reorder-to-front
     * flag.
     */
    public void queueClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception ignored) {}
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    public void shareSelectedItems(View view) {
        try {
            if (selectedGenres.size() > 0) {
                returnToMain();
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < selectedPaths.size(); i++) {
                    uris.add(Uri.parse(selectedPaths.get(i)));
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(intent,
                        getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_genre_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Like playSelectedItems, but starts at a random selected path and sets repeat mode 3 in the
     * service. nextInt is bounded by the path count, so with 4 paths the start is index 0 to 3;
     * with no paths nextInt throws and nothing happens.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedGenres.size() > 0) {
                String[] paths = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    paths[i] = selectedPaths.get(i);
                }
                Random random = new Random();
                String randomPath = selectedPaths.get(random.nextInt(selectedPaths.size()));
                musicService.playSong(randomPath);
                musicService.replaceQueue(paths);
                musicService.setQueueTitle("");
                musicService.setQueueType(getString(R.string.genres));
                musicService.setQueueModified(false);
                musicService.setQueueSelected(true);
                musicService.setRepeatMode(3);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_genre_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Re-reads the preference on each resume, so a theme chosen elsewhere applies when this screen
     * comes back.
     */
    public void loadTheme() {
        try {
            themeIndex = prefs.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ignored) {}
    }

    /**
     * Asks for a name, trims it and creates a playlist holding the selected paths; a blank name
     * shows a toast instead. The dialog is dismissed either way.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout viewInflated = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText input = viewInflated.findViewById(R.id.edit_text);
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            builder.setView(viewInflated);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newPlaylistName = input.getText().toString().trim();
                    if (!newPlaylistName.isEmpty()) {
                        musicService.createPlaylistWithSongs(selectedPaths, newPlaylistName);
                        returnToMain();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.empty_name),
                                Toast.LENGTH_SHORT).show();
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
        } catch (Exception ignored) {}
    }

    /**
     * Checks paths rather than genres, so selected genres without songs still get the no-genre
     * toast. On OK the confirm dialog closes before deletion starts on the live selectedPaths
     * list.
     */
    public void showDeleteConfirmDialog() {
        try {
            if (selectedPaths.size() > 0) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        deleteGenreFiles(selectedPaths);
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
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_genre_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    // Goes back to the main screen, passing the list scroll position along
    public void returnToMain() {
        try {
            // Scroll position as the first visible row and its top offset in pixels; with no rows,
            // getChildAt(0) is null, the throw skips starting ActivityMain, and the activity still
            // finishes.
            int index = genreListView.getFirstVisiblePosition();
            int top = genreListView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                // Tells the main screen which multi-select screen it is returning from; the
                // reorder-to-front flag reuses its existing instance.
                intent.putExtra("intent_extra", "multiselect_genres");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {}
            startActivity(intent);
        } catch (Exception ignored) {}
        finish();
    }

    /**
     * Keeps only the genres whose names are still selected and re-selects them in list order.
     * Example: list [Blues, Jazz, Rock] with selection [Rock, Jazz] becomes [Jazz, Rock], with
     * Jazz's paths first. Selected names no longer in the list are dropped.
     */
    public void rebuildSelection() {
        try {
            ArrayList<Genre> genresArray = new ArrayList<>();
            for (int i = 0; i < genres.size(); i++) {
                if (findSelectedGenre(genres.get(i).getName()) != null) {
                    genresArray.add(genres.get(i));
                }
            }
            selectedGenres.clear();
            selectedPaths.clear();
            for (int i = 0; i < genresArray.size(); i++) {
                selectGenre(genresArray.get(i).getName());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Sorts the visible songs, groups them into genres, sorts the genres and installs a new
     * adapter, keeping the list's scroll position across the swap.
     */
    public void reloadGenres() {
        try {
            listState = genreListView.onSaveInstanceState();
        } catch (Exception ignored) {}
        try {
            allSongs = new ArrayList<>();
            allSongs.addAll(musicService.getVisibleSongs());
            // Title order comes first; List.sort is stable, so a later date, album or artist sort
            // keeps title order among equal keys. Example: two songs by the same artist stay
            // alphabetical by title under the artist order.
            allSongs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song s1, Song s2) {
                    return s1.getTitle().toUpperCase().compareTo(s2.getTitle().toUpperCase());
                }
            });
            String songSortOrder = musicService.getSortSongs();
            if (songSortOrder.equalsIgnoreCase("date")) {
                allSongs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song s1, Song s2) {
                        // The arguments are swapped, so the newest dateAdded comes first.
                        return Long.compare(s2.getDateAdded(), s1.getDateAdded());
                    }
                });
            } else if (songSortOrder.equalsIgnoreCase("album")) {
                allSongs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song s1, Song s2) {
                        return s1.getAlbum().toUpperCase().compareTo(s2.getAlbum().toUpperCase());
                    }
                });
            } else if (songSortOrder.equalsIgnoreCase("artist")) {
                allSongs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song s1, Song s2) {
                        return s1.getArtist().toUpperCase().compareTo(s2.getArtist().toUpperCase());
                    }
                });
            }
        } catch (Exception ignored) {}
        try {
            // Group the songs into genres
            genres = new ArrayList<>();
            for (int i = 0; i < allSongs.size(); i++) {
                if (findGenreByName(allSongs.get(i).getGenre()) != null) {
                    findGenreByName(allSongs.get(i).getGenre()).addSong(allSongs.get(i));
                } else {
                    Genre newGenre = new Genre(allSongs.get(i).getGenre(), new ArrayList<Song>());
                    newGenre.addSong(allSongs.get(i));
                    genres.add(newGenre);
                }
            }
            // Same two-step stable sort: by name, then optionally by count, largest first.
            // Example: Rock with 5 songs, Jazz with 5 and Pop with 2 become Jazz, Rock, Pop under
            // songs_count.
            genres.sort(new Comparator<Genre>() {
                @Override
                public int compare(Genre g1, Genre g2) {
                    return g1.getName().toUpperCase().compareTo(g2.getName().toUpperCase());
                }
            });
            String genreSortOrder = musicService.getSortGenres();
            if (genreSortOrder.equalsIgnoreCase("songs_count")) {
                genres.sort(new Comparator<Genre>() {
                    @Override
                    public int compare(Genre g1, Genre g2) {
                        return g2.getSongCount() - g1.getSongCount();
                    }
                });
            } else if (genreSortOrder.equalsIgnoreCase("albums_count")) {
                genres.sort(new Comparator<Genre>() {
                    @Override
                    public int compare(Genre g1, Genre g2) {
                        return g2.getAlbumCount() - g1.getAlbumCount();
                    }
                });
            }
        } catch (Exception ignored) {}
        try {
            // A new adapter is built on each reload; the saved list state is restored right after.
            genreAdapter = new GenreListAdapter(this, genres);
            genreListView.setAdapter(genreAdapter);
        } catch (Exception ignored) {}
        try {
            genreListView.onRestoreInstanceState(listState);
        } catch (Exception ignored) {}
    }

    public void applyIntentSelection() {
        try {
            // Reads the scroll index, scroll offset and a genre name from the intent, then removes
            // them so later resumes do not apply them again.
            int index = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            String selectionName = getIntent().getStringExtra("tmp3");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            // The offset is checked with hasExtra because -1 can be a real negative top offset,
            // while an index of -1 means none was passed.
            if (index != -1 && hasTop) {
                genreListView.setSelectionFromTop(index, top);
            }
            // The named genre is preselected only when not already selected, so its paths are not
            // added twice.
            if (selectionName != null && !isGenreSelected(selectionName)) {
                selectGenre(selectionName);
                genreAdapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(),
                        getString(R.string.this_many_selected), selectedGenres.size()));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Deletes the given URIs through the ContentResolver off the UI thread, then reports counts
     * via DeleteFinishedTask.
     */
    static class DeleteGenresThread extends PerformFileDeleteAsyncTask
    {
        /**
         * Holds the activity, the loading dialog and the original path list so the completion task
         * can reach all three.
         */
        ActivityMultiSelectGenres activity;
        AlertDialog dialog;
        ArrayList<String> paths;

        DeleteGenresThread(ActivityMultiSelectGenres activity, Context context, ArrayList<Uri> uris,
                           ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                           AlertDialog dialog, ArrayList<String> paths)
        {
            super(context, uris, activity, destinationFolder, handler);
            this.activity = activity;
            this.dialog = dialog;
            this.paths = paths;
        }

        /**
         * Wraps the deleted and failed counts in the task that closes the dialog and reports the
         * result.
         */
        @Override
        public DeleteFinishedTask getCompleteTask(int deletedCount, int failedCount)
        {
            return new DeleteFinishedTask(this, deletedCount, failedCount);
        }

        /**
         * Inner class, so it reaches the enclosing thread's fields through the thread reference it
         * is given. It works with the dialog, toasts and the activity, so it has to run on the UI
         * thread.
         */
        class DeleteFinishedTask extends FileOperationTask {
            final DeleteGenresThread thread;

            DeleteFinishedTask(DeleteGenresThread deleteGenresThread, int deletedCount, int failedCount) {
                super(deletedCount, failedCount);
                this.thread = deleteGenresThread;
            }

            @Override
            public void run() {
                this.thread.dialog.cancel();
                Context applicationContext;
                String string;
                // Any failure selects the permission-denied message with the failure count, so 2
                // failures out of 5 files shows 2; zero failures shows the success message.
                if (this.failedCount != 0) {
                    applicationContext = this.thread.activity.getApplicationContext();
                    string = String.format(Locale.getDefault(), this.thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), this.failedCount);
                } else {
                    applicationContext = this.thread.activity.getApplicationContext();
                    string = this.thread.activity.getString(R.string.deleted_successfully);
                }
                Toast.makeText(applicationContext, string, Toast.LENGTH_SHORT).show();
                // The full path list goes to the service in both branches; it keeps songs whose files remain.
                this.thread.activity.musicService.removeDeletedSongs(this.thread.paths);
                // After the service has been told about the deleted paths, the screen closes back
                // to main with its scroll position.
                this.thread.activity.returnToMain();
            }
        }
    }
}
