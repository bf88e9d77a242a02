/*
 * Shows one artist's songs and albums on two pager tabs and drives playback, queues, playlists,
 * tags and deletion through the bound MainService. onResume starts and binds the service. When the
 * binding arrives, the artist name is read from the intent, refreshLists rebuilds songs, albums,
 * songUris and the adapters from the service, and any scroll position handed back through intent
 * extras is applied. A Timer ticks every 200 ms and posts to the main thread to copy the service's
 * play state and current song into the bottom bar. Nearly every action dereferences mainService
 * inside a try block, so before binding completes those actions silently do nothing.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * The activity is handed to the service as both playback and refresh listener in
 * onServiceConnected and removed again in onDestroy; onServiceClosing and onLibraryChanged below
 * are the callbacks it answers.
 */
public class ActivityArtistSongs extends BaseMusicActivity implements PlaybackListener2, PlaybackListener {

    /*
        MODEL
    */
    ArrayList<Song> songs;
    /**
     * One entry per distinct album name found among songs, rebuilt by refreshLists and kept sorted
     * by name ignoring case.
     */
    ArrayList<Album> albums;

    /**
     * Paths of songs in the same order as songs, so index i of both refers to the same track;
     * playSong, songClicked and shuffle pass this array to the service as the new queue.
     */
    String[] songUris;

    Intent serviceIntent;
    /**
     * Null until onServiceConnected runs; any call made before that throws a NullPointerException
     * that the surrounding try block swallows.
     */
    MainService mainService;
    /**
     * Becomes true only in onServiceConnected. onResume checks it to avoid binding twice.
     */
    boolean serviceBound = false;

    /**
     * Last play state and song path copied from the service by the refresh task; the task touches
     * views only when the service's value differs from these cached values, and
     * playPauseButtonClicked chooses pause or start from isPlaying.
     */
    boolean isPlaying = false;
    String currentSongUri = "";
    /*
        THEME SETTINGS
    */
    int themeIndex = 0;

    /*
        HEADER VIEWS
    */
    TextView headerText;

    /*
        BOTTOM
    */
    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;

    /*
        LIST VIEWS
    */
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    /**
     * Used in onCreate to inflate the two views that become the pager's pages.
     */
    LayoutInflater inflater; // برای ساخت لیست جدید
    /**
     * Both views are created in code rather than found in the activity layout, and are handed to
     * ViewPagerAdapter as page 0 (songs) and page 1 (albums).
     */
    ListView songListView;
    GridView albumGridView;

    /**
     * Visible only while the songs page is selected; onPageSelected and refreshLists both keep
     * that in step.
     */
    ImageView shuffleButton;
    /*
        TAB LAYOUT
    */
    TabLayout tabLayout;



    /*
        SCHEDULED REFRESH TASK
    */
    Timer refreshTimer;
    /**
     * The handler, timer and task together form the periodic refresh loop set up at the end of
     * onCreate.
     */
    Handler uiHandler;
    TimerTask refreshTask;
    /**
     * Scroll states captured at the start of refreshLists and reapplied after the new adapters are
     * installed, so a rebuild does not jump the lists back to the top.
     */
    Parcelable songListState = null;
    Parcelable albumGridState = null;
    /**
     * Rebuilt on every refreshLists; emptyAdapter is a one-row placeholder installed on whichever
     * view has nothing to show.
     */
    SongListAdapter3 songAdapter;
    AlbumAdapter albumAdapter;
    EmptyListAdapter emptyAdapter;

    /**
     * Filled from the "artist_name" extra in onServiceConnected; refreshLists queries the service
     * with it, and it becomes the queue title and part of the header.
     */
    String artistName = "";
    /*
        OTHER
    */
    SharedPreferences prefs;
    /**
     * Binding callback that completes the activity's setup: nothing is loaded into the lists until
     * it runs.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // If the cast fails, serviceBound stays false and mainService stays null; if a
                // listener registration fails afterwards, the flag is already true.
                MainService.ServiceBinder binder = (MainService.ServiceBinder) service;
                mainService = binder.getService();
                serviceBound = true;
                mainService.addPlaybackListener(ActivityArtistSongs.this);
                mainService.addRefreshListener(ActivityArtistSongs.this);
            } catch (Exception ignore) {
            }
            // The name must be read before refreshLists, because getSongsByArtist is queried with
            // artistName; a missing extra leaves it null.
            try {
                // دریافت نام هنرمند
                artistName = getIntent().getStringExtra("artist_name");
            } catch (Exception ignore) {
            }
            // مقداردهی اولیه للت ها
            refreshLists();
            // Runs after refreshLists so that the positions passed by the multi-select screen
            // refer to rows of the freshly installed adapters.
            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; mainService keeps its old reference.
            serviceBound = false;
        }
    };
    /**
     * Set by showLoadingDialog after a rescan is requested and cancelled by dismissLoadingDialog
     * when onLibraryChanged fires.
     */
    AlertDialog loadingDialog;

    /*
        SLEEP TIMER
    */
    int sleepMinutes = 0;
    /**
     * Both fields are shared between the sleep timer dialog's seekbar listener and its OK button;
     * sleepTimerChanged decides whether OK restarts the timer at all.
     */
    boolean sleepTimerChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views that read songs or albums, such as the long-click listeners and the sort check,
        // assume refreshLists has already run; before the service binds, those lists are still
        // null.
        setContentView(R.layout.activity_artist_songs);
        // ریشه
        LinearLayout root = findViewById(R.id.root);
        // هدر
        LinearLayout headerArea = findViewById(R.id.header);
        // پایین

