/*
 * Shows one folder's songs as a multi-select list and applies actions to the chosen paths through
 * MainService. onResume starts and binds the service, and onServiceConnected then reads the folder
 * path, loads the list and applies the scroll position and any preselected path from the intent.
 * Row taps toggle paths in selectedSongs, which holds paths rather than Song objects. The play,
 * queue, playlist, share and delete actions each hand that selection on and then leave through
 * returnToFolderSongs, which passes the scroll position back to ActivityFolderSongs and finishes.
 * A timer polls the service every 200 ms to refresh the now-playing bar, and deletion runs on a
 * DeleteSelectedSongsThread behind a waiting dialog until DeleteCompletionTask reports the result.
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

import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.library.FileOperationTask;

/**
 * Implements both listener interfaces so the service can call onLibraryChanged and
 * onServiceClosing on this screen once onServiceConnected has registered it.
 */
public class ActivityMultiSelectFolderSongs extends BaseActivity implements PlaybackListener2, PlaybackListener {

    /**
     * Set in onServiceConnected and cleared on disconnect; onResume uses it to avoid binding
     * twice, and onDestroy uses it to decide whether to unregister the listeners.
     */
    boolean serviceBound = false;
    boolean allSelected = false;
    /**
     * Last play state the button shows; the poll redraws the icon only when the service reports a
     * different value.
     */
    boolean playing = false;

    /**
     * Starts as an empty string so the first poll can call equals before the service has reported
     * any song.
     */
    String currentSongPath = "";
    /**
     * Stays null until onServiceConnected reads the "folder_path" extra, so loadSongs and the
     * queue title depend on the binding having completed first.
     */
    String folderPath;

    /**
     * Index into wallpapers read from the "theme" preference; -1 selects a custom wallpaper file
     * instead of a resource.
     */
    int theme = 0;

    MainService mainService;

    Intent serviceIntent;

    Timer timer;
    TimerTask updateTask;
    Handler handler;

    SharedPreferences preferences;

    /**
     * Paths of the checked songs. After each tap or select-all, syncSelectionWithSongs reorders
     * them to match the list order.
     */
    ArrayList<String> selectedSongs;
    ArrayList<Song> songs;

    ListView songListView;

    Parcelable listState;

    SongListAdapter4 songListAdapter;

    ImageView playPauseButton;
    ImageView albumArtView;

    TextView headerText;
    TextView songNameView;
    TextView artistNameView;

    LayoutInflater layoutInflater;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    /**
     * Each theme index picks one of these backgrounds; applyWindowTheme falls back to the first
     * entry for any index outside the range and other than -1.
     */
    int[] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    /**
     * Flips between selecting every song and selecting none; clearing everything also leaves the
     * screen, because an empty selection always ends multi-select here.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedSongs.clear();
                allSelected = false;
                returnToFolderSongs();
            } else {
                selectedSongs.clear();
                // Rebuilds the selection from scratch in list order, so a song that was already
                // checked is not added twice.
                for (int i = 0; i < songs.size(); i++) {
                    selectedSongs.add(songs.get(i).getPath());
                }
                allSelected = true;
                songListAdapter.notifyDataSetChanged();
            }
            syncSelectionWithSongs();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
        } catch (Exception e) {
        }
    }

    public void openNowPlaying() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Paints both system bars and then the window background from the theme; for example, theme 1
     * gives z_bk_2 and theme 7 falls back to z_bk_1.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window mWindow = activity.getWindow();
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mWindow.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            mWindow.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if (theme >= 0 && theme < wallpapers.length) {
                int resId = wallpapers[theme];
                mWindow.setBackgroundDrawableResource(resId);
            } else if (theme == -1) {
                File orgFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (orgFile.exists()) {
                    Bitmap zbackgroundImg = BitmapFactory.decodeFile(orgFile.getAbsolutePath());
                    Drawable zdrawable = new BitmapDrawable(zbackgroundImg);
                    mWindow.setBackgroundDrawable(zdrawable);
                }
            } else {
                mWindow.setBackgroundDrawableResource(wallpapers[0]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a waiting dialog and starts the delete thread; the dialog is closed later by
     * DeleteCompletionTask, not here.
     */
    public void deleteSongs(ArrayList<String> paths) {
        LinearLayout delete_layout = (LinearLayout) LayoutInflater.from(ActivityMultiSelectFolderSongs.this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder delete_builder = new AlertDialog.Builder(ActivityMultiSelectFolderSongs.this);
        delete_builder.setView(delete_layout);
        // The dialog cannot be dismissed by the user, so it stays up until the thread's completion
        // task cancels it.
        delete_builder.setCancelable(false);
        final AlertDialog delete_dialog = delete_builder.show();
        // Each path string is turned into a Uri for the delete task, while the plain paths travel
        // with it so the service can drop them afterwards.
        final ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            uris.add(Uri.parse(paths.get(i)));
        }
        final Handler delete_handler = new Handler();
        // When called from the confirm dialog, paths is the selectedSongs list itself, so the
        // thread holds a reference to the live selection, not a copy.
        Thread deleteThread = new DeleteSelectedSongsThread(ActivityMultiSelectFolderSongs.this, this, uris, null, "", delete_handler, delete_dialog, paths);
        deleteThread.start();
    }

