/*
 * Lets the user pick several artists from search results and act on all of their songs at once:
 * play, shuffle, queue, add to a playlist, share or delete. Once the binder to MainService
 * arrives, it reads the search query from the launching intent, groups the service's visible songs
 * by artist, keeps the artists matching the query, and then applies any scroll position and
 * preselected artist carried in the intent. The selection is held as two parallel lists, the
 * chosen ArtistGroup objects and the song paths gathered from them, and most actions read the path
 * list and then go back to ActivitySearch, passing the list's scroll position. A timer polls the
 * service on the main thread to keep the play button and now-playing bar current. Most work needs
 * the bound service and runs inside try/catch blocks that drop exceptions.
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
import java.util.Comparator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.ArtistGroup;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.library.FileOperationTask;

/**
 * The two listener interfaces supply onServiceClosing and onLibraryChanged, which the service can
 * call once this activity is registered in onServiceConnected.
 */
public class ActivityMultiSelectSearchArtists extends BaseMusicActivity implements PlaybackListener2, PlaybackListener {

    Intent serviceIntent;
    MainService service;
    /**
     * Set true in onServiceConnected and false on disconnect or in onDestroy; onResume starts a
     * new bind only while it is false.
     */
    boolean bound = false;
    /**
     * Indexed by the stored theme value; applyTheme treats -1 as a custom image file and any other
     * out-of-range value as the first entry.
     */
    int[] wallpapers;
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    SharedPreferences settings;

    ListView listView;
    ArtistListAdapter adapter;
    /**
     * Every artist among the service's visible songs, one group per case-insensitive name, rebuilt
     * by each refreshResults.
     */
    ArrayList<ArtistGroup> allArtists;
    /**
     * The artists of allArtists that match searchQuery, in display order; the list adapter is
     * built on this list.
     */
    ArrayList<ArtistGroup> artistResults;
    /**
     * Holds the ArtistGroup objects taken from artistResults, so membership checks go by name
     * through findSelected rather than by object identity.
     */
    ArrayList<ArtistGroup> selectedArtists;
    /**
     * Song paths of every selected artist; selectArtist appends and deselectArtist removes, so it
     * follows selectedArtists and is what the actions actually use.
     */
    ArrayList<String> selectedPaths;
    ArrayList<Song> allSongs;

    ImageView playPauseButton;

    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    LayoutInflater inflater;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    TextView headerText;

    /**
     * Scroll state of the list, saved before refreshResults swaps in a new adapter and restored
     * after.
     */
    Parcelable listState;

    /**
     * Toggled by selectAll so that a second call clears the selection instead of selecting again.
     */
    boolean allSelected = false;
    /**
     * Last play state seen by the polling task; playPauseButtonClicked uses it to choose between
     * pause and start.
     */
    boolean playing = false;
    /**
     * Last URI shown in the now-playing bar; it starts empty so the first poll that sees a
     * different URI fills the bar in.
     */
    String currentSongPath = "";
    int theme = 0;
    /**
     * Replaced by the "search_query" extra when the service connects; refreshResults matches
     * artist names against it.
     */
    String searchQuery = "";

    public ActivityMultiSelectSearchArtists() {
        wallpapers = new int[]{
                R.drawable.z_bk_1,
                R.drawable.z_bk_2
        };
    }

