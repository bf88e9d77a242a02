/*
 * Lets the user pick several songs out of search results and act on them together: play, play
 * next, queue, add to a playlist, share, shuffle or delete. On resume it starts and binds
 * MainService. Once connected, it reads the search query from the launching intent, filters and
 * sorts the service's visible songs in loadSongs, and applies any scroll position or preselected
 * path passed as extras. The selection is kept in selectedPaths as song paths and is shared by the
 * row click handler, the bulk actions and refreshSelection. A timer polls the service and
 * refreshes the play button and now-playing bar on the UI thread, while most actions end in
 * returnToSearch.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

public class ActivityMultiSelectSearchSongs extends BaseActivity implements PlaybackListener2, PlaybackListener {

    /**
     * Null until onServiceConnected runs, so every use before binding completes throws and is
     * swallowed by the surrounding catch blocks.
     */
    MainService service;
    /**
     * Set only in the connection callbacks and onDestroy, so onResume may call
     * startForegroundService and bindService again if it runs before the first connection arrives.
     */
    boolean serviceBound = false;
    ListView listView;
    SongListAdapter4 adapter;
    /**
     * Holds song paths, not list positions, so a selection survives re-sorting or reloading the
     * list; membership tests go through isSelected.
     */
    ArrayList<String> selectedPaths;
    /**
     * Flips only in toggleSelectAll, so it does not follow selections made or cleared row by row.
     */
    boolean allSelected = false;
    TextView headerText;
    /**
     * Local mirror of the service's playing state, written by the refresh task and read by
     * playPauseButtonClicked to decide between pause and start.
     */
    boolean isPlaying = false;
    Timer timer;
    Handler handler;
    ImageView playPauseButton;
    TimerTask refreshTask;
    /**
     * allSongs is the sorted full library from the service; filteredSongs is the subset matching
     * searchQuery that the adapter displays and that select-all and refreshSelection work from.
     */
    ArrayList<Song> filteredSongs, allSongs;
    Parcelable listState;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    LayoutInflater layoutInflater;
    SharedPreferences prefs;
    /**
     * Index into wallpaperResIds, or -1 for the custom wallpaper file; read from the "theme"
     * preference.
     */
    int themeIndex = 0;
    String searchQuery = "";
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    /**
     * Starts empty so the first refresh tick with any current song differs from it and fills the
     * now-playing bar; isCurrentSong compares against it.
     */
    String currentSongPath = "";
    /**
     * Bundled wallpapers chosen by themeIndex 0 and 1; any other index except -1 falls back to the
     * first entry.
     */
    int[] wallpaperResIds = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2};
    Intent serviceIntent;

    /**
     * Toggles between selecting every displayed song and clearing the selection. Selecting all
     * copies each path in filteredSongs, so with three matches the header then reports 3. Clearing
     * leaves the screen through returnToSearch, because this screen is only meant to be open while
     * something is selected.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected == false) {
                selectedPaths.clear();
                for (int i = 0; i < filteredSongs.size(); i++) {
                    selectedPaths.add(filteredSongs.get(i).getPath());
                }
                allSelected = true;
                adapter.notifyDataSetChanged();
            } else {
                selectedPaths.clear();
                allSelected = false;
                returnToSearch();

            }
            // Trims the selection to displayed songs before the count is shown, so the header
            // number matches what is highlighted.
            refreshSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the full player screen. REORDER_TO_FRONT brings an existing player instance forward
     * instead of stacking a second one.
     */
    public void openPlayer() {
        try {
            Intent tmp = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                tmp.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(tmp);
        } catch (Exception ignored) {
        }
    }


    // Normalizes common spelling variants of transliterated words so that searches match loosely.
    public String transliterate(String x) {
        // Rules run in sequence on the whole string, so earlier ones feed later ones: "bhaaee"
        // becomes "bhaee" by the aa rule, then "bhai" by ee, then "bhe" by ai. Both the query and
        // each field go through the same function, so differently spelled forms can meet at the
        // same result. Dashes and underscores become spaces and "n " drops a trailing n before a
        // space, so "shaan-e" ends as "sa e".
        try {
            x = x.replace("-", " ");
            x = x.replace("_", " ");
            x = x.replace(".", "");
            x = x.replace("au", "o");
            x = x.replace("aa", "a");
            x = x.replace("ee", "i");
            x = x.replace("oo", "u");
            x = x.replace("ai", "e");
            x = x.replace("sh", "s");
            x = x.replace("q", "k");
            x = x.replace("gh", "g");
            x = x.replace("z", "j");
            x = x.replace("ph", "f");
            x = x.replace("chh", "ch");
            x = x.replace("kkh", "kh");
            x = x.replace("n ", " ");
            x = x.replace("aye", "ae");
            x = x.replace("ei", "e");
            x = x.replace("iya", "ia");
            x = x.replace("iyo", "io");
            x = x.replace("ah", "eh");
            x = x.replace("yeh", "ye");
            x = x.replace("in'", "ing");
            x = x.trim();
        } catch (Exception e) {
        }
        return x;
    }

    /**
     * Colors the status and navigation bars and sets the window background from themeIndex. For
     * example, index 5 falls into the last branch and shows the first bundled wallpaper. Index -1
     * with no saved file leaves the background as it was.
     */
    public void applyWindowTheme(Activity activityx) {
        try {
            Window window = activityx.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activityx.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activityx.getResources().getColor(R.color.bottomNavColorMax));

            if (this.themeIndex >= 0 && this.themeIndex < this.wallpaperResIds.length) {
                window.setBackgroundDrawableResource(this.wallpaperResIds[this.themeIndex]);
            } else if (this.themeIndex == -1) {
                // Theme -1 means a user-chosen wallpaper stored in the app's files
                File f = new File(new StringBuilder().append(getFilesDir().getPath()).append("/app/custom_wallpaper_org.png").toString());
                if (f.exists()) {
                    window.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(f.getAbsolutePath())));
                }
            } else {
                window.setBackgroundDrawableResource(this.wallpaperResIds[0]);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Shows a non-cancelable waiting dialog and hands the paths, converted with Uri.parse, to a
     * DeleteSongsThread together with that dialog. The dialog is closed by the thread's completion
     * task, not here.
     */
    public void deleteSongs(ArrayList<String> pathsx) {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout layout_dialog = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout_dialog);
        builder.setCancelable(false);
        AlertDialog dialogx = builder.show();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < pathsx.size(); i++) {
            uris.add(Uri.parse(pathsx.get(i)));
        }
        // Created on the calling UI thread and passed to the task along with the dialog.
        Handler handler = new Handler();
        new DeleteSongsThread(this, this, uris, null, "", handler, dialogx, pathsx).start();
    }

    @Override
    public void onServiceClosing(boolean x) {
        finish();
    }

    /**
     * Appends the selected paths, in selection order, to the end of the service queue and leaves
     * the screen. An empty selection only shows a toast.
     */
    public void addSelectedSongsToQueue(View view) {
        try {
            if (selectedPaths.size() > 0) {
                String[] ids = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    ids[i] = selectedPaths.get(i);
                }
                service.addToQueueLast(ids);
                returnToSearch();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * n is a position in service.getPlaylists(), matching the menu item ids assigned in
     * openPlaylistChooserSelectedSongs.
     */
    public void addSongsToPlaylist(int n) {
        try {
            service.addSongsToPlaylist(((Playlist) service.getPlaylists().get(n)).getName(), selectedPaths);
            returnToSearch();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLibraryChanged(boolean x) {
        loadSongs();
    }

    /**
     * Linear search through the selection list; the adapter rows and refreshSelection call it once
     * per song.
     */
    public boolean isSelected(String id1) {
        return selectedPaths.contains(id1);
    }

    public void backButtonClicked(View view) {
        returnToSearch();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    public boolean isCurrentSong(String id) {
        return id.equals(currentSongPath);
    }

    public void checkAndDeleteSelectedSongs(View view) {
        try {
            if (selectedPaths.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            } else {
                showDeleteConfirmDialog();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Tells whether a path is already in filteredSongs. loadSongs uses it to keep a song from
     * being added twice across match branches and passes. It is a linear scan, so filtering costs
     * grow with the square of the library size.
     */
    public boolean containsSong(String path) {
        for (int i = 0; i < filteredSongs.size(); i++) {
            if (filteredSongs.get(i).getPath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the bulk-action popup from the shared multi-select menu. It removes the items that do
     * not apply to search results: select-all and the favorites and playlist-removal actions.
     */
    public void menuButtonClicked(final View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_multi_select, popup.getMenu());
            popup.getMenu().removeItem(R.id.select_all);
            popup.getMenu().removeItem(R.id.add_selected_to_favorites);
            popup.getMenu().removeItem(R.id.remove_selected_from_favorites);
            popup.getMenu().removeItem(R.id.remove_selected_from_playlist);
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                    } catch (

                            Exception e) {

                    }
                    // Returning false leaves the event unconsumed; each branch has already done
                    // its work.
                    return false;
                }
            });
        } catch (Exception e) {

        }
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        returnToSearch();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_search_songs);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root);
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);
        layoutInflater = LayoutInflater.from(this);
        // The ListView is inflated on its own and becomes the single page of the ViewPager, so it
        // is not found in the activity layout by id.
        listView = (ListView) layoutInflater.inflate(R.layout.listview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);
        try {
            // Mode 0 is private mode; the same preferences file is read again on each resume by
            // applyThemeFromPrefs.
            prefs = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = prefs.getInt("theme", 0);
        } catch (Exception e) {
        }

        try {
            // Must exist before any click or intent extra can add to it; later code assumes it is
            // non-null.
            selectedPaths = new ArrayList<>();
        } catch (Exception e) {
        }

        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        timer = new Timer();
        // Created on the UI thread, so runnables posted to it from the timer thread run where
        // views may be touched.
        handler = new Handler();
        // Periodically syncs the play/pause button and the now-playing bar with the service
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Icons are changed only when the state differs, so the 200 ms poll
                            // does not reset the image on every tick.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                if (isPlaying) {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            // A change of current song refreshes title, artist and art, and
                            // redraws the list so rows compared through isCurrentSong update.
                            if (!currentSongPath.equals(service.getCurrentUri())) {
                                currentSongPath = service.getCurrentUri();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.loadAlbumArt());
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms on the timer's background thread.
        timer.schedule(refreshTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                service.removePlaybackListener((PlaybackListener) this);
                service.removeRefreshListener((PlaybackListener2) this);
            }
            // Throws if the service was never bound; the catch then skips resetting serviceBound.
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception ignored) {
        }
        try {
            timer.cancel();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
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
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                // Starting the service as well as binding keeps it alive independently of this
                // activity's binding.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }
        applyThemeFromPrefs();
        if (serviceBound) {
            handleIntentExtras();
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
     * Lists a create-playlist entry from the menu resource plus one item per existing playlist.
     * Item id i and order i + 1 tie each entry to position i in getPlaylists(), which
     * addSongsToPlaylist uses as its index.
     */
    public void openPlaylistChooserSelectedSongs(View view) {
        try {
            if (selectedPaths.size() > 0) {
                PopupMenu popup = new PopupMenu(this, view);
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());
                try {
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        popup.getMenu().add(1, i, i + 1, ((Playlist) service.getPlaylists().get(i)).getName());
                    }
                } catch (Exception e) {
                }
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addSongsToPlaylist(item.getItemId());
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
     * The menu button sits inside the row, and the row view's tag holds the SongViewHolder, so the
     * click is forwarded as a click on the parent.
     */
    public void openSongMenu(View view) {
        songClicked((View) view.getParent());
    }

    /**
     * Chooses pause or start from the cached isPlaying, which can lag the service by up to one
     * poll interval.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (isPlaying) {
                service.pausePlayback();
            } else {
                service.startPlayback();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the first selected song, then replaces the queue with the whole selection in
     * selection order. It marks the queue as an unmodified song selection with an empty title, and
     * leaves the screen.
     */
    public void playSelectedSongs(View view) {
        try {
            if (selectedPaths.size() > 0) {
                String[] ids = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    ids[i] = selectedPaths.get(i);
                }
                service.playSong(ids[0]);
                service.replaceQueue(ids);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.songs));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToSearch();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Inserts the selection into the queue after the current song, through the service's
     * addToQueueNext.
     */
    public void playSelectedSongsNext(View view) {
        try {
            if (selectedPaths.size() > 0) {
                String[] ids = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    ids[i] = selectedPaths.get(i);
                }
                service.addToQueueNext(ids);
                returnToSearch();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.playPreviousSafely();
        } catch (Exception ignored) {
        }
    }

    public void queueClicked(View view) {
        try {
            Intent tmp = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                tmp.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(tmp);
        } catch (Exception ignored) {
        }
    }

    public void shareSelectedSongs(View view) {
        try {
            if (selectedPaths.size() > 0) {
                returnToSearch();
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < selectedPaths.size(); i++) {
                    uris.add(Uri.parse(selectedPaths.get(i)));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Like playSelectedSongs, but it starts at a random selected song and sets repeat mode 3 on
     * the service. With 4 songs selected, nextInt(4) picks index 0 to 3 as the first track, while
     * the queue keeps selection order.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedPaths.size() > 0) {
                String[] ids = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    ids[i] = selectedPaths.get(i);
                }

                Random rand = new Random();
                String randomId = selectedPaths.get(rand.nextInt(selectedPaths.size()));
                service.playSong(randomId);
                service.replaceQueue(ids);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.songs));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToSearch();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Toggles the clicked row's path in the selection and paints its selector directly instead of
     * rebuilding the list. When the last song is deselected, the screen closes through
     * returnToSearch.
     */
    public void songClicked(View view) {
        try {
            if (isSelected(((SongViewHolder) view.getTag()).path)) {
                selectedPaths.remove(((SongViewHolder) view.getTag()).path);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectedPaths.add(((SongViewHolder) view.getTag()).path);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor);
            }
            refreshSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
            if (selectedPaths.size() == 0) {
                returnToSearch();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Re-reads the theme on every resume so a change made on another screen shows when the user
     * returns here.
     */
    public void applyThemeFromPrefs() {
        try {
            themeIndex = prefs.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception e) {
        }
    }

    /**
     * Asks for a name and creates a playlist holding the current selection. The name is trimmed,
     * so an input of only spaces counts as empty and only shows a toast. The dialog is closed in
     * both cases.
     */
    public void showCreatePlaylistDialog() {

        try {
            LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            EditText nameInput = root.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(root);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, int i) {
                    String nameStr = nameInput.getText().toString().trim();

                    if (!nameStr.isEmpty()) {
                        service.createPlaylistWithSongs(selectedPaths, nameStr);
                        returnToSearch();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialogInterface.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.show();

        } catch (Exception e) {
        }

    }

    /**
     * Checks again for an empty selection because it can be reached from the menu as well as from
     * checkAndDeleteSelectedSongs.
     */
    public void showDeleteConfirmDialog() {
        try {
            if (selectedPaths.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Passes the selectedPaths list itself, not a copy, so the delete task and
                        // later service cleanup read whatever that list holds when they run.
                        deleteSongs(selectedPaths);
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
     * Returns to the search screen with this list's first visible position and its top pixel
     * offset, plus a marker telling ActivitySearch which multi-select screen it came from. If the
     * list has no rows, getChildAt(0) is null; the exception skips the navigation, but finish
     * still closes this screen.
     */
    public void returnToSearch() {
        try {
            int index = listView.getFirstVisiblePosition();
            int top = listView.getChildAt(0).getTop();

            Intent tmp = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                tmp.putExtra("tmp1", index);
                tmp.putExtra("tmp2", top);
                tmp.putExtra("intent_extra", "multiselect_search_songs");
                tmp.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(tmp);
        } catch (Exception ignored) {
        }

        finish();
    }

    // Drops selected paths that are no longer among the displayed songs
    public void refreshSelection() {
        // Keeps only paths that are still displayed, in display order. For example, selection [b,
        // x] with displayed songs [a, b, c] becomes [b].
        try {
            ArrayList<String> selectedVisiblePaths = new ArrayList<>();
            for (int i = 0; i < filteredSongs.size(); i++) {
                if (isSelected(filteredSongs.get(i).getPath())) {
                    selectedVisiblePaths.add(filteredSongs.get(i).getPath());
                }
            }
            selectedPaths.clear();
            selectedPaths.addAll(selectedVisiblePaths);
        } catch (Exception e) {
        }
    }

    /**
     * Reloads from the service, sorts by title ignoring case, filters by searchQuery, and swaps in
     * a new adapter. The ListView's saved state is restored afterwards so the scroll position
     * survives the swap.
     */
    public void loadSongs() {

        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception ignored) {
        }

        try {
            allSongs = new ArrayList<>();
            allSongs.addAll(service.getVisibleSongs());
            // Upper-cased titles give a case-insensitive order. Because both filter passes walk
            // this sorted list, each group of matches also comes out in title order.
            allSongs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song v1, Song v2) {
                    return v1.getTitle().toUpperCase().compareTo(v2.getTitle().toUpperCase());
                }
            });

        } catch (Exception ignored) {
        }

        try {
            // An empty query matches every title prefix, so every song is shown. A missing
            // search_query extra leaves searchQuery null; the first toLowerCase then throws into
            // the catch, and the list stays empty.
            filteredSongs = new ArrayList<>();
            // Prefix matches on title, album or artist come first
            for (int i = 0; i < allSongs.size(); i++) {
                // Within a song the checks run title, then album, then artist, and only the first
                // hit adds it. A raw lowercase match or a match after transliterate on both sides
                // is enough.
                if ((allSongs.get(i).getTitle().toLowerCase().startsWith(searchQuery.toLowerCase()))
                        || transliterate(allSongs.get(i).getTitle().toLowerCase()).startsWith(transliterate(searchQuery.toLowerCase()))) {
                    filteredSongs.add(allSongs.get(i));
                } else if ((allSongs.get(i).getAlbum().toLowerCase().startsWith(searchQuery.toLowerCase())
                        || transliterate(allSongs.get(i).getAlbum().toLowerCase()).startsWith(transliterate(searchQuery.toLowerCase()))) && containsSong(allSongs.get(i).getPath()) == false) {
                    filteredSongs.add(allSongs.get(i));
                } else if ((allSongs.get(i).getArtist().toLowerCase().startsWith(searchQuery.toLowerCase())
                        || transliterate(allSongs.get(i).getArtist().toLowerCase()).startsWith(transliterate(searchQuery.toLowerCase()))) && containsSong(allSongs.get(i).getPath()) == false) {
                    filteredSongs.add(allSongs.get(i));
                }
            }

            // Then matches at the start of any later word
            for (int i = 0; i < allSongs.size(); i++) {
                // The leading space limits these matches to the start of a later word: query
                // "love" matches "my love" but not "glove". Songs already added by the prefix pass
                // are skipped, so prefix hits stay on top.
                if (((allSongs.get(i).getTitle().toLowerCase().contains(" " + searchQuery.toLowerCase()))
                        || transliterate(allSongs.get(i).getTitle().toLowerCase()).contains(" " + transliterate(searchQuery.toLowerCase())))
                        && containsSong(allSongs.get(i).getPath()) == false) {
                    filteredSongs.add(allSongs.get(i));
                } else if (((allSongs.get(i).getAlbum().toLowerCase().contains(" " + searchQuery.toLowerCase()))
                        || transliterate(allSongs.get(i).getAlbum().toLowerCase()).contains(" " + transliterate(searchQuery.toLowerCase())))
                        && containsSong(allSongs.get(i).getPath()) == false) {
                    filteredSongs.add(allSongs.get(i));
                } else if (((allSongs.get(i).getArtist().toLowerCase().contains(" " + searchQuery.toLowerCase()))
                        || transliterate(allSongs.get(i).getArtist().toLowerCase()).contains(" " + transliterate(searchQuery.toLowerCase()))) && containsSong(allSongs.get(i).getPath()) == false) {
                    filteredSongs.add(allSongs.get(i));
                }
            }
        } catch (Exception ignored) {
        }

        try {
            adapter = new SongListAdapter4(this, filteredSongs);
            listView.setAdapter(adapter);
        } catch (Exception e) {
        }

        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies one-shot extras: tmp1 and tmp2 are a list position and pixel offset to scroll to,
     * and tmp3 is a song path to preselect. They are removed after reading so a later resume does
     * not apply them again.
     */
    public void handleIntentExtras() {
        try {
            int index = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            // Presence is checked separately because a pixel offset can itself be -1, so the
            // default value cannot signal absence.
            boolean hasTop = getIntent().hasExtra("tmp2");
            String songPath = getIntent().getStringExtra("tmp3");

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            if (index != -1 && hasTop) {
                listView.setSelectionFromTop(index, top);
            }

            // Skipping paths already selected keeps the list free of duplicates and the header
            // count accurate.
            if (songPath != null && !isSelected(songPath)) {
                selectedPaths.add(songPath);
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * When the binding arrives it registers this activity for both listener types, reads the
     * query, and only then loads songs and applies extras. Loading must come first so a
     * preselected path and the scroll position apply to a populated list.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                MainService.ServiceBinder binder = (MainService.ServiceBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
                service.addPlaybackListener((PlaybackListener) ActivityMultiSelectSearchSongs.this);
                service.addRefreshListener((PlaybackListener2) ActivityMultiSelectSearchSongs.this);
            } catch (Exception ignored) {
            }

            try {
                searchQuery = getIntent().getStringExtra("search_query");
            } catch (Exception ignored) {
            }

            loadSongs();
            handleIntentExtras();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service connection is lost unexpectedly. service keeps its last
            // reference; only the flag changes, so onResume will bind again.
            serviceBound = false;
        }
    };

    /**
     * Delete task that keeps the waiting dialog, the activity and the original path strings, so
     * the completion step can close the dialog, update the service library and leave the screen.
     */
    static class DeleteSongsThread extends PerformFileDeleteAsyncTask
    {
        ActivityMultiSelectSearchSongs activity;
        AlertDialog dialog;
        ArrayList<String> paths;

        DeleteSongsThread(ActivityMultiSelectSearchSongs activity, Context context, ArrayList<Uri> uris,
                          ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                          AlertDialog dialog, ArrayList<String> paths)
        {
            // The destinationUris argument is not forwarded; only the context, the source URIs,
            // the activity, the folder string and the handler reach the base task.
            super(context, uris, activity, destinationFolder, handler);
            this.activity = activity;
            this.dialog = dialog;
            this.paths = paths;
        }

        @Override
        public DeleteCompletionTask getCompleteTask(int deletedCount, int failedCount)
        {
            return new DeleteCompletionTask(this, deletedCount, failedCount);
        }

        class DeleteCompletionTask extends FileOperationTask {

            private final DeleteSongsThread deleteThread;

            /**
             * Stores the owning task explicitly, and reaches the activity and dialog through it.
             */
            DeleteCompletionTask(DeleteSongsThread deleteThread, int deletedCount, int failedCount) {
                super(deletedCount, failedCount);
                this.deleteThread = deleteThread;
            }

            @Override
            public void run() {
                deleteThread.dialog.cancel();
                Context applicationContext;
                String message;
                if (failedCount != 0) {
                    applicationContext = deleteThread.activity.getApplicationContext();
                    message = String.format(Locale.getDefault(),
                            deleteThread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),
                            failedCount);
                } else {
                    applicationContext = deleteThread.activity.getApplicationContext();
                    message = deleteThread.activity.getString(R.string.deleted_successfully);
                }
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show();
                // Every requested path whose file is gone is removed from the service's library.
                deleteThread.activity.service.removeDeletedSongs(deleteThread.paths);
                deleteThread.activity.returnToSearch();
            }
        }
    }
}
