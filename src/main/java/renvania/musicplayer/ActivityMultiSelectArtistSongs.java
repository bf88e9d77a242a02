/*
 * Lets the user pick several songs by one artist and act on them as a group: play, shuffle, queue,
 * play next, share, delete or add to a playlist. onResume starts and binds MainService.
 * onServiceConnected then reads the artist name from the launch intent, loads that artist's songs
 * into the single-page pager and applies any scroll position or preselected path carried in the
 * intent. The shared selectedPaths list is changed by row taps and select-all, and is read by
 * every group action. Most actions end in goBackToArtistSongs, which finishes this screen and
 * passes the scroll position back. A timer refreshes the mini player, and deletion runs on a
 * background thread that reports back through DeleteCompletionTask.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;

/**
 * Both listener interfaces are registered with the service in onServiceConnected and removed in
 * onDestroy. onLibraryChanged reloads the list and onServiceClosing closes the screen.
 */
public class ActivityMultiSelectArtistSongs extends BaseMusicActivity implements PlaybackListener2, PlaybackListener
{

    LayoutInflater inflater;

    ListView songListView;

    /**
     * The artist's songs as last fetched by loadSongs. syncSelectedSongs and toggleSelectAll use
     * this list to define which paths can be selected and in what order.
     */
    ArrayList<Song> songs;

    TextView headerText;

    /**
     * Null until onServiceConnected runs. Nearly every call on it sits inside a try block, so an
     * action taken before binding does nothing.
     */
    MainService mainService;
    boolean serviceBound = false;

    Intent serviceIntent;

    ImageView albumArtView;
    ImageView playPauseIcon;

    /**
     * The timer runs its task on its own thread, so the task only posts work to uiHandler and
     * never touches views directly.
     */
    Timer refreshTimer;
    TimerTask refreshTask;

    Handler uiHandler;

    /**
     * Path of the song last shown in the mini player. When it differs from the service's current
     * path, the refresh task redraws the mini player.
     */
    String currentSongPath;
    /**
     * Mirrors the service's playing state as of the last refresh tick. playPauseButtonClicked uses
     * it to choose between pause and start, so it can be up to one 200 ms tick stale.
     */
    boolean playing;

    /**
     * 0 or 1 selects an entry of backgroundResIds, -1 selects the custom wallpaper file, and any
     * other value falls back to the first background.
     */
    int theme;
    SharedPreferences settings;

    TextView artistNameView;
    TextView songNameView;

    /**
     * Paths of the chosen songs, kept in list order by syncSelectedSongs. The same list object is
     * handed to the service and to the delete thread.
     */
    ArrayList<String> selectedPaths;
    SongListAdapter songAdapter;

    /**
     * Changed only by toggleSelectAll. Tapping rows one by one does not update it.
     */
    boolean allSelected;

    ViewPagerAdapter pagerAdapter;
    ViewPager viewPager;

    String artistName;

    /**
     * Scroll state of the list, saved before loadSongs replaces the adapter and restored
     * afterwards so that a reload keeps the position.
     */
    Parcelable listState;

