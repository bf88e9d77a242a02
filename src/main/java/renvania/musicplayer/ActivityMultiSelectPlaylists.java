/*
 * Lets the user pick several playlists from a single-page list and then play, shuffle, queue,
 * share or delete all their songs through the bound MainService. Each row tap toggles a playlist
 * in selectedPlaylists and adds or removes its song paths in selectedSongPaths, and every bulk
 * action reads that flattened path list. The service is bound in onResume, and only when it
 * connects are the playlists loaded and any playlist named in the launching intent preselected. A
 * timer polls the service to refresh the now-playing bar, and most exits go through returnToMain,
 * which hands the list's scroll position back to ActivityMain.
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
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.SongViewHolder;

/**
 * Registers itself with the service as both listener types, so it hears about library changes and
 * about the service closing.
 */
public class ActivityMultiSelectPlaylists extends BaseActivity implements PlaybackListener2, PlaybackListener {
    /**
     * Selected playlists, kept in allPlaylists order whenever resyncSelection runs.
     */
    ArrayList<Playlist> selectedPlaylists;
    /**
     * Song paths of all selected playlists, concatenated; a song in two selected playlists appears
     * twice.
     */
    ArrayList<String> selectedSongPaths;
    /**
     * Every playlist from the service, sorted by name ignoring case, rebuilt on each reload.
     */
    ArrayList<Playlist> allPlaylists;
    /**
     * 0 and 1 pick a bundled background, -1 picks the user's wallpaper file, and any other value
     * falls back to the first background.
     */
    int themeIndex = 0;
    ServiceConnection serviceConnection;
    Intent serviceIntent;
    MainService mainService;
    /**
     * Scroll state saved before the adapter is replaced and restored after.
     */
    Parcelable listState;
    boolean bound = false;
    ListView playlistListView;
    PlaylistAdapter2 playlistAdapter;
    SharedPreferences settings;
    /**
     * Set only by toggleSelectAll; tapping single rows does not change it.
     */
    boolean allSelected = false;
    /**
     * Last play state seen by the poller, so the icon is swapped only when it changes.
     */
    boolean isPlaying = false;
    /**
     * Last song uri seen by the poller; the bar is redrawn only when the service reports a
     * different one.
     */
    String currentSongPath = "";
    ImageView playPauseIcon;
    ImageView albumArtImage;
    TextView songNameView;
    TextView artistNameView;
    Timer updateTimer;
    TimerTask updateTask;
    Handler uiHandler;
    LayoutInflater inflater;
    ViewPager viewPager;
    TextView headerText;
    ViewPagerAdapter pagerAdapter;

    /**
     * Indexed by themeIndex in applyWindowTheme.
     */
    int[] backgroundDrawables = new int[]{
            R.drawable.z_bk_1,
            R.drawable.z_bk_2
    };

