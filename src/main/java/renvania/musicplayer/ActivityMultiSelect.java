/*
 * Lets the user pick several library songs and act on them together: play, shuffle, play next,
 * queue, add to a playlist, share or delete. onResume starts and binds MainService, and
 * onServiceConnected then registers listeners, builds the sorted list (reloadSongs) and applies
 * extras from the launching intent (handleIncomingExtras). The selection is a list of path strings
 * that songClicked toggles and retainSelectedInList reorders to match the list. A Timer tick,
 * posted to the main thread every 200 ms, mirrors play state and the current song in the bottom
 * bar. Most actions end in returnToMain, which hands the scroll position back to ActivityMain and
 * finishes this screen.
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
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.library.FileOperationTask;

public class ActivityMultiSelect extends BaseActivity implements PlaybackListener2, PlaybackListener {

    /**
     * Set true only after the binder cast and both listener registrations succeed; onResume reads
     * it to avoid binding twice, and onDestroy reads it before unregistering.
     */
    boolean serviceBound = false;

    SharedPreferences preferences;
    /**
     * Flipped only by toggleSelectAll; songClicked does not change it.
     */
    boolean allSelected = false;
    MainService playbackService;
    /**
     * Play state last seen by the refresh tick, so the icon is reset only on a change;
     * playPauseButtonClicked also reads it, so it can lag the service by up to one tick.
     */
    boolean playing = false;
    /**
     * Scroll state of the list, saved before reloadSongs swaps the adapter and restored after it.
     */
    Parcelable listState;

    TimerTask refreshTask;
    Timer refreshTimer;
    Handler handler;

    Intent serviceIntent;
    /**
     * Empty at start, so the first successful refresh tick always fills the bottom bar;
     * isCurrentSong compares paths against it.
     */
    String currentSongPath = "";

    /**
     * Read from the "theme" preference: 0 or 1 pick an entry of backgroundResIds, -1 picks the
     * custom wallpaper file, and any other value falls back to the first entry.
     */
    int themeIndex = 0;
    int[] backgroundResIds = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    ViewPagerAdapter pagerAdapter;
    LayoutInflater layoutInflater;
    TextView headerText;
    ListView songListView;
    SongListAdapter4 songAdapter;
    /**
     * Paths of the chosen songs; after retainSelectedInList they follow list order rather than tap
     * order, and every bulk action passes them on in that order.
     */
    ArrayList<String> selectedSongs;
    /**
     * Rebuilt from the service by reloadSongs on connect and on each library change.
     */
    ArrayList<Song> songItems;

    ImageView albumArtView, playPauseButton;
    TextView songNameView, artistNameView;

    ViewPager viewPager;

    /**
     * If the cast or registration throws, serviceBound stays false, yet the list is still loaded
     * below; calls on a missing service then fail inside those methods' own catch blocks.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                MainService.ServiceBinder binder = (MainService.ServiceBinder) service;
                playbackService = binder.getService();
                serviceBound = true;
                playbackService.addPlaybackListener((PlaybackListener) ActivityMultiSelect.this);
                playbackService.addRefreshListener((PlaybackListener2) ActivityMultiSelect.this);
            } catch (Exception e) {
            }

            // reloadSongs has to run first, because handleIncomingExtras scrolls the list and
            // notifies songAdapter, both of which reloadSongs sets up.
            reloadSongs();
            handleIncomingExtras();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * From "all selected", clears the selection and leaves the screen. Otherwise it adds every
     * listed path: with 3 songs shown, the header then reads 3.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedSongs.clear();
                allSelected = false;

                returnToMain();
            } else {
                selectedSongs.clear();
                for (int i = 0; i < songItems.size(); i++) {
                    selectedSongs.add(songItems.get(i).getPath());
                }
                allSelected = true;

                songAdapter.notifyDataSetChanged();
            }

            // Drops paths no longer in the list and puts the rest in list order before the count
            // is shown.
            retainSelectedInList();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
        } catch (Exception e) {
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing player activity forward instead of stacking a new one.
     */
    public void openPlayer() {
        try {
            Intent it = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(it);
        } catch (Exception e) {
        }
    }

    /**
     * The system bar colours take effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set first.
     * Example: themeIndex 1 gives z_bk_2, 5 falls back to z_bk_1, and -1 loads the wallpaper file.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if (themeIndex >= 0 && themeIndex < backgroundResIds.length) {
                window.setBackgroundDrawableResource(backgroundResIds[themeIndex]);
            } else if (themeIndex == -1) {
                File customBackground = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");

                // With no wallpaper file, the window background is left as it was.
                if (customBackground.exists()) {
                    Bitmap background = BitmapFactory.decodeFile(customBackground.getAbsolutePath());

                    Drawable drawable = new BitmapDrawable(background);

                    window.setBackgroundDrawable(drawable);
                }
            } else {
                window.setBackgroundDrawableResource(backgroundResIds[0]);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Shows a waiting dialog the user cannot dismiss, turns each path into a Uri and starts
     * DeleteSongsTask with a Handler made on the calling thread; DeleteFinishedTask closes the
     * dialog. The parameter hides the field, and showDeleteConfirmDialog passes that same field
     * list.
     */
    public void deleteSelectedFiles(final ArrayList<String> selectedSongs) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();

        ArrayList<Uri> songUris = new ArrayList<>();
        for (int i = 0; i < selectedSongs.size(); i++) {
            songUris.add(Uri.parse(selectedSongs.get(i)));
        }

        Handler handler = new Handler();

        new DeleteSongsTask(this,
                this,
                songUris,
                null,
                "",
                handler,
                dialog,
                selectedSongs).start();
    }

    /**
     * Called by the service when it shuts down; this screen closes with it.
     */
    @Override
    public void onServiceClosing(boolean animate) {
        finish();
    }

    /**
     * Linear scan of the selection list, called once per row by retainSelectedInList.
     */
    public boolean isSelected(String songPath) {
        return selectedSongs.contains(songPath);
    }

    /**
     * Appends the selection to the end of the current queue, in the order selectedSongs holds it.
     */
    public void addSelectedSongsToQueue(View view) {
        try {
            if (selectedSongs.size() > 0) {
                String[] songPaths = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    songPaths[i] = selectedSongs.get(i);
                }

                playbackService.addToQueueLast(songPaths);

                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * playlistIndex is the menu item id, which openPlaylistChooserSelectedSongs sets to the
     * playlist's position in getPlaylists(); an index out of range throws and is ignored.
     */
    public void addToPlaylistAt(int playlistIndex) {
        try {
            playbackService.addSongsToPlaylist(((Playlist) playbackService.getPlaylists().get(playlistIndex)).getName(), selectedSongs);

            returnToMain();
        } catch (Exception e) {
        }
    }

    @Override
    public void onLibraryChanged(boolean songListReloaded) {
        // Rebuilds and re-sorts the list while keeping its scroll position.
        reloadSongs();
    }

    public boolean isCurrentSong(String songPath) {
        return songPath.equals(currentSongPath);
    }

    public void backButtonClicked(View view) {
        returnToMain();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Shows a toast on an empty selection; otherwise showDeleteConfirmDialog asks the user to
     * confirm.
     */
    public void checkAndDeleteSelectedSongs(View view) {
        try {
            if (selectedSongs.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();

                return;
            }

            showDeleteConfirmDialog();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the overflow menu, minus four entries that do not apply here; the chooser is anchored
     * to the same view.
     */
    public void menuButtonClicked(final View view) {
        try {
            PopupMenu pop = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select, pop.getMenu());
            pop.getMenu().removeItem(R.id.select_all);
            pop.getMenu().removeItem(R.id.add_selected_to_favorites);
            pop.getMenu().removeItem(R.id.remove_selected_from_favorites);
            pop.getMenu().removeItem(R.id.remove_selected_from_playlist);

            pop.show();

            pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            openPlaylistChooserSelectedSongs(view);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedSongs(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedSongs(null);
                        }
                    } catch (Exception e) {
                    }

                    // Returning false leaves the click unconsumed; each branch has already acted.
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            playbackService.playNextTrack();
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Goes through returnToMain rather than the default back step, so ActivityMain gets the scroll
     * extras.
     */
    @Override
    public void onBackPressed() {
        returnToMain();
    }

    /**
     * The list view is inflated on its own and hosted as the single page of the pager. The refresh
     * timer starts here, before onResume binds the service, so early ticks throw on a null service
     * and are ignored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);

        headerText = (TextView) findViewById(R.id.header_txt);
        layoutInflater = LayoutInflater.from(this);

        songListView = (ListView) layoutInflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1,
                new String[]{getString(R.string.songs)},
                new View[]{songListView});
        viewPager.setAdapter(pagerAdapter);

        try {
            preferences = getApplicationContext().getSharedPreferences("my_settings", 0);

            themeIndex = preferences.getInt("theme", 0);
        } catch (Exception e) {
        }

        try {
            selectedSongs = new ArrayList<>();
        } catch (Exception e) {
        }

        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        // The Timer runs its task on its own thread, so each tick is posted to this main-thread
        // Handler before any view is touched.
        refreshTimer = new Timer();
        handler = new Handler();

        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (playing != playbackService.isPlaying()) {
                                playing = playbackService.isPlaying();

                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) {
                        }

                        try {
                            // When the service's current song changes, the bottom bar is refilled
                            // and the list is redrawn, so rows are compared against the new
                            // currentSongPath.
                            if (!currentSongPath.equals(playbackService.getCurrentUri())) {
                                currentSongPath = playbackService.getCurrentUri();

                                songNameView.setText(playbackService.getCurrentTitle());
                                artistNameView.setText(playbackService.getCurrentArtist());
                                albumArtView.setImageBitmap(playbackService.loadAlbumArt());

                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };

        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    /**
     * Listeners are removed only when bound. unbindService throws if no binding exists, and the
     * catch absorbs that, so the timer is still cancelled.
     */
    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                playbackService.removePlaybackListener((PlaybackListener) this);
                playbackService.removeRefreshListener((PlaybackListener2) this);
            }
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception e) {
        }

        try {
            refreshTimer.cancel();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    /**
     * getIntent otherwise keeps returning the first intent; storing the new one lets
     * handleIncomingExtras in the following onResume read its extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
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
     * Starts the service in the foreground and binds to it when not yet bound. Extras are applied
     * here only when already bound; on a first bind onServiceConnected applies them after the list
     * exists.
     */
    @Override
    public void onResume() {
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);

                startForegroundService(serviceIntent);

                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }

        // Re-reads the theme each time, so a change made on another screen shows on return.
        restoreThemePreference();

        if (serviceBound) {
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

    /**
     * Playlists are added in group 1 with id i and order i+1, so a tapped item's id equals its
     * playlist's index. Any item whose id is R.id.make_playlist opens the create dialog instead.
     */
    public void openPlaylistChooserSelectedSongs(View view) {
        try {
            if (selectedSongs.size() > 0) {
                PopupMenu pop = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, pop.getMenu());

                try {
                    for (int i = 0; i < playbackService.getPlaylists().size(); i++) {
                        pop.getMenu().add(1, i, i + 1, ((Playlist) playbackService.getPlaylists().get(i)).getName());
                    }
                } catch (Exception e) {
                }

                pop.show();

                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The tapped control sits inside a row; its parent carries the SongViewHolder tag songClicked
     * reads.
     */
    public void openSongMenu(View view) {
        songClicked((View) view.getParent());
    }

    public void playPauseButtonClicked(View view) {
        try {
            if (playing) {
                playbackService.pausePlayback();
            } else {
                playbackService.startPlayback();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays the first selected path and replaces the queue with the whole selection. Example:
     * selection [A, C] plays A with queue A, C.
     */
    public void playSelectedSongs(View view) {
        try {
            if (selectedSongs.size() > 0) {
                String[] songPaths = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    songPaths[i] = selectedSongs.get(i);
                }

                // The service is set up in this order: start the song, replace the queue, then set
                // the queue's title, type and flags.
                playbackService.playSong(songPaths[0]);
                playbackService.replaceQueue(songPaths);
                playbackService.setQueueTitle("");
                playbackService.setQueueType(getString(R.string.songs));
                playbackService.setQueueModified(false);
                playbackService.setQueueSelected(true);

                returnToMain();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inserts the selection right after the current song instead of at the end of the queue.
     */
    public void playSelectedSongsNext(View view) {
        try {
            if (selectedSongs.size() > 0) {
                String[] songPaths = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    songPaths[i] = selectedSongs.get(i);
                }

                playbackService.addToQueueNext(songPaths);

                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            playbackService.playPreviousSafely();
        } catch (Exception e) {
        }
    }

    public void queueClicked(View view) {
        try {
            Intent it = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(it);
        } catch (Exception e) {
        }
    }

    /**
     * returnToMain only asks the activity to finish, so the rest of this method still runs and the
     * chooser opens.
     */
    public void shareSelectedSongs(View view) {
        try {
            if (selectedSongs.size() > 0) {
                returnToMain();

                ArrayList<Uri> songUris = new ArrayList<>();
                for (int i = 0; i < selectedSongs.size(); i++) {
                    Uri songUri = Uri.parse(selectedSongs.get(i));
                    songUris.add(songUri);
                }

                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                // ACTION_SEND_MULTIPLE takes its list of streams in EXTRA_STREAM, here one Uri
                // parsed from each selected path.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, songUris);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts a random selected song, queues the whole selection and sets repeat mode 3.
     * nextInt(size) gives 0..size-1, so with 4 selected any of indexes 0 to 3 may start.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedSongs.size() > 0) {
                String[] songPaths = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    songPaths[i] = selectedSongs.get(i);
                }

                Random random = new Random();
                String songPath = selectedSongs.get(random.nextInt(selectedSongs.size()));

                playbackService.playSong(songPath);
                playbackService.replaceQueue(songPaths);
                playbackService.setQueueTitle("");
                playbackService.setQueueType(getString(R.string.songs));
                playbackService.setQueueModified(false);
                playbackService.setQueueSelected(true);
                playbackService.setRepeatMode(3);

                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Toggles the tapped row's path and recolours its selector strip. Example: select A, then tap
     * A again: the count falls to 0 and the screen returns to ActivityMain.
     */
    public void songClicked(View view) {
        try {
            if (isSelected(((SongViewHolder) view.getTag()).path)) {
                selectedSongs.remove(((SongViewHolder) view.getTag()).path);

                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectedSongs.add(((SongViewHolder) view.getTag()).path);

                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor);
            }

            // Re-sorting after each tap keeps the selection in list order, not tap order.
            retainSelectedInList();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));

            if (selectedSongs.size() == 0) {
                returnToMain();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Needs preferences from onCreate; if it is null the call throws and the theme stays
     * unchanged.
     */
    public void restoreThemePreference() {
        try {
            themeIndex = preferences.getInt("theme", 0);

            applyWindowTheme(this);
        } catch (Exception e) {
        }
    }

    /**
     * The name is trimmed, so "  Road  " makes "Road" and a blank name only shows a toast. The
     * dialog closes either way.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText input = (EditText) layout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String playlistName = input.getText().toString().trim();

                    if (!playlistName.isEmpty()) {
                        playbackService.createPlaylistWithSongs(selectedSongs, playlistName);

                        returnToMain();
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
     * The confirm dialog is closed before deleting starts, so the waiting dialog from
     * deleteSelectedFiles replaces it.
     */
    public void showDeleteConfirmDialog() {
        try {
            if (selectedSongs.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        deleteSelectedFiles(selectedSongs);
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
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Passes the first visible row and its pixel offset so ActivityMain can restore the scroll.
     * With an empty list getChildAt(0) is null, the catch skips starting ActivityMain, and finish
     * still runs.
     */
    public void returnToMain() {
        try {
            final int listViewPosition, listViewTopPos;
            listViewPosition = songListView.getFirstVisiblePosition();
            listViewTopPos = songListView.getChildAt(0).getTop();

            Intent it = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                it.putExtra("tmp1", listViewPosition);
                it.putExtra("tmp2", listViewTopPos);
                // Tags the return so ActivityMain can tell it came from this screen.
                it.putExtra("intent_extra", "multiselect");
                it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(it);
        } catch (Exception e) {
        }

        finish();
    }

    /**
     * Keeps only paths still present in songItems, in songItems order. Example: selection [C, A,
     * X] with list [A, B, C] becomes [A, C]. If the list is null the catch leaves the selection as
     * it was.
     */
    public void retainSelectedInList() {
        try {
            ArrayList<String> tmp = new ArrayList<>();

            for (int i = 0; i < songItems.size(); i++) {
                if (isSelected(songItems.get(i).getPath())) {
                    tmp.add(songItems.get(i).getPath());
                }
            }

            selectedSongs.clear();
            selectedSongs.addAll(tmp);
        } catch (Exception e) {
        }
    }

    /**
     * Sorts by title first and then, when the service's sort setting is date, album or artist,
     * sorts again by that key. List.sort is stable, so equal albums or artists stay in title
     * order. Date sorts newest first; any other setting keeps title order.
     */
    public void reloadSongs() {
        try {
            listState = songListView.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            // A fresh list is made before filling, so if the service call throws, the adapter gets
            // an empty list rather than stale rows.
            songItems = new ArrayList<>();
            songItems.addAll(playbackService.getVisibleSongs());
            songItems.sort(new Comparator<Song>() {
                @Override
                public int compare(Song k1, Song k2) {
                    return k1.getTitle().toUpperCase().compareTo(k2.getTitle().toUpperCase());
                }
            });

            String sortBy = playbackService.getSortSongs();

            if (sortBy.equalsIgnoreCase("date")) {
                songItems.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song k1, Song k2) {
                        return Long.compare(k2.getDate(), k1.getDate());
                    }
                });
            } else if (sortBy.equalsIgnoreCase("album")) {
                songItems.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song k1, Song k2) {
                        return k1.getAlbum().toUpperCase().compareTo(k2.getAlbum().toUpperCase());
                    }
                });
            } else if (sortBy.equalsIgnoreCase("artist")) {
                songItems.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song k1, Song k2) {
                        return k1.getArtist().toUpperCase().compareTo(k2.getArtist().toUpperCase());
                    }
                });
            }
        } catch (Exception e) {
        }

        try {
            songAdapter = new SongListAdapter4(this, songItems);
            songListView.setAdapter(songAdapter);
        } catch (Exception e) {
        }

        try {
            songListView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the scroll extras and an optional path in "tmp3" to preselect, then removes all three
     * so a later onResume does not apply them again. Example: tmp1 12 and tmp2 -30 put row 12 with
     * its top 30 px above the list's edge.
     */
    public void handleIncomingExtras() {
        try {
            int listViewPosition = getIntent().getIntExtra("tmp1", -1);
            int listViewTopPos = getIntent().getIntExtra("tmp2", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            String songPath = getIntent().getStringExtra("tmp3");

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            // -1 marks a missing position, so the position is only restored when both are present.
            if (listViewPosition != -1 && hasTop) {
                songListView.setSelectionFromTop(listViewPosition, listViewTopPos);
            }

            // A path already selected is not added twice.
            if (songPath != null && !isSelected(songPath)) {
                selectedSongs.add(songPath);

                songAdapter.notifyDataSetChanged();

                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the selected songs off the UI thread, then reports the counts via
     * DeleteFinishedTask.
     */
    static class DeleteSongsTask extends PerformFileDeleteAsyncTask {

        /**
         * Used by the completion step to reach the service and leave the screen.
         */
        ActivityMultiSelect activity;
        /**
         * The waiting dialog, closed by the completion step.
         */
        AlertDialog dialog;
        /**
         * The selection list itself, so the completion step sees the paths as they stand when it
         * runs.
         */
        ArrayList<String> selectedPaths;

        /**
         * destinationUris is accepted here but not passed on to the base task.
         */
        DeleteSongsTask(ActivityMultiSelect activity, Context context, ArrayList<Uri> uris,
                        ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                        AlertDialog dialog, ArrayList<String> selectedPaths) {
            super(context, uris, activity, destinationFolder, handler);
            this.activity = activity;
            this.dialog = dialog;
            this.selectedPaths = selectedPaths;
        }

        @Override
        public FileOperationTask getCompleteTask(int deletedCount, int failedCount) {
            return new DeleteFinishedTask(this, deletedCount, failedCount);
        }

        /**
         * Closes the waiting dialog, reports the result, removes deleted songs from the library
         * and returns to the main screen.
         */
        class DeleteFinishedTask extends FileOperationTask {

            final DeleteSongsTask owner;

            DeleteFinishedTask(DeleteSongsTask owner, int deletedCount, int failedCount) {
                super(deletedCount, failedCount);
                this.owner = owner;
            }

            @Override
            public void run() {
                // Closed first, so the dialog is gone before the toast appears.
                owner.dialog.cancel();

                // failedCount is counted by the base task. Any nonzero count shows the permission-denied
                // message with that number; zero shows the success message.
                String message = "";

                if (failedCount != 0) {
                    message = String.format(Locale.getDefault(),
                            owner.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),
                            failedCount);
                } else {
                    message = owner.activity.getString(R.string.deleted_successfully);
                }

                Toast.makeText(owner.activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                // Every selected path is passed on; only those whose files are gone leave the library.
                owner.activity.playbackService.removeDeletedSongs(owner.selectedPaths);

                // Leaves the screen once deletion is done, passing the scroll position back like
                // the other actions.
                owner.activity.returnToMain();
            }
        }
    }
}
