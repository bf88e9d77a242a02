/*
 * Shows the user's favorite songs as a reorderable list with a mini player bar, and hands every
 * action to a bound MainService. onResume starts and binds the service. Once it is connected,
 * onServiceConnected registers this activity as a listener, builds songs and songIds from the
 * service's favorites, and restores a scroll position passed in the intent extras. Taps, long
 * presses, drags and menu items call into the service to play, queue, move, remove, share or
 * delete songs, and onLibraryChanged rebuilds the list. A Timer polls the service every 200 ms and
 * posts to a main-thread Handler to refresh the play button and the current song; onDestroy
 * unregisters, unbinds and cancels that timer.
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
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityFavoriteSongs extends BaseActivity implements PlaybackListener2, PlaybackListener
{
    /**
     * Created in onCreate and scheduled on timer. Each run only posts work to handler, because the
     * Timer thread must not touch views.
     */
    TimerTask refreshTask;
    /**
     * Runs refreshTask on a background thread until onDestroy cancels it.
     */
    Timer timer;
    /**
     * Created in onCreate on the main thread, so the runnables posted from the timer thread run on
     * the main thread where views can be changed.
     */
    Handler handler;

    LayoutInflater inflater;

    /**
     * Read in onCreate and again in each loadTheme call, so a theme change made elsewhere is
     * picked up on the next onResume.
     */
    SharedPreferences prefs;

    /**
     * Index into wallpapers, or -1 for the custom wallpaper file; any other value falls back to
     * the first wallpaper in applyWindowTheme.
     */
    int theme = 0;

    /**
     * Inflated rather than found in the layout, because it is placed into the ViewPager as that
     * adapter's only page.
     */
    DragSortListView listView;

    /**
     * Shown instead of songAdapter when songs is empty. It holds one placeholder row, which is why
     * the long-click handler checks songs.size() first.
     */
    EmptyListAdapter emptyAdapter;
    PlaylistSongsAdapter songAdapter;

    /**
     * Favorites that the service could resolve to a Song, in favorites order. List positions from
     * the drag, remove and shuffle callbacks index into this list.
     */
    ArrayList<Song> songs;

    /**
     * Uris of songs in the same order, used as the new queue when a song is played from this
     * screen.
     */
    String[] songIds;

    TextView songNameText, artistNameText, headerText;
    ImageView albumArt;
    ImageView playPauseButton;

    /**
     * Null until onServiceConnected runs. Calls made before then throw and are swallowed by the
     * surrounding catch blocks, so they do nothing.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Set only inside the connection callbacks. onResume reads it to avoid binding twice, and
     * onDestroy reads it to decide whether to unregister the listeners.
     */
    boolean serviceBound = false;

    /**
     * Scroll state of listView, saved before refreshSongList swaps the adapter and restored
     * afterwards, so a rebuild does not jump to the top.
     */
    Parcelable listState = null;

    /**
     * Set by showLoadingDialog; it stays null if no refresh was started, which
     * dismissLoadingDialog checks.
     */
    androidx.appcompat.app.AlertDialog loadingDialog;

    /**
     * Shared between the sleep timer dialog and its seek bar listener: it holds the minutes shown
     * and is the value sent to the service on OK.
     */
    int sleepMinutes = 0;
    /**
     * Becomes true only when the seek bar reports a change, so pressing OK without moving it
     * leaves the running sleep timer as it was.
     */
    boolean sleepTimeSet = false;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    /**
     * Opens the full player screen; bottomClicked routes the mini player bar here.
     */
    public void openPlayer()
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);

            try
            {
                // Brings an existing player activity forward instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ex) { }

            startActivity(intent);
        }
        catch (Exception ex) { }
    }

    /**
     * Built-in backgrounds selectable by a non-negative theme value; theme 0 maps to the first
     * entry and theme 1 to the second.
     */
    int[] wallpapers = new int[]{ R.drawable.z_bk_1, R.drawable.z_bk_2 };

    /**
     * Colors the status and navigation bars, then picks the window background from theme. Any
     * failure, such as a missing resource or an undecodable file, is swallowed and leaves the
     * window as it was.
     */
    public void applyWindowTheme(Activity activity)
    {
        try
        {
            Window window = activity.getWindow();

            // Without this flag the window does not draw the system bar backgrounds, and the two
            // color calls below have no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // In-range values choose a built-in wallpaper directly: with two entries, theme 0 and
            // 1 are accepted here and theme 2 is not.
            if (theme >= 0 && theme < wallpapers.length)
            {
                window.setBackgroundDrawableResource(wallpapers[theme]);
            }
            else
            {
                // Value -1 loads the user's wallpaper from the app's files directory; if the file
                // does not exist, the background is left unchanged. Any other value, such as 5 or
                // -2, falls back to wallpapers[0].
                if (theme == -1)
                {
                    File f = new File(getFilesDir().getPath() + "/app/" + "custom_wallpaper_org.png");

                    if (f.exists())
                    {
                        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                        window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                }
                else
                    window.setBackgroundDrawableResource(wallpapers[0]);
            }
        }
        catch (Exception ex) { }
    }

    /**
     * Appends the song to the end of the service's play queue. Before the service is bound, the
     * call throws and is ignored.
     */
    public void addToQueue(final String uri)
    {
        try
        {
            service.addToQueueLast(uri);
        }
        catch (Exception ex) { }
    }

    /**
     * position is a menu item id, which showPlaylistMenu sets to the playlist's index. The name is
     * looked up at click time, so it refers to the service's current playlist list.
     */
    public void addSongToPlaylist(String song, int position)
    {
        try
        {
            service.addSongToPlaylist(((Playlist) service.getPlaylists().get(position)).getName(), song);
        }
        catch (Exception ex) { }
    }

    /**
     * Pops up the add-to-playlist menu for one song: a fixed entry from the menu resource,
     * followed by one item per existing playlist.
     */
    public void showPlaylistMenu(final String uri, View v)
    {
        try
        {
            PopupMenu popup = new PopupMenu(ActivityFavoriteSongs.this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            try
            {
                for (int i = 0; i < service.getPlaylists().size(); i++)
                {
                    // Group 1, item id i, order i+1, so the item id doubles as the playlist index
                    // that addSongToPlaylist resolves. With playlists [A, B], B gets id 1.
                    popup.getMenu().add(1, i, i + 1, ((Playlist) service.getPlaylists().get(i)).getName());
                }
            }
            catch (Exception ex) { }

            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        // The make_playlist entry comes from the resource and opens the name
                        // dialog; every other id is treated as a playlist index.
                        if (item.getItemId() == R.id.make_playlist)
                        {
                            createPlaylistWith(uri);
                        }
                        else
                        {
                            addSongToPlaylist(uri, item.getItemId());
                        }
                    }
                    catch (Exception ex) { }

                    return false;
                }
            });
        }
        catch (Exception ex) { }
    }

    /**
     * The service is going away, so this screen closes instead of showing controls that no longer
     * work.
     */
    @Override
    public void onServiceClosing(boolean value)
    {
        finish();
    }

    /**
     * Binds on the first resume and on any resume after the connection was lost; once bound, it
     * only reapplies the theme and any pending scroll position.
     */
    @Override
    public void onResume()
    {
        try
        {
            if (!serviceBound)
            {
                serviceIntent = new Intent(this, MainService.class);

                // The service is started as well as bound, so it is not torn down when this
                // activity unbinds in onDestroy.
                startForegroundService(serviceIntent);

                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception ex) { }

        // Run on every resume, so a wallpaper chosen in ActivityThemes shows as soon as the user
        // returns.
        loadTheme();

        // When not yet bound, the list is still empty; onServiceConnected restores the scroll
        // itself after it builds the list.
        if (serviceBound)
        {
            restoreScrollPosition();
        }

        super.onResume();
    }

    /**
     * Receives the MainService instance once binding completes. The list can only be built from
     * there, because it needs the service's favorites and library.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder binder)
        {
            try
            {
                MainService.ServiceBinder localBinder = (MainService.ServiceBinder) binder;
                service = localBinder.getService();
                serviceBound = true;

                // Registers this activity for both listener types, which is how the service can
                // later reach onLibraryChanged and onServiceClosing; onDestroy removes both again.
                service.addPlaybackListener(ActivityFavoriteSongs.this);
                service.addRefreshListener(ActivityFavoriteSongs.this);
            }
            catch (Exception ex) { }

            // Runs after the try block, so an error while registering does not stop the list from
            // being built.
            refreshSongList();

            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; service keeps its old reference, and onResume will bind
            // again on the next resume.
            serviceBound = false;
        }
    };

    /**
     * Tears down in reverse order of setup: listeners first, while the binding is still alive,
     * then the binding, then the polling timer.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            if (serviceBound)
            {
                service.removeRefreshListener(ActivityFavoriteSongs.this);
                service.removePlaybackListener(ActivityFavoriteSongs.this);
            }
            // Called even when serviceBound is false. If the connection was never registered,
            // Android throws IllegalArgumentException, which the catch swallows.
            unbindService(serviceConnection);
            serviceBound = false;
        }
        catch (Exception ex) { }

        // A separate try block, so the timer is still cancelled when unbinding failed; otherwise
        // the poll would keep posting work for a destroyed activity.
        try
        {
            timer.cancel();
        }
        catch (Exception ex) { }

        super.onDestroy();
    }

    /**
     * The uri the poll last saw as current. When the service reports a different uri, the bottom
     * bar and the list are refreshed.
     */
    String currentUri = "";

    /**
     * Last play state seen by the poll. playPauseButtonClicked decides from this cached value,
     * which can lag the service by up to one 200 ms poll.
     */
    boolean isPlaying = false;

    /**
     * Compares against the polled currentUri, not the service, so it can be up to one poll behind.
     */
    public boolean isCurrentSong(String uri)
    {
        return uri.equals(currentUri);
    }

    /**
     * Same flow as songClicked, but takes a uri from the song menu. The current song is resumed
     * rather than restarted, and only a different song starts from the beginning.
     */
    public void playSong(String path)
    {
        try
        {
            if (service.getCurrentUri().equals(path))
            {
                if (!service.isPlaying())
                {
                    service.startPlayback();
                }
            }
            else
            {
                service.playSong(path);
            }

            // Done after starting playback: the whole favorites list in on-screen order becomes
            // the queue, whichever song was chosen.
            service.replaceQueue(songIds);

            service.setQueueTitle("");
            service.setQueueType(getString(R.string.favorites));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        }
        catch (Exception ex) { }
    }

    /**
     * Inserts the song right after the current one in the service's queue.
     */
    public void playNext(String path)
    {
        try
        {
            service.addToQueueNext(path);
        }
        catch (Exception ex) { }
    }

    /**
     * Shows a waiting dialog and does the delete on a DeleteSongThread, so the file operation does
     * not block the main thread.
     */
    public void deleteFileAsync(final String uri)
    {
        final LinearLayout customLayout = (LinearLayout) LayoutInflater.from(ActivityFavoriteSongs.this).inflate(R.layout.layout_delete_waiting, null);

        androidx.appcompat.app.AlertDialog.Builder alertBuilder2 = new androidx.appcompat.app.AlertDialog.Builder(ActivityFavoriteSongs.this);
        alertBuilder2.setView(customLayout);
        // The user can't dismiss it; it is handed to the thread, and DeleteFinishedTask cancels
        // the thread's progressDialog once the delete ends.
        alertBuilder2.setCancelable(false);

        androidx.appcompat.app.AlertDialog dlg2 = alertBuilder2.show();

        // Created here, on the main thread, so the delete thread can post its completion work back
        // to the main thread through it.
        Handler refreshHandler3 = new Handler();

        new DeleteSongThread(ActivityFavoriteSongs.this, this, Uri.parse(uri), null, "", refreshHandler3, dlg2, uri).start();
    }

    /**
     * Removes the uri from the service's favorites. This screen's list changes only when it is
     * rebuilt, for example through onLibraryChanged.
     */
    public void removeFromFavorites(String uri)
    {
        try
        {
            service.removeFavorite(uri);
        }
        catch (Exception ex) { }
    }

    /**
     * Setting the default ringtone needs the special WRITE_SETTINGS grant, which
     * Settings.System.canWrite reports.
     */
    public void setRingtone(String uri)
    {
        try
        {
            if (Settings.System.canWrite(ActivityFavoriteSongs.this))
            {
                RingtoneManager.setActualDefaultRingtoneUri(ActivityFavoriteSongs.this, RingtoneManager.TYPE_RINGTONE, Uri.parse(uri));

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Without the grant, nothing is set: the user is sent to the system screen for
                // this package and has to choose set ringtone again after granting it.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
        catch (Exception ex) { }
    }

    public void shareSong(String uri)
    {
        try
        {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/*");
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
            startActivity(Intent.createChooser(share, getResources().getString(R.string.share_song)));
        }
        catch (Exception ex) { }
    }

    /**
     * Shows title, album, artist, duration, uri and size of a library song. Uris that
     * findSongByPath can't resolve show nothing.
     */
    public void showDetails(final String uri)
    {
        try
        {
            Song s = service.findSongByPath(uri);

            if (s != null)
            {
                LinearLayout customLayout = (LinearLayout) LayoutInflater.from(ActivityFavoriteSongs.this).inflate(R.layout.layout_dialog_details, null);

                TextView name = customLayout.findViewById(R.id.name);
                TextView album = customLayout.findViewById(R.id.album);
                TextView artist = customLayout.findViewById(R.id.artist);
                TextView dur = customLayout.findViewById(R.id.dur);
                TextView path = customLayout.findViewById(R.id.file_path);
                TextView size2 = customLayout.findViewById(R.id.size);

                long millis = s.getDuration();

                // Splits milliseconds into hours and the remainders of minutes and seconds. For
                // 3,725,000 ms: 1 hour, 62 % 60 = 2 minutes, 3725 % 60 = 5 seconds, giving
                // 01:02:05.
                String hms = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));

                name.setText(s.getTitle());
                album.setText(s.getAlbum());
                artist.setText(s.getArtist());
                dur.setText(hms);
                path.setText(s.getUri());

                androidx.documentfile.provider.DocumentFile audioFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(ActivityFavoriteSongs.this, Uri.parse(s.getUri()));

                // DocumentFile.length returns bytes, or 0 when the length is unknown. Dividing by
                // 1024 twice gives megabytes: 5,242,880 bytes becomes 5.0.
                float sizeMB = audioFile.length() / (1024f * 1024f);

                size2.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), sizeMB));

                androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(ActivityFavoriteSongs.this);
                alertBuilder.setView(customLayout);
                alertBuilder.show();
            }
        }
        catch (Exception ex) { }
    }

    /**
     * Opens the tag editor with the song's uri in the sent_song_uri extra.
     */
    public void openTagEditor(final String path)
    {
        try
        {
            Intent intent = new Intent(ActivityFavoriteSongs.this, ActivityEditTags.class);
            intent.putExtra("sent_song_uri", path);
            startActivity(intent);
        }
        catch (Exception ex) { }
    }

    /**
     * Skips to the next track in the service's queue.
     */
    public void nextButtonClicked(View v)
    {
        try
        {
            service.playNextTrack();
        }
        catch (Exception ex) { }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Asks before deleting; only the OK button starts deleteFileAsync, and cancel just closes the
     * dialog.
     */
    public void confirmDelete(final String uri)
    {
        try
        {
            androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(ActivityFavoriteSongs.this);
            alertBuilder.setTitle(getResources().getString(R.string.delete_song));

            alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();

                    deleteFileAsync(uri);
                }
            });

            alertBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertBuilder.show();
        }
        catch (Exception ex) { }
    }

    /**
     * Opens the equalizer screen; it is reached directly or from the overflow menu.
     */
    public void eqButtonClicked(View v)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(intent);
        }
        catch (Exception ex) { }
    }

    /**
     * Overflow menu for this screen; each entry calls the matching button handler with a null
     * view, which those handlers do not use.
     */
    public void menuButtonClicked(View v)
    {
        try
        {
            PopupMenu popup = new PopupMenu(ActivityFavoriteSongs.this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_fav_songs, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        if (item.getItemId() == R.id.refresh)
                        {
                            refreshButtonClicked(null);
                        }
                        else if (item.getItemId() == R.id.search)
                        {
                            searchButtonClicked(null);
                        }
                        else if (item.getItemId() == R.id.sleep_timer)
                        {
                            sleepTimerButtonClicked(null);
                        }
                        else if (item.getItemId() == R.id.equalizer)
                        {
                            eqButtonClicked(null);
                        }
                        else if (item.getItemId() == R.id.settings)
                        {
                            settingsButtonClicked(null);
                        }
                    }
                    catch (Exception ex) { }

                    // Returns false for every item, including the handled ones.
                    return false;
                }
            });
        }
        catch (Exception ex) { }
    }

    /**
     * Builds the view tree, configures drag and drop on the list, reads the theme and starts the
     * polling timer. The song list itself waits for the service connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite_songs);

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);

        // The drag-sort list is inflated on its own so that it can be given to ViewPagerAdapter as
        // a page view.
        listView = (DragSortListView) inflater.inflate(R.layout.listview_dslv, null);

        viewPager = findViewById(R.id.viewpager);

        // A single page titled with the songs string, holding listView.
        pagerAdapter = new ViewPagerAdapter(1, new String[] { getString(R.string.songs) }, new View[] { listView });

        viewPager.setAdapter(pagerAdapter);

        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);

        // One controller serves as both the float view manager and the touch listener below, so
        // drags and removes are started from touches it recognises.
        com.mobeta.android.dslv.DragSortController controller = new com.mobeta.android.dslv.DragSortController(listView);

        // Drags start from the row's img1 view and a tap on the row's remove view triggers
        // removeListener; the remaining mode values are passed to the library as they stand.
        controller.setDragHandleId(R.id.img1);
        controller.setClickRemoveId(R.id.remove);
        controller.setRemoveEnabled(true);
        controller.setRemoveMode(0);
        controller.setSortEnabled(true);
        controller.setDragInitMode(1);
        controller.setBackgroundColor(getResources().getColor(R.color.shuffleBkColor2));

        // Both registrations are needed: one draws the floating row during a drag and the other
        // feeds touch events to the controller.
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setMaxScrollSpeed(4);

        // A tap anywhere on a row behaves like a tap on its text container.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // songClicked walks two parents up from text_container to reach the view that
                // carries the SongViewHolder tag.
                songClicked(view.findViewById(R.id.text_container));
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The guard stops a long press on the empty list's placeholder row from opening
                // multi-select.
                if (songs.size() > 0)
                    openMultiSelect(view.findViewById(R.id.text_container));
                // Returning true consumes the long press, so a normal item click does not also
                // fire.
                return true;
            }
        });

        try
        {
            // Mode 0 is Context.MODE_PRIVATE. The theme read here is read again in loadTheme on
            // every resume.
            prefs = getApplicationContext().getSharedPreferences("my_settings", 0);

            theme = prefs.getInt("theme", 0);
        }
        catch (Exception ex) { }

        playPauseButton = findViewById(R.id.play_pause);
        headerText = findViewById(R.id.header_txt);

        albumArt = findViewById(R.id.album_art);
        songNameText = findViewById(R.id.song_name);
        artistNameText = findViewById(R.id.artist_name);

        // Started below and cancelled in onDestroy.
        timer = new Timer();

        // The no-argument constructor uses the looper of the calling thread, which in onCreate is
        // the main thread.
        handler = new Handler();

        // polls the service and updates the play state and the current song shown at the bottom
        refreshTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The icon is changed only when the state flips, not on every poll.
                            // Before binding, service is null and the exception is swallowed.
                            if (isPlaying != service.isPlaying())
                            {
                                isPlaying = service.isPlaying();

                                if (isPlaying)
                                {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                }
                                else
                                {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        }
                        catch (Exception ex) { }

                        try
                        {
                            // A separate try block, so a failure in the play-state check does not
                            // skip the song check.
                            if (!currentUri.equals(service.getCurrentUri()))
                            {
                                currentUri = service.getCurrentUri();

                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());
                                albumArt.setImageBitmap(service.loadAlbumArt());

                                // Redraws the list rows after currentUri changes, so any row state
                                // that depends on the current song is updated.
                                songAdapter.notifyDataSetChanged();
                            }
                        }
                        catch (Exception ex) { }
                    }
                });
            }
        };

        // The first run comes 100 ms after scheduling and then one every 200 ms, about five polls
        // a second for the life of the activity.
        timer.schedule(refreshTask, 100, 200);
    }

    /**
     * Moves a favorite in the service after a drag.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
            try
            {
                // from and to are list positions, mapped to favorites indexes through the songs'
                // uris because unresolved favorites are left out of the list.
                ArrayList<String> favorites = service.getFavorites();
                // Example: favorites [a, b, c] with b unresolved gives songs [a, c]; dragging from
                // list position 1 to 0 moves favorites index 2 to index 0. indexOf returns the
                // first match.
                service.moveFavorite(favorites.indexOf(songs.get(from).getUri()), favorites.indexOf(songs.get(to).getUri()));
            }
            catch (Exception ex) { }
        }
    };

    /**
     * Called when a row's remove control is tapped. which is a list position, turned into a uri
     * through songs.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener()
    {
        @Override
        public void remove(int which)
        {
            try
            {
                // Only the service's favorites change here; songs is rebuilt later by
                // refreshSongList.
                service.removeFavorite(songs.get(which).getUri());
            }
            catch (Exception ex) { }
        }
    };

    /**
     * With setIntent, later getIntent calls see the new extras, so the next restoreScrollPosition
     * applies a scroll position sent by a reused activity instance.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            setIntent(intent);
        }
        catch (Exception ex) { }

        super.onNewIntent(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Opens the multi-select screen for favorites, passing enough state for it to show the same
     * scroll position and the pressed song.
     */
    public void openMultiSelect(View v)
    {
        try
        {
            // an item was selected, so determine which item it was from list of songs
            String clickedSong = ((SongViewHolder) ((View) v.getParent().getParent()).getTag()).uri;

            // First visible row index and the pixel offset of its top edge. The offset is negative
            // when that row is partly scrolled off, for example -40.
            int currVis = listView.getFirstVisiblePosition();
            int currVis2 = listView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectFavoriteSongs.class);

            try
            {
                // tmp1 and tmp2 carry the scroll position, tmp3 carries the pressed song's uri and
                // intent_extra marks the source as favorites.
                intent.putExtra("tmp1", currVis);
                intent.putExtra("tmp2", currVis2);
                intent.putExtra("tmp3", clickedSong);
                intent.putExtra("intent_extra", "fav_songs");
            }
            catch (Exception ex) { }

            startActivity(intent);
        }
        catch (Exception ex) { }
    }

    /**
     * Same menu as showPlaylistMenu, but the chosen action applies to every song on screen.
     * Nothing is shown for an empty list.
     */
    public void openPlaylistChooserWholeList(View v)
    {
        try
        {
            if (songs.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            PopupMenu popup = new PopupMenu(ActivityFavoriteSongs.this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            try
            {
                for (int i = 0; i < service.getPlaylists().size(); i++)
                {
                    popup.getMenu().add(1, i, i + 1, ((Playlist) service.getPlaylists().get(i)).getName());
                }
            }
            catch (Exception ex) { }

            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        if (item.getItemId() == R.id.make_playlist)
                        {
                            createPlaylistFromAll();
                        }
                        else
                        {
                            // The item id is the playlist index, assigned when the items were
                            // added above.
                            addAllToPlaylist(item.getItemId());
                        }
                    }
                    catch (Exception ex) { }

                    return false;
                }
            });
        }
        catch (Exception ex) { }
    }

    /**
     * Per-song menu for a row's menu button; v is the button, and the uri is taken from the tag
     * two parents up, as in songClicked.
     */
    public void openSongMenu(final View v)
    {
        try
        {
            PopupMenu popup = new PopupMenu(ActivityFavoriteSongs.this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_favorite_song, popup.getMenu());
            popup.show();

            // Read once when the menu opens; every handler below acts on this captured uri.
            final String clickedSong = ((SongViewHolder) ((View) v.getParent().getParent()).getTag()).uri;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        if (item.getItemId() == R.id.play)
                        {
                            playSong(clickedSong);
                        }
                        else if (item.getItemId() == R.id.play_next)
                        {
                            playNext(clickedSong);
                        }
                        else if (item.getItemId() == R.id.add_to_queue)
                        {
                            addToQueue(clickedSong);
                        }
                        else if (item.getItemId() == R.id.add_to_playlist)
                        {
                            showPlaylistMenu(clickedSong, v);
                        }
                        else if (item.getItemId() == R.id.remove_from_favorites)
                        {
                            removeFromFavorites(clickedSong);
                        }
                        else if (item.getItemId() == R.id.set_ringtone)
                        {
                            setRingtone(clickedSong);
                        }
                        else if (item.getItemId() == R.id.share)
                        {
                            shareSong(clickedSong);
                        }
                        else if (item.getItemId() == R.id.details)
                        {
                            showDetails(clickedSong);
                        }
                        else if (item.getItemId() == R.id.delete)
                        {
                            deleteSong(clickedSong);
                        }
                        else if (item.getItemId() == R.id.edit_tags)
                        {
                            editTags(clickedSong);
                        }
                    }
                    catch (Exception ex) { }

                    return false;
                }
            });
        }
        catch (Exception ex) { }
    }

    /**
     * Only asks for confirmation; the file is deleted once the user presses OK.
     */
    public void deleteSong(String uri)
    {
        try
        {
            confirmDelete(uri);
        }
        catch (Exception ex) { }
    }

    /**
     * Passes the uri on to openTagEditor.
     */
    public void editTags(String uri)
    {
        try
        {
            openTagEditor(uri);
        }
        catch (Exception ex) { }
    }

    /**
     * Layout click handler for the play-all button.
     */
    public void playAllButtonClicked(View v)
    {
        playAll();
    }

    /**
     * Toggles playback based on the cached isPlaying; the icon itself changes on the next poll
     * that sees the new state.
     */
    public void playPauseButtonClicked(View v)
    {
        try
        {
            if (isPlaying)
            {
                service.pausePlayback();
            }
            else
            {
                service.startPlayback();
            }
        }
        catch (Exception ex) { }
    }

    /**
     * Asks the service to go to the previous track.
     */
    public void prevButtonClicked(View v)
    {
        try
        {
            service.playPreviousSafely();
        }
        catch (Exception ex) { }
    }

    /**
     * Opens the screen that shows the current play queue.
     */
    public void queueButtonClicked(View v)
    {
        try
        {
            Intent i = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            startActivity(i);
        }
        catch (Exception ex) { }
    }

    /**
     * Starts a library reload and scan in the service and blocks the screen with the loading
     * dialog.
     */
    public void refreshButtonClicked(View v)
    {
        try
        {
            service.reloadAndScan();
            // The dialog can't be cancelled by the user. It closes only through onLibraryChanged
            // calling dismissLoadingDialog.
            showLoadingDialog();
        }
        catch (Exception ex) { }
    }

    /**
     * Opens search, reusing an existing instance if one is on the back stack.
     */
    public void searchButtonClicked(View v)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);

            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ex) { }

            startActivity(intent);
        }
        catch (Exception ex) { }
    }

    /**
     * Opens the settings screen.
     */
    public void settingsButtonClicked(View v)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            startActivity(intent);
        }
        catch (Exception ex) { }
    }

    /**
     * Starts at a random favorite, makes all favorites the queue and sets the service's repeat
     * mode to 3.
     */
    public void shuffleButtonClicked(View v)
    {
        try
        {
            if (songs.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            Random r = new Random();
            // nextInt(n) returns 0 to n-1, so with 4 songs any index from 0 to 3 can be picked;
            // the empty case was handled above.
            int startSong = r.nextInt(songs.size());

            String uri = songs.get(startSong).getUri();

            if (service.getCurrentUri().equals(uri))
            {
                if (!service.isPlaying())
                {
                    service.startPlayback();
                }
            }
            else
            {
                service.playSong(uri);
            }

            // Uses songIds, so the queue holds every favorite in list order, not only the ones
            // after the random start.
            service.replaceQueue(songIds);

            service.setQueueTitle("");
            service.setQueueType(getString(R.string.favorites));
            service.setQueueModified(false);
            service.setQueueSelected(false);

            service.setRepeatMode(3);

            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) { }
    }

    /**
     * Shows a seek bar in minutes that starts at the time left on the service's sleep timer and
     * sends a new duration only if the bar was moved.
     */
    public void sleepTimerButtonClicked(View v)
    {
        try
        {
            LinearLayout customLayout = (LinearLayout) LayoutInflater.from(ActivityFavoriteSongs.this).inflate(R.layout.layout_sleep_timer_dialog, null);

            final TextView sleepTimerTxt = customLayout.findViewById(R.id.sleep_timer_txt);
            final SeekBar sleepSeekBar = customLayout.findViewById(R.id.sleep_timer_seekbar);

            // Reset on every opening, so a change made in an earlier dialog does not carry over.
            sleepTimeSet = false;

            // Milliseconds become seconds: 5,400,000 ms is 5400 s.
            sleepMinutes = (int) (service.getSleepRemaining() / 1000);

            // Capped at 10800 seconds, three hours, before being turned into minutes. For example,
            // 20,000 s left becomes 10800 s.
            if (sleepMinutes > 10800)
                sleepMinutes = 10800;

            sleepMinutes = SleepTimerUtils.secondsToMinutes(sleepMinutes);

            // Set before the listener is attached below, so this initial value does not mark the
            // timer as changed.
            sleepSeekBar.setProgress(sleepMinutes);

            sleepTimerTxt.setText(sleepMinutes == 0 ? getString(R.string.off) : String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));

            // Both callbacks update the label; only onProgressChanged marks the value as changed.
            sleepSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    sleepMinutes = seekBar.getProgress();

                    if (sleepMinutes == 0)
                    {
                        sleepTimerTxt.setText(getString(R.string.off));
                    }
                    else
                    {
                        sleepTimerTxt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    sleepMinutes = seekBar.getProgress();

                    // Any reported change counts, even one that returns the bar to its starting
                    // value.
                    sleepTimeSet = true;

                    if (sleepMinutes == 0)
                    {
                        sleepTimerTxt.setText(getString(R.string.off));
                    }
                    else
                    {
                        sleepTimerTxt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
            });

            androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(ActivityFavoriteSongs.this);
            alertBuilder.setView(customLayout);
            alertBuilder.setCancelable(false);

            alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Untouched, the running timer keeps its exact remaining time instead of being
                    // rounded to whole minutes.
                    if (sleepTimeSet)
                    {
                        // Minutes become milliseconds in long arithmetic: 30 minutes gives
                        // 1,800,000 ms.
                        service.startSleepTimer(sleepMinutes * 60L * 1000L);
                    }

                    // Shown for any nonzero value, so pressing OK on an unchanged, running timer
                    // also shows the message.
                    if (sleepMinutes != 0)
                    {
                        Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(),
                                getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });

            alertBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });

            alertBuilder.show();
        }
        catch (Exception ex) { }
    }

    /**
     * Resumes the song if it is already current and paused, leaves it alone if it is already
     * playing, otherwise starts it. Then the favorites become the queue.
     */
    public void songClicked(View v)
    {
        try
        {
            // an item was selected, so determine which item it was from list of songs
            String clickedSong = ((SongViewHolder) ((View) v.getParent().getParent()).getTag()).uri;

            // Comparing uris avoids restarting a song that is already loaded.
            if (service.getCurrentUri().equals(clickedSong))
            {
                if (!service.isPlaying())
                {
                    service.startPlayback();
                }
            }
            else
            {
                service.playSong(clickedSong);
            }

            service.replaceQueue(songIds);

            service.setQueueTitle("");
            service.setQueueType(getString(R.string.favorites));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        }
        catch (Exception ex) { }
    }

    /**
     * Rereads the saved theme and applies it; called on every resume.
     */
    public void loadTheme()
    {
        try
        {
            theme = prefs.getInt("theme", 0);

            applyWindowTheme(ActivityFavoriteSongs.this);
        }
        catch (Exception ex) { }
    }

    public void themesButtonClicked(View v)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(intent);
        }
        catch (Exception ex) { }
    }

    /**
     * Cancels the loading dialog if one was shown; it is safe to call when none was.
     */
    public void dismissLoadingDialog()
    {
        try
        {
            if (loadingDialog != null)
                loadingDialog.cancel();
        }
        catch (Exception ex) { }
    }

    /**
     * Called by the service after the library changes. It rebuilds the list first, so the loading
     * dialog closes over an updated screen.
     */
    @Override
    public void onLibraryChanged(boolean fak)
    {
        refreshSongList();

        dismissLoadingDialog();
    }

    /**
     * Asks for a name, then creates a playlist from the songs on screen.
     */
    public void createPlaylistFromAll()
    {
        try
        {
            // The paths are taken when the dialog opens; changes to the list while it is open are
            // not included.
            final ArrayList<String> paths = new ArrayList<>();

            for (int i = 0; i < songs.size(); i++)
            {
                paths.add(songs.get(i).getUri());
            }

            final LinearLayout customLayout = (LinearLayout) LayoutInflater.from(ActivityFavoriteSongs.this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = customLayout.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(ActivityFavoriteSongs.this);
            alertBuilder.setView(customLayout);

            alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Surrounding spaces are trimmed, so a name of only spaces counts as empty and
                    // no playlist is created.
                    String name = editText.getText().toString().trim();

                    if (!name.isEmpty())
                    {
                        service.createPlaylistWithSongs(paths, name);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });

            alertBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertBuilder.show();
        }
        catch (Exception ex) { }
    }

    /**
     * Plays the list from its first song and makes the whole list the queue. Unlike songClicked,
     * it restarts the first song even if it is already current.
     */
    public void playAll()
    {
        try
        {
            if (songs.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            String uri = songs.get(0).getUri();

            service.playSong(uri);

            // Builds the queue from songs through the service helper, not from songIds; both are
            // rebuilt together in refreshSongList.
            service.replaceQueue(service.songsToPathArray(songs));

            service.setQueueTitle("");
            service.setQueueType(getString(R.string.favorites));
            service.setQueueModified(false);
            service.setQueueSelected(false);

            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) { }
    }

    /**
     * Adds every song on screen to the playlist at the given index in the service's playlist list.
     */
    public void addAllToPlaylist(int position)
    {
        try
        {
            final ArrayList<String> paths = new ArrayList<>();

            for (int i = 0; i < songs.size(); i++)
            {
                paths.add(songs.get(i).getUri());
            }

            service.addSongsToPlaylist(((Playlist) service.getPlaylists().get(position)).getName(), paths);
        }
        catch (Exception ex) { }
    }

    /**
     * Rebuilds songs, songIds and the adapter from the service's favorites. Each step has its own
     * try block, so a failure in one does not skip the others.
     */
    public void refreshSongList()
    {
        try
        {
            // Saved before the adapter is replaced, because setting a new adapter resets the
            // scroll.
            listState = listView.onSaveInstanceState();
        }
        catch (Exception ex) { }

        try
        {
            songs = new ArrayList<>();

            ArrayList<String> paths = service.getFavorites();

            // Keeps favorites order and skips paths the library no longer resolves. For favorites
            // [a, b, c] with b missing, songs becomes [a, c].
            for (int i = 0; i < paths.size(); i++)
            {
                if (service.findSongByPath(paths.get(i)) != null)
                    songs.add(service.findSongByPath(paths.get(i)));
            }
        }
        catch (Exception ex) { }

        try
        {
            // Filled from songs, not from the favorites, so it matches list positions one to one.
            songIds = new String[songs.size()];

            for (int i = 0; i < songs.size(); i++)
            {
                songIds[i] = songs.get(i).getUri();
            }
        }
        catch (Exception ex) { }

        try
        {
            songAdapter = new PlaylistSongsAdapter(ActivityFavoriteSongs.this, songs);

            // A single placeholder item, so the empty adapter shows one row.
            emptyAdapter = new EmptyListAdapter(ActivityFavoriteSongs.this, new ArrayList<>(Collections.singleton("")));

            // With no songs, the list shows the placeholder row instead of an empty list.
            listView.setAdapter(songs.size() > 0 ? songAdapter : emptyAdapter);
        }
        catch (Exception ex) { }

        try
        {
            headerText.setText(getString(R.string.favorites));
        }
        catch (Exception ex) { }

        try
        {
            // Reapplies the scroll state saved above to the new adapter.
            listView.onRestoreInstanceState(listState);
        }
        catch (Exception ex) { }
    }

    /**
     * Closes this screen.
     */
    public void backButtonClicked(View v)
    {
        finish();
    }

    public void lyricsButtonClicked(View v)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(intent);
        }
        catch (Exception ex) { }
    }

    /**
     * A tap on the bottom bar opens the full player.
     */
    public void bottomClicked(View v)
    {
        openPlayer();
    }

    /**
     * Creates an empty playlist with the entered name, or shows a toast if the name is empty.
     */
    public void createPlaylistButtonClicked(View v)
    {
        try
        {
            final LinearLayout customLayout = (LinearLayout) LayoutInflater.from(ActivityFavoriteSongs.this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = customLayout.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(ActivityFavoriteSongs.this);
            alertBuilder.setView(customLayout);

            alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String name = editText.getText().toString().trim();

                    if (!name.isEmpty())
                    {
                        service.createPlaylist(name);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });

            alertBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertBuilder.show();
        }
        catch (Exception ex) { }
    }

    /**
     * Like createPlaylistFromAll, but the new playlist holds only the given song.
     */
    public void createPlaylistWith(String path)
    {
        try
        {
            final ArrayList<String> paths = new ArrayList<>();
            paths.add(path);

            final LinearLayout customLayout = (LinearLayout) LayoutInflater.from(ActivityFavoriteSongs.this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = customLayout.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(ActivityFavoriteSongs.this);
            alertBuilder.setView(customLayout);

            alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String name = editText.getText().toString().trim();

                    if (!name.isEmpty())
                    {
                        service.createPlaylistWithSongs(paths, name);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });

            alertBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertBuilder.show();
        }
        catch (Exception ex) { }
    }

    /**
     * Scrolls the list to a position sent by another screen, for example when returning from
     * multi-select with tmp1 = 12 and tmp2 = -40.
     */
    public void restoreScrollPosition()
    {
        try
        {
            // -1 means tmp1 was absent. tmp2 can be any offset, so its presence is checked
            // directly. Both values must be present for the scroll to move.
            int firstVisiblePosition = getIntent().getIntExtra("tmp1", -1);
            int offset = getIntent().getIntExtra("tmp2", -1);
            boolean hasOffset = getIntent().hasExtra("tmp2");

            // Removed once read, so later resumes do not pull the list back to the same place.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");

            if ((firstVisiblePosition != -1) && hasOffset)
            {
                listView.setSelectionFromTop(firstVisiblePosition, offset);
            }
        }
        catch (Exception ex) { }
    }

    /**
     * Shows the scanning dialog during a library reload and keeps it in loadingDialog.
     */
    public void showLoadingDialog()
    {
        try
        {
            final LinearLayout customLayout = (LinearLayout) LayoutInflater.from(ActivityFavoriteSongs.this).inflate(R.layout.layout_loading_media_files, null);

            androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(ActivityFavoriteSongs.this);
            alertBuilder.setView(customLayout);
            // Not cancelable, so only dismissLoadingDialog closes it.
            alertBuilder.setCancelable(false);

            loadingDialog = alertBuilder.show();
        }
        catch (Exception ex) { }
    }
}