        LinearLayout bottomArea = findViewById(R.id.bottom);
        shuffleButton = findViewById(R.id.shuffle_button);
        inflater = LayoutInflater.from(this);
        // Inflated with no parent because ViewPagerAdapter attaches them as pages itself.
        songListView = (ListView) inflater.inflate(R.layout.listview, null);
        albumGridView = (GridView) inflater.inflate(R.layout.gridview, null);
        /*
            PAGER ADAPTER
        */
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        // The titles array and the views array must stay in the same order. Page 0 is songs and
        // page 1 is albums, and the shuffle button visibility, the removal of sort from the menu
        // and the position checks all assume that order.
        pagerAdapter = new ViewPagerAdapter(2, new String[]{getString(R.string.songs), getString(R.string.albums)}, new View[]{songListView, albumGridView});
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Keeps the shuffle button on the songs page only, for example hiding it when the user
            // swipes to albums (position 1).
            @Override
            public void onPageSelected(int position) {
                try {
                    if (position == 0) {
                        shuffleButton.setVisibility(View.VISIBLE);
                    } else {
                        shuffleButton.setVisibility(View.GONE);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
        try {
            // Keeps both pages alive off screen, so the list and grid keep their adapters and
            // scroll positions while the user switches tabs.
            viewPager.setOffscreenPageLimit(2);
        } catch (Exception e) {

        }
        /*
            SETTINGS
        */
        try {
            // The theme index read here is read again by reloadTheme on each onResume, so a theme
            // chosen on another screen appears when the user returns.
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = prefs.getInt("theme", 0);
        } catch (Exception ignored) {
        }
        /*
            HEADER AND BOTTOM
        */
        playPauseButton = findViewById(R.id.play_pause);
        headerText = findViewById(R.id.header_txt);
        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        // Returning true consumes the long press, so it is not also delivered as a normal click.
        // The size check keeps the empty-list placeholder row from opening multi-select with a tag
        // that is not a song row.
        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (songs.size() > 0) {
                    openSongMultiSelect(((SongViewHolder) view.getTag()).songPath);
                }
                return true;
            }
        });
        // Same rule for the grid: multi-select opens only when at least one real album is shown,
        // with the row's album and artist names from its SongViewHolder tag.
        albumGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (albums.size() > 0) {
                    openAlbumMultiSelect(((SongViewHolder) view.getTag()).albumName, ((SongViewHolder) view.getTag()).artistName);
                }
                return true;
            }
        });
        /*
            SETUP PERIODIC REFRESH
        */
        refreshTimer = new Timer();
        // Created on the main thread in onCreate, so runnables posted to it run on the UI thread;
        // the TimerTask itself runs on the Timer's background thread, where views must not be
        // touched.
        uiHandler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        /*
                            ISPLAYING
                        */
                        try {
                            // mainService is queried twice per tick; before binding, the null
                            // reference throws and the tick is skipped by the catch.
                            if (isPlaying != mainService.isPlaying()) {
                                isPlaying = mainService.isPlaying();
                                if (isPlaying) {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ignored) {

                        }
                        /*
                            CURRENT SONG
                        */
                        try {
                            // Title, artist and album art are reloaded only when the service's
                            // current path differs from the cached one, so a song change shows
                            // within one 200 ms tick. notifyDataSetChanged redraws the rows after
                            // currentSongUri changes, and isCurrentSong compares against that
                            // field.
                            if (!currentSongUri.equals(mainService.getCurrentUri())) {
                                currentSongUri = mainService.getCurrentUri();
                                songNameView.setText(mainService.getCurrentTitle());
                                artistNameView.setText(mainService.getCurrentArtist());
                                albumArtView.setImageBitmap(mainService.loadAlbumArt());
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {

                        }
                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms until refreshTimer.cancel in onDestroy.
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replacing the stored intent lets restoreScrollPosition, which reads getIntent, see
            // the extras of the intent that brought this instance back to the front.
            setIntent(intent);
        } catch (Exception ignored) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        try {
            // serviceBound becomes true only once the connection callback arrives. The service is
            // started before binding, so it keeps running after this activity unbinds in
            // onDestroy.
            if (!serviceBound) {
                /*
                    SERVICE
                */
                serviceIntent = new Intent(this, MainService.class);
                /*
                    START SERVICE
                */
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {

        }
        // Runs on every resume, not just the first, so the window background follows the current
        // theme setting.
        reloadTheme();
        // On the first resume the binding has not arrived yet, and onServiceConnected restores the
        // position itself; on later resumes this applies extras delivered through onNewIntent.
        if (serviceBound) {
            restoreScrollPosition();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        // Listeners are removed before unbinding so the service stops calling back into a
        // destroyed activity. unbindService throws when nothing is bound, and the catch absorbs
        // that.
        try {
            if (mainService != null) {
                mainService.removeRefreshListener(this);
                mainService.removePlaybackListener(this);
            }
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception ignored) {

        }
        try {
            // Cancelling the timer ends the ticks that would otherwise keep posting view updates
            // for a destroyed activity.
            refreshTimer.cancel();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /*
        GENERAL
    */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void backButtonClicked(View view) {
        try {
            finish();
        } catch (Exception ignored) {
        }
    }

    /*
        BOTTOM CLICK
    */
    public void bottomClicked(View view) {
        openPlayer();
    }
    /**
     * Appends one path to the end of the service queue; before binding, nothing happens.
     */
    public void addToQueue(String song) {
        try {
            mainService.addToQueueLast(song);
        } catch (Exception ignored) {
        }
    }
    /**
     * Inserts one path so that it plays after the current track.
     */
    public void playNext(String song) {
        try {
            mainService.addToQueueNext(song);
        } catch (Exception ignored) {
        }
    }

    /*
        PLAY SONG
    */
    public void playSong(String song) {
        // Clicking the track that is already current resumes it if paused and does nothing if it
        // is playing, so playback does not restart from the beginning.
        try {
            /*
                PLAY SONG
            */
            // اگر قبلا این ترک بصورت مرکزی در سرویس پخش می شد
            if (mainService.getCurrentUri().equals(song)) {
                // فقط اگر الان در حال پخش نیست
                if (!mainService.isPlaying()) {
                    mainService.startPlayback();
                }
            } else {
                mainService.playSong(song);
            }
            /*
                QUEUE BEHAVIOR
            */
            mainService.replaceQueue(songUris);
            mainService.setQueueTitle(artistName);
            mainService.setQueueType(getString(R.string.artist));
            mainService.setQueueModified(false);
            mainService.setQueueSelected(false);
        } catch (Exception ignored) {
        }
    }
    /*
        PLAY ALL
    */
    public void playAll() {
        try {
            // Throws a NullPointerException, swallowed below, if songs has not been built yet.
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            // The queue and the first track come from a fresh service query, not from songs or
            // songUris. If the service returns no songs, get(0) throws and nothing plays.
            String artist = artistName;
            /*
                PLAY ALL
            */
            mainService.playSong(mainService.getSongsByArtist(artist).get(0).getPath());
            /*
                QUEUE BEHAVIOR
            */
            mainService.replaceQueue(mainService.songsToPathArray(mainService.getSongsByArtist(artist)));
            mainService.setQueueTitle(artist);
            mainService.setQueueType(getString(R.string.artist));
            mainService.setQueueModified(false);
            mainService.setQueueSelected(false);
            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {

        }
    }
    /*
        SHUFFLE
    */
    public void shuffleButtonClicked(View view) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            // start from a random song of the list
            Random random = new Random();
            // Picks any index from 0 to size minus 1; with 5 songs, nextInt(5) yields 0 to 4.
            String song = songs.get(random.nextInt(songs.size())).getPath();
            if (mainService.getCurrentUri().equals(song)) {
                if (!mainService.isPlaying()) {
                    mainService.startPlayback();
                }
            } else {
                mainService.playSong(song);
            }
            /*
                QUEUE BEHAVIOR
            */
            mainService.replaceQueue(songUris);
            mainService.setQueueTitle(artistName);
            mainService.setQueueType(getString(R.string.artist));
            mainService.setQueueModified(false);
            mainService.setQueueSelected(false);
            // Besides the queue steps shared with playSong, shuffle also sets repeat mode 3 on the
            // service.
            mainService.setRepeatMode(3);
            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }
    /*
        REFRESH LIST
    */
    public void refreshButtonClicked(View view) {
        try {
            // The dialog opened here stays up until onLibraryChanged dismisses it.
            mainService.reloadAndScan();
            // If reloadAndScan throws, the loading dialog is never shown, so nothing is left open
            // waiting for onLibraryChanged.
            showLoadingDialog();
        } catch (Exception ignored) {
        }
    }
    /*
        PREV
    */
    public void prevButtonClicked(View view) {
        try {
            mainService.playPreviousSafely();
        } catch (Exception ignored) {

        }
    }
    /*
        PLAY/PAUSE
    */
    public void playPauseButtonClicked(View view) {
        try {
            // Uses the cached isPlaying, which can trail the service by up to one 200 ms tick.
            if (isPlaying) {
                mainService.pausePlayback();
            } else {
                mainService.startPlayback();
            }
        } catch (Exception ignored) {

        }
    }
    /*
        NEXT
    */
    public void nextButtonClicked(View view) {
        try {
            mainService.playNextTrack();
        } catch (Exception ignored) {

        }
    }
    /*
        OPEN PLAYING QUEUE
    */
    public void queueClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }
    /*
        SORT
    */
    public void sortButtonClicked(View view) {
        // Sorting an empty list is refused with a toast before any dialog is built.
        if (songs.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            return;
        }
        showSortDialog();
    }
    /*
        SORT DIALOG
    */
    public void showSortDialog() {
        try {
            LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_sort_artist_songs, null);
            RadioGroup sortingMode = (RadioGroup) dialogLayout.findViewById(R.id.sort_artist_songs_chooser);

            /*
                SET THE CURRENT SORTING ORDER
            */
            String sortOrder = mainService.getSortArtistSongs();
            // The radio buttons checked are children 0, 2 and 4 of the group; an order string that
            // matches none of the three leaves all of them unchecked. The check is set before the
            // listener is attached, so showing the dialog does not store the order again.
            if (sortOrder.equalsIgnoreCase("name")) {
                ((RadioButton) sortingMode.getChildAt(0)).setChecked(true);
            } else if (sortOrder.equalsIgnoreCase("date")) {
                ((RadioButton) sortingMode.getChildAt(2)).setChecked(true);
            } else if (sortOrder.equalsIgnoreCase("album")) {
                ((RadioButton) sortingMode.getChildAt(4)).setChecked(true);
            }

            // Each change is written to the service at once; the dialog cannot be cancelled, and
            // its only button rebuilds the lists.
            sortingMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int i) {
                    if (i == R.id.name) {
                        setSortOrder("name");
                    } else if (i == R.id.date) {
                        setSortOrder("date");
                    } else if (i == R.id.album) {
                        setSortOrder("album");
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogLayout);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // refreshLists runs after the dialog closes, so songs is read again from the
                    // service after the new order has been stored.
                    refreshLists();
                }
            });
            builder.show();
        } catch (Exception ignored) {

        }
    }
    /*
        SET SORT ORDER
    */
    public void setSortOrder(String order) {
        // Only stores the order in the service; the visible lists change when refreshLists runs.
        try {
            mainService.setSortArtistSongs(order);
        } catch (Exception ignored) {
        }
    }
    /*
        SHARE
    */
    public void shareSongs(ArrayList<String> uris) {
        try {
            // Each path string is parsed into a Uri because EXTRA_STREAM with ACTION_SEND_MULTIPLE
            // takes an ArrayList of Uri.
            ArrayList<Uri> uriList = new ArrayList<>();
            for (int i = 0; i < uris.size(); i++) {
                uriList.add(Uri.parse(uris.get(i)));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("audio/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
        } catch (Exception ignored) {
        }
    }
    public void shareSong(String uri) {
        try {
            // A single file is shared with ACTION_SEND, and one Uri goes in EXTRA_STREAM.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        } catch (Exception ignored) {
        }
    }
    /*
        CHECK ALBUM EXISTS
    */
    public boolean containsAlbum(String name, String artist) {
        // Returns true as soon as an album's name equals the given name ignoring case; it returns
        // false on an empty list, and also when albums is null because the exception is swallowed.
        try {
            for (int i = 0; i < albums.size(); i++) {
                if (albums.get(i).getName().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /*
        CREATE PLAYLIST INTENT EXTRA
    */
    public void createPlaylistWithSongs(ArrayList<String> uris) {
        // A name that is empty after trimming shows a toast and creates nothing; the dialog closes
        // on OK either way.
        try {
            LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            /*
                CREATE DIALOG BUTTONS
            */
            EditText editText = dialogLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (!editText.getText().toString().trim().isEmpty()) {
                        mainService.createPlaylistWithSongs(uris, editText.getText().toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }
    /*
        REFRESH LISTS
    */
    public void refreshLists() {
        /*
            SAVE
        */
        try {
            // Scroll state is saved before the adapters are replaced, because setting a new
            // adapter resets the list to the top.
            songListState = songListView.onSaveInstanceState();
            albumGridState = albumGridView.onSaveInstanceState();
        } catch (Exception ignored) {
        }
        /*
            MODEL
        */
        try {
            // songs is reassigned before the service call, so a failing query leaves an empty list
            // rather than the previous contents or null.
            songs = new ArrayList<>();
            songs.addAll(mainService.getSongsByArtist(artistName));
        } catch (Exception ignored) {
        }
        /*
            ALBUMS
        */
        try {
            // Albums are collected in song order, and each album keeps the path of the first song
            // seen for it. For example, songs in albums X, Y and X yield two albums, with X
            // carrying the first X song's path.
            albums = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (!containsAlbum(songs.get(i).getAlbum(), songs.get(i).getArtist())) {
                    Album album = new Album(songs.get(i).getAlbum(), songs.get(i).getArtist(), songs.get(i).getPath());
                    albums.add(album);
                }
            }
            // Names are compared upper-cased, so "abc" and "ABC" compare equal and "b" sorts after
            // "A".
            albums.sort(new Comparator<Album>() {
                @Override
                public int compare(Album album, Album t1) {
                    return album.getName().toUpperCase().compareTo(t1.getName().toUpperCase());
                }
            });
        } catch (Exception ignored) {
        }
        /*
            PATH ARRAY
        */
        try {
            // Rebuilt from songs after every refresh so that its order matches the list the user
            // sees.
            songUris = new String[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                songUris[i] = songs.get(i).getPath();
            }
        } catch (Exception ignored) {
        }
        /*
            ADAPTERS AND LISTVIEW
        */
        try {
            songAdapter = new SongListAdapter3(this, songs);
            albumAdapter = new AlbumAdapter(this, albums);
            // The placeholder holds one empty string, so an empty page shows a single row; the
            // grid drops to one column for it and uses two when it has albums.
            emptyAdapter = new EmptyListAdapter(this, new ArrayList<String>(Collections.singleton("")));
            songListView.setAdapter(songs.size() > 0 ? songAdapter : emptyAdapter);
            albumGridView.setAdapter(albums.size() > 0 ? albumAdapter : emptyAdapter);
            albumGridView.setNumColumns(albums.size() > 0 ? 2 : 1);
        } catch (Exception ignored) {
        }
        /*
            HEADER
        */
        try {
            // The header is the artist label, a bullet with two spaces on each side, then the
            // name; a null name prints as "null" through string concatenation.
            headerText.setText(getString(R.string.artist) + "  \u2022  " + artistName);
        } catch (Exception ignored) {
        }
        /*
            SHUFFLE BUTTON
        */
        try {
            // Visibility is checked again here because a refresh can happen while either page is
            // selected.
            if (viewPager.getCurrentItem() == 0) {
                shuffleButton.setVisibility(View.VISIBLE);
            } else {
                shuffleButton.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
        /*
            RESTORE
        */
        try {
            // Restored only after the new adapters are set; restoring earlier would be undone by
            // setAdapter.
            songListView.onRestoreInstanceState(songListState);
            albumGridView.onRestoreInstanceState(albumGridState);
        } catch (Exception ignored) {
        }
    }
    /*
        RESTORE SCROLL POSITION
    */
    public void restoreScrollPosition() {
        try {
            // tmp1 is the first visible row and tmp2 that row's pixel offset from the top, as put
            // into the intent by openSongMultiSelect or openAlbumMultiSelect.
            int position1 = getIntent().getIntExtra("tmp1", -1);
            int position2 = getIntent().getIntExtra("tmp2", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            String format = getIntent().getStringExtra("intent_extra");

            // Clear intent data.
            getIntent().removeExtra("tmp1");
            // The extras are removed so that the next onResume does not apply the same position
            // again.
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");

            // The offset's presence is checked rather than its value, because a partly scrolled
            // first row has a negative top, so the default of -1 could be a real offset.
            if (position1 != -1 && hasTop) {
                /*
                    RESTORE SCROLL POSITION
                */
                if (format.equalsIgnoreCase("multiselect_artist_albums")) {
                    albumGridView.setSelection(position1);
                } else {
                    songListView.setSelectionFromTop(position1, position2);
                }
            }
        } catch (Exception ignored) {

        }
    }
    /*
        SHOW LOADING SONGS DIALOG
    */
    public void showLoadingDialog() {
        try {
            // The dialog cannot be cancelled by the user; only dismissLoadingDialog closes it.
            LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_loading_media_files, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogLayout);
            builder.setCancelable(false);
            loadingDialog = builder.show();
        } catch (Exception ignored) {
        }
    }
    /*
        DISMISS LOADING SONGS DIALOG
    */
    public void dismissLoadingDialog() {
        try {
            // The null check covers onLibraryChanged arriving when no rescan was started from this
            // screen.
            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onServiceClosing(boolean isFolder) {
        // Finishes the screen whatever isFolder is.
        finish();
    }

    /*
        Library reloaded: rebuild the lists and close the loading dialog
    */
    @Override
    public void onLibraryChanged(boolean reloaded) {
        // The lists are rebuilt first, so the loading dialog closes over the updated content.
        refreshLists();
        dismissLoadingDialog();
    }

    /*
        --------------------------------------------------
        SINGLE SONG SETTINGS
        --------------------------------------------------
    */
    /*
        PLAY SONG
    */
    public void songClicked(View view) {
        try {
            // Uses the same play and queue steps as playSong, with the path taken from the clicked
            // row's SongViewHolder tag.
            String song = (((SongViewHolder) view.getTag()).songPath);
            /*
                PLAY SONG
            */
            // اگر قبلا این ترک بصورت مرکزی در سرویس پخش می شد
            if (mainService.getCurrentUri().equals(song)) {
                // فقط اگر الان در حال پخش نیست
                if (!mainService.isPlaying()) {
                    mainService.startPlayback();
                }
            } else {
                mainService.playSong(song);
            }
            /*
                QUEUE BEHAVIOR
            */
            mainService.replaceQueue(songUris);
            mainService.setQueueTitle(artistName);
            mainService.setQueueType(getString(R.string.artist));
            mainService.setQueueModified(false);
            mainService.setQueueSelected(false);
        } catch (Exception ignored) {
        }
    }
    /*
        SONG CONTEXT MENU ITEM CLICK
    */
    public boolean isCurrentSong(String songPath) {
        // Compares against the cached currentSongUri, not the service, so the result can trail the
        // service by one refresh tick; a null songPath throws.
        return songPath.equals(currentSongUri);
    }
    public void openSongMenu(final View songSectionView) {
        try {
            PopupMenu popup = new PopupMenu(this, songSectionView);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_song, popup.getMenu());
            popup.show();
            // The menu anchor sits two levels below the row view that carries the SongViewHolder
            // tag, so this depends on the row layout's nesting.
            View songView = (View) songSectionView.getParent().getParent();
            final String songPath = (((SongViewHolder) songView.getTag()).songPath);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Each menu id dispatches to the single-song action with the row's path;
                        // an id with no match does nothing.
                        if (item.getItemId() == R.id.play) {
                            playSong(songPath);
                        } else if (item.getItemId() == R.id.play_next) {
                            playNext(songPath);
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            addToQueue(songPath);
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddSongToPlaylistMenu(songPath, songSectionView);
                        } else if (item.getItemId() == R.id.set_ringtone) {
                            setRingtone(songPath);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(songPath);
                        } else if (item.getItemId() == R.id.details) {
                            showSongDetails(songPath);
                        } else if (item.getItemId() == R.id.delete) {
                            confirmDeleteSong(songPath);
                        } else if (item.getItemId() == R.id.edit_tags) {
                            editSongTags(songPath);
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }
    /*
        SHOW SONG DETAILS
    */
    public void showSongDetails(String song) {
        try {
            // An unknown path returns null and no dialog is shown.
            Song songModel = mainService.findSongByPath(song);
            if (songModel != null) {
                LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_details, null);
                TextView nameTxt = (TextView) dialogLayout.findViewById(R.id.name);
                TextView albumTxt = (TextView) dialogLayout.findViewById(R.id.album);
                TextView artistTxt = (TextView) dialogLayout.findViewById(R.id.artist);
                TextView durTxt = (TextView) dialogLayout.findViewById(R.id.dur);
                TextView directoryTxt = (TextView) dialogLayout.findViewById(R.id.file_path);
                TextView sizeTxt = (TextView) dialogLayout.findViewById(R.id.size);
                long time = songModel.getDuration(); // Milliseconds
                // Formats the millisecond duration as hours, minutes and seconds; for example,
                // 3725000 ms gives 1 hour, 62 minutes mod 60 = 2 and 3725 seconds mod 60 = 5,
                // shown as 01:02:05.
                String buf = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(time), TimeUnit.MILLISECONDS.toMinutes(time) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(time) % TimeUnit.MINUTES.toSeconds(1));
                nameTxt.setText(songModel.getTitle());
                albumTxt.setText(songModel.getAlbum());
                artistTxt.setText(songModel.getArtist());
                durTxt.setText(buf);
                directoryTxt.setText(songModel.getPath());
                /*
                    GET FILE SIZE :
                */
                float sizeMb = androidx.documentfile.provider.DocumentFile.fromSingleUri(this, Uri.parse(songModel.getPath())).length() / (1024 * 1024f);
                sizeTxt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), sizeMb));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(dialogLayout);
                builder.show();
            }
        } catch (Exception ignored) {
        }
    }
    /*
        ADD SONG TO PLAYLIST
    */
    public void createPlaylistWithSong(String song) {
        try {
            // Wraps the single path in a list so the service's multi-song playlist creation can be
            // reused.
            ArrayList<String> uris = new ArrayList<>();
            uris.add(song);
            LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            /*
                CREATE DIALOG BUTTONS
            */
            EditText editText = dialogLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (!editText.getText().toString().trim().isEmpty()) {
                        mainService.createPlaylistWithSongs(uris, editText.getText().toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }
    public void addSongToPlaylistAt(String song, int playlistIndex) {
        try {
            // playlistIndex is a position in getPlaylists, set as the menu item id when the menu
            // was built; an index that no longer exists throws and is swallowed.
            mainService.addSongToPlaylist(mainService.getPlaylists().get(playlistIndex).getName(), song);
        } catch (Exception ignored) {
        }
    }
    public void showAddSongToPlaylistMenu(final String song, final View sectionView) {
        try {
            PopupMenu popup = new PopupMenu(this, sectionView);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());
            // one menu item per playlist
            try {
                int n = mainService.getPlaylists().size();
                for (int i = 0; i < n; i++) {
                    // Each playlist becomes an item whose id is its index in getPlaylists and
                    // whose order is index + 1, so the items follow the service's playlist order.
                    popup.getMenu().add(1, i, i + 1, mainService.getPlaylists().get(i).getName());
                }
            } catch (Exception ignored) {
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // The make_playlist item is tested first; any other id is treated as a
                        // playlist index.
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylistWithSong(song);
                        } else {
                            addSongToPlaylistAt(song, item.getItemId());
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {

        }
    }
    /*
        SET RINGTONE
    */
    public void setRingtone(String song) {
        try {
            /*
                CHECK FOR PERMISSION
            */
            if (Settings.System.canWrite(ActivityArtistSongs.this)) {
                RingtoneManager.setActualDefaultRingtoneUri(ActivityArtistSongs.this, RingtoneManager.TYPE_RINGTONE, Uri.parse(song));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens the settings page for this app.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }
    /*
        DELETE IN THREAD
    */
    public void deleteSongInBackground(final String song) {
        // A non-cancellable wait dialog is shown first; the thread is given the dialog so that its
        // completion step can close it.
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        // Created on the main thread, so work the delete thread posts through it runs on the UI
        // thread, where the dialog and toasts can be touched.
        Handler handler = new Handler();
        SingleSongDeleteThread thread = new SingleSongDeleteThread(this, this, Uri.parse(song), null, "", handler, dialog, song);
        thread.start();
    }
    public void confirmDeleteSong(String song) {
        try {
            showDeleteSongDialog(song);
        } catch (Exception ignored) {
        }
    }
    public void showDeleteSongDialog(String song) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The confirmation dialog is closed before the delete starts, so only the wait
                    // dialog stays on screen.
                    dialog.cancel();
                    deleteSongInBackground(song);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }
    /*
        EDIT SONG TAGS
    */
    public void editSongTags(String song) {
        try {
            openTagEditor(song);
        } catch (Exception ignored) {
        }
    }
    public void openTagEditor(String song) {
        try {
            Intent intent = new Intent(this, ActivityEditTags.class);
            // The tag editor receives the path under "sent_song_uri".
            intent.putExtra("sent_song_uri", song);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }
    /*
        --------------------------------------------------
        ALBUM SETTINGS
        --------------------------------------------------
    */
    /*
        OPEN ALBUM SONGS
    */
    public void albumClicked(View view) {
        try {
            // Album and artist names come from the clicked cell's SongViewHolder tag and are
            // passed on under "album_name" and "artist_name".
            String album = ((SongViewHolder) view.getTag()).albumName;
            String artist = ((SongViewHolder) view.getTag()).artistName;
            Intent intent = new Intent(getApplicationContext(), renvania.musicplayer.ActivityAlbumSongs.class);
            intent.putExtra("album_name", album);
            intent.putExtra("artist_name", artist);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }
    /*
        ALBUM CONTEXT MENU ITEM CLICK
    */
    public void openAlbumMenu(final View albumSectionView) {
        try {
            PopupMenu popup = new PopupMenu(this, albumSectionView);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_album, popup.getMenu());
            popup.show();
            // The album menu anchor sits three levels below the grid cell carrying the
            // SongViewHolder tag.
            View albumView = (View) albumSectionView.getParent().getParent().getParent();
            final String albumName = (((SongViewHolder) albumView.getTag()).albumName);
            final String artist = (((SongViewHolder) albumView.getTag()).artistName);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            // Plays the first song of the service's album list and replaces the
                            // queue with the whole album. An album with no songs makes get(0)
                            // throw, and nothing changes.
                            mainService.playSong(mainService.getSongsByAlbum(albumName, artist).get(0).getPath());
                            mainService.replaceQueue(mainService.songsToPathArray(mainService.getSongsByAlbum(albumName, artist)));
                            mainService.setQueueTitle(albumName);
                            mainService.setQueueType(getString(R.string.album));
                            mainService.setQueueModified(false);
                            mainService.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_album), Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == R.id.play_next) {
                            // Play next and add to queue pass the whole album as a path array in
                            // one call.
                            mainService.addToQueueNext(mainService.songsToPathArray(mainService.getSongsByAlbum(albumName, artist)));
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            mainService.addToQueueLast(mainService.songsToPathArray(mainService.getSongsByAlbum(albumName, artist)));
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddListToPlaylistMenu(mainService.songsToPaths(mainService.getSongsByAlbum(albumName, artist)), albumSectionView);
                        } else if (item.getItemId() == R.id.rename) {
                            renameAlbum(albumName, artist);
                        } else if (item.getItemId() == R.id.change_cover) {
                            changeAlbumCover(albumName, artist);
                        } else if (item.getItemId() == R.id.share) {
                            shareSongs(mainService.songsToPaths(mainService.getSongsByAlbum(albumName, artist)));
                        } else if (item.getItemId() == R.id.delete) {
                            confirmDeleteList(mainService.songsToPaths(mainService.getSongsByAlbum(albumName, artist)));
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }
    public void addListToPlaylistAt(ArrayList<String> list, int playlistIndex) {
        try {
            // Same index rule as addSongToPlaylistAt, but adds all paths in one call.
            mainService.addSongsToPlaylist(mainService.getPlaylists().get(playlistIndex).getName(), list);
        } catch (Exception ignored) {
        }
    }
    public void showAddListToPlaylistMenu(final ArrayList<String> paths, final View sectionView) {
        try {
            PopupMenu popup = new PopupMenu(this, sectionView);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());
            // one menu item per playlist
            try {
                int n = mainService.getPlaylists().size();
                for (int i = 0; i < n; i++) {
                    popup.getMenu().add(1, i, i + 1, mainService.getPlaylists().get(i).getName());
                }
            } catch (Exception ignored) {
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylistWithSongs(paths);
                        } else {
                            addListToPlaylistAt(paths, item.getItemId());
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {

        }
    }
    public void renameAlbum(String album, String artist) {
        try {
            ArrayList<String> files = new ArrayList<>();
            // The paths are handed over through setSelectedSongs on the service rather than as an
            // intent extra; an album with no songs only shows the empty-list toast.
            files.addAll(mainService.songsToPaths(mainService.getSongsByAlbum(album, artist)));
            if (files.size() > 0) {
                mainService.setSelectedSongs(files);
                Intent intent = new Intent(ActivityArtistSongs.this, ActivityEditTags2.class);
                // edit_type tells the tag editor which operation to perform on the selected songs.
                intent.putExtra("edit_type", "rename_album");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception ignored) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }
    /*
        EDIT ALBUM COVERS
    */
    public void changeAlbumCover(String album, String artist) {
        try {
            ArrayList<String> files = new ArrayList<>();
            files.addAll(mainService.songsToPaths(mainService.getSongsByAlbum(album, artist)));
            if (files.size() > 0) {
                mainService.setSelectedSongs(files);
                Intent intent = new Intent(ActivityArtistSongs.this, ActivityEditTags3.class);
                // Same hand-over as renameAlbum, but to the cover editor with edit_type
                // "change_cover".
                intent.putExtra("edit_type", "change_cover");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception ignored) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }
    /*
        CONFIRM DELETE LIST
    */
    public void confirmDeleteList(final ArrayList<String> paths) {
        try {
            showDeleteConfirm(paths);
        } catch (Exception e) {

        }
    }
    public void showDeleteConfirm(final ArrayList<String> paths) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityArtistSongs.this);
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Cancelling the confirmation first leaves only the wait dialog visible during
                    // the delete.
                    deleteListInBackground(paths);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }
    /*
        DELETE IN THREAD
    */
    public void deleteListInBackground(final ArrayList<String> paths) {
        /*
            SHOW WAIT DIALOG
        */
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(ActivityArtistSongs.this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityArtistSongs.this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        /*
            DELETE FILE
        */
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            uris.add(Uri.parse(paths.get(i)));
        }
        Handler handler = new Handler();
        // Uses the delete thread whose completion step closes the dialog and updates the library
        // but keeps this screen open.
        MultiSongDeleteThread thread = new MultiSongDeleteThread(ActivityArtistSongs.this, ActivityArtistSongs.this, uris, null, "", handler, dialog, paths);
        thread.start();
    }
    /*
        --------------------------------------------------
        END OF SONG AND ALBUM SETTINGS.
        --------------------------------------------------
    */
    /*
        --------------------------------------------------
        COMMON SETTINGS
        --------------------------------------------------
    */
    /*
        MENU BUTTON CLICKED
    */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_artist_songs, popup.getMenu());
            // if viewpager on albums page: disable sort
            if (viewPager.getCurrentItem() == 1) {
                popup.getMenu().removeItem(R.id.sort);
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.sort) {
                            // The handlers ignore their View argument, so null is passed.
                            sortButtonClicked(null);
                        } else if (item.getItemId() == R.id.refresh) {
                            refreshButtonClicked(null);
                        } else if (item.getItemId() == R.id.search) {
                            searchButtonClicked(null);
                        } else if (item.getItemId() == R.id.sleep_timer) {
                            sleepTimerButtonClicked(null);
                        } else if (item.getItemId() == R.id.equalizer) {
                            eqButtonClicked(null);
                        } else if (item.getItemId() == R.id.settings) {
                            settingsButtonClicked(null);
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }
    /*
        QUEUE BUTTON CLICKED
    */
    public void queueButtonClicked(View view) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityPlayingQueue.class));
        } catch (Exception ignored) {
        }
    }
    /*
        SLEEP TIMER
    */
    public void sleepTimerButtonClicked(View view) {
        try {
            LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);
            SeekBar seekBar = (SeekBar) dialogLayout.findViewById(R.id.sleep_timer_seekbar);
            TextView sleepTimerTxt = (TextView) dialogLayout.findViewById(R.id.sleep_timer_txt);
            // RESET SLEEP TIMER CHANGED AND GET THE CURRENT SLEEP OFFSET
            sleepTimerChanged = false;
            // The service's remaining time is divided by 1000, capped at 10800 and converted by
            // SleepTimerUtils.secondsToMinutes; the result is both stored in sleepMinutes and set
            // as the seekbar progress.
            sleepMinutes = (int) (mainService.getSleepRemaining() / 1000);
            if (sleepMinutes > 10800) {
                sleepMinutes = 10800;
            }
            // PUT ON SEEKBAR TOO
            seekBar.setProgress(sleepMinutes = SleepTimerUtils.secondsToMinutes(sleepMinutes));
            // SHOW ON TEXT
            sleepTimerTxt.setText(sleepMinutes == 0 ? getString(R.string.off) : String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
            // ON CHANGE
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    sleepMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;
                    if (sleepMinutes == 0) {
                        sleepTimerTxt.setText(getString(R.string.off));
                    } else {
                        sleepTimerTxt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Only the label is refreshed here; onProgressChanged has already set
                    // sleepTimerChanged for the same drag.
                    sleepMinutes = seekBar.getProgress();
                    if (sleepMinutes == 0) {
                        sleepTimerTxt.setText(getString(R.string.off));
                    } else {
                        sleepTimerTxt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
            });
            // SHOW DIALOG
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogLayout);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The timer is restarted only if the seekbar moved, with minutes converted to
                    // milliseconds; for example, 30 minutes gives 1800000 ms, and 0 passes 0.
                    if (sleepTimerChanged) {
                        mainService.startSleepTimer(sleepMinutes * 60000L);
                    }
                    // The confirmation toast appears for any non-zero value, even when the timer
                    // was left unchanged.
                    if (sleepMinutes != 0) {
                        Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }
    /*
        LYRICS BUTTON CLICK
    */
    public void lyricsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }
    /*
        THEMES BUTTON CLICK
    */
    public void themesButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }
    /*
        FAVORITES
    */
    public void favoritesListButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), renvania.musicplayer.ActivityFavoriteSongs.class);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }
    /*
        SEARCH
    */
    public void searchButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), renvania.musicplayer.ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }
    /*
        EQUALIZER BUTTON
    */
    public void eqButtonClicked(View view) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityEqualizer.class));
        } catch (Exception ignored) {
        }
    }
    /*
        SETTINGS
    */
    public void settingsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), renvania.musicplayer.ActivitySettings.class);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /*
        --------------------------------------------------
        END OF COMMON SETTINGS
        --------------------------------------------------
    */



    public void reloadTheme() {
        try {
            // If prefs was never set in onCreate, this throws and the theme is not applied.
            themeIndex = prefs.getInt("theme", 0);
            applyTheme(this);
        } catch (Exception e) {
        }
    }

    /**
     * Bundled wallpapers indexed by theme value; index 0 is also the fallback.
     */
    int[] wallpaperResIds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2
    };

    public void applyTheme(Activity activity) {
        try {
            Window w = activity.getWindow();
            // This flag must be set for the status and navigation bar colours set below to take
            // effect.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            w.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int firstThemeIndex = 0;
            int latestThemeIndex = wallpaperResIds.length - 1;
            int customTheme = -1;
            // bundled wallpapers
            if (themeIndex >= firstThemeIndex && themeIndex <= latestThemeIndex) {
                w.setBackgroundDrawableResource(wallpaperResIds[themeIndex]);
            } else
            // custom wallpaper picked by the user
            if (themeIndex == customTheme) {
                File path = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                // If the custom file is missing, the window keeps whatever background it already
                // had.
                if (path.exists()) {
                    Bitmap imgBitmap = BitmapFactory.decodeFile(path.getAbsolutePath());
                    w.setBackgroundDrawable(new BitmapDrawable(imgBitmap));
                }
            } else
            // unknown index: fall back to the first wallpaper
            {
                w.setBackgroundDrawableResource(wallpaperResIds[firstThemeIndex]);
            }
        } catch (Exception ignored) {
        }
    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // REORDER_TO_FRONT brings an existing player screen forward instead of stacking a
                // new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }


    public void openSongMultiSelect(String song) {
        try {
            // به اینجا بفرستیم تا بفهمه باید به کدام ایتم ساب ردیت کند
            int position1 = songListView.getFirstVisiblePosition();
            // گرفتن فاصله این ایتم از بالای صفحه نمایش
            int position2 = songListView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectArtistSongs.class);
            try {
                intent.putExtra("tmp1", position1);
                intent.putExtra("tmp2", position2);
                // The long-pressed song goes in "tmp3"; "intent_extra" names this screen as the
                // caller, and the artist name is passed along with it.
                intent.putExtra("tmp3", song);
                intent.putExtra("intent_extra", "artist_songs");
                intent.putExtra("artist_name", artistName);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }


    public void openAlbumMultiSelect(String album, String artist) {
        try {
            // به اینجا بفرستیم تا بفهمه باید به کدام ایتم ساب ردیت کند
            int position1 = albumGridView.getFirstVisiblePosition();
            // گرفتن فاصله این ایتم از بالای صفحه نمایش
            int position2 = albumGridView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectArtistAlbums.class);
            try {
                intent.putExtra("tmp1", position1);
                intent.putExtra("tmp2", position2);
                intent.putExtra("tmp3", album);
                intent.putExtra("tmp4", artist);
                intent.putExtra("intent_extra", "artist_songs");
                intent.putExtra("artist_name", artistName);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void playAllButtonClicked(View view) {
        playAll();
    }


    /*
        DELETE LIST
    */
    public void deleteWholeList(final View view) {
        try {
            String artist = artistName;
            // دریافت لیست ترک هایی که با انتخاب هنرمند جاری جور هستند
            final ArrayList<String> paths = mainService.songsToPaths(mainService.getSongsByArtist(artist));
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityArtistSongs.this);
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    deleteListWithProgress(paths);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {

        }
    }
    /*
        DELETE WITH PROGRESS MESSAGE
    */
    public void deleteListWithProgress(final ArrayList<String> paths) {
        /*
            SHOW WAIT DIALOG
        */
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(ActivityArtistSongs.this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityArtistSongs.this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        /*
            DELETE FILE
        */
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            uris.add(Uri.parse(paths.get(i)));
        }
        Handler handler = new Handler();
        // Its completion step drops the paths from the library and then finishes this activity.
        DeleteSongsAndExitThread thread = new DeleteSongsAndExitThread(ActivityArtistSongs.this, ActivityArtistSongs.this, uris, null, "", handler, dialog, paths);
        thread.start();
    }
    /*
        =======================================================================================================
        MENU
        =======================================================================================================
    */
    /*
        ADD WHOLE LIST TO PLAYLIST
    */
    public void openPlaylistChooserWholeList(final View sectionView) {
        try {
            // With no songs, a toast is shown instead of the playlist menu.
            if (songs.size() != 0) {
                PopupMenu popup = new PopupMenu(this, sectionView);
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());
                // one menu item per playlist
                try {
                    int n = mainService.getPlaylists().size();
                    for (int i = 0; i < n; i++) {
                        popup.getMenu().add(1, i, i + 1, mainService.getPlaylists().get(i).getName());
                    }
                } catch (Exception ignored) {
                }
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.make_playlist) {
                                // A null view is passed because createPlaylistAndAddWholeList does
                                // not use it.
                                createPlaylistAndAddWholeList(null);
                            } else {
                                addAllToPlaylistAt(item.getItemId());
                            }
                        } catch (Exception ignored) {
                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {

        }
    }
    public void createPlaylistButtonClicked(View view) {
        try {
            LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            /*
                CREATE DIALOG BUTTONS
            */
            EditText editText = dialogLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (!editText.getText().toString().trim().isEmpty()) {
                        // Creates an empty playlist with the trimmed name; a blank name only shows
                        // a toast.
                        mainService.createPlaylist(editText.getText().toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }
    public void addAllToPlaylistAt(int playlistIndex) {
        try {
            ArrayList<String> uris = new ArrayList<>();
            // The paths follow the current order of songs at the moment of the click.
            for (int i = 0; i < songs.size(); i++) {
                uris.add(songs.get(i).getPath());
            }
            mainService.addSongsToPlaylist(mainService.getPlaylists().get(playlistIndex).getName(), uris);
        } catch (Exception ignored) {
        }
    }
    /*
        CREATE PLAYLIST INTENT EXTRA
    */
    public void createPlaylistAndAddWholeList(View view) {
        try {
            // The paths are captured when the dialog is built, before a name is entered.
            ArrayList<String> uris = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                uris.add(songs.get(i).getPath());
            }
            LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            /*
                CREATE DIALOG BUTTONS
            */
            EditText editText = dialogLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (!editText.getText().toString().trim().isEmpty()) {
                        mainService.createPlaylistWithSongs(uris, editText.getText().toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }
    /*
        =======================================================================================================
        END MENU
        =======================================================================================================
    */

}