    public ActivityMultiSelectPlaylists() {
        // Created in the constructor so it exists before onResume binds with it.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                try {
                    // The binder is cast to the service's own binder type to reach the service
                    // instance directly.
                    MainService.ServiceBinder binder = (MainService.ServiceBinder) iBinder;
                    mainService = binder.getService();
                    bound = true;
                    mainService.addPlaybackListener((PlaybackListener) ActivityMultiSelectPlaylists.this);
                    mainService.addRefreshListener((PlaybackListener2) ActivityMultiSelectPlaylists.this);
                } catch (Exception ex) {
                }
                // Runs even if registration threw. Extras are read after the list is loaded
                // because preselection looks names up in allPlaylists.
                reloadPlaylists();
                handleIncomingExtras();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Cleared so the next onResume binds again.
                bound = false;
            }
        };
    }

    /**
     * Colours the system bars, then sets the window background from themeIndex. Any failure leaves
     * the window as it was.
     */
    public void applyWindowTheme(Activity act) {
        try {
            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(act.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(act.getResources().getColor(R.color.bottomNavColorMax));
            if (themeIndex >= 0 && themeIndex < backgroundDrawables.length) {
                window.setBackgroundDrawableResource(backgroundDrawables[themeIndex]);
            } else if (themeIndex == -1) {
                // The user's wallpaper copy in the app files directory; if the file is missing the
                // background is left unchanged.
                File wallpaperFile = new File(getFilesDir().getPath() + "/app/" + "custom_wallpaper_org.png");
                if (wallpaperFile.exists()) {
                    Bitmap wallpaperBitmap = BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath());
                    Drawable wallpaperDrawable = new BitmapDrawable(wallpaperBitmap);
                    window.setBackgroundDrawable(wallpaperDrawable);
                }
            } else {
                window.setBackgroundDrawableResource(backgroundDrawables[0]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Adds the playlist found by name, which is null if nothing matches, and appends its songs'
     * paths. It does not check for an existing selection, so callers test isPlaylistSelected first
     * or clear both lists beforehand.
     */
    public void selectPlaylist(String playlistName) {
        selectedPlaylists.add(findPlaylist(playlistName));
        selectedSongPaths.addAll(mainService.songsToPaths(mainService.getPlaylistSongs(playlistName)));
    }

    /**
     * Closes this screen when the service reports it is shutting down.
     */
    @Override
    public void onServiceClosing(boolean success) {
        finish();
    }

    /**
     * Same checks as the other bulk actions: a toast if nothing is selected, another if the
     * selected playlists hold no songs. The list is copied into an array because the service takes
     * String[].
     */
    public void addSelectedItemsToQueue(View view) {
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongPaths.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] songPathsArray = new String[selectedSongPaths.size()];
                for (int i = 0; i < selectedSongPaths.size(); i++) {
                    songPathsArray[i] = selectedSongPaths.get(i);
                }
                mainService.addToQueueLast(songPathsArray);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Linear, case-insensitive search; the first match wins, so names differing only in case both
     * resolve to the earlier one.
     */
    public Playlist findPlaylist(String playlistName) {
        for (int i = 0; i < allPlaylists.size(); i++) {
            if (allPlaylists.get(i).getName().equalsIgnoreCase(playlistName)) {
                return allPlaylists.get(i);
            }
        }
        return null;
    }

    @Override
    public void onLibraryChanged(boolean reloadAll) {
        reloadPlaylists();
    }

    public void backButtonClicked(View view) {
        returnToMain();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Same case-insensitive name match as findPlaylist, but over the selection only.
     */
    public Playlist findSelectedPlaylist(String playlistName) {
        for (int i = 0; i < selectedPlaylists.size(); i++) {
            if (selectedPlaylists.get(i).getName().equalsIgnoreCase(playlistName)) {
                return selectedPlaylists.get(i);
            }
        }
        return null;
    }

    public boolean isPlaylistSelected(String playlistName) {
        return findSelectedPlaylist(playlistName) != null;
    }

    /**
     * Confirms through a dialog; nothing is removed unless OK is pressed.
     */
    public void deleteSelectedPlaylists(View view) {
        try {
            if (selectedPlaylists.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
                return;
            }
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_delete_playlists, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Each selected playlist is removed from the service by name.
                    for (int i = 0; i < selectedPlaylists.size(); i++) {
                        mainService.removePlaylist(selectedPlaylists.get(i).getName());
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                    // Leaves for the main screen before the dialog is dismissed.
                    returnToMain();
                    dialog.cancel();
                }
            });
            dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialogBuilder.show();
        } catch (Exception ex) {
        }
    }

    /**
     * removeAll drops every occurrence of this playlist's paths, including copies that other
     * selected playlists contributed; playlistClicked then calls resyncSelection, which rebuilds
     * the paths from the remaining selection.
     */
    public void deselectPlaylist(String playlistName) {
        selectedPlaylists.remove(findPlaylist(playlistName));
        selectedSongPaths.removeAll(mainService.songsToPaths(mainService.getPlaylistSongs(playlistName)));
    }

    public void menuButtonClicked(View view) {
        try {
            // The tapped view anchors the popup.
            PopupMenu menu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select_playlists, menu.getMenu());
            menu.getMenu().removeItem(R.id.select_all);
            menu.show();
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedItems(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            deleteSelectedPlaylists(null);
                        }
                    } catch (Exception ex) {
                    }
                    // Returning false leaves the click unconsumed; the chosen action has already
                    // run.
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            mainService.playNextTrack();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Back goes through returnToMain so the main screen gets the scroll position.
     */
    @Override
    public void onBackPressed() {
        returnToMain();
    }

    protected void onCreate(Bundle savedInstState) {
        super.onCreate(savedInstState);
        setContentView(R.layout.activity_multi_select_playlists);
        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);
        inflater = LayoutInflater.from(this);
        // The list is inflated on its own and handed to the pager as its only page, titled with
        // the playlists string.
        playlistListView = (ListView) inflater.inflate(R.layout.listview_2, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1,
                new String[]{getString(R.string.playlists)},
                new View[]{playlistListView});
        viewPager.setAdapter(pagerAdapter);
        try {
            // The theme is read from the "my_settings" preferences under "theme", defaulting to 0.
            settings = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = settings.getInt("theme", 0);
        } catch (Exception ex) {
        }
        try {
            // Both lists exist before the service can connect, because the connection callback may
            // select a playlist from the intent.
            selectedSongPaths = new ArrayList<String>();
            selectedPlaylists = new ArrayList<Playlist>();
        } catch (Exception ex) {
        }
        albumArtImage = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseIcon = (ImageView) findViewById(R.id.play_pause);
        updateTimer = new Timer();
        uiHandler = new Handler();
        // Polls the service and refreshes the now-playing bar on the UI thread
        updateTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so view updates are posted to
                // the main thread through the handler.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each check has its own try, so a failure in one, such as mainService
                            // still being null before the connection arrives, does not skip the
                            // other.
                            if (isPlaying != mainService.isPlaying()) {
                                isPlaying = mainService.isPlaying();
                                if (isPlaying) {
                                    playPauseIcon.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseIcon.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            if (!currentSongPath.equals(mainService.getCurrentUri())) {
                                currentSongPath = mainService.getCurrentUri();
                                songNameView.setText(mainService.getCurrentTitle());
                                artistNameView.setText(mainService.getCurrentArtist());
                                albumArtImage.setImageBitmap(mainService.loadAlbumArt());
                                // Rows are redrawn whenever the current track changes.
                                playlistAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        };
        // The first poll runs after 100 ms, then every 200 ms until onDestroy cancels the timer.
        updateTimer.schedule(updateTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // Listeners are removed only while bound; unbinding is still attempted, and any error
            // from it is swallowed.
            if (bound) {
                mainService.removePlaybackListener((PlaybackListener) this);
                mainService.removeRefreshListener((PlaybackListener2) this);
            }
            unbindService(serviceConnection);
            bound = false;
        } catch (Exception ex) {
        }
        try {
            updateTimer.cancel();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replaces the stored intent so the next onResume's handleIncomingExtras reads the new
            // extras.
            setIntent(intent);
        } catch (Exception ex) {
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
            // The service is started in the foreground and then bound, only when no binding is
            // held yet.
            if (!bound) {
                serviceIntent = new Intent(ActivityMultiSelectPlaylists.this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, ActivityMultiSelectPlaylists.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }
        // The theme is re-read on every resume so a changed setting takes effect on return.
        loadThemeSetting();
        // When already bound no connection callback will arrive, so new extras are handled here
        // instead.
        if (bound) {
            handleIncomingExtras();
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

    // The clicked view sits three levels below the list row
    public void openPlaylistMenu(View view) {
        // Forwards the row view so playlistClicked can read its tag and recolour its selector.
        playlistClicked((View) view.getParent().getParent().getParent());
    }

    public void playPauseButtonClicked(View view) {
        try {
            // Uses the poller's cached state, which can lag the service by up to one 200 ms tick.
            if (isPlaying) {
                mainService.pausePlayback();
            } else {
                mainService.startPlayback();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the first selected song, then replaces the queue with every selected path, marking it
     * as an unmodified, selected queue of type playlists with an empty title.
     */
    public void playSelectedItems(View view) {
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongPaths.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] songPathsArray = new String[selectedSongPaths.size()];
                for (int i = 0; i < selectedSongPaths.size(); i++) {
                    songPathsArray[i] = selectedSongPaths.get(i);
                }
                mainService.playSong(songPathsArray[0]);
                mainService.replaceQueue(songPathsArray);
                mainService.setQueueTitle("");
                mainService.setQueueType(getString(R.string.playlists));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);
                returnToMain();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_playlists), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Inserts the selected songs after the current track instead of replacing the queue.
     */
    public void playSelectedItemsNext(View view) {
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongPaths.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] songPathsArray = new String[selectedSongPaths.size()];
                for (int i = 0; i < selectedSongPaths.size(); i++) {
                    songPathsArray[i] = selectedSongPaths.get(i);
                }
                mainService.addToQueueNext(songPathsArray);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    public void playlistClicked(View view) {
        try {
            // The row's tag holds the SongViewHolder whose name field is the playlist name.
            SongViewHolder holder = (SongViewHolder) view.getTag();
            String playlistName = holder.name;
            if (isPlaylistSelected(playlistName)) {
                deselectPlaylist(playlistName);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectPlaylist(playlistName);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor2);
            }
            // Rebuilds both lists in library order and restores paths that deselectPlaylist
            // removed but another selected playlist still contains.
            resyncSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPlaylists.size()));
            // Clearing the last selection leaves multi-select and goes back to the main screen.
            if (selectedPlaylists.size() == 0) {
                returnToMain();
            }
        } catch (Exception ex) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            mainService.playPreviousSafely();
        } catch (Exception ex) {
        }
    }

    public void queueClicked(View view) {
        try {
            // REORDER_TO_FRONT brings an existing queue screen forward instead of stacking a new
            // one.
            Intent playingQueueIntent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                playingQueueIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(playingQueueIntent);
        } catch (Exception ex) {
        }
    }

    public void shareSelectedItems(View view) {
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongPaths.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                // returnToMain finishes this activity, but the chooser below is still launched
                // from it.
                returnToMain();
                ArrayList<Uri> uriList = new ArrayList<>();
                for (int i = 0; i < selectedSongPaths.size(); i++) {
                    // Each stored path is turned into a Uri with Uri.parse and sent as one
                    // EXTRA_STREAM list.
                    uriList.add(Uri.parse(selectedSongPaths.get(i)));
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Like playSelectedItems, but starts on a random selected song and passes repeat mode 3 to the
     * service; the queue keeps the selection's order.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongPaths.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] songPathsArray = new String[selectedSongPaths.size()];
                for (int i = 0; i < selectedSongPaths.size(); i++) {
                    songPathsArray[i] = selectedSongPaths.get(i);
                }
                Random rand = new Random();
                // nextInt(n) returns 0 to n-1; with 5 paths any of indices 0 to 4 may be chosen.
                String randomPath = selectedSongPaths.get(rand.nextInt(selectedSongPaths.size()));
                mainService.playSong(randomPath);
                mainService.replaceQueue(songPathsArray);
                mainService.setQueueTitle("");
                mainService.setQueueType(getString(R.string.playlists));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);
                mainService.setRepeatMode(3);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Re-reads the stored theme and applies it; it needs settings, which onCreate fills.
     */
    public void loadThemeSetting() {
        try {
            themeIndex = settings.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ex) {
        }
    }

    public void returnToMain() {
        try {
            // The first visible row and its top offset go to the main screen so it can restore the
            // same scroll position.
            int index = playlistListView.getFirstVisiblePosition();
            // With no rows getChildAt(0) is null, so the main screen is not started and the
            // activity only finishes.
            int top = playlistListView.getChildAt(0).getTop();
            Intent mainIntent = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                mainIntent.putExtra("tmp1", index);
                mainIntent.putExtra("tmp2", top);
                // Tells the main screen that it was reached from the playlist multi-select.
                mainIntent.putExtra("intent_extra", "multiselect_playlists");
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(mainIntent);
        } catch (Exception ex) {
        }
        // Outside the try, so the activity always closes even if the launch failed.
        finish();
    }

    /**
     * Example: with selection [B, A] and library [A, B, C], both lists are cleared and rebuilt as
     * A then B with their paths in that order. Selections whose names are no longer in the library
     * are dropped.
     */
    public void resyncSelection() {
        try {
            ArrayList<Playlist> resyncedPlaylists = new ArrayList<Playlist>();
            for (int i = 0; i < allPlaylists.size(); i++) {
                Playlist playlist = findSelectedPlaylist(allPlaylists.get(i).getName());
                if (playlist != null) {
                    resyncedPlaylists.add(allPlaylists.get(i));
                }
            }
            selectedPlaylists.clear();
            selectedSongPaths.clear();
            for (int i = 0; i < resyncedPlaylists.size(); i++) {
                selectPlaylist(resyncedPlaylists.get(i).getName());
            }
        } catch (Exception ex) {
        }
    }

    public void reloadPlaylists() {
        try {
            // Saved before the adapter is replaced so the scroll position survives the rebuild.
            listState = playlistListView.onSaveInstanceState();
        } catch (Exception ex) {
        }
        try {
            allPlaylists = new ArrayList<>();
            allPlaylists.addAll(mainService.getPlaylists());
            // Names are compared in upper case, so "abc" and "Abd" become "ABC" and "ABD" and sort
            // in that order.
            allPlaylists.sort(new Comparator<Playlist>() {
                @Override
                public int compare(Playlist first, Playlist second) {
                    return first.getName().toUpperCase().compareTo(second.getName().toUpperCase());
                }
            });
        } catch (Exception ex) {
        }
        try {
            // A new adapter is built each time because allPlaylists is replaced with a new list.
            playlistAdapter = new PlaylistAdapter2(ActivityMultiSelectPlaylists.this, allPlaylists);
            playlistListView.setAdapter(playlistAdapter);
        } catch (Exception ex) {
        }
        try {
            playlistListView.onRestoreInstanceState(listState);
        } catch (Exception ex) {
        }
    }

    /**
     * Applies a scroll position and a playlist to preselect passed by the caller. The extras are
     * removed once read so later resumes do not apply them again.
     */
    public void handleIncomingExtras() {
        try {
            int firstVisibleItem = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            // The top offset can legitimately be -1 or any other negative value, so its presence
            // is checked instead of its value.
            boolean hasTop = getIntent().hasExtra("tmp2");
            String playlistName = getIntent().getStringExtra("tmp3");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            if (firstVisibleItem != -1 && hasTop) {
                playlistListView.setSelectionFromTop(firstVisibleItem, top);
            }
            // A playlist passed in by name is preselected unless it is already chosen, and the
            // header count is updated.
            if (playlistName != null && !isPlaylistSelected(playlistName)) {
                selectPlaylist(playlistName);
                playlistAdapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPlaylists.size()));
            }
        } catch (Exception ex) {
        }
    }

    public void toggleSelectAll() {
        try {
            // When everything is already selected, the selection is cleared and the screen is
            // left.
            if (allSelected) {
                selectedPlaylists.clear();
                selectedSongPaths.clear();
                allSelected = false;
                returnToMain();
            } else {
                selectedPlaylists.clear();
                selectedSongPaths.clear();
                // Both lists are cleared first because selectPlaylist appends without checking for
                // duplicates.
                for (int i = 0; i < allPlaylists.size(); i++) {
                    selectPlaylist(allPlaylists.get(i).getName());
                }
                // Redundant for order here, but keeps the same rebuild path as single taps.
                resyncSelection();
                allSelected = true;
                playlistAdapter.notifyDataSetChanged();
            }
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPlaylists.size()));
        } catch (Exception ex) {
        }
    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // REORDER_TO_FRONT reuses an existing player screen if one is already open.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(intent);
        } catch (Exception ex) {}
    }
}
