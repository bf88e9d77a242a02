/*
 * Lets the user pick several songs from the playback queue and remove them, while a bottom bar
 * shows and controls the current playback. On resume it starts and binds to MainService. When the
 * connection arrives it registers as a listener, builds the song list from the service's queue
 * paths, and applies any scroll position or preselected path carried by the launching intent. A
 * timer posts to the UI thread every 200 ms to keep the play/pause icon and current-song details
 * in step with the service. The shared state is selectedPaths, which row taps toggle and
 * syncSelection keeps in queue order. Leaving always goes back to ActivityPlayingQueue with the
 * list's scroll position in extras, then finishes this screen.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Implements both listener interfaces so the service can close this screen and tell it when the
 * library changes; both are registered on connect and removed in onDestroy.
 */
public class ActivityMultiSelectPlayingQueue extends BaseActivity implements PlaybackListener2, PlaybackListener {

    @Override
    public void onServiceClosing(boolean force) {
        finish();
    }

    @Override
    public void onLibraryChanged(boolean shuffleChanged) {
        // The shuffleChanged flag is ignored; any library change rebuilds the whole list.
        reloadQueue();
    }

    @Override
    protected void onNewIntent(Intent i) {
        try {
            // Replacing the stored intent lets restoreFromIntent, called from onResume, read the
            // extras of the newest launch instead of the first one.
            setIntent(i);
        } catch (Exception ignored) {

        }

        super.onNewIntent(i);
    }

    @Override
    public void onBackPressed() {
        // Back does not simply finish; it hands the scroll position back to the queue screen.
        returnToQueue();
    }

    public void backButtonClicked(View view) {
        returnToQueue();

    }

    public void bottomClicked(View view) {
        openPlayer();

    }