    /**
     * The results can only be built here, because the songs come from the service.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // The cast works because the binder returned by MainService is its ServiceBinder,
                // which hands back the service object directly.
                MainService.ServiceBinder binder = (MainService.ServiceBinder) iBinder;
                service = binder.getService();
                bound = true;
                // Registering as a listener lets onLibraryChanged rebuild the results when the
                // library changes.
                service.addPlaybackListener(ActivityMultiSelectSearchArtists.this);
                service.addRefreshListener(ActivityMultiSelectSearchArtists.this);
            } catch (Exception ignore) {
            }
            try {
                // When the extra is absent, getStringExtra gives null, and the matching loops in
                // refreshResults then throw on their first artist, if any, inside their try,
                // leaving the list of results empty.
                searchQuery = getIntent().getStringExtra("search_query");
            } catch (Exception ignore) {
            }
            // Results must exist before restoreFromIntent, since preselecting the passed artist
            // looks it up in artistResults and the saved scroll position refers to rows of the new
            // adapter.
            refreshResults();
            restoreFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bound = false;
        }
    };

    /**
     * The guard counts artists, but what gets queued is selectedPaths, copied into an array
     * because addToQueueLast takes a String[]; the songs go to the end of the queue.
     */
    public void addSelectedItemsToQueue(View view) {
        try {
            if (selectedArtists.size() > 0) {
                String[] paths = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) paths[i] = selectedPaths.get(i);
                service.addToQueueLast(paths);
                returnToSearch();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ignore) {
        }
    }

    /**
     * position is the playlist index that openPlaylistChooserSelectedItems used as the menu item
     * id; the playlist at that index is then addressed by its name.
     */
    public void addSelectedToPlaylistAt(int position) {
        try {
            service.addSongsToPlaylist(((Playlist) service.getPlaylists().get(position)).getName(), selectedPaths);
            returnToSearch();
        } catch (Exception ignore) {
        }
    }

    /**
     * Toggles one row. The row's tag is a SongViewHolder whose artist field names the artist, and
     * the row background is recoloured directly rather than through the adapter.
     */
    public void artistClicked(View view) {
        try {
            String artist = ((SongViewHolder) view.getTag()).artist;
            if (isSelected(artist)) {
                deselectArtist(artist);
                ((LinearLayout) view.findViewById(R.id.root)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectArtist(artist);
                ((LinearLayout) view.findViewById(R.id.root)).setBackgroundResource(R.color.multiSelectedColor);
            }
            // Puts the selection back into result order and re-collects the paths; the header
            // count is then updated, and removing the last artist leaves the screen.
            rebuildSelection();
            headerText.setText(String.format(java.util.Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));
            if (selectedArtists.size() == 0) returnToSearch();
        } catch (Exception ignore) {
        }
    }

    /**
     * Theme 0 or 1 picks an entry of wallpapers, -1 loads the saved custom image, and anything
     * else, such as 7 or -3, falls back to wallpapers[0].
     */
    public void applyTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if (theme >= 0 && theme < wallpapers.length)
                window.setBackgroundDrawableResource(wallpapers[theme]);
            else if (theme == -1) {
                File f = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                // If the custom image is missing, the window background stays as it was.
                if (f.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            } else window.setBackgroundDrawableResource(wallpapers[0]);
        } catch (Exception ignore) {
        }
    }

    public void backButtonClicked(View view) {
        returnToSearch();
    }

    public void bottomClicked(View view) {
        openNowPlaying();
    }