    @Override
    public void onServiceClosing(boolean isApply) {
        finish();
    }

    /**
     * A linear scan of the selection, which is also how each row decides its highlight.
     */
    public boolean isSelected(String path) {
        return selectedSongs.contains(path);
    }

    /**
     * Copies the selection into an array in its current order, appends it to the end of the
     * service queue and closes the screen; an empty selection only shows a toast.
     */
    public void addSelectedSongsToQueue(View v) {
        try {
            if (selectedSongs.size() > 0) {
                String[] selected = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    selected[i] = selectedSongs.get(i);
                }
                mainService.addToQueueLast(selected);
                returnToFolderSongs();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * playlistId is the position in the service's playlist list, because the chooser menu uses
     * each playlist's index as its item id.
     */
    public void addToPlaylistAt(final int playlistId) {
        try {
            mainService.addSongsToPlaylist(((Playlist) mainService.getPlaylists().get(playlistId)).getName(), selectedSongs);
            returnToFolderSongs();
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the folder's songs whenever the service reports a library change; loadSongs keeps
     * the scroll position across the reload.
     */
    @Override
    public void onLibraryChanged(boolean finish) {
        loadSongs();
    }

    /**
     * Compared against the path that the polling task refreshes every 200 ms.
     */
    public boolean isCurrentSong(String path) {
        return path.equals(currentSongPath);
    }

    public void backButtonClicked(View v) {
        returnToFolderSongs();
    }

    public void bottomClicked(View v) {
        openNowPlaying();
    }

    /**
     * Rejects an empty selection with a toast before asking for confirmation.
     */
    public void checkAndDeleteSelectedSongs(View v) {
        try {
            if (selectedSongs.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            } else {
                showDeleteConfirmDialog();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the overflow menu from the shared multi-select menu and removes the entries that do
     * not apply to a folder selection.
     */
    public void menuButtonClicked(final View v) {
        try {
            final PopupMenu menu = new PopupMenu(ActivityMultiSelectFolderSongs.this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select, menu.getMenu());
            // Because select_all is removed here, the matching branch in the listener below is
            // never reached from this menu.
            menu.getMenu().removeItem(R.id.select_all);
            menu.getMenu().removeItem(R.id.add_selected_to_favorites);
            menu.getMenu().removeItem(R.id.remove_selected_from_favorites);
            menu.getMenu().removeItem(R.id.remove_selected_from_playlist);
            menu.show();
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        if (menuItem.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        } else if (menuItem.getItemId() == R.id.play_selected) {
                            playSelectedSongs(null);
                        } else if (menuItem.getItemId() == R.id.play_selected_next) {
                            playSelectedSongsNext(null);
                        } else if (menuItem.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedSongsToQueue(null);
                        } else if (menuItem.getItemId() == R.id.add_selected_to_playlist) {
                            // The menu's anchor view is passed on so the playlist chooser pops up
                            // at the same place.
                            openPlaylistChooserSelectedSongs(v);
                        } else if (menuItem.getItemId() == R.id.share_selected) {
                            shareSelectedSongs(null);
                        } else if (menuItem.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedSongs(null);
                        }
                    } catch (Exception e) {
                    }
                    // Returning false leaves the click unconsumed; each branch has already done
                    // its work.
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View v) {
        try {
            mainService.playNextTrack();
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        returnToFolderSongs();
    }

    /**
     * Builds the list inside a one-page ViewPager, reads the saved theme and starts the polling
     * timer; the songs themselves are loaded only after the service binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_folder_songs);
        LinearLayout root_layout = findViewById(R.id.root);
        LinearLayout header_layout = findViewById(R.id.header);
        LinearLayout bottom_layout = findViewById(R.id.bottom);
        layoutInflater = LayoutInflater.from(this);
        // The ListView is inflated without a parent because the pager adapter, not this layout,
        // attaches it.
        songListView = (ListView) layoutInflater.inflate(R.layout.listview, null);
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{songListView});
        viewPager.setAdapter(pagerAdapter);
        try {
            preferences = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme = preferences.getInt("theme", 0);
        } catch (Exception e) {
        }
        try {
            // The selection list exists before the service binds, so taps and lookups never meet a
            // null list.
            selectedSongs = new ArrayList<>();
        } catch (Exception e) {
        }
        albumArtView = findViewById(R.id.album_art);
        headerText = findViewById(R.id.header_txt);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseButton = findViewById(R.id.play_pause);
        timer = new Timer();
        // The Handler is created on the main thread, so the runnables that the timer thread posts
        // to it touch views on the UI thread.
        handler = new Handler();
        // Polls the service to keep the play button and now-playing bar up to date
        updateTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so all view updates are posted back to
                // the main thread through handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Before the service binds, mainService is null and the exception is
                            // swallowed, so early polls change nothing.
                            if (playing != mainService.isPlaying()) {
                                playing = mainService.isPlaying();
                                playPauseButton.setImageResource(playing ? R.drawable.pause_1 : R.drawable.play_1);
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // The title, artist, art and list highlight are refreshed only when
                            // the service's current path differs from the last one seen, so an
                            // unchanged song costs one string comparison per poll.
                            if (!currentSongPath.equals(mainService.getCurrentUri())) {
                                currentSongPath = mainService.getCurrentUri();
                                songNameView.setText(mainService.getCurrentTitle());
                                artistNameView.setText(mainService.getCurrentArtist());
                                albumArtView.setImageBitmap(mainService.loadAlbumArt());
                                songListAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // The first poll runs after 100 ms, then one runs every 200 ms until onDestroy cancels the
        // timer.
        timer.schedule(updateTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // Listeners are removed only while bound, because mainService may still be null if the
            // connection never completed.
            if (serviceBound) {
                mainService.removePlaybackListener((PlaybackListener) this);
                mainService.removeRefreshListener((PlaybackListener2) this);
            }
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception e) {
        }
        try {
            // Cancelling the timer stops further polls from posting work to a destroyed activity.
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replacing the stored intent lets the next restoreIncomingSelection read the new
            // scroll and preselection extras.
            setIntent(intent);
        } catch (Exception e) {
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
            // The service is started as a foreground service before binding, and the bind runs
            // only once per connection.
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
        refreshTheme();
        // On the first resume the binding has not finished yet, so onServiceConnected applies the
        // extras; later resumes apply them here.
        if (serviceBound) {
            restoreIncomingSelection();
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
     * Lists every playlist under the fixed entries of menu_add_to_playlist; choosing make_playlist
     * opens the name dialog, and any other item adds the selection to that playlist.
     */
    public void openPlaylistChooserSelectedSongs(View v) {
        try {
            if (selectedSongs.size() > 0) {
                final PopupMenu playlistChooser = new PopupMenu(ActivityMultiSelectFolderSongs.this, v);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, playlistChooser.getMenu());
                try {
                    // Each playlist gets its index as the item id, so the third playlist gets id 2
                    // and addToPlaylistAt(2) finds it again.
                    for (int i = 0; i < mainService.getPlaylists().size(); i++) {
                        playlistChooser.getMenu().add(1, i, i + 1, ((Playlist) mainService.getPlaylists().get(i)).getName());
                    }
                } catch (Exception e) {
                }
                playlistChooser.show();
                playlistChooser.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        try {
                            if (menuItem.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addToPlaylistAt(menuItem.getItemId());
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
     * The clicked view sits inside the row, so its parent is the row that carries the
     * SongViewHolder tag songClicked reads.
     */
    public void openSongMenu(View v) {
        songClicked((View) v.getParent());
    }

    /**
     * Chooses between pause and start from the polled playing flag, so the action can lag the
     * service by up to one poll interval.
     */
    public void playPauseButtonClicked(View v) {
        try {
            if (playing) {
                mainService.pausePlayback();
            } else {
                mainService.startPlayback();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays the first selected path, then replaces the queue with the whole selection and labels
     * it with the folder path and the folder queue type.
     */
    public void playSelectedSongs(View v) {
        try {
            if (selectedSongs.size() > 0) {
                String[] selected = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    selected[i] = selectedSongs.get(i);
                }
                // With selection [B, D], B starts playing and the queue becomes [B, D] in that
                // order.
                mainService.playSong(selected[0]);
                mainService.replaceQueue(selected);
                mainService.setQueueTitle(folderPath);
                mainService.setQueueType(getString(R.string.folder));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);
                returnToFolderSongs();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inserts the selection into the service queue by calling addToQueueNext with the paths in
     * selection order, then closes the screen.
     */
    public void playSelectedSongsNext(View v) {
        try {
            if (selectedSongs.size() > 0) {
                String[] selected = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    selected[i] = selectedSongs.get(i);
                }
                mainService.addToQueueNext(selected);
                returnToFolderSongs();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View v) {
        try {
            mainService.playPreviousSafely();
        } catch (Exception e) {
        }
    }

    /**
     * Sends every selected path as a stream Uri in a single send-multiple chooser with the audio
     * type.
     */
    public void shareSelectedSongs(View v) {
        try {
            if (selectedSongs.size() > 0) {
                // finish() does not clear fields, so the selection is still readable after
                // returnToFolderSongs has run.
                returnToFolderSongs();
                ArrayList<Uri> selected = new ArrayList<>();
                for (int i = 0; i < selectedSongs.size(); i++) {
                    selected.add(Uri.parse(selectedSongs.get(i)));
                }
                Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                share.setType("audio/*");
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selected);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Like playSelectedSongs, but it starts from a random selected path and also sets the
     * service's repeat mode.
     */
    public void shuffleButtonClicked(View v) {
        try {
            if(selectedSongs.size() > 0) {
                String[] selected = new String[selectedSongs.size()];
                for(int i = 0; i < selectedSongs.size(); i++) {
                    selected[i] = selectedSongs.get(i);
                }
                Random random = new Random();
                // nextInt(size) gives an index from 0 to size-1; with three selected songs it
                // picks index 0, 1 or 2.
                String track = selectedSongs.get(random.nextInt(selectedSongs.size()));
                mainService.playSong(track);
                mainService.replaceQueue(selected);
                mainService.setQueueTitle(folderPath);
                mainService.setQueueType(getString(R.string.folder));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);
                mainService.setRepeatMode(3);
                returnToFolderSongs();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Toggles the tapped row's path and repaints its selector at once, without a full adapter
     * refresh.
     */
    public void songClicked(View v) {
        try {
            // The row tag is the SongViewHolder, whose path is the key stored in selectedSongs.
            if (isSelected(((SongViewHolder) v.getTag()).path)) {
                selectedSongs.remove(((SongViewHolder) v.getTag()).path);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectedSongs.add(((SongViewHolder) v.getTag()).path);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor);
            }
            syncSelectionWithSongs();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
            // Removing the last checked song ends multi-select and returns to the folder screen.
            if (selectedSongs.size() == 0) {
                returnToFolderSongs();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the theme preference again on every resume, so a change made on another screen shows
     * when this one comes back.
     */
    public void refreshTheme() {
        try {
            theme = preferences.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception e) {
        }
    }

    /**
     * Asks for a name and creates a playlist that holds the current selection.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout amar_alert_layout = (LinearLayout) LayoutInflater.from(ActivityMultiSelectFolderSongs.this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText edit_text = amar_alert_layout.findViewById(R.id.edit_text);
            AlertDialog.Builder amar_builder = new AlertDialog.Builder(ActivityMultiSelectFolderSongs.this);
            amar_builder.setView(amar_alert_layout);
            amar_builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The name is trimmed, so "  Road  " becomes "Road" and a name of only spaces
                    // is rejected with a toast.
                    String name = edit_text.getText().toString().trim();
                    if (!name.isEmpty()) {
                        mainService.createPlaylistWithSongs(selectedSongs, name);
                        returnToFolderSongs();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    // The dialog is cancelled in both cases, so an empty name also closes it after
                    // the toast.
                    dialog.cancel();
                }
            });
            amar_builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            amar_builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Checks the selection again before showing the OK and Cancel dialog; OK starts the deletion
     * of every selected path.
     */
    public void showDeleteConfirmDialog() {
        try {
            if (selectedSongs.size() > 0) {
                AlertDialog.Builder amar_builder = new AlertDialog.Builder(ActivityMultiSelectFolderSongs.this);
                amar_builder.setMessage(getResources().getString(R.string.delete_songs));
                amar_builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm dialog closes first, then deleteSongs puts up its own
                        // waiting dialog.
                        dialog.cancel();
                        deleteSongs(selectedSongs);
                    }
                });
                amar_builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                amar_builder.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    // Hands the list's scroll position back to the folder screen and closes this one
    public void returnToFolderSongs() {
        try {
            // tmp1 is the index of the first visible row and tmp2 is that row's top edge in
            // pixels, zero or negative when it is partly scrolled off.
            int tmp1 = songListView.getFirstVisiblePosition();
            int tmp2 = songListView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityFolderSongs.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                // The folder screen is reopened for the same folder_path and brought forward
                // instead of stacked, and the saved position travels in tmp1 and tmp2.
                intent.putExtra("intent_extra", "multiselect_artist_songs");
                intent.putExtra("folder_path", folderPath);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
        // finish() sits outside the try, so this screen closes even when reading the list or
        // starting the intent throws.
        finish();
    }

    /**
     * Keeps only selected paths that still appear in songs, in list order; with songs [A, B, C]
     * and selection [C, X, A], the result is [A, C].
     */
    public void syncSelectionWithSongs() {
        try {
            ArrayList<String> newSelection = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (isSelected(songs.get(i).getPath())) {
                    newSelection.add(songs.get(i).getPath());
                }
            }
            // The same list object is refilled rather than replaced, so anything that holds a
            // reference to selectedSongs sees the new contents.
            selectedSongs.clear();
            selectedSongs.addAll(newSelection);
        } catch (Exception e) {
        }
    }

    public void loadSongs() {
        try {
            // The scroll state is saved before a new adapter is swapped in and restored
            // afterwards, so a reload from onLibraryChanged keeps the position.
            listState = songListView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            // songs is replaced before the fetch, so if the service call throws, the list shows as
            // empty rather than keeping stale rows.
            songs = new ArrayList<>();
            songs.addAll(mainService.getSongsByFolder(folderPath));
        } catch (Exception e) {
        }
        try {
            songListAdapter = new SongListAdapter4(this, songs);
            songListView.setAdapter(songListAdapter);
        } catch (Exception e) {
        }
        try {
            songListView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    /**
     * Applies the extras another screen passed in: a scroll position in tmp1 and tmp2 and one path
     * in tmp3 to check.
     */
    public void restoreIncomingSelection() {
        try {
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            // hasExtra is used for tmp2 because a top offset can legitimately be negative, so -1
            // alone cannot mean absent.
            boolean hasTop = getIntent().hasExtra("tmp2");
            String tmp3 = getIntent().getStringExtra("tmp3");
            // The extras are removed once read, so a later resume does not jump the list back or
            // re-add the path.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            // With tmp1 = 5 and tmp2 = -40, row 5 is placed 40 px above the top of the list.
            if (tmp1 != -1 && hasTop) {
                songListView.setSelectionFromTop(tmp1, tmp2);
            }
            // The passed path is added only if it is not already checked, which keeps duplicates
            // out of the selection.
            if (tmp3 != null && !isSelected(tmp3)) {
                selectedSongs.add(tmp3);
                songListAdapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Registers this screen with the service, then loads the list; loadSongs needs both
     * mainService and folderPath, and restoreIncomingSelection needs the adapter that loadSongs
     * creates.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            try {
                // The cast assumes the binder comes from MainService; any failure leaves
                // mainService null and is swallowed.
                MainService.ServiceBinder binder = (MainService.ServiceBinder) serviceBinder;
                mainService = binder.getService();
                serviceBound = true;
                mainService.addPlaybackListener((PlaybackListener) ActivityMultiSelectFolderSongs.this);
                mainService.addRefreshListener((PlaybackListener2) ActivityMultiSelectFolderSongs.this);
            } catch (Exception e) {
            }
            try {
                // The folder path is read here rather than in onCreate, so it follows the latest
                // intent set by onNewIntent.
                folderPath = getIntent().getStringExtra("folder_path");
            } catch (Exception e) {
            }
            loadSongs();
            restoreIncomingSelection();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mainService keeps its old reference, and the next onResume
            // binds again.
            serviceBound = false;
        }
    };

    /**
     * Deletes the selected songs off the UI thread, then reports the counts via
     * DeleteCompletionTask.
     */
    static class DeleteSelectedSongsThread extends PerformFileDeleteAsyncTask {

        /**
         * Back-reference used by the completion task to show its toast, reach the service and
         * close the screen.
         */
        ActivityMultiSelectFolderSongs activity;
        AlertDialog dialog;
        ArrayList<String> paths;

        DeleteSelectedSongsThread(ActivityMultiSelectFolderSongs activity, Context context, ArrayList<Uri> uris,
                                  ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                                  AlertDialog dialog, ArrayList<String> paths) {
            // The activity is also passed as a listener argument of the base task, together with
            // the handler created on the main thread.
            super(context, uris, activity, destinationFolder, handler);
            this.activity = activity;
            this.dialog = dialog;
            this.paths = paths;
        }

        /**
         * The base task calls this with its counts so the result is reported by
         * DeleteCompletionTask.
         */
        @Override
        public FileOperationTask getCompleteTask(int deletedCount, int failedCount) {
            return new DeleteCompletionTask(this, deletedCount, failedCount);
        }

        // Reports the delete result, drops the removed songs from the service and closes the selection screen
        class DeleteCompletionTask extends FileOperationTask {
            /**
             * Kept so run can reach the waiting dialog, the activity and the original path list.
             */
            final DeleteSelectedSongsThread thread;

            DeleteCompletionTask(DeleteSelectedSongsThread thread, int deletedCount, int failedCount) {
                super(deletedCount, failedCount);
                this.thread = thread;
            }

            @Override
            public void run() {
                // The waiting dialog is closed first, since it cannot be cancelled by the user.
                thread.dialog.cancel();
                Context context;
                String s;
                // Any failed file switches the toast to the failure message with the count; for
                // example, 2 failures out of 5 shows the message with 2.
                if (this.failedCount != 0) {
                    context = thread.activity.getApplicationContext();
                    s = String.format(Locale.getDefault(),
                            thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),
                            this.failedCount);
                } else {
                    context = thread.activity.getApplicationContext();
                    s = thread.activity.getString(R.string.deleted_successfully);
                }
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                // The service drops the same paths that were requested, whatever the failed count.
                thread.activity.mainService.removeDeletedSongs(thread.paths);
                // Closing through returnToFolderSongs sends the user back to the folder list once
                // deletion is done.
                thread.activity.returnToFolderSongs();
            }
        }
    }
}
