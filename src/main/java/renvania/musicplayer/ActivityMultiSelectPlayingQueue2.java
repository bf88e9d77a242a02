/*
 * Shows the player's current queue as a one-page list in which the user taps songs to build a
 * selection of paths, then removes those paths from the queue through the bound MainService.
 * Binding starts in onResume, and the service connection then registers both listeners, builds the
 * list with refreshQueue and applies the scroll position and preselected path carried by the
 * launching intent. A Timer polls the service every 200 ms and posts to the main thread to keep
 * the play/pause icon, title, artist and album art current. selectedSongs is shared by the click
 * handlers, rebuildSelection and isSelected. Leaving goes through returnToPlayingQueue, which
 * hands the scroll position to ActivityPlayingQueue2 and finishes.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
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
 * Implements both listener interfaces so the service can call onServiceClosing and
 * onLibraryChanged; registration happens in onServiceConnected and is undone in onDestroy.
 */
public class ActivityMultiSelectPlayingQueue2 extends BaseActivity implements PlaybackListener2, PlaybackListener {

    /**
     * Colours the system bars, then picks the background: an index inside backgroundResIds uses
     * that drawable, -1 uses the saved custom wallpaper file, and any other value falls back to
     * the first drawable. For example, themeIndex 1 gives z_bk_2 and themeIndex 5 gives z_bk_1.
     * Every exception is swallowed.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            // Integer.MIN_VALUE is the FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS bit, which the bar
            // colours set below need in order to show.
            window.addFlags(Integer.MIN_VALUE);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            int i;
            if (this.themeIndex >= 0 && this.themeIndex < this.backgroundResIds.length) {
                i = this.backgroundResIds[this.themeIndex];
            } else {
                // -1 selects the user's custom wallpaper
                if (themeIndex == -1) {
                    File ff = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                    if (ff.exists()) {
                        Bitmap ourBitmap = BitmapFactory.decodeFile(ff.getAbsolutePath());
                        window.setBackgroundDrawable(new BitmapDrawable(ourBitmap));
                    }
                    // Returns early so the resource call below does not replace the bitmap; if the
                    // file is absent, the background stays as it was.
                    return;
                }
                i = this.backgroundResIds[0];
            }
            window.setBackgroundDrawableResource(i);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onServiceClosing(boolean finishRequested) {
        finish();
    }

    public boolean isSelected(String path) {
        return selectedSongs.contains(path);
    }

    @Override
    public void onLibraryChanged(boolean queueRegenerated) {
        refreshQueue();
    }

    /**
     * uri must not be null. currentSongId starts as "" and is set by the poll timer, so this is
     * false until the first successful poll.
     */
    public boolean isCurrentSong(String uri) {
        return uri.equals(this.currentSongId);
    }

    public void backButtonClicked(View v) {
        returnToPlayingQueue();
    }

    public void bottomClicked(View v) {
        openPlayer();
    }