    /**
     * Only asks for confirmation; the delete itself starts in deleteArtists when OK is pressed,
     * and it gets the live selectedPaths list.
     */
    public void confirmDelete() {
        try {
            if (selectedPaths.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        deleteArtists(selectedPaths);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ignore) {
        }
    }

    /**
     * Checks the artist count here while confirmDelete checks the path count, so an artist with no
     * songs still leads to the "no artist selected" message.
     */
    public void checkAndDeleteSelectedItems(View view) {
        try {
            if (selectedArtists.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
                return;
            }
            confirmDelete();
        } catch (Exception ignore) {
        }
    }

    /**
     * Shows a non-cancellable waiting dialog that DeleteResultTask closes when the delete
     * finishes.
     */
    public void deleteArtists(ArrayList<String> paths) {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setCancelable(false);
        AlertDialog dialog = alertDialogBuilder.show();

        ArrayList<Uri> uris = new ArrayList<>();
        // Each path string is parsed into a Uri for the delete, while the strings themselves are
        // passed along so the service can drop those songs afterwards.
        for (int i = 0; i < paths.size(); i++)
            uris.add(Uri.parse(paths.get(i)));
        // A new Handler bound to the thread running this method is handed to the delete task
        // together with the dialog and the paths.
        Handler handler = new Handler();
        new DeleteArtistFilesThread(this, this, uris, null, "", handler, dialog, paths).start();
    }

    /**
     * A case-insensitive linear scan, used by the second matching pass of refreshResults so an
     * artist already found by prefix is not listed twice.
     */
    public boolean isInResults(String s) {
        for (int i = 0; i < artistResults.size(); i++)
            if (artistResults.get(i).getName().equalsIgnoreCase(s)) return true;
        return false;
    }

    /**
     * The popup is built from menu_multi_select_artists with the select_all item removed before it
     * is shown.
     */
    public void menuButtonClicked(final View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_multi_select_artists, popup.getMenu());
            popup.getMenu().removeItem(R.id.select_all);
            popup.show();
            // Dispatches by item id; the anchor view is passed on so the playlist chooser opens at
            // the same button, and false is returned for every item.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) selectAll();
                        else if (item.getItemId() == R.id.play_selected)
                            playSelectedItems(null);
                        else if (item.getItemId() == R.id.play_selected_next)
                            playSelectedItemsNext(null);
                        else if (item.getItemId() == R.id.add_selected_to_queue)
                            addSelectedItemsToQueue(null);
                        else if (item.getItemId() == R.id.add_selected_to_playlist)
                            openPlaylistChooserSelectedItems(view);
                        else if (item.getItemId() == R.id.share_selected)
                            shareSelectedItems(null);
                        else if (item.getItemId() == R.id.delete_selected)
                            checkAndDeleteSelectedItems(null);
                    } catch (Exception ignore) {
                    }
                    return false;
                }
            });
        } catch (Exception ignore) {
        }
    }

    // Folds common spelling and transliteration variants so that search matches loosely.
    public String normalizeName(String name) {
        // Replacements run in order over the whole string, so earlier ones feed later ones:
        // "shaan" becomes "shan" through "aa", then "san" through "sh", the same as "shan" gives.
        // Callers lowercase first, so capital letters are not folded; a null name is returned as
        // null.
        try {
            name = name.replace("-", " ");
            name = name.replace("_", " ");
            name = name.replace(".", "");
            name = name.replace("au", "o");
            name = name.replace("aa", "a");
            name = name.replace("ee", "i");
            name = name.replace("oo", "u");
            name = name.replace("ai", "e");
            name = name.replace("sh", "s");
            name = name.replace("q", "k");
            name = name.replace("gh", "g");
            name = name.replace("z", "j");
            name = name.replace("ph", "f");
            name = name.replace("chh", "ch");
            name = name.replace("kkh", "kh");
            // Drops an n that ends a word, for example "jaan kumar" becomes "jan kumar" and then
            // "ja kumar".
            name = name.replace("n ", " ");
            name = name.replace("aye", "ae");
            name = name.replace("ei", "e");
            name = name.replace("iya", "ia");
            name = name.replace("iyo", "io");
            name = name.replace("ah", "eh");
            name = name.replace("yeh", "ye");
            name = name.replace("in'", "ing");
            // Trimming removes spaces left at the ends by the earlier replacements, for example
            // from a trailing "-" or "_".
            name = name.trim();
        } catch (Exception ignore) {
        }
        return name;
    }

    public void nextButtonClicked(View view) {
        try {
            // Asks the service to skip; the now-playing bar updates on a later poll, once the
            // current URI changes.
            service.playNextTrack();
        } catch (Exception ignore) {
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back goes to the search screen, which also finishes this activity.
     */
    public void onBackPressed() {
        returnToSearch();
    }

    /**
     * Only the views, settings and polling are set up here; binding to the service happens in
     * onResume.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_search_artists);

        LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.root);
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);
        // The list is inflated on its own and becomes the single page of the ViewPager.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.artists)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE);
            theme = settings.getInt("theme", 0);
        } catch (Exception ignore) {
        }

        // The selection lists are created here, before any select call can reach them.
        try {
            selectedPaths = new ArrayList<>();
            selectedArtists = new ArrayList<>();
        } catch (Exception ignore) {
        }

        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        timer = new Timer();
        // The Handler is created on the main thread, so the polling body posted to it may touch
        // views.
        handler = new Handler();
        // Polls the service to keep the play button and the now-playing bar up to date.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the work is posted to the main
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The icon is changed only when the state differs from the last poll.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing)
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                else
                                    playPauseButton.setImageResource(R.drawable.play_1);
                            }
                        } catch (Exception ignore) {
                        }

                        try {
                            // The bar and album art are reloaded only when the song changes, and
                            // the adapter is notified so rows can redraw for the new song.
                            if (!currentSongPath.equals(service.getCurrentUri())) {
                                currentSongPath = service.getCurrentUri();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.loadAlbumArt());
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignore) {
                        }
                    }
                });
            }
        };

        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer; until the
        // service binds, both blocks throw on the null service and are skipped.
        timer.schedule(timerTask, 100, 200);
    }

    public void onDestroy() {
        try {
            // The listener is removed before unbinding, while bound. The unbind also ends a bind
            // still waiting for its connection.
            if (bound) {
                service.removePlaybackListener(this);
                service.removeRefreshListener(this);
            }
            unbindService(serviceConnection);
            bound = false;
        } catch (Exception ignore) {
        }
        try {
            // Stops the polling so no further posts reach the views of a destroyed activity.
            timer.cancel();
        } catch (Exception ignore) {
        }
        super.onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        try {
            // Storing the new intent lets the onResume that follows, or onServiceConnected, read
            // its extras through getIntent.
            setIntent(intent);
        } catch (Exception ignore) {
        }
        super.onNewIntent(intent);
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * While not bound, the service is started as a foreground service and then bound; if already
     * bound, the current intent's extras are applied at once, otherwise onServiceConnected applies
     * them after connecting.
     */
    public void onResume() {
        try {
            if (!bound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignore) {
        }
        // Reads the theme again so a change made on another screen shows on return.
        reloadTheme();
        if (bound)
            restoreFromIntent();
        super.onResume();
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    public void onServiceClosing(boolean destroyed) {
        // The activity closes whenever the service reports it is closing, whatever the flag says.
        finish();
    }

    @Override
    public void onLibraryChanged(boolean touch) {
        // The touch flag is not used; the artist list is rebuilt from the service's current songs.
        refreshResults();
    }

    public void openArtistMenu(View view) {
        // The row's menu button behaves like tapping the row: its parent is the row view carrying
        // the tag.
        artistClicked((View) view.getParent());
    }

    public void openNowPlaying() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // REORDER_TO_FRONT brings an existing player activity forward instead of stacking
                // a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignore) {
            }
            startActivity(intent);
        } catch (Exception ignore) {
        }
    }

    public void openPlaylistChooserSelectedItems(View view) {
        try {
            // Playlists are added in group 1 with item id equal to their index and order index
            // plus one, behind the fixed items of menu_add_to_playlist.
            if (selectedArtists.size() > 0) {
                PopupMenu popup = new PopupMenu(this, view);
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());
                try {
                    for (int i = 0; i < service.getPlaylists().size(); i++)
                        popup.getMenu().add(1, i, i + 1, ((Playlist) service.getPlaylists().get(i)).getName());
                } catch (Exception ignore) {
                }
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // The make_playlist item opens the name dialog; any other id is
                            // treated as a playlist index.
                            if (item.getItemId() == R.id.make_playlist)
                                showCreatePlaylistDialog();
                            else addSelectedToPlaylistAt(item.getItemId());
                        } catch (Exception ignore) {
                        }
                        return false;
                    }
                });
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ignore) {
        }
    }

    public void playPauseButtonClicked(View view) {
        try {
            // Uses the state from the last poll, which can lag the service by up to one polling
            // period.
            if (playing) service.pausePlayback();
            else service.startPlayback();
        } catch (Exception ignore) {
        }
    }

    public void playSelectedItems(View view) {
        try {
            if (selectedArtists.size() > 0) {
                String[] paths = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) paths[i] = selectedPaths.get(i);
                // Starts the first selected path and then makes the whole selection the queue in
                // selection order, titled empty and typed as artists.
                service.playSong(paths[0]);
                service.replaceQueue(paths);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.artists));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToSearch();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_artists), Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ignore) {
        }
    }

    public void playSelectedItemsNext(View view) {
        try {
            if (selectedArtists.size() > 0) {
                String[] paths = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) paths[i] = selectedPaths.get(i);
                // Inserts the selection after the current song instead of at the end of the queue.
                service.addToQueueNext(paths);
                returnToSearch();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ignore) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.playPreviousSafely();
        } catch (Exception ignore) {
        }
    }

    public void queueClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignore) {
            }
            startActivity(intent);
        } catch (Exception ignore) {
        }
    }

    public void reloadTheme() {
        try {
            // Rereads the stored theme before applying it, because onCreate read it only once.
            theme = settings.getInt("theme", 0);
            applyTheme(this);
        } catch (Exception ignore) {
        }
    }

    public void returnToSearch() {
        try {
            // The first visible row and its pixel offset go back as "tmp1" and "tmp2" so the
            // search screen can restore its scroll, and "intent_extra" tells it which multi-select
            // screen returned.
            int index1 = listView.getFirstVisiblePosition();
            // With no rows, getChildAt(0) is null and the search screen is not started, but finish
            // still runs below.
            int top1 = listView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.putExtra("tmp1", index1);
                intent.putExtra("tmp2", top1);
                intent.putExtra("intent_extra", "multiselect_search_artists");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignore) {
            }
            startActivity(intent);
        } catch (Exception ignore) {
        }
        finish();
    }

    public void shareSelectedItems(View view) {
        try {
            if (selectedArtists.size() > 0) {
                returnToSearch();
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < selectedPaths.size(); i++) uris.add(Uri.parse(selectedPaths.get(i)));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ignore) {
        }
    }

    public void shuffleButtonClicked(View view) {
        try {
            if (selectedArtists.size() > 0) {
                String[] paths = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) paths[i] = selectedPaths.get(i);
                Random random = new Random();
                // For 5 paths, nextInt gives an index from 0 to 4; the queue keeps selection
                // order, only the first song is random, and repeat mode 3 is set on the service.
                int randomIndex = random.nextInt(selectedPaths.size());
                service.playSong(selectedPaths.get(randomIndex));
                service.replaceQueue(paths);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.artists));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToSearch();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ignore) {
        }
    }

    public void showCreatePlaylistDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            EditText inputField = (EditText) layout.findViewById(R.id.edit_text);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(layout);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The name is trimmed, so an input of only spaces counts as empty and creates
                    // nothing.
                    String input = inputField.getText().toString().trim();
                    if (!input.isEmpty()) {
                        service.createPlaylistWithSongs(selectedPaths, input);
                        returnToSearch();
                    } else
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        } catch (Exception ignore) {
        }
    }

    // Keeps only the selected artists that are still in the results and recollects their song paths.
    public void rebuildSelection() {
        // Matching goes by name, so the kept entries are the objects now in artistResults, in
        // result order: with results [A, B, C] and selection [C, A], the selection becomes [A, C]
        // and its paths follow that order.
        ArrayList<ArtistGroup> newSelection = new ArrayList<>();
        try {
            for (int i = 0; i < artistResults.size(); i++)
                if (findSelected(artistResults.get(i).getName()) != null)
                    newSelection.add(artistResults.get(i));
            selectedArtists.clear();
            selectedPaths.clear();
            for (int i = 0; i < newSelection.size(); i++)
                selectArtist(newSelection.get(i).getName());
        } catch (Exception ignore) {
        }
    }

    /**
     * A toggle: the first call selects every result, the second clears everything and leaves the
     * screen.
     */
    public void selectAll() {
        try {
            if (allSelected) {
                selectedArtists.clear();
                selectedPaths.clear();
                allSelected = false;
                returnToSearch();
            } else {
                selectedArtists.clear();
                selectedPaths.clear();
                for (int i = 0; i < artistResults.size(); i++)
                    selectArtist(artistResults.get(i).getName());
                // Rebuilding here keeps the same artists and only puts them in result order,
                // matching the rebuild done after single clicks.
                rebuildSelection();
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            headerText.setText(String.format(java.util.Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));
        } catch (Exception ignore) {
        }
    }

    /**
     * Adds the result entry for name and appends all of that artist's song paths from the service.
     * Nothing checks for a repeat, so callers test isSelected first or clear the lists beforehand.
     */
    public void selectArtist(String name) {
        selectedArtists.add(findResult(name));
        selectedPaths.addAll(service.songsToPaths(service.getSongsByArtist(name)));
    }

    /**
     * Matching ignores case, so songs by "Band" and "band" land in one group, named with the
     * spelling of whichever comes first in title order.
     */
    public ArtistGroup findArtist(String name) {
        for (int i = 0; i < allArtists.size(); i++)
            if (name.equalsIgnoreCase(allArtists.get(i).getName()))
                return allArtists.get(i);
        return null;
    }

    public ArtistGroup findResult(String name) {
        for (int i = 0; i < artistResults.size(); i++)
            if (artistResults.get(i).getName().equalsIgnoreCase(name))
                return artistResults.get(i);
        return null;
    }

    public ArtistGroup findSelected(String name) {
        for (int i = 0; i < selectedArtists.size(); i++)
            if (selectedArtists.get(i).getName().equalsIgnoreCase(name))
                return selectedArtists.get(i);
        return null;
    }

    public boolean isSelected(String name) {
        return findSelected(name) != null;
    }

    public void deselectArtist(String name) {
        // Removes the result entry and every occurrence of that artist's song paths from the path
        // list.
        selectedArtists.remove(findResult(name));
        selectedPaths.removeAll(service.songsToPaths(service.getSongsByArtist(name)));
    }

    // Groups the songs by artist and lists first the artists whose name starts with the query,
    // then those with a later word starting with it.
    public void refreshResults() {
        try {
            // Saved before the adapter is replaced so the list keeps its scroll position.
            listState = listView.onSaveInstanceState();
        } catch (Exception ignore) {
        }
        try {
            allSongs = new ArrayList<>();
            allSongs.addAll(service.getVisibleSongs());
            // Sorting by upper-cased title fixes song order inside each group and which spelling
            // names a case-insensitive group.
            allSongs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song song, Song t1) {
                    return song.getTitle().toUpperCase().compareTo(t1.getTitle().toUpperCase());
                }
            });
        } catch (Exception ignore) {
        }
        try {
            allArtists = new ArrayList<>();
            // Each song is looked up among the groups made so far, so the work grows with songs
            // times artists.
            for (int i = 0; i < allSongs.size(); i++)
                if (findArtist(allSongs.get(i).getArtist()) != null)
                    findArtist(allSongs.get(i).getArtist()).addSong(allSongs.get(i));
                else {
                    ArtistGroup artist = new ArtistGroup(allSongs.get(i).getArtist());
                    artist.addSong(allSongs.get(i));
                    allArtists.add(artist);
                }
            allArtists.sort(new Comparator<ArtistGroup>() {
                @Override
                public int compare(ArtistGroup artistGroup, ArtistGroup t1) {
                    return artistGroup.getName().toUpperCase().compareTo(t1.getName().toUpperCase());
                }
            });
        } catch (Exception ignore) {
        }
        try {
            artistResults = new ArrayList<>();
            // First pass, prefix matches on the lowercased name or its normalized form: query
            // "shan" misses "shaan" raw, but both normalize to "san". An empty query matches every
            // artist, since any string starts with "".
            for (int i = 0; i < allArtists.size(); i++)
                if (allArtists.get(i).getName().toLowerCase().startsWith(searchQuery.toLowerCase()) || normalizeName(allArtists.get(i).getName().toLowerCase()).startsWith(normalizeName(searchQuery.toLowerCase())))
                    artistResults.add(allArtists.get(i));
            // Second pass, a later word starting with the query: for query "hot", "Red Hot Band"
            // contains " hot" and is added after all prefix matches unless already present.
            for (int i = 0; i < allArtists.size(); i++)
                if ((allArtists.get(i).getName().toLowerCase().contains(" " + searchQuery.toLowerCase()) || normalizeName(allArtists.get(i).getName().toLowerCase()).contains(" " + normalizeName(searchQuery.toLowerCase()))) && !isInResults(allArtists.get(i).getName()))
                    artistResults.add(allArtists.get(i));
        } catch (Exception ignore) {
        }
        try {
            // A new adapter is built for every refresh, on the new results list.
            adapter = new ArtistListAdapter(this, artistResults);
            listView.setAdapter(adapter);
        } catch (Exception ignore) {
        }
        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception ignore) {
        }
    }

    public void restoreFromIntent() {
        try {
            // Extras default to -1; the scroll is applied only when "tmp1" is set and "tmp2" is
            // present, and "tmp3" names an artist to preselect.
            int index1 = getIntent().getIntExtra("tmp1", -1);
            int top1 = getIntent().getIntExtra("tmp2", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            String artistName = getIntent().getStringExtra("tmp3");
            // The extras are removed once read, so a later onResume with the same intent does not
            // apply them again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            if (index1 != -1 && hasTop)
                listView.setSelectionFromTop(index1, top1);
            // The artist is added only if not already selected, since selectArtist does not check
            // for repeats.
            if (artistName != null && !isSelected(artistName)) {
                selectArtist(artistName);
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(java.util.Locale.getDefault(), getString(R.string.this_many_selected), selectedArtists.size()));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Deletes the given URIs through the ContentResolver off the UI thread, then reports counts
     * via DeleteResultTask.
     */
    static class DeleteArtistFilesThread extends PerformFileDeleteAsyncTask
    {
        /**
         * Kept so the finished task can reach the activity's service, show messages and return to
         * the search screen.
         */
        ActivityMultiSelectSearchArtists activity;
        AlertDialog dialog;
        ArrayList<String> paths;

        DeleteArtistFilesThread(ActivityMultiSelectSearchArtists activity, Context context, ArrayList<Uri> uris,
                                ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                                AlertDialog dialog, ArrayList<String> paths)
        {
            // The activity is passed to the parent task along with the context, the parsed URIs,
            // the empty folder name and the handler.
            super(context, uris, activity, destinationFolder, handler);
            this.activity = activity;
            this.dialog = dialog;
            this.paths = paths;
        }

        @Override
        public DeleteResultTask getCompleteTask(int deletedCount, int failedCount)
        {
            // Wraps the parent's deleted and failed counts in the task that reports them.
            return new DeleteResultTask(this, deletedCount, failedCount);
        }

        class DeleteResultTask extends FileOperationTask {
            final DeleteArtistFilesThread thread;

            DeleteResultTask(DeleteArtistFilesThread thread, int deletedCount, int failedCount) {
                super(deletedCount, failedCount);
                this.thread = thread;
            }

            @Override
            public void run() {
                // Closes the waiting dialog opened by deleteArtists before reporting.
                thread.dialog.cancel();
                // Any failed file gives a message with the failure count; otherwise a single
                // success message is shown.
                if (failedCount != 0)
                    Toast.makeText(thread.activity.getApplicationContext(), String.format(java.util.Locale.getDefault(), thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(thread.activity.getApplicationContext(), thread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                // The requested paths whose files are gone are removed from the service's list.
                thread.activity.service.removeDeletedSongs(thread.paths);
                // The search screen is shown again after each delete, whatever the counts were.
                thread.activity.returnToSearch();
            }
        }
    }
}
