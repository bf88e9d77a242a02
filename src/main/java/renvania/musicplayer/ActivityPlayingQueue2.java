/*
 * Shows the bound MainService's playback queue as a drag-sortable list, with a mini player strip
 * that shows the title, artist, album art and a play/pause icon. onResume starts and binds the
 * service. onServiceConnected then registers this activity for callbacks and calls reloadQueue,
 * which turns the service's shuffled queue paths into Song objects held in queueItems. Drag and
 * remove gestures edit queueItems in place and push the result back to the service, while a 200 ms
 * timer posts to the main thread to poll the play state and the current song. The remaining
 * buttons open other screens, or dialogs for playlists, the sleep timer, sharing and rescanning;
 * onDestroy removes the listeners, unbinds and cancels the timer.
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

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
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
 * Implements both listener interfaces so the service can call onLibraryChanged and
 * onServiceClosing; it is registered through addPlaybackListener and addRefreshListener in
 * onServiceConnected and removed in onDestroy.
 */
public class ActivityPlayingQueue2 extends BaseActivity implements PlaybackListener2,
        PlaybackListener {
    /**
     * Set true only after the binder cast and getService succeed. It gates the timer's polling and
     * stops onResume from binding a second time; onServiceDisconnected and onDestroy clear it.
     */
    boolean serviceBound = false;
    /**
     * Last play state reflected in the play/pause icon. The timer swaps the icon only when the
     * service reports a different state, and playPauseButtonClicked uses this value to choose
     * between pause and start.
     */
    boolean isPlaying = false;
    /**
     * Path of the song shown in the mini player. It changes only when the timer sees a different
     * path from the service; removeListener uses it to protect the playing song, and isCurrentSong
     * compares against it.
     */
    String currentSongId = "";
    ServiceConnection serviceConnection;
    MainService playbackService;
    Intent serviceIntent;

    Handler uiHandler;
    Timer refreshTimer;
    TimerTask refreshTimerTask;

    /**
     * Songs in queue order, rebuilt by reloadQueue. Paths the service cannot resolve to a Song are
     * skipped, so this list can be shorter than the path array the service returned.
     */
    ArrayList<Song> queueItems;
    /**
     * Paths in queue order; after a drop or remove it is rebuilt from queueItems so both stay
     * index-aligned.
     */
    String[] queueSongIds;

    QueueAdapter queueAdapter;
    DragSortListView queueListView;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    LayoutInflater inflater;

    ImageView playPauseView, albumArtView;
    TextView songNameView, artistNameView;

    AlertDialog loadingDialog;

    int themeIndex = 0;

    SharedPreferences prefs;

    /**
     * Scroll state of the list, saved at the start of reloadQueue and restored after the new
     * adapter is set, so a reload keeps the user's place.
     */
    Parcelable listState = null;

    /**
     * Minutes picked in the sleep timer dialog; 0 is shown as off.
     */
    int sleepMinutes = 0;
    /**
     * Set only by user movement of the seek bar, so pressing OK without touching the bar leaves
     * the running service timer as it is.
     */
    boolean sleepMinutesChanged = false;

    /**
     * Indexed by themeIndex in applyTheme; any index outside this array other than -1 falls back
     * to the first entry.
     */
    int[] wallpaperResIds = new int[]{
            R.drawable.z_bk_1,
            R.drawable.z_bk_2
    };

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the views, wires the list gestures, starts the polling timer and prepares the
     * ServiceConnection; the actual binding happens in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_queue_2);

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);

        // Inflated with no parent because the pager adapter owns it as the single page's view.
        queueListView = (DragSortListView)inflater.inflate(R.layout.listview_dslv, null);

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{queueListView});
        viewPager.setAdapter(pagerAdapter);

        // DragSortListView onCreate -------------------------------------------------------------------------------
        DragSortListView.DropListener dropListener = new DragSortListView.DropListener(){
            @Override
            public void drop(int from, int to){
                try{
                    Song itemToMove = queueItems.get(from);
                    queueItems.remove(from);
                    queueItems.add(to, itemToMove);
                    // The whole path array is rebuilt rather than patched, so the service always
                    // receives the complete new order.
                    queueSongIds = new String[queueItems.size()];
                    for(int i =0; i < queueItems.size(); i ++){
                        queueSongIds[i] = queueItems.get(i).getPath();
                    }
                    playbackService.setShuffledQueue(queueSongIds);
                    // Marks the queue as edited by the user in the service after the new order is
                    // set.
                    playbackService.setQueueModified(true);
                    queueAdapter.notifyDataSetChanged();
                }
                catch(Exception ignored){}
            }
        };

        // Removes a row unless it holds the playing song. In that case notifyDataSetChanged
        // redraws the list so the row the gesture hid comes back. Otherwise the row is dropped
        // locally and the service is told to remove the same path from its queues.
        DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                String id = queueItems.get(which).getPath();
                if(id.equals(currentSongId)){
                    Toast.makeText(getApplicationContext(), getString(R.string.currently_playing_song_can_not_be_removed_from_queue), Toast.LENGTH_SHORT).show();
                    queueAdapter.notifyDataSetChanged();
                    return;
                }
                queueItems.remove(which);
                queueSongIds = new String[queueItems.size()];
                for(int i =0; i < queueItems.size(); i ++){
                    queueSongIds[i] = queueItems.get(i).getPath();
                }
                playbackService.removeFromQueues(id);
                playbackService.setQueueModified(true);
                queueAdapter.notifyDataSetChanged();
            }
        };

        queueListView.setDropListener(dropListener);

        queueListView.setRemoveListener(removeListener);

        // One controller serves as both the float view manager and the touch listener, so the same
        // object decides when a drag starts and draws the floating row; img1 is the drag handle
        // and the remove view triggers removal by click.
        DragSortController floatManager = new DragSortController(queueListView);

        floatManager.setDragHandleId(R.id.img1);
        floatManager.setClickRemoveId(R.id.remove);
        floatManager.setRemoveEnabled(true);

        floatManager.setRemoveMode(0);
        floatManager.setSortEnabled(true);
        floatManager.setDragInitMode(1);
        floatManager.setBackgroundColor(getResources().getColor(R.color.multiSelectedColor));

        queueListView.setFloatViewManager(floatManager);
        // Without this the controller never sees touch events, and neither dragging nor
        // click-to-remove would start.
        queueListView.setOnTouchListener(floatManager);

        queueListView.setDragEnabled(true);
        queueListView.setMaxScrollSpeed(4.0f);

        // Passes the row's text_container rather than the row, because playingSongClicked climbs
        // two parents from that view to reach the row carrying the SongViewHolder tag.
        queueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View textContainer = view.findViewById(R.id.text_container);
                playingSongClicked(textContainer);
            }
        });

        queueListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // With an empty queue the list shows the EmptyListAdapter placeholder, whose row
                // has no SongViewHolder, so multi-select is only opened when there are songs.
                // Returning true consumes the long press so no normal click follows.
                if(queueItems.size() > 0) {
                    View textContainer = view.findViewById(R.id.text_container);
                    openMultiSelect(textContainer);
                }
                return true;
            }
        });
        // DragSortListView onCreate -------------------------------------------------------------------------------

        try{
            // If this fails, prefs stays null and the later theme reload in onResume throws inside
            // its own try, so the theme is simply not applied.
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = prefs.getInt("theme", 0);
        }
        catch(Exception ignored){}

        playPauseView = findViewById(R.id.play_pause);
        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);

        // The TimerTask runs on the Timer's background thread. The Handler created here on the
        // main thread is where each tick posts its work, since views may only be touched on the
        // main thread.
        refreshTimer = new Timer();
        uiHandler = new Handler();
        refreshTimerTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(serviceBound){
                            try{
                                // The icon changes only on a transition, so ticks with no change
                                // cost no view updates.
                                if(isPlaying != playbackService.isPlaying()){
                                    isPlaying = playbackService.isPlaying();
                                    if(isPlaying){
                                        playPauseView.setImageResource(R.drawable.pause_1);
                                    }
                                    else{
                                        playPauseView.setImageResource(R.drawable.play_1);
                                    }
                                }
                            }
                            catch(Exception ignored){}

                            try{
                                // When the service's current path differs from the one shown, the
                                // title, artist and art are refreshed. The adapter is notified so
                                // rows redraw against the new currentSongId.
                                if(!currentSongId.equals(playbackService.getCurrentUri())){
                                    currentSongId =  playbackService.getCurrentUri();
                                    songNameView.setText(playbackService.getCurrentTitle());
                                    artistNameView.setText(playbackService.getCurrentArtist());
                                    albumArtView.setImageBitmap(playbackService.loadAlbumArt());
                                    queueAdapter.notifyDataSetChanged();
                                }
                            }
                            catch(Exception ignored){}

                        }
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
        refreshTimer.schedule(refreshTimerTask, 100, 200);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                try{
                    // Bound to MainService, cast the IBinder and get the MainService instance
                    MainService.ServiceBinder binder = (MainService.ServiceBinder) service;
                    // The cast only works for a binder from MainService running in this process; a
                    // failure is swallowed and leaves serviceBound false.
                    playbackService = binder.getService();

                    serviceBound = true;

                    // Registers for the library-changed and service-closing callbacks handled
                    // further down.
                    playbackService.addPlaybackListener(ActivityPlayingQueue2.this);
                    playbackService.addRefreshListener(ActivityPlayingQueue2.this);
                }
                catch(Exception ignored){}

                // Runs even if the registration above threw; then the list is positioned from any
                // extras handed in, or at the playing song.
                reloadQueue();
                restoreScrollPosition();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is cleared; playbackService still refers to the old instance, and
                // calls on it inside try blocks can fail silently.
                serviceBound = false;
            }
        };
    }

    @Override
    public void onStart(){
        super.onStart();

    }


    /**
     * The service is started in the foreground and then bound only while unbound, so returning to
     * this screen does not bind twice. The theme is reapplied on every resume so a change made in
     * ActivityThemes shows on return. The scroll position is restored here only when already
     * bound; otherwise onServiceConnected does it after the first load.
     */
    @Override
    public void onResume() {

        // LOADING A REFERENCE OF MAIN SERVICE ----------------------------------------
        try{
            if(!serviceBound){
                serviceIntent = new Intent(ActivityPlayingQueue2.this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception ignored){}

        loadThemeFromSettings();

        if(serviceBound){
            restoreScrollPosition();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop(){
        super.onStop();
    }


    @Override
    public void onDestroy(){
        // Listeners are removed only while bound. unbindService is still attempted, and any
        // exception it raises is swallowed.
        try{
            if(serviceBound){
                playbackService.removeRefreshListener(ActivityPlayingQueue2.this);
                playbackService.removePlaybackListener(ActivityPlayingQueue2.this);
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
        catch(Exception ignored){}

        // Cancelled in its own try so a failure while unbinding cannot leave the polling timer
        // running.
        try{
            refreshTimer.cancel();
        }
        catch(Exception ignored){}

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent){
        try{
            // Replacing the intent lets the next restoreScrollPosition read the extras of the
            // intent that brought this activity back to the front, not the one that first created
            // it.
            setIntent(intent);
        }
        catch(Exception ignored){}
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }



    //------------------------------------------------------------------------------------
    public void backButtonClicked(View v){
        finish();
    }

    /**
     * Starts a library rescan in the service and then shows the blocking dialog; if the rescan
     * call throws, the dialog is not shown.
     */
    public void refreshButtonClicked(View v){
        try{
            playbackService.reloadAndScan();
            // The dialog cannot be cancelled by the user. It is closed only through
            // onLibraryChanged calling dismissLoadingDialog.
            showLoadingDialog();
        }
        catch(Exception ignored){}

    }

    public void shareQueueButtonClicked(View v){
        try{
            ArrayList<String> paths = new ArrayList<>();
            String p;
            for (int i = 0; i < queueItems.size() ; i ++){
                p = queueItems.get(i).getPath();
                paths.add(p);
            }

            ArrayList<Uri> files = new ArrayList<Uri>();

            for (int j = 0; j < paths.size(); j++) {
                String filePath = paths.get(j);

                Uri uri = Uri.parse(filePath);

                files.add(uri);
            }

            final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("audio/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
        }
        catch(Exception ignored){}
    }

    public void themesButtonClicked(View v){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(intent);
        }
        catch(Exception ignored){}
    }

    public void openPlayerActivity(){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception ignored){}
            startActivity(intent);
        }
        catch(Exception ignored){}
    }

    public void lyricsButtonClicked(View v){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(intent);
        }
        catch(Exception ignored){}
    }

    public void favoritesListButtonClicked(View v){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            startActivity(intent);
        }
        catch (Exception ignored){}
    }

    public void searchButtonClicked(View v){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ignored){}
            startActivity(intent);
        }
        catch(Exception ignored){}
    }

    /**
     * Each menu item routes to the same handler as its button, passing a null View, which those
     * handlers do not read. The click listener is set right after show, before any item can be
     * picked.
     */
    public void menuButtonClicked(View v){
        try{
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_playing_queue, popup.getMenu());
            popup.show();
            //adding click listener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if(item.getItemId() == R.id.refresh) {
                            refreshButtonClicked(null);
                        }
                        else if(item.getItemId() == R.id.search){
                            searchButtonClicked(null);
                        }
                        else if(item.getItemId() == R.id.sleep_timer){
                            sleepTimerButtonClicked(null);
                        }
                        else if(item.getItemId() == R.id.equalizer){
                            eqButtonClicked(null);
                        }
                        else if(item.getItemId() == R.id.settings){
                            settingsButtonClicked(null);
                        }
                    }
                    catch (Exception ignored){}
                    return false;
                }
            });
        }
        catch(Exception ignored){}
    }

    public void  settingsButtonClicked(View v){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ignored){}
            startActivity(intent);
        }
        catch(Exception ignored){}
    }

    /**
     * An empty queue gets a toast and no dialog. The paths are copied into their own list before
     * the dialog opens, so queue edits made while it is open do not change what gets saved.
     */
    public void saveQueueAsPlaylistButtonClicked(View v){
        try{
            if(queueItems.size() == 0){
                Toast.makeText(getApplicationContext(), getString(R.string.no_songs_here), Toast.LENGTH_SHORT).show();
                return;
            }
            String m;
            ArrayList<String> paths = new ArrayList<>();
            for (int i = 0 ; i < queueItems.size() ; i ++){
                m = queueItems.get(i).getPath();
                paths.add(m);
            }

            LinearLayout dialogLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_save_as_playlist, null);
            final EditText input = (EditText) dialogLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(dialogLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The name is trimmed first, so a name of only spaces counts as empty and is
                    // rejected with a toast.
                    String name = input.getText().toString().trim();
                    if(!name.isEmpty()){
                        playbackService.createPlaylistWithSongs(paths, name);
                    }
                    else{
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch (Exception ignored){}
    }

    /**
     * Asks for a name and creates an empty playlist in the service; a blank or all-space name only
     * shows a toast.
     */
    public void createPlaylistButtonClicked(View v){
        try{
            LinearLayout dialogLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText input = (EditText) dialogLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(dialogLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String name = input.getText().toString().trim();
                    if(!name.isEmpty()){
                        playbackService.createPlaylist(name);
                    }
                    else{
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch(Exception ignored){}
    }

    public void eqButtonClicked(View v){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(intent);
        }
        catch(Exception ignored){}
    }

    /**
     * Prefills the seek bar from the service's remaining sleep time: milliseconds are divided by
     * 1000 to get seconds, capped at 10800 seconds, then converted to minutes by SleepTimerUtils.
     * The flag is reset before setProgress, and the listener is attached only afterwards, so
     * prefilling does not count as a user change.
     */
    public void sleepTimerButtonClicked(View v){
        try{
            LinearLayout dialogLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView sleepTimerText = (TextView)dialogLayout.findViewById(R.id.sleep_timer_txt);
            final SeekBar sleepTimerSeekBar = (SeekBar)dialogLayout.findViewById(R.id.sleep_timer_seekbar);
            sleepMinutesChanged = false;
            sleepMinutes = (int)(playbackService.getSleepRemaining()/(1000));
            int maxMinute = 10800;
            if(sleepMinutes> maxMinute){
                sleepMinutes = maxMinute;
            }
            sleepMinutes = SleepTimerUtils.secondsToMinutes(sleepMinutes);
            sleepTimerSeekBar.setProgress(sleepMinutes);
            sleepTimerText.setText(sleepMinutes == 0? getString(R.string.off) :
                    String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
            sleepTimerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    sleepMinutes = sleepTimerSeekBar.getProgress();
                    sleepMinutesChanged = true;
                    if(sleepMinutes == 0){
                        sleepTimerText.setText(getString(R.string.off));
                    }
                    else{
                        sleepTimerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepMinutes = sleepTimerSeekBar.getProgress();
                    if(sleepMinutes == 0){
                        sleepTimerText.setText(getString(R.string.off));
                    }
                    else{
                        sleepTimerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(dialogLayout);
            // Not cancelable, so only OK or Cancel closes it and the back key cannot dismiss it
            // halfway.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(sleepMinutesChanged){
                        // Minutes become milliseconds with a long multiply. Example: 30 gives
                        // 30*60*1000L = 1,800,000 ms. The timer is sent only if the bar moved, but
                        // the toast appears for any non-zero value.
                        long sleepTime = sleepMinutes*60*1000L;
                        playbackService.startSleepTimer((long)sleepTime);
                    }
                    if(sleepMinutes != 0){
                        Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch(Exception ignored){}
    }

    public void nextButtonClicked(View v){
        try{
            playbackService.playNextTrack();
        }
        catch(Exception ignored){}
    }

    public void prevButtonClicked(View v){
        try{
            playbackService.playPreviousSafely();
        }
        catch(Exception ignored){}
    }

    /**
     * Chooses the action from isPlaying as last polled by the timer, so it can lag the service by
     * up to one 200 ms tick.
     */
    public void playPauseButtonClicked(View v){
        try{
            if(isPlaying){
                playbackService.pausePlayback();
            }
            else{
                playbackService.startPlayback();
            }
        }
        catch(Exception ignored){}
    }

    public void queueButtonClicked(View v){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            startActivity(intent);
        }
        catch (Exception ignored){}
    }

    /**
     * Climbs two parents from the tapped text container to the row whose tag is a SongViewHolder.
     * If that row is the current song, playback only resumes when paused; any other row starts
     * playing by its path.
     */
    public void playingSongClicked(View v){
        try{
            View songRow = (View) v.getParent().getParent();

            if(playbackService.getCurrentUri().equals(((SongViewHolder)songRow.getTag()).path )){
                if(!playbackService.isPlaying()){
                    playbackService.startPlayback();
                }
            }
            else{
                playbackService.playSong(((SongViewHolder)songRow.getTag()).path);
            }
        }
        catch(Exception ignored){}
    }

    /**
     * Records the first visible position and the pixel top of the first visible child so the
     * multi-select screen can open at the same scroll. tmp3 carries the pressed song's path and
     * intent_extra tags this screen as the source.
     */
    public void openMultiSelect(View v){
        try{
            View songRow = (View) v.getParent().getParent();
            String songId = ((SongViewHolder)songRow.getTag()).path;

            int firstPosition = queueListView.getFirstVisiblePosition();
            int top = queueListView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectPlayingQueue2.class);
            try{
                intent.putExtra("tmp1", firstPosition);
                intent.putExtra("tmp2", top);
                intent.putExtra("tmp3", songId);
                intent.putExtra("intent_extra", "playing_queue_2");
            }
            catch(Exception ignored){}
            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception ignored){}
            startActivity(intent);
        }
        catch (Exception ignored){}
    }

    public void bottomClicked(View v){
        openPlayerActivity();
    }

    /**
     * Colors the status and navigation bars, then picks the window background: a bundled wallpaper
     * for an index within wallpaperResIds, the stored custom image for -1, and the first wallpaper
     * for anything else.
     */
    public void applyTheme(Activity activity){
        try{
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if (themeIndex >= 0 && themeIndex < wallpaperResIds.length) {
                window.setBackgroundDrawableResource(wallpaperResIds[themeIndex]);
            }
            else if (themeIndex == -1) {
                // custom wallpaper chosen by the user
                File file = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                Bitmap bmp;
                // If the custom image file is missing, the background is left as it already was.
                if (file.exists()) {
                    bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bmp));
                }
            }
            else {
                window.setBackgroundDrawableResource(wallpaperResIds[0]);
            }
        }
        catch(Exception ignored){}
    }

    /**
     * Compares against the path the timer last saw, not a live query to the service.
     */
    public boolean isCurrentSong(String songId){
        return songId.equals(currentSongId);
    }

    public void loadThemeFromSettings(){
        try{
            // Rereads the theme index on each call, so a choice saved by another screen takes
            // effect on the next resume.
            themeIndex = prefs.getInt("theme", 0);
            applyTheme(this);
        }
        catch(Exception ignored){}
    }

    /**
     * Called after a rescan: rebuilds the list from the service's queue and closes the loading
     * dialog opened by refreshButtonClicked.
     */
    @Override
    public void onLibraryChanged(boolean r) {
        reloadQueue();
        dismissLoadingDialog();
    }

    /**
     * The service is shutting down, so this screen closes rather than keep a reference to it.
     */
    @Override
    public void onServiceClosing(boolean r) {
        finish();
    }

    public void showLoadingDialog(){
        try{
            LinearLayout dialogLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_loading_media_files, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogLayout);
            builder.setCancelable(false);
            // Stored so dismissLoadingDialog can close it; a second call replaces the reference,
            // and only the newest dialog can then be closed by dismissLoadingDialog.
            loadingDialog = builder.show();
        }
        catch(Exception ignored){}
    }

    public void dismissLoadingDialog(){
        try{
            if(loadingDialog != null){
                loadingDialog.cancel();
            }
        }
        catch(Exception ignored){}
    }

    /**
     * Linear search by path that returns the index of the first match. Example: queue paths a,b,c
     * with b playing gives 1. It returns 0 when there is no match or the service call throws.
     */
    public int findCurrentSongPosition(){
        int position = 0;
        try{
            String currentId = playbackService.getCurrentUri();
            for(int i = 0; i < queueItems.size(); i ++){
                if(currentId.equals(queueItems.get(i).getPath())){
                    position = i;
                    break;
                }
            }
        }
        catch(Exception ignored){}
        return position;
    }

    /**
     * Saves scroll state, fetches the service's shuffled path array and resolves each path to a
     * Song, keeping only the ones found. If the service call throws, queueItems keeps its previous
     * contents.
     */
    public void reloadQueue(){
        try{
            listState = queueListView.onSaveInstanceState();
        }
        catch(Exception ignored){}
        try{
            queueSongIds = playbackService.getShuffledQueuePaths();

            queueItems = new ArrayList<Song>();

            Song song;
            for(int i = 0; i < queueSongIds.length; i ++){
                // findSongByPath is called twice per path: once to test for null and once to take
                // the result.
                if(playbackService.findSongByPath(queueSongIds[i]) != null ){
                    song = playbackService.findSongByPath(queueSongIds[i]);
                    queueItems.add(song);
                }

            }
        }
        catch(Exception ignored){}

        try{
            // A new adapter is built on every reload, which resets the list's scroll; that is why
            // listState is saved above and restored below.
            queueAdapter = new QueueAdapter(this, queueItems);

            // The one-item list lets the placeholder adapter show a single empty row when the
            // queue has no resolvable songs.
            ArrayList<String> emptyList = new ArrayList<String>(Collections.singleton(""));
            EmptyListAdapter emptyListAdapter = new EmptyListAdapter(this, emptyList);

            queueListView.setAdapter(queueItems.size() > 0 ? queueAdapter : emptyListAdapter);
        }
        catch(Exception ignored){}

        // Restoring list state
        try{
            queueListView.onRestoreInstanceState(listState);
        }
        catch(Exception ignored){}
    }

    /**
     * Positions the list from the scroll extras sent back by the multi-select screen, or else at
     * the playing song. The extras are removed after reading so a later resume does not reapply an
     * old position.
     */
    public void restoreScrollPosition(){
        try{
            // scroll position handed back by the multi-select screen, if any
            int tmp1, tmp2;
            String intent_extra;
            tmp1 = getIntent().getIntExtra("tmp1", -1);
            tmp2 = getIntent().getIntExtra("tmp2", -1);
            // Presence is checked with hasExtra instead of comparing with -1 because the top
            // offset is negative when the first row is partly scrolled off, so -1 can be a real
            // value. Example: tmp1 = 12 and tmp2 = -30 gives setSelectionFromTop(12, -30).
            boolean hasTop = getIntent().hasExtra("tmp2");
            intent_extra = getIntent().getStringExtra("intent_extra");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");
            // -1 is the default for a missing position. The saved position is used only when both
            // values arrived.
            if(tmp1 != -1 && hasTop){
                queueListView.setSelectionFromTop(tmp1, tmp2);
            }
            else{
                // When the current song is not found in the queue, findCurrentSongPosition returns
                // 0, the top.
                queueListView.setSelection(findCurrentSongPosition());
            }
        }
        catch(Exception ignored){}
    }
}