    int[] backgroundResIds = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2};

    /**
     * Deletes the given content URIs off the UI thread. It keeps the activity, the waiting dialog
     * and the path list so that DeleteCompletionTask can close the dialog, update the service and
     * leave the screen.
     */
    static class DeleteFilesThread extends Thread
    {
        ActivityMultiSelectArtistSongs activity;
        Context context;

        ArrayList<Uri> uris;
        Handler handler;

        AlertDialog dialog;
        ArrayList<String> path;

        /**
         * The handler must belong to the UI thread, because the completion task it receives
         * touches views. deleteSongs creates it on that thread.
         */
        DeleteFilesThread(ActivityMultiSelectArtistSongs activity, Context context, ArrayList<Uri> uris,
                          ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                          AlertDialog dialog, ArrayList<String> p)
        {
            this.activity = activity;
            this.context = context;

            this.uris = uris;
            this.handler = handler;

            this.dialog = dialog;
            path = p;
        }

        @Override
        public void run()
        {
            // Count deleted and failed files, then report back on the UI thread
            int deleted = 0;
            int failed = 0;
            // Every URI is counted exactly once, as deleted when at least one row was removed and
            // as failed otherwise or on any exception. With 3 URIs where one deletes, one returns
            // 0 and one throws, the result is deleted 1, failed 2.
            for(Uri uri : uris)
            {
                try
                {
                    if(context.getContentResolver().delete(uri, null, null) > 0)
                        deleted++;
                    else
                        failed++;
                }
                catch(Exception e)
                {
                    failed++;
                }
            }
            // The counts are delivered on the handler's thread, which is the UI thread, so the
            // completion task can show a toast and dismiss the dialog.
            handler.post(new DeleteCompletionTask(this, deleted, failed));
        }
    }

    public ActivityMultiSelectArtistSongs()
    {
        serviceBound = false;
        allSelected = false;
        playing = false;
        currentSongPath = "";
        theme = 0;
        artistName = "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the selection into an array, appends it to the end of the play queue and returns to
     * the artist list. With nothing selected it only shows a toast.
     */
    public void addSelectedSongsToQueue(View v)
    {
        try
        {
            if(selectedPaths.size() > 0)
            {
                String paths[] = new String[selectedPaths.size()];
                for(int i = 0; i < selectedPaths.size(); i++)
                {
                    paths[i] = selectedPaths.get(i);
                }
                mainService.addToQueueLast(paths);
                goBackToArtistSongs();
            } else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception ec) { }
    }

    /**
     * index is a menu item id that openPlaylistChooserSelectedSongs set equal to the playlist's
     * position, so item 2 adds the selection to the third playlist. An out-of-range index throws
     * and is silently ignored.
     */
    public void addToPlaylist(int index)
    {
        try
        {
            mainService.addSongsToPlaylist(((Playlist) mainService.getPlaylists().get(index)).getName(), selectedPaths);
            goBackToArtistSongs();
        }
        catch(Exception ec) { }
    }

    /**
     * The wallpaper path is built from this activity's files directory even though the window
     * comes from the activity argument.
     */
    public void applyWindowTheme(Activity activity)
    {
        try
        {
            Window window = activity.getWindow();
            // 0x80000000 is WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which
            // the status and navigation bar colors set below need in order to show.
            window.addFlags(0x80000000);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if(theme >= 0 && theme < backgroundResIds.length)
            {
                window.setBackgroundDrawableResource(backgroundResIds[theme]);
            } else
            if(theme == -1)
            {
                File custom_wallpaper = new File((new StringBuilder()).append(getFilesDir().getPath()).append("/app/custom_wallpaper_org.png").toString());
                if(custom_wallpaper.exists())
                {
                    Bitmap myBitmap = BitmapFactory.decodeFile(custom_wallpaper.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(myBitmap));
                }
            } else
            {
                window.setBackgroundDrawableResource(backgroundResIds[0]);
            }
        }
        catch(Exception ex) { }
    }

    public void backButtonClicked(View v)
    {
        goBackToArtistSongs();
    }

    public void bottomClicked(View v)
    {
        openPlayer();
    }

    /**
     * Entry point for the delete action. confirmDeleteSelected repeats the emptiness check so that
     * it can also be called on its own.
     */
    public void checkAndDeleteSelectedSongs(View v)
    {
        try
        {
            if(selectedPaths.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            } else
            {
                confirmDeleteSelected();
            }
        }
        catch(Exception ec) { }
    }

    public void confirmDeleteSelected()
    {
        try
        {
            if(selectedPaths.size() > 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        // selectedPaths is passed by reference, so the delete thread and the
                        // completion task see this same list.
                        deleteSongs(selectedPaths);
                    }

                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }

                });
                builder.show();
            } else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception ec) { }
    }

    /**
     * Shows a waiting dialog that cannot be cancelled; only the completion task closes it. Each
     * path is parsed with Uri.parse, and the deletion then runs on DeleteFilesThread.
     */
    public void deleteSongs(ArrayList<String> paths)
    {
        AlertDialog.Builder builder;
        AlertDialog dialog;
        ArrayList<Uri> uris;
        Iterator<String> iterator;
        LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(false);
        dialog = builder.show();
        uris = new ArrayList<Uri>();
        iterator = paths.iterator();
        for(; iterator.hasNext(); uris.add(Uri.parse(iterator.next()))) { }

        Handler handler;
        // Handler() binds to the calling thread's looper. This method is reached from a dialog
        // click on the UI thread, so results are posted back there.
        handler = new Handler();
        (new DeleteFilesThread(this, this, uris, null, "", handler, dialog, paths)).start();
    }

    /**
     * Reopens the artist song list with the first visible row index and that row's pixel offset,
     * for example 12 and -40, so the list can scroll back to where it was. The "intent_extra"
     * value tells the artist screen where the user came from.
     */
    public void goBackToArtistSongs()
    {
        try
        {
            int index = songListView.getFirstVisiblePosition();
            // On an empty list getChildAt(0) returns null. The resulting exception skips starting
            // the intent, but finish still runs.
            int top = songListView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
            try
            {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                intent.putExtra("intent_extra", "multiselect_artist_songs");
                intent.putExtra("artist_name", artistName);
                // 0x20000 is Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing
                // artist-songs activity forward instead of stacking a new one.
                intent.addFlags(0x20000);
            }
            catch(Exception e) { }
            startActivity(intent);
        }
        catch(Exception ec) { }
        // Outside the try block so the screen always closes, even if building or starting the
        // intent failed.
        finish();
    }

    public boolean isCurrentSong(String path)
    {
        return path.equals(currentSongPath);
    }

    public boolean isSelected(String path)
    {
        // A linear search of the selection, called once per song by syncSelectedSongs.
        return selectedPaths.contains(path);
    }

    /**
     * Each step has its own try block so that a failure in one, such as the service not being
     * bound yet, does not skip the rest. If the fetch fails, songs stays an empty list and the
     * adapter shows no rows.
     */
    public void loadSongs()
    {
        try
        {
            listState = songListView.onSaveInstanceState();
        }
        catch(Exception ec) { }
        try
        {
            songs = new ArrayList<Song>();
            songs.addAll(mainService.getSongsByArtist(artistName));
        }
        catch(Exception ec) { }
        try
        {
            songAdapter = new SongListAdapter(this, songs);
            songListView.setAdapter(songAdapter);
        }
        catch(Exception ec) { }
        try
        {
            songListView.onRestoreInstanceState(listState);
        }
        catch(Exception ec) { }
    }

    /**
     * Runs on every onResume, so a theme changed on another screen takes effect on return.
     */
    public void loadTheme()
    {
        try
        {
            theme = settings.getInt("theme", 0);
            applyWindowTheme(this);
        }
        catch(Exception ec) { }
    }

    public void menuButtonClicked(final View v)
    {
        try
        {
            PopupMenu popupMenu1 = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select, popupMenu1.getMenu());
            // These four entries are removed so they never appear in this menu.
            popupMenu1.getMenu().removeItem(R.id.select_all);
            popupMenu1.getMenu().removeItem(R.id.add_selected_to_favorites);
            popupMenu1.getMenu().removeItem(R.id.remove_selected_from_favorites);
            popupMenu1.getMenu().removeItem(R.id.remove_selected_from_playlist);
            popupMenu1.show();
            popupMenu1.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        // Actions that ignore their view argument get null. The playlist chooser
                        // receives v because it anchors its own popup to it.
                        if(item.getItemId() == R.id.add_selected_to_playlist)
                            openPlaylistChooserSelectedSongs(v);
                        else
                        if(item.getItemId() == R.id.play_selected)
                            playSelectedSongs(null);
                        else
                        if(item.getItemId() == R.id.add_selected_to_queue)
                            addSelectedSongsToQueue(null);
                        else
                        if(item.getItemId() == R.id.share_selected)
                            shareSelectedSongs(null);
                        else
                        if(item.getItemId() == R.id.delete_selected)
                            checkAndDeleteSelectedSongs(null);
                        else
                        if(item.getItemId() == R.id.play_selected_next)
                            playSelectedSongsNext(null);
                        else
                        if(item.getItemId() == R.id.select_all)
                            toggleSelectAll();
                    }
                    catch(Exception ec) { }
                    return false;
                }

            });
        }
        catch(Exception ec) { }
    }

    public void nextButtonClicked(View v)
    {
        try
        {
            mainService.playNextTrack();
        }
        catch(Exception ec) { }
    }

    @Override
    public void onBackPressed()
    {
        goBackToArtistSongs();
    }

    /**
     * Lists every playlist as a menu item with item id equal to its index and order i + 1, so the
     * entries follow the create-playlist item defined in the menu resource. A tap on any item
     * other than make_playlist is treated as a playlist index.
     */
    public void openPlaylistChooserSelectedSongs(View v)
    {
        try
        {
            if(selectedPaths.size() > 0)
            {
                PopupMenu popupMenu1 = new PopupMenu(this, v);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu1.getMenu());
                try
                {
                    // getPlaylists is called again on every pass, so the loop bound and the names
                    // come from the service's current list.
                    for(int i = 0; i < mainService.getPlaylists().size(); i++)
                    {
                        Menu menu = popupMenu1.getMenu();
                        int groupId = 1;
                        int itemId = i;
                        int order = i + 1;
                        String title = ((Playlist) mainService.getPlaylists().get(i)).getName();
                        menu.add(groupId, itemId, order, title);
                    }

                }
                catch(Exception e) { }
                popupMenu1.show();
                popupMenu1.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item)
                    {
                        try
                        {
                            if(item.getItemId() == R.id.make_playlist)
                                showCreatePlaylistDialog();
                            else
                                addToPlaylist(item.getItemId());
                        }
                        catch(Exception ec) { }
                        return false;
                    }

                });
            } else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception ec) { }
    }

    /**
     * Builds the screen and starts the refresh timer but does not touch the service. Binding
     * happens in onResume, and the list is filled only once the connection arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_artist_songs);
        LinearLayout root = (LinearLayout)findViewById(R.id.root);
        LinearLayout header = (LinearLayout)findViewById(R.id.header);
        LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);
        // The list view is inflated separately and handed to a one-page ViewPagerAdapter with a
        // single "songs" title, instead of being found in the activity layout.
        songListView = (ListView)inflater.inflate(R.layout.listview, null);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        String titles[] = new String[1];
        int i = 0;
        String s = getString(R.string.songs);
        titles[i] = s;
        View childLayouts[] = new View[1];
        childLayouts[i] = songListView;
        pagerAdapter = new ViewPagerAdapter(1, titles, childLayouts);
        viewPager.setAdapter(pagerAdapter);
        try
        {
            // Mode 0 is Context.MODE_PRIVATE.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme = settings.getInt("theme", 0);
        }
        catch(Exception ec) { }
        try
        {
            // Created before any binding so that restoreFromIntent can add a preselected path as
            // soon as the service connects.
            selectedPaths = new ArrayList<String>();
        }
        catch(Exception ec) { }
        albumArtView = (ImageView)findViewById(R.id.album_art);
        headerText = (TextView)findViewById(R.id.header_txt);
        songNameView = (TextView)findViewById(R.id.song_name);
        artistNameView = (TextView)findViewById(R.id.artist_name);
        playPauseIcon = (ImageView)findViewById(R.id.play_pause);
        refreshTimer = new Timer();
        uiHandler = new Handler();
        // The two checks sit in separate try blocks, so an exception in the play-state check, such
        // as mainService being null before binding, does not skip the song check.
        refreshTask = new TimerTask() {

            public void run()
            {
                uiHandler.post(new Runnable() {

                    public void run()
                    {
                        try
                        {
                            // The icon is updated only when the state flips, not on every tick.
                            if(playing != mainService.isPlaying())
                            {
                                playing = mainService.isPlaying();
                                if(playing)
                                    playPauseIcon.setImageResource(R.drawable.pause_1);
                                else
                                    playPauseIcon.setImageResource(R.drawable.play_1);
                            }
                        } catch (Exception ec) { }

                        try
                        {
                            // On a song change the title, artist and album art are refreshed, and
                            // the list rows are redrawn so the adapter can re-render each row.
                            if(!currentSongPath.equals(mainService.getCurrentUri()))
                            {
                                currentSongPath = mainService.getCurrentUri();
                                songNameView.setText(mainService.getCurrentTitle());
                                artistNameView.setText(mainService.getCurrentArtist());
                                albumArtView.setImageBitmap(mainService.loadAlbumArt());
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch(Exception ec) { }
                    }
                });
            }
        };
        // The first run comes after 100 ms, then one every 200 ms until onDestroy cancels the
        // timer.
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // Listeners are removed only when bound, because before binding mainService is null.
            if (this.serviceBound) {
                this.mainService.removePlaybackListener((PlaybackListener) this);
                this.mainService.removeRefreshListener((PlaybackListener2) this);
            }
            // If the service was never bound, unbindService throws and the catch skips clearing
            // serviceBound. The timer is still cancelled in the next block.
            unbindService(this.serviceConnection);
            this.serviceBound = false;
        } catch (Exception e) {
        }
        try {
            this.refreshTimer.cancel();
        } catch (Exception unused) {
        }
        super.onDestroy();
    }

    /**
     * Replacing the stored intent lets the next onResume's restoreFromIntent read the new tmp1 to
     * tmp3 extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception unused) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onServiceClosing(boolean s) {
        finish();
    }

    /**
     * The first resume starts the foreground service and binds with flag 1
     * (Context.BIND_AUTO_CREATE). Binding completes asynchronously, so on that first pass
     * serviceBound is still false and restoreFromIntent runs from onServiceConnected instead.
     * Later resumes call it directly.
     */
    @Override
    public void onResume() {
        try {
            if (!this.serviceBound) {
                this.serviceIntent = new Intent(this, MainService.class);
                startForegroundService(this.serviceIntent);
                bindService(this.serviceIntent, this.serviceConnection, 1);
            }
        } catch (Exception unused) {
        }
        loadTheme();
        if (this.serviceBound) {
            restoreFromIntent();
        }
        super.onResume();
    }

    /**
     * Reloads the artist's songs. The selection is not pruned here; syncSelectedSongs drops stale
     * paths on the next row tap or select-all.
     */
    @Override
    public void onLibraryChanged(boolean s) {
        loadSongs();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // 131072 is 0x20000, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing player
                // activity is reused.
                intent.addFlags(131072);
            } catch (Exception unused) {
            }
            startActivity(intent);
        } catch (Exception unused) {
        }
    }

    /**
     * The menu icon sits inside a row, and the row view carries the SongViewHolder tag, so tapping
     * the icon toggles selection just as tapping the row does.
     */
    public void openSongMenu(View v) {
        songClicked((View) v.getParent());
    }

    public void playPauseButtonClicked(View v) {
        try {
            if (this.playing) {
                this.mainService.pausePlayback();
            } else {
                this.mainService.startPlayback();
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Starts the first selected song, replaces the queue with the whole selection in list order
     * and labels the queue with the artist name and type. The toast uses the application context,
     * so it still shows after goBackToArtistSongs finishes this screen.
     */
    public void playSelectedSongs(View v) {
        try {
            Context applicationContext;
            String string;
            if (this.selectedPaths.size() > 0) {
                String[] paths = new String[this.selectedPaths.size()];
                for (int i = 0; i < this.selectedPaths.size(); i++) {
                    paths[i] = this.selectedPaths.get(i);
                }
                this.mainService.playSong(paths[0]);
                this.mainService.replaceQueue(paths);
                this.mainService.setQueueTitle(this.artistName);
                this.mainService.setQueueType(getString(R.string.artist));
                this.mainService.setQueueModified(false);
                this.mainService.setQueueSelected(true);
                goBackToArtistSongs();
                applicationContext = getApplicationContext();
                string = getResources().getString(R.string.playing_selected_songs);
            } else {
                applicationContext = getApplicationContext();
                string = getResources().getString(R.string.no_song_selected);
            }
            Toast.makeText(applicationContext, string, Toast.LENGTH_SHORT).show();
        } catch (Exception ec) {
        }
    }

    /**
     * Inserts the selection after the current song rather than at the end of the queue.
     */
    public void playSelectedSongsNext(View v) {
        try {
            if (this.selectedPaths.size() > 0) {
                String[] paths = new String[this.selectedPaths.size()];
                for (int i = 0; i < this.selectedPaths.size(); i++) {
                    paths[i] = this.selectedPaths.get(i);
                }
                this.mainService.addToQueueNext(paths);
                goBackToArtistSongs();
                return;
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ec) {
        }
    }

    public void prevButtonClicked(View v) {
        try {
            this.mainService.playPreviousSafely();
        } catch (Exception ec) {
        }
    }

    /**
     * tmp2 is tested with hasExtra rather than against -1 because -1 is a valid pixel offset for a
     * row scrolled one pixel up. The header count is updated only when a new path was actually
     * added.
     */
    public void restoreFromIntent() {
        try {
            int position = getIntent().getIntExtra("tmp1", -1);
            int offset = getIntent().getIntExtra("tmp2", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            String tmp = getIntent().getStringExtra("tmp3");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            // Both tmp1 and tmp2 must be present (-1 means tmp1 is absent) before the list scrolls.
            // tmp3 is a path to preselect when the screen opens. The extras are removed after
            // reading because this method runs both from onServiceConnected and from every
            // onResume once bound. Without the removal, tmp3 would be added to selectedPaths again
            // and counted twice.
            if (!(position == -1 || !hasTop)) {
                this.songListView.setSelectionFromTop(position, offset);
            }
            if (tmp != null && !isSelected(tmp)) {
                this.selectedPaths.add(tmp);
                this.songAdapter.notifyDataSetChanged();
                this.headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), this.selectedPaths.size()));
            }
        } catch (Exception ec) {
        }
    }

    public void shareSelectedSongs(View v) {
        try {
            if (this.selectedPaths.size() > 0) {
                goBackToArtistSongs();
                ArrayList<Uri> paths = new ArrayList<>();
                for (int i = 0; i < this.selectedPaths.size(); i++) {
                    paths.add(Uri.parse(this.selectedPaths.get(i)));
                }
                Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", paths);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
                return;
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ec) {
        }
    }

    /**
     * Starts a random selected song and queues the whole selection in list order. For 4 selected
     * songs, nextInt(4) picks an index from 0 to 3. Repeat mode is then set to 3.
     */
    public void shuffleButtonClicked(View v) {
        try {
            if (this.selectedPaths.size() > 0) {
                String[] paths = new String[this.selectedPaths.size()];
                for (int i = 0; i < this.selectedPaths.size(); i++) {
                    paths[i] = this.selectedPaths.get(i);
                }
                this.mainService.playSong(this.selectedPaths.get(new Random().nextInt(this.selectedPaths.size())));
                this.mainService.replaceQueue(paths);
                this.mainService.setQueueTitle(this.artistName);
                this.mainService.setQueueType(getString(R.string.artist));
                this.mainService.setQueueModified(false);
                this.mainService.setQueueSelected(true);
                this.mainService.setRepeatMode(3);
                goBackToArtistSongs();
                return;
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ec) {
        }
    }

    /**
     * Toggles the tapped row's path and recolors only that row's selector, so no full list redraw
     * is needed. When the last selection is removed the screen closes, because an empty selection
     * has nothing to act on.
     */
    public void songClicked(View v) {
        try {
            if (isSelected(((SongViewHolder) v.getTag()).uri)) {
                this.selectedPaths.remove(((SongViewHolder) v.getTag()).uri);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                this.selectedPaths.add(((SongViewHolder) v.getTag()).uri);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor);
            }
            // Re-sorts the selection into list order after the add or remove.
            syncSelectedSongs();
            this.headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), this.selectedPaths.size()));
            if (this.selectedPaths.size() == 0) {
                goBackToArtistSongs();
            }
        } catch (Exception ec) {
        }
    }

    /**
     * Rebuilds the selection in list order and keeps only paths that are still among the artist's
     * songs. With songs [A, B, C] and a selection of [C, A, X], the result is [A, C].
     */
    public void syncSelectedSongs() {
        try {
            ArrayList<String> arrayList = new ArrayList<>();
            for (int i = 0; i < this.songs.size(); i++) {
                if (isSelected(this.songs.get(i).getUri())) {
                    arrayList.add(this.songs.get(i).getUri());
                }
            }
            this.selectedPaths.clear();
            this.selectedPaths.addAll(arrayList);
        } catch (Exception ec) {
        }
    }

    /**
     * The name is trimmed, so an all-space name counts as empty and only triggers a toast. The
     * dialog closes in both cases.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) layout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String playlistName = editText.getText().toString().trim();
                    if (playlistName.isEmpty()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    } else {
                        mainService.createPlaylistWithSongs(selectedPaths, playlistName);
                        goBackToArtistSongs();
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
        } catch (Exception unused) {
        }
    }

    /**
     * If everything is already selected, the selection is cleared and the screen closes. Otherwise
     * every song's path is selected and the rows are redrawn. The header count is updated in both
     * branches.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedPaths.clear();
                allSelected = false;
                goBackToArtistSongs();
            } else {
                selectedPaths.clear();
                for (int i = 0; i < songs.size(); i++) {
                    selectedPaths.add(songs.get(i).getUri());
                }
                allSelected = true;
                songAdapter.notifyDataSetChanged();
            }
            syncSelectedSongs();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
        } catch (Exception ec) {
        }
    }

    /**
     * onServiceConnected stores the service and registers both listeners, then reads the artist
     * name from the launch intent. It then calls loadSongs before restoreFromIntent, because
     * scrolling and preselecting need the adapter to exist.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                mainService = ((MainService.ServiceBinder) service).getService();
                serviceBound = true;
                mainService.addPlaybackListener((PlaybackListener) ActivityMultiSelectArtistSongs.this);
                mainService.addRefreshListener((PlaybackListener2) ActivityMultiSelectArtistSongs.this);
            } catch (Exception unused) {
            }
            try {
                artistName = getIntent().getStringExtra("artist_name");
            } catch (Exception unused2) {
            }
            loadSongs();
            restoreFromIntent();
        }

        // Only the flag is cleared; the mainService reference is kept.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
}
