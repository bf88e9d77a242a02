/*
 * Shows the songs of one named playlist, held by the bound MainService, in a drag-sortable list,
 * and passes edits, playback and menu actions on to that service. onResume starts and binds the
 * service. Once it connects, the activity registers itself as a listener, reads the playlist name
 * from the launching intent, builds the list and restores any scroll position it was given. A 200
 * ms timer posts checks of play state and current track to the UI thread, and the playing and
 * currentPath fields it keeps up to date drive the play/pause icon and isCurrentSong. Starting
 * playback from a row, the shuffle button or play-all replaces the service queue with this
 * playlist's paths. Deleting a file runs as a background task whose completion closes a waiting
 * dialog.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.AsyncFileTask;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;

public class ActivityPlaylistSongs extends BaseActivity implements PlaybackListener2, PlaybackListener {
    /**
     * Created and scheduled in onCreate and cancelled in onDestroy, so no ticks run after the
     * activity is gone.
     */
    Timer timer;
    TimerTask timerTask;
	/**
	 * Created on the main thread in onCreate, so anything posted to it runs on the UI thread even
	 * though the timer fires on its own thread.
	 */
	Handler handler;

    DragSortListView listView;
    PlaylistSongsAdapter playlistAdapter;
    /**
     * Shown instead of playlistAdapter when the playlist has no songs.
     */
    EmptyListAdapter emptyAdapter;

    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    TextView headerView;
    AlertDialog loadingDialog;

    /**
     * Null until onServiceConnected runs. Most calls on it sit inside try blocks, so actions taken
     * before binding finishes are silently skipped.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Set only by the connection callbacks and cleared in onDestroy. onResume binds again only
     * while this is false.
     */
    boolean bound = false;

    /**
     * Last play state seen by the timer. playPauseButtonClicked relies on it, so it can lag the
     * service by up to one 200 ms tick.
     */
    boolean playing = false;

    ArrayList<Song> songs;
    Playlist playlist;
    /**
     * Parallel to songs by index. It is handed to the service as the new queue whenever playback
     * starts from this screen.
     */
    String[] songPaths;
    /**
     * Empty until the first timer tick that reaches the service, so no row counts as current
     * before that.
     */
    String currentPath = "";
    String playlistName = "";
    /**
     * 0 and 1 index wallpapers, -1 selects the custom wallpaper file, and anything else falls back
     * to the first wallpaper (see applyWindowTheme).
     */
    int theme = 0;

    /**
     * Scroll state saved just before loadPlaylist swaps the adapter, and restored right after it.
     */
    Parcelable listState = null;

    /**
     * Holds seconds only briefly while the sleep dialog is set up; after that it holds the minutes
     * shown on the seek bar.
     */
    int sleepMinutes = 0;
    /**
     * Set only by onProgressChanged, so pressing OK without moving the bar leaves the running
     * sleep timer untouched.
     */
    boolean sleepMinutesChanged = false;

    int[] wallpapers = new int[] {R.drawable.z_bk_1, R.drawable.z_bk_2};
    SharedPreferences preferences;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                MainService.ServiceBinder serviceBinder = (MainService.ServiceBinder) binder;
                service = serviceBinder.getService();
                bound = true;
                service.addPlaybackListener(ActivityPlaylistSongs.this);
                service.addRefreshListener(ActivityPlaylistSongs.this);
            } catch (Exception ignored) {}
            try {
                // With no extra this gives null. findPlaylist then receives null, and loadPlaylist
                // ends up showing the empty placeholder.
                playlistName = getIntent().getStringExtra("playlist_name");
            } catch(Exception ignored) {}
            loadPlaylist();
            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };
    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    try {
                        service.movePlaylistSong(playlistName, from, to);
                    } catch(Exception ignored) {}
                }
            };
    private DragSortListView.RemoveListener removeListener =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    try {
                        service.removeSongFromPlaylist(playlistName, songs.get(which).getPath());
                    } catch(Exception ignored) {}
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playlist_songs);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);
        // The list is inflated on its own, with no parent, and handed to the pager as its only
        // page, under the "songs" title.
        listView = (DragSortListView) inflater.inflate(R.layout.listview_dslv, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[] { getString(R.string.songs) }, new View[] { listView });
        viewPager.setAdapter(pagerAdapter);

        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);
        // The controller acts as both float-view manager and touch listener. Drags start from the
        // view with id img1, and clicking the view with id remove deletes the row through
        // removeListener.
        com.mobeta.android.dslv.DragSortController controller = new com.mobeta.android.dslv.DragSortController(listView);
        controller.setDragHandleId(R.id.img1);
        controller.setClickRemoveId(R.id.remove);
        controller.setRemoveEnabled(true);
        controller.setRemoveMode(0);
        controller.setSortEnabled(true);
        controller.setDragInitMode(1);
        controller.setBackgroundColor(getResources().getColor(R.color.shuffleBkColor2));
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setMaxScrollSpeed(4f);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                songClicked(view.findViewById(R.id.text_container));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The empty placeholder row has no SongViewHolder tag, so multi-select opens only
                // when real songs are listed. Returning true consumes the long press so no click
                // follows it.
                if (songs.size() > 0) {
                    openMultiSelect(view.findViewById(R.id.text_container));
                }
                return true;
            }
        });

        try {
            // Preferences are read once here and kept in a field; applyThemeFromPrefs reads the
            // theme again on every resume.
            preferences = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme = preferences.getInt("theme", 0);
        } catch(Exception ignored) {}

        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        headerView = (TextView) findViewById(R.id.header_txt);

        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // The icon is changed only when the state flips, not on every tick.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            // A track change refreshes the title, artist and album art, and tells
                            // the adapter to redraw its rows against the new currentPath.
                            if (!currentPath.equals(service.getCurrentUri())) {
                                currentPath = service.getCurrentUri();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.loadAlbumArt());
                                playlistAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) { }
                    }
                });
            }
        };
        // The first check runs 100 ms after scheduling, then one runs every 200 ms.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // Listeners are removed only if the connection was ever made. unbindService is still
            // attempted, and any failure is swallowed.
            if (bound) {
                service.removeRefreshListener(ActivityPlaylistSongs.this);
                service.removePlaybackListener(ActivityPlaylistSongs.this);
            }
            unbindService(serviceConnection);
            bound = false;
        } catch(Exception ignored) { }
        try {
            timer.cancel();
        } catch(Exception ignored) { }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replaces the stored intent so that restoreScrollPosition and the name lookup in
            // onServiceConnected read the newest extras.
            setIntent(intent);
        } catch(Exception ignored) {}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // bound turns true only in the connection callback, so the first resume starts the service
        // in the foreground and binds it, and later resumes skip this.
        try {
            if (!bound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {}
        applyThemeFromPrefs();
        // On the first resume the connection callback performs this restore itself. On later
        // resumes the service is already bound, so it is done here for any new scroll extras.
        if (bound) {
            restoreScrollPosition();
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

    public void refreshButtonClicked(View view) {
        try {
            // The loading dialog appears only if the scan call did not throw.
            // onLibraryChanged dismisses it.
            service.reloadAndScan();
            showLoadingDialog();
        } catch(Exception e) {}
    }

    public void showSongDetails(String path) {
        try {
            // An unknown path gives null, and no dialog is shown.
            Song song = service.findSongByPath(path);
            if (song != null) {
                LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_details, null);
                TextView name = (TextView) view.findViewById(R.id.name);
                TextView album = (TextView) view.findViewById(R.id.album);
                TextView artist = (TextView) view.findViewById(R.id.artist);
                TextView dur = (TextView) view.findViewById(R.id.dur);
                TextView filePath = (TextView) view.findViewById(R.id.file_path);
                TextView size = (TextView) view.findViewById(R.id.size);

                long durationInMs = song.getDuration();
                // Splits the duration into hours, minutes within the hour, and seconds within the
                // minute. For 3,725,000 ms that is 1, 62 % 60 = 2 and 3725 % 60 = 5, giving
                // "01:02:05".
                String duration = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(durationInMs),
                        TimeUnit.MILLISECONDS.toMinutes(durationInMs) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(durationInMs) % TimeUnit.MINUTES.toSeconds(1));

                name.setText(song.getTitle());
                album.setText(song.getAlbum());
                artist.setText(song.getArtist());
                dur.setText(duration);
                filePath.setText(song.getPath());
                // The stored path is parsed as a single-document URI, and its byte length is
                // divided by 1,048,576. For example, 5,242,880 bytes shows as 5.0.
                float sizeInMB = (float) androidx.documentfile.provider.DocumentFile.fromSingleUri(this, Uri.parse(song.getPath())).length() / (1024.0f * 1024.0f);
                size.setText(String.format(Locale.getDefault(),
                        getString(R.string.this_many_megabytes), sizeInMB));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(view);
                builder.show();
            }
        } catch (Exception ignored) {}
    }

    public void deleteSong(final String path) {
        try {
            confirmDelete(path);
        } catch(Exception e) {}
    }

    public void settingsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e1) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    public void shareSong(String path) {
        try {
            // Shares the song as an audio stream URI through the system chooser.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_song)));
        } catch(Exception ignored) {}
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch(Exception ignored) {}
    }

    public void favoritesListButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public boolean isCurrentSong(String path) {
        // Compares with the path the timer last saw. The given path must not be null.
        return path.equals(currentPath);
    }

    public void lyricsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    public void eqButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    public void queueButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            startActivity(intent);
        } catch(Exception ignored) {}
    }

    public void addToQueue(String path) {
        try {
            service.addToQueueLast(path);
        } catch(Exception ignored) {}
    }

    public void playNext(String path) {
        try {
            service.addToQueueNext(path);
        } catch(Exception ignored) {}
    }

    public void playSong(String path) {
        try {
            // If the tapped song is already current, playback only resumes when paused and does
            // not restart. Any other song is played from the start.
            if (service.getCurrentUri().equals(path)) {
                if (!service.isPlaying()) service.startPlayback();
            }
            else {
                service.playSong(path);
            }
            // Whatever started playback, the queue then becomes this whole playlist in its current
            // order, titled with the playlist name and typed as a playlist.
            service.replaceQueue(songPaths);
            service.setQueueTitle(playlistName);
            service.setQueueType(getString(R.string.playlist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch(Exception ignored) {}
    }

    public void confirmDelete(final String path) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The confirmation dialog closes before deletion starts, so only the
                            // waiting dialog stays on screen.
                            dialog.cancel();
                            deleteSongFile(path);
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch(Exception ignored) {}
    }

    public void deleteSongFile(final String path) {
        // The waiting dialog cannot be cancelled. DeleteCompletionTask is the one thing that
        // closes it.
        LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();

        // Created on the UI thread, so the completion task posted to it can touch views and show
        // toasts.
        Handler dialogHandler = new Handler();

        // Deletes in the background; the waiting dialog is closed when it is done.
        DeleteSongThread thread = new DeleteSongThread(this,
                this, Uri.parse(path), null, "",
                    dialogHandler, dialog, path);
        thread.start();
    }

    public void openSongMenu(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_playlist_song, popupMenu.getMenu());
            popupMenu.show();
            // The menu button sits two levels below the row view that carries the SongViewHolder
            // tag, and the tag's path decides which song every action applies to.
            final String path = ((SongViewHolder)((View) view.getParent().getParent()).getTag()).path;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playSong(path);
                        } else if (item.getItemId() == R.id.play_next) {
                            playNext(path);
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            addToQueue(path);
                        } else if (item.getItemId() == R.id.remove_from_playlist) {
                            removeFromPlaylist(path);
                        } else if (item.getItemId() == R.id.set_ringtone) {
                            setAsRingtone(path);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(path);
                        } else if (item.getItemId() == R.id.details) {
                            showSongDetails(path);
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSong(path);
                        } else if (item.getItemId() == R.id.edit_tags) {
                            editTags(path);
                        }
                    } catch (Exception ignored) {}
                    // Returning false leaves the click unconsumed; each action has already run by
                    // then.
                    return false;
                }
            });
        } catch (Exception ignored) {}
    }

    public void editTags(String path) {
        try {
            openEditTags(path);
        } catch(Exception e) {}
    }

    public void removeFromPlaylist(String path) {
        try {
            // Removes the song from this playlist only; the file stays. deleteSong is the action
            // that removes the file.
            service.removeSongFromPlaylist(playlistName, path);
        } catch(Exception e) {}
    }

    public void setAsRingtone(String path) {
        try {
            // Changing the default ringtone needs write-settings permission. Without it the user
            // is sent to the system settings screen for this package, and the ringtone stays
            // unchanged.
            if (Settings.System.canWrite(this)) {
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
                        Uri.parse(path));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch(Exception ignored) {}
    }

    public void searchButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {}
            startActivity(intent);
        } catch(Exception ignored) {}
    }

    public void sleepTimerButtonClicked(View view) {
        try {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView sleepText = (TextView) layout.findViewById(R.id.sleep_timer_txt);
            final SeekBar seekBar = (SeekBar) layout.findViewById(R.id.sleep_timer_seekbar);

            sleepMinutesChanged = false;
            // The remaining time comes back in milliseconds and is turned into seconds, capped at
            // 10,800 seconds (180 minutes), then converted by SleepTimerUtils before it becomes
            // the bar position. For example, 5,400,000 ms gives 5,400 s, which is below the cap.
            sleepMinutes = (int) (service.getSleepRemaining() / 1000);
            if (sleepMinutes > 180 * 60) sleepMinutes = (180 * 60); // Cap to 180 minutes.
            sleepMinutes = SleepTimerUtils.secondsToMinutes(sleepMinutes);
            // The position is set before the listener is attached, so this initial value does not
            // mark the timer as changed.
            seekBar.setProgress(sleepMinutes);
            if (sleepMinutes == 0) {
                sleepText.setText(getString(R.string.off));
            }
            else {
                sleepText.setText(String.format(Locale.getDefault(),
                        getString(R.string.this_many_minutes), sleepMinutes));
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // The bar position is read as minutes. Every change, whether from the user or
                    // from code, marks the timer as changed.
                    sleepMinutes = seekBar.getProgress();
                    sleepMinutesChanged = true;
                    if (sleepMinutes == 0) {
                        sleepText.setText(getString(R.string.off));
                    }
                    else {
                        sleepText.setText(String.format(Locale.getDefault(),
                                getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepMinutes = seekBar.getProgress();
                    if (sleepMinutes == 0) {
                        sleepText.setText(getString(R.string.off));
                    }
                    else {
                        sleepText.setText(String.format(Locale.getDefault(),
                                getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (sleepMinutesChanged) {
                                // Minutes are turned back into milliseconds in long arithmetic: 45
                                // becomes 45 × 60 × 1000 = 2,700,000. A bar moved to 0 still sends
                                // 0 here.
                                service.startSleepTimer(sleepMinutes * 60L * 1000L);
                            }
                            // The toast shows for any nonzero value, even when the timer was left
                            // as it was.
                            if (sleepMinutes != 0) {
                                Toast.makeText(getApplicationContext(),
                                        String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes),
                                        Toast.LENGTH_SHORT).show();
                            }
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception ignored) {}
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void addSongsButtonClicked(View view) {
        try {
            // If the service library has no visible songs, there is nothing to pick, so a toast is
            // shown instead of the picker.
            if (service.getVisibleSongs().size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_songs_found), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(getApplicationContext(), ActivityAddToPlaylist.class);
            try {
                // The picker receives both the caller type and the playlist name, which tell it
                // where the chosen songs should go.
                intent.putExtra("intent_extra", "playlist_songs");
                intent.putExtra("playlist_name", playlistName);
            } catch (Exception ignored) {}
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {}
            startActivity(intent);
        } catch(Exception ignored) { }
    }

    public void createPlaylistButtonClicked(View view) {
        try {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) layout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The name is trimmed before the check, so "  Road  " creates "Road"
                            // and a name made only of spaces is turned down with a toast.
                            String name = editText.getText().toString().trim();
                            if (!name.isEmpty()) {
                                service.createPlaylist(name);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch(Exception ignored) { }
    }

    public void loadPlaylist() {
        // The scroll state is saved before the adapter is replaced and restored at the end, so a
        // reload keeps the user's place in the list.
        try { listState = listView.onSaveInstanceState(); } catch (Exception ignored) {}
        try {
            playlist = service.findPlaylist(playlistName);
            // If the playlist is not found, this step fails after songs has already been reset to
            // an empty list, so the empty placeholder is shown instead of stale rows.
            songs = new ArrayList<Song>();
            songs.addAll(playlist.getSongs());
        } catch (Exception ignored) {}
        try {
            songPaths = new String[songs.size()];
            for (int i=0; i<songs.size(); i++) {
                songPaths[i] = songs.get(i).getPath();
            }
        } catch (Exception ignored) {}
        try {
            playlistAdapter = new PlaylistSongsAdapter(this, songs);
            // The placeholder adapter gets a single empty string, which gives exactly one filler
            // row.
            emptyAdapter = new EmptyListAdapter(this, new ArrayList<String>(Collections.singleton("")));
            listView.setAdapter((songs.size() > 0) ? playlistAdapter : emptyAdapter);
        } catch (Exception ignored) { }
        try {
            // The header reads as the localized word for playlist, a spaced bullet, then the
            // playlist name.
            headerView.setText(getString(R.string.playlist) + "  \u2022  " + playlistName);
        } catch (Exception ignored) {  }
        try { listView.onRestoreInstanceState(listState); } catch (Exception ignored) {}
    }

    public void playAllSongs() {
        try {
            // The emptiness check uses the list on screen, but the songs played and queued are
            // fetched fresh from the service by name.
            if (songs.size() <= 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            String pListName = playlistName;
            ArrayList<Song> sSongs = service.getPlaylistSongs(pListName);
            // Playback starts at the playlist's first song, and the queue is then filled with all
            // of its paths.
            service.playSong(sSongs.get(0).getPath());
            service.replaceQueue(service.songsToPathArray(service.getPlaylistSongs(pListName)));
            service.setQueueTitle(pListName);
            service.setQueueType(getString(R.string.playlist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) { }
    }

    public void shuffleButtonClicked(View view) {
        try {
            if (songs.size() <= 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            Random random = new Random();
            // Picks an index in the range 0 to size minus 1; with 5 songs that is 0 to 4. Choosing
            // the current song only resumes it.
            String path = songs.get(random.nextInt(songs.size())).getPath();
            if (service.getCurrentUri().equals(path)) {
                if (!service.isPlaying()) service.startPlayback();
            }
            else {
                service.playSong(path);
            }
            service.replaceQueue(songPaths);
            service.setQueueTitle(playlistName);
            service.setQueueType(getString(R.string.playlist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            // The repeat mode is set only after the queue has been replaced with the playlist.
            service.setRepeatMode(3);
            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {}
    }

    public void playAllButtonClicked(View view) {
        playAllSongs();
    }

    public void playPauseButtonClicked(View view) {
        try {
            // The action follows the cached play state, not a fresh query, so it reflects the last
            // timer tick.
            if (playing) {
                service.pausePlayback();
            }
            else {
                service.startPlayback();
            }
        } catch(Exception ignored) {}
    }

    public void prevButtonClicked(View view) {
        try {
            service.playPreviousSafely();
        } catch(Exception ignored) {}
    }

    public void openEditTags(String path) {
        try {
            Intent intent = new Intent(this, ActivityEditTags.class);
            intent.putExtra("sent_song_uri", path);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {}
            startActivity(intent);
        } catch(Exception ignored) { }
    }

    public void songClicked(View view) {
        try {
            // The row view that holds the SongViewHolder tag sits two parents above the clicked
            // text container.
            View tempView = (View) view.getParent().getParent();
            if (service.getCurrentUri().equals(((SongViewHolder) tempView.getTag()).path)) {
                if (!service.isPlaying()) service.startPlayback();
            }
            else {
                service.playSong(((SongViewHolder) tempView.getTag()).path);
            }
            service.replaceQueue(songPaths);
            service.setQueueTitle(playlistName);
            service.setQueueType(getString(R.string.playlist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch(Exception ignored) { }
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {}
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    public void openMultiSelect(View view) {
        try {
            View tempView = (View) view.getParent().getParent();
            String path = ((SongViewHolder) tempView.getTag()).path;
            // The first visible row index and its top offset in pixels travel with the intent. For
            // example, half a row scrolled past gives index 12 and top -40, so the multi-select
            // screen can open at the same scroll.
            int index = listView.getFirstVisiblePosition();
            int top = listView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectPlaylistSongs.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                // The long-pressed song's path is passed along so that song can be preselected.
                intent.putExtra("tmp3", path);
                intent.putExtra("intent_extra", "playlist_songs");
                intent.putExtra("playlist_name", playlistName);
            } catch (Exception ignored) {}
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {}
            startActivity(intent);
        } catch(Exception ignored) {}
    }

    public void restoreScrollPosition() {
        try {
            // -1 marks an absent position, so nothing moves unless both values arrived. The extras
            // are removed after reading, so a later resume does not jump back to the same place.
            int firstVisiblePosition = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            if (firstVisiblePosition != -1 && hasTop) {
                listView.setSelectionFromTop(firstVisiblePosition, top);
            }
        } catch (Exception ignored) {}
    }

    public void themesButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    @Override
    public void onServiceClosing(boolean goToAllSongs) {
    	// Closes this screen whenever the service reports that it is closing; the flag is not used
    	// here.
    	finish();
	}

    public void showLoadingDialog() {
        try {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_loading_media_files, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(layout);
            dialogBuilder.setCancelable(false);
            loadingDialog = dialogBuilder.show();
        } catch (Exception ignored) {}
    }

    public void dismissLoadingDialog() {
        try {
            // Does nothing if no loading dialog has been shown yet.
            if (loadingDialog != null) loadingDialog.cancel();
        } catch (Exception ignored) {}
    }

    @Override
    public void onLibraryChanged(boolean updating) {
        // The list is rebuilt first, then the refresh dialog is closed, so the dialog stays up
        // until the new contents are in place.
        loadPlaylist();
        dismissLoadingDialog();
    }

    public void menuButtonClicked(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_playlist_songs, popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.refresh) {
                            // Each menu entry calls the same handler as its button, with a null
                            // view that these handlers never read.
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
                    } catch (Exception ignored) {}
                    return false;
                }
            });
        } catch (Exception ignored) {}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void applyThemeFromPrefs() {
        try {
            // The theme is read again on each resume, so a theme picked on another screen shows up
            // on return.
            theme = preferences.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ignored) {}
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            // This flag is needed for the status and navigation bar colors set below to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            int wallPaper = 0;
            // Theme 0 or 1 picks its wallpaper resource. Theme -1 loads the saved custom image
            // from app storage and returns early, which leaves the window background unchanged if
            // that file is missing. Any other value, such as 7, falls back to the first wallpaper.
            if (theme >=0 && theme < wallpapers.length) {
                wallPaper = wallpapers[theme];
            } else if (theme == -1) {
                java.io.File saveDirectory = new java.io.File(getFilesDir().getPath() + "/app/" + "custom_wallpaper_org.png");
                if (saveDirectory.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(saveDirectory.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bmp));
                }
                return;
            } else {
                wallPaper = wallpapers[0];
            }
            window.setBackgroundDrawableResource(wallPaper);
        } catch (Exception ignored) {}
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Deletes one song's file in the background, then posts DeleteCompletionTask to the handler.
     */
    static class DeleteSongThread extends PerformFileDeleteAsyncTask {
        /**
         * Kept so the completion task can reach the activity's service and resources.
         */
        ActivityPlaylistSongs activity;
        AlertDialog dialog;
        String songPath;

        DeleteSongThread(ActivityPlaylistSongs activity, Context context, Uri uri, Uri destinationUri,
                         String destinationFolder, Handler handler, AlertDialog dialog, String songPath) {
            // The single URI is wrapped in a one-element list, and the activity doubles as the
            // owner argument passed to the base task.
            super(context, new ArrayList<>(Collections.singletonList(uri)), activity, destinationFolder, handler);
            this.activity = activity;
            this.dialog = dialog;
            this.songPath = songPath;
        }

        @Override
        public DeleteCompletionTask getCompleteTask(int deletedCount, int failedCount) {
            // Success means exactly one file was deleted. With a count of 1 the toast and library
            // removal follow; with a count of 0, say after one failure, only the dialog closes.
            return new DeleteCompletionTask(this, deletedCount == 1);
        }

        /**
         * Runs once deletion has finished. It closes the waiting dialog and, if the file was deleted,
         * confirms with a toast and then drops the path from the service library.
         */
        static class DeleteCompletionTask extends AsyncFileTask {
            /**
             * Gives the completion step access to the dialog, activity and path stored on the
             * deleting task.
             */
            final DeleteSongThread thread;

            DeleteCompletionTask(DeleteSongThread thread, boolean succeeded) {
                super(succeeded);
                this.thread = thread;
            }

            @Override
            public void run() {
                // The dialog closes whatever the outcome, so the non-cancelable waiting screen
                // never stays up.
                thread.dialog.cancel();
                if (succeeded) {
                    Toast.makeText(thread.activity.getApplicationContext(), thread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                    // The service is reached through the activity's service field, so removal from
                    // the library depends on the activity still being bound.
                    thread.activity.service.removeSongFromLibrary(thread.songPath);
                }
            }
        }
    }
}