    /**
     * Only remove_from_queue does anything, and the listener always returns false. Setting the
     * listener after show() still works, because item clicks come later.
     */
    public void menuButtonClicked(View v) {
        try {
            PopupMenu popup = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select_playing_queue, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.remove_from_queue) {
                            ActivityMultiSelectPlayingQueue2.this.removeSelectedSongsFromQueue(null);
                            return false;
                        }
                        return false;
                    } catch (Exception e) {
                        return false;
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View v) {
        try {
            this.playerService.playNextTrack();
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        returnToPlayingQueue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_playing_queue_2);
        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
        this.headerText = (TextView) findViewById(R.id.header_txt);
        this.inflater = LayoutInflater.from(this);
        // The list is inflated with no parent and given to the pager adapter as its only page.
        this.queueList = (ListView) this.inflater.inflate(R.layout.listview, null);
        this.viewPager = (ViewPager) findViewById(R.id.viewpager);
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{this.queueList});
        this.pagerAdapter = viewPagerAdapter;
        this.viewPager.setAdapter(viewPagerAdapter);
        try {
            // Mode 0 is MODE_PRIVATE. The same "theme" key is read again on each resume by
            // loadThemeSettings.
            this.settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            this.themeIndex = this.settings.getInt("theme", 0);
        } catch (Exception e) {
        }
        try {
            this.selectedSongs = new ArrayList<>();
        } catch (Exception e2) {
        }
        this.albumArtView = (ImageView) findViewById(R.id.album_art);
        this.songNameView = (TextView) findViewById(R.id.song_name);
        this.artistNameView = (TextView) findViewById(R.id.artist_name);
        this.playPauseButton = (ImageView) findViewById(R.id.play_pause);
        this.updateTimer = new Timer();
        this.uiHandler = new Handler();
        // Polls the service to keep the play state and current song in sync
        this.updateTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so the view updates are posted to
                // the Handler created on the main thread.
                ActivityMultiSelectPlayingQueue2.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Until the service connects, playerService is null and the exception
                            // is swallowed, so each poll does nothing. The icon is changed only
                            // when the state flips.
                            if (ActivityMultiSelectPlayingQueue2.this.isPlaying != ActivityMultiSelectPlayingQueue2.this.playerService.isPlaying()) {
                                ActivityMultiSelectPlayingQueue2.this.isPlaying = ActivityMultiSelectPlayingQueue2.this.playerService.isPlaying();
                                if (ActivityMultiSelectPlayingQueue2.this.isPlaying) {
                                    ActivityMultiSelectPlayingQueue2.this.playPauseButton.setImageResource(R.drawable.pause_1);
                                } else {
                                    ActivityMultiSelectPlayingQueue2.this.playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            // Because currentSongId starts as "", the first poll after connection
                            // fills the views. notifyDataSetChanged lets the rows redraw any state
                            // tied to the current song.
                            if (!ActivityMultiSelectPlayingQueue2.this.currentSongId.equals(ActivityMultiSelectPlayingQueue2.this.playerService.getCurrentUri())) {
                                ActivityMultiSelectPlayingQueue2.this.currentSongId = ActivityMultiSelectPlayingQueue2.this.playerService.getCurrentUri();
                                ActivityMultiSelectPlayingQueue2.this.songNameView.setText(ActivityMultiSelectPlayingQueue2.this.playerService.getCurrentTitle());
                                ActivityMultiSelectPlayingQueue2.this.artistNameView.setText(ActivityMultiSelectPlayingQueue2.this.playerService.getCurrentArtist());
                                ActivityMultiSelectPlayingQueue2.this.albumArtView.setImageBitmap(ActivityMultiSelectPlayingQueue2.this.playerService.loadAlbumArt());
                                ActivityMultiSelectPlayingQueue2.this.queueAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e3) {
                        }
                    }
                });
            }
        };
        // The first run is after 100 ms, then every 200 ms.
        this.updateTimer.schedule(this.updateTask, 100L, 200L);
    }

    @Override
    public void onDestroy() {
        try {
            // Listeners are removed only when bound. unbindService is tried either way, and any
            // exception it throws is swallowed.
            if (this.isBound) {
                this.playerService.removePlaybackListener((PlaybackListener) this);
                this.playerService.removeRefreshListener((PlaybackListener2) this);
            }
            unbindService(this.serviceConnection);
            this.isBound = false;
        } catch (Exception ex) {
        }
        try {
            // cancel stops future runs; a Runnable already posted to uiHandler may still run.
            this.updateTimer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replaces the stored intent, so restoreSelectionFromIntent in the following onResume
            // reads the new extras when the activity is brought back to the front.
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
            // The service is started as a foreground service before binding, so it keeps running
            // after this activity unbinds.
            if (!this.isBound) {
                this.serviceIntent = new Intent(this, MainService.class);
                startForegroundService(this.serviceIntent);
                bindService(this.serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }
        loadThemeSettings();
        // On a later resume the service is already bound, so the extras are applied here. On the
        // first resume this is done by onServiceConnected instead, once the adapter exists.
        if (this.isBound) {
            restoreSelectionFromIntent();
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

    public void playPauseButtonClicked(View v) {
        try {
            // Chooses the action from the polled isPlaying, which can trail the service by up to
            // one 200 ms poll.
            if (this.isPlaying) {
                this.playerService.pausePlayback();
            } else {
                this.playerService.startPlayback();
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View v) {
        try {
            this.playerService.playPreviousSafely();
        } catch (Exception e) {
        }
    }

    public void queueClicked(View v) {
        try {
            Intent main = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                // 131072 is FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing instance is brought
                // forward instead of a new one being stacked.
                main.addFlags(131072);
            } catch (Exception e) {
            }
            startActivity(main);
        } catch (Exception e2) {
        }
    }

    public void removeSelectedSongsFromQueue(View v) {
        try {
            if (this.selectedSongs.size() > 0) {
                // If the playing song is among the selection, the whole removal is refused and no
                // path is removed.
                if (this.selectedSongs.contains(this.playerService.getCurrentUri())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.currently_playing_song_can_not_be_removed_from_queue), Toast.LENGTH_SHORT).show();
                } else {
                    // Passes the live selection list itself. On success the activity leaves for
                    // the queue screen.
                    this.playerService.removePathsFromQueues(this.selectedSongs);
                    Toast.makeText(getApplicationContext(), getString(R.string.removed_from_queue), Toast.LENGTH_SHORT).show();
                    returnToPlayingQueue();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void songClicked(View v) {
        try {
            // Each row's tag is a SongViewHolder whose path identifies the song. A tap toggles
            // that path in and out of the selection and recolours the row's selector.
            if (isSelected(((SongViewHolder) v.getTag()).path)) {
                this.selectedSongs.remove(((SongViewHolder) v.getTag()).path);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                this.selectedSongs.add(((SongViewHolder) v.getTag()).path);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor);
            }
            // The selection is pruned and reordered before the count in the header is shown.
            rebuildSelection();
            this.headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), this.selectedSongs.size()));
            // Deselecting the last song leaves multi-select mode.
            if (this.selectedSongs.size() == 0) {
                returnToPlayingQueue();
            }
        } catch (Exception e) {
        }
    }

    public void loadThemeSettings() {
        try {
            this.themeIndex = this.settings.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception e) {
        }
    }

    public void returnToPlayingQueue() {
        try {
            // If the list has no rows, getChildAt(0) is null, the exception skips starting the
            // queue screen, and the activity only finishes.
            int tmp1 = this.queueList.getFirstVisiblePosition();
            int tmp2 = this.queueList.getChildAt(0).getTop();
            Intent mainIntent = new Intent(getApplicationContext(), ActivityPlayingQueue2.class);
            try {
                mainIntent.putExtra("tmp1", tmp1);
                mainIntent.putExtra("tmp2", tmp2);
                // Marks where the navigation came from for the receiving screen; tmp1 is the first
                // visible row and tmp2 is its pixel offset.
                mainIntent.putExtra("intent_extra", "multiselect_playing_queue_2");
                mainIntent.addFlags(131072);
            } catch (Exception e) {
            }
            startActivity(mainIntent);
        } catch (Exception e2) {
        }
        // Runs whether or not the start succeeded.
        finish();
    }

    // Drops selected paths that are no longer in the queue
    public void rebuildSelection() {
        // Example: queue A,B,A,C with selection [C,A,X] becomes [A,C], since X is gone and A is
        // kept once.
        try {
            ArrayList<String> tmp1 = new ArrayList<>();
            // Iterates in queue order, so the rebuilt selection follows queue order rather than
            // click order. A path that appears twice in the queue is kept once.
            for (int i = 0; i < this.queueItems.size(); i++) {
                if (isSelected(this.queueItems.get(i).getPath()) && !tmp1.contains(this.queueItems.get(i).getPath())) {
                    tmp1.add(this.queueItems.get(i).getPath());
                }
            }
            this.selectedSongs.clear();
            this.selectedSongs.addAll(tmp1);
        } catch (Exception ex) {
        }
    }

    public void refreshQueue() {
        try {
            // Scroll state is saved before the adapter is replaced and restored after it, so a
            // rebuild does not jump the list to the top.
            this.listState = this.queueList.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            // Paths for which findSongByPath returns null are skipped, so queueItems can be
            // shorter than queuePaths. The lookup runs twice for each path it finds.
            this.queuePaths = this.playerService.getShuffledQueuePaths();
            this.queueItems = new ArrayList<>();
            for (int i = 0; i < this.queuePaths.length; i++) {
                if (this.playerService.findSongByPath(this.queuePaths[i]) != null) {
                    this.queueItems.add(this.playerService.findSongByPath(this.queuePaths[i]));
                }
            }
        } catch (Exception e2) {
        }
        try {
            // A new adapter is built on every refresh, so the poll timer's notifyDataSetChanged
            // always goes to the current one.
            this.queueAdapter = new QueueAdapter(this, this.queueItems);
            this.queueList.setAdapter(this.queueAdapter);
        } catch (Exception e3) {
        }
        try {
            this.queueList.onRestoreInstanceState(this.listState);
        } catch (Exception e4) {
        }
    }

    public void restoreSelectionFromIntent() {
        try {
            // tmp1 is a row position, tmp2 its pixel offset from the top and tmp3 a path to
            // preselect. With tmp1=12 and tmp2=-30, row 12 is placed 30 px above the list's top
            // edge.
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            String tmp3 = getIntent().getStringExtra("tmp3");
            // The extras are removed once read, so the call that follows on every resume while
            // bound does not apply them again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            // -1 is the "not supplied" value for the position; the offset is checked for presence.
            if (tmp1 != -1 && hasTop) {
                this.queueList.setSelectionFromTop(tmp1, tmp2);
            }
            // Guards against a duplicate. notifyDataSetChanged lets the row redraw as selected.
            if (tmp3 != null && !isSelected(tmp3)) {
                this.selectedSongs.add(tmp3);
                this.queueAdapter.notifyDataSetChanged();
                this.headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), this.selectedSongs.size()));
            }
        } catch (Exception e) {
        }
    }

    public void openPlayer() {
        try {
            Intent main = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                main.addFlags(131072);
            } catch (Exception e) {
            }
            startActivity(main);
        } catch (Exception e2) {
        }
    }

    /**
     * Stays null until onServiceConnected; every caller wraps its use in a try block.
     */
    MainService playerService;
    LayoutInflater inflater;
    SharedPreferences settings;
    QueueAdapter queueAdapter;
    ArrayList<Song> queueItems;
    String[] queuePaths;
    Timer updateTimer;
    TimerTask updateTask;
    Handler uiHandler;
    TextView headerText;
    ListView queueList;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    ImageView playPauseButton;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    /**
     * Set on connection and cleared on disconnect or destroy; onResume binds only while it is
     * false.
     */
    boolean isBound = false;
    boolean isPlaying = false;
    /**
     * The URI of the song last shown in the bottom bar, compared on each poll to detect a track
     * change.
     */
    String currentSongId = "";
    /**
     * 0 and 1 index backgroundResIds, -1 means the custom wallpaper, and other values fall back to
     * index 0.
     */
    int themeIndex = 0;
    int[] backgroundResIds = {R.drawable.z_bk_1, R.drawable.z_bk_2};
    /**
     * Holds song paths, not positions, so a selection survives a rebuild of the list.
     */
    ArrayList<String> selectedSongs;
    Parcelable listState;
    Intent serviceIntent;
    /**
     * Receives the binder, stores the service and registers both listeners. It then builds the
     * list and applies the intent extras even if that setup threw.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                MainService.ServiceBinder binder = (MainService.ServiceBinder) service;
                ActivityMultiSelectPlayingQueue2.this.playerService = binder.getService();
                ActivityMultiSelectPlayingQueue2.this.isBound = true;
                ActivityMultiSelectPlayingQueue2.this.playerService.addPlaybackListener((PlaybackListener) ActivityMultiSelectPlayingQueue2.this);
                ActivityMultiSelectPlayingQueue2.this.playerService.addRefreshListener((PlaybackListener2) ActivityMultiSelectPlayingQueue2.this);
            } catch (Exception e) {
            }
            ActivityMultiSelectPlayingQueue2.this.refreshQueue();
            ActivityMultiSelectPlayingQueue2.this.restoreSelectionFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the playerService reference and the listener registrations
            // are left as they are.
            ActivityMultiSelectPlayingQueue2.this.isBound = false;
        }
    };
}