    public void menuButtonClicked(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select_playing_queue, popup.getMenu());
            popup.show();
            // Only remove_from_queue is handled; returning false leaves other items unhandled.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.remove_from_queue) {
                            // A null view is passed because removeSelectedSongsFromQueue never
                            // reads its argument.
                            removeSelectedSongsFromQueue(null);

                        }

                    } catch (Exception ignored) {

                    }

                    return false;
                }
            });
        } catch (Exception ignored) {

        }

    }

    public void prevButtonClicked(View view) {
        try {
            // Until the service has connected, playerService is null; the resulting exception is
            // swallowed, so the tap does nothing.
            playerService.playPreviousSafely();
        } catch (Exception ignored) {

        }

    }

    public void nextButtonClicked(View view) {
        try {
            playerService.playNextTrack();
        } catch (Exception ignored) {

        }

    }

    public void playPauseButtonClicked(View view) {
        try {
            // isPlaying is the copy cached by the refresh timer, so it can lag the service by up
            // to one 200 ms tick.
            if (isPlaying) {
                playerService.pausePlayback();

            } else {
                playerService.startPlayback();
            }

        } catch (Exception ignored) {

        }

    }
	
    public void queueClicked(View view) {
        try {
            // Unlike returnToQueue, this passes no scroll extras and leaves this screen open.
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception ignored) {

			}

            startActivity(intent);

        } catch (Exception ignored) {

        }

    }

    public void removeSelectedSongsFromQueue(View view) {
        try {
            if (selectedPaths.size() > 0) {
                // If the current song is among the selection, nothing is removed at all, not even
                // the other songs. For example, with [a, b] selected and b playing, only the toast
                // appears.
                if (selectedPaths.contains(playerService.getCurrentUri())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.currently_playing_song_can_not_be_removed_from_queue), Toast.LENGTH_SHORT).show();

                } else {
                    playerService.removePathsFromQueues(selectedPaths);
                    Toast.makeText(getApplicationContext(), getString(R.string.removed_from_queue), Toast.LENGTH_SHORT).show();
                    // returnToQueue also finishes this activity, so the selection is discarded
                    // after removal.
                    returnToQueue();
                }

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ignored) {

        }

    }

    public void songClicked(View view) {
        try {
            // The row's tag holds a SongViewHolder whose path identifies the tapped song.
            if (isSelected(((SongViewHolder) view.getTag()).path)) {
                selectedPaths.remove(((SongViewHolder) view.getTag()).path);
                LinearLayout selector = (LinearLayout) view.findViewById(R.id.selector);
                // Only the tapped row's background is changed here, without notifying the adapter.
                selector.setBackgroundResource(R.color.multiUnselectedColor);

            } else {
                selectedPaths.add(((SongViewHolder) view.getTag()).path);
                LinearLayout selector = (LinearLayout) view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor);
            }

            // This rebuilds the selection in queue order and drops paths no longer in the queue. A
            // path that appears twice in the queue is kept once.
            syncSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
            // Deselecting the last song leaves multi-select mode.
            if (selectedPaths.size() == 0) {
                returnToQueue();
            }

        } catch (Exception ignored) {

        }

    }

    public boolean isSelected(String path) {
        return selectedPaths.contains(path);
    }

    boolean isServiceBound = false;
    boolean isPlaying = false;
    /**
     * Starts empty so that the first refresh tick always differs from the service's URI and fills
     * in the bottom bar.
     */
    String currentSongPath = "";
    public boolean isCurrentSong(String path) {
        // Throws if path is null; it is compared against the value cached by the refresh timer.
        return path.equals(currentSongPath);
    }

    public void applyWindowTheme(Activity window) {
        try {
            Window w = window.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(window.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(window.getResources().getColor(R.color.bottomNavColorMax));
            // Indexes 0 and 1 pick a bundled background, -1 picks the saved custom wallpaper, and
            // any other value falls back to the first background. For example, a stored theme of 5
            // shows backgroundResIds[0].
            if (themeIndex >= 0 && themeIndex < backgroundResIds.length) {
                w.setBackgroundDrawableResource(backgroundResIds[themeIndex]);

            } else if (themeIndex == -1) {
                // set custom wallpaper
                File wfile = new File(getFilesDir().getPath() + "/app/" + "custom_wallpaper_org.png");
                // If the wallpaper file is missing, the window background is left as it was.
                if (wfile.exists()) {
                    Bitmap originalBitmap = BitmapFactory.decodeFile(wfile.getAbsolutePath());
                    BitmapDrawable drawable = new BitmapDrawable(originalBitmap);
                    w.setBackgroundDrawable(drawable);
                }

            } else {
                w.setBackgroundDrawableResource(backgroundResIds[0]);
            }

        } catch (Exception ignored) {

        }

    }

    SharedPreferences settings;
    /**
     * The position in this array is the stored "theme" index.
     */
    int[] backgroundResIds = {R.drawable.z_bk_1,
            R.drawable.z_bk_2
    };
    Intent serviceIntent;
    Timer refreshTimer;
    TimerTask refreshTask;
    Handler uiHandler;
    MainService playerService;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                MainService.ServiceBinder b = (MainService.ServiceBinder) service;
                playerService = b.getService();
                isServiceBound = true;
                playerService.addPlaybackListener((PlaybackListener) ActivityMultiSelectPlayingQueue.this);
                playerService.addRefreshListener((PlaybackListener2) ActivityMultiSelectPlayingQueue.this);

            } catch (Exception ignored) {

            }

            // These calls sit outside the try, so they run even if listener registration failed.
            // The queue adapter must exist before restoreFromIntent, which calls
            // notifyDataSetChanged on it.
            reloadQueue();
            restoreFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps its last reference.
            isServiceBound = false;
        }
    };
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    ImageView playPauseImage;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    /**
     * Raw queue paths from the service; queueSongs holds only those that resolve to a Song, so it
     * can be shorter.
     */
    String[] queuePaths;
    ArrayList<Song> queueSongs;
    ListView listView;
    LayoutInflater layoutInflater;
    /**
     * Song paths currently selected, held without duplicates by the isSelected checks and
     * syncSelection.
     */
    ArrayList<String> selectedPaths;
    int themeIndex = 0;
    TextView headerText;

    QueueAdapter queueAdapter;
    /**
     * Scroll state saved before the adapter is replaced in reloadQueue.
     */
    Parcelable listState;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_playing_queue);
        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);
        layoutInflater = LayoutInflater.from(this);
        // The list is inflated without a parent and becomes the pager's single page.
        listView = (ListView) layoutInflater.inflate(R.layout.listview, null);
        // viewpager init
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        try {
            // Mode 0 is Context.MODE_PRIVATE.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = settings.getInt("theme", 0);

        } catch (Exception ignored) {

        }

        try {
            selectedPaths = new ArrayList<String>();
        } catch (Exception ignored) {

        }

        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseImage = (ImageView) findViewById(R.id.play_pause);
        refreshTimer = new Timer();
        uiHandler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // Timer runs on a background thread, so the view updates are posted to the main
                // thread through uiHandler.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // update the playPauseImage
                        try {
                            // The icon is only set when the state changes, not on every tick.
                            if (isPlaying != playerService.isPlaying()) {
                                isPlaying = playerService.isPlaying();
                                if (isPlaying) {
                                    playPauseImage.setImageResource(R.drawable.pause_1);

                                } else {
                                    playPauseImage.setImageResource(R.drawable.play_1);
                                }

                            }

                        } catch (Exception ignored) {

                        }

                        try {
                            if (!currentSongPath.equals(playerService.getCurrentUri())) {
                                currentSongPath = playerService.getCurrentUri();
                                songNameView.setText(playerService.getCurrentTitle());
                                artistNameView.setText(playerService.getCurrentArtist());
                                albumArtView.setImageBitmap(playerService.loadAlbumArt());
                                // Refreshing the adapter lets rows re-check isCurrentSong against
                                // the new path.
                                queueAdapter.notifyDataSetChanged();
                            }

                        } catch (Exception ignored) {

                        }

                    }

                });
            }

        };
        // The first run happens after 100 ms, then every 200 ms until the timer is cancelled in
        // onDestroy.
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // Listeners are only removed when bound. unbindService still runs otherwise, and any
            // exception it throws is swallowed.
            if (isServiceBound) {
                playerService.removePlaybackListener((PlaybackListener) this);
                playerService.removeRefreshListener((PlaybackListener2) this);
            }
            unbindService(serviceConnection);
            isServiceBound = false;

        } catch (Exception ignored) {

        }

        try {
            // Cancelling stops further posts to views of a destroyed activity.
            refreshTimer.cancel();

        } catch (Exception ignored) {

        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            if (!isServiceBound) {
                serviceIntent = new Intent(this, MainService.class);
                // The service is started, not only bound, so it keeps running after this screen
                // unbinds.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {

        }

        reloadTheme();
        // On the first resume the binding is still pending, so onServiceConnected restores from
        // the intent. Later resumes apply the extras of any new intent here.
        if (isServiceBound) {
            restoreFromIntent();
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

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void reloadTheme() {
        try {
            themeIndex = settings.getInt("theme", 0);
            applyWindowTheme(this);

        } catch (Exception ignored) {

        }

    }

    public void returnToQueue() {
        try {
            // save scroll position
            int index = listView.getFirstVisiblePosition();
            // With no visible rows getChildAt(0) is null, so the queue screen is not launched;
            // finish below still runs.
            int top = listView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
			try {
				intent.putExtra("tmp1", index);
				intent.putExtra("tmp2", top);
				// Tells the queue screen which screen it is returning from, alongside the scroll
				// index and pixel offset.
				intent.putExtra("intent_extra", "multiselect_playing_queue");
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception ignored) {

			}

            startActivity(intent);

        } catch (Exception ignored) {

        }

        // Outside the try, so this screen closes even when starting the queue screen failed.
        finish();
    }

    public void syncSelection() {
        try {
            ArrayList<String> tmp = new ArrayList<String>();
            // Example: with queue [a, b, c] and selection [c, x, a], the result is [a, c]. If
            // queueSongs has not been loaded, the exception leaves the selection unchanged.
            for (int i = 0; i < queueSongs.size(); i++) {
                if (isSelected(queueSongs.get(i).getPath()) && !tmp.contains(queueSongs.get(i).getPath())) {
                    tmp.add(queueSongs.get(i).getPath());
                }

            }

            selectedPaths.clear();
            selectedPaths.addAll(tmp);

        } catch (Exception ignored) {

        }

    }

    public void reloadQueue() {
        try {
            // Saved first because setAdapter below resets the list to the top.
            listState = listView.onSaveInstanceState(); // listview scroll position

        } catch (Exception ignored) {

        }

        try {
            queuePaths = playerService.getQueuePaths();
            queueSongs = new ArrayList<Song>();
            for (int i = 0; i < queuePaths.length; i++) {
                // Paths with no matching Song are skipped, so list positions need not match queue
                // positions.
                if (playerService.findSongByPath(queuePaths[i]) != null) {
                    queueSongs.add(playerService.findSongByPath(queuePaths[i]));
                }

            }

        } catch (Exception ignored) {

        }

        try {
            // A new adapter is built on every reload rather than updating the old one.
            queueAdapter = new QueueAdapter(this, queueSongs);
            listView.setAdapter(queueAdapter);

        } catch (Exception ignored) {

        }

        try {
            listView.onRestoreInstanceState(listState); // listview scroll position

        } catch (Exception ignored) {

        }

    }

    public void restoreFromIntent() {
        // restore queue list scroll position if any exists
        try {
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            String tmp3 = getIntent().getStringExtra("tmp3");
            // Extras are removed once read so a later onResume with the same intent does not
            // reapply them.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            // A position of -1 means "not supplied". The position must differ from it and the
            // offset must be present before the saved position is applied.
            if (tmp1 != -1 && hasTop) {
                listView.setSelectionFromTop(tmp1, tmp2);
            }
            // A path in tmp3 is added to the selection unless it is already selected, and the
            // header count is refreshed.
            if (tmp3 != null && !isSelected(tmp3)) {
                selectedPaths.add(tmp3);
                queueAdapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
            }

        } catch (Exception ignored) {

        }

    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
				// Brings an existing player screen forward. This screen is not finished, so it
				// stays in the back stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			} catch (Exception ignored) {

			}

			startActivity(intent);

        } catch (Exception ignored) {

        }

    }

}
