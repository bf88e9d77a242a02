/*
 * Shows the songs of one album by one artist for multi-selection and applies batch actions to the
 * chosen paths: play, shuffle, play next, add to queue, add to a playlist, share and delete.
 * onResume starts and binds MainService. Once connected, the album and artist names are read from
 * the launching intent, loadSongs fills the list, and restoreState applies a scroll position and a
 * preselected path passed as extras. A 200 ms timer polls the service to keep the mini player and
 * play/pause icon current. Most actions end in goBackToAlbumSongs, which reopens
 * ActivityAlbumSongs at the same scroll position and finishes this screen.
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

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.library.FileOperationTask;

public class ActivityMultiSelectAlbumSongs extends BaseActivity implements PlaybackListener2, PlaybackListener {

    /**
     * Null until onServiceConnected runs; calls on it sit inside try blocks, so a call made before
     * binding throws and is ignored.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Guards binding in onResume and listener removal in onDestroy; it is only set after the
     * binder cast and getService succeed.
     */
    boolean serviceBound = false;
    /**
     * Set and cleared only by toggleSelectAll; songClicked does not change it.
     */
    boolean allSelected = false;

    ImageView miniAlbumArt;
    TextView headerText;

    /**
     * The album's songs as returned by the service, rebuilt on each loadSongs; refreshSelection
     * and toggleSelectAll iterate it.
     */
    ArrayList<Song> songs;
    SongListAdapter2 adapter;
    /**
     * Last play state and song URI seen by the timer poll; comparing against them keeps views from
     * being rewritten every 200 ms.
     */
    boolean isPlaying = false;
    String currentSongPath = "";

    LayoutInflater layoutInflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    /**
     * 0 or 1 picks an entry of themeBackgrounds, -1 picks the custom wallpaper file, and any other
     * value falls back to entry 0.
     */
    int theme = 0;

    SharedPreferences settings;

    Handler handler;
    Timer timer;
    TimerTask timerTask;

    /**
     * Selected song paths. After refreshSelection runs they follow album order rather than click
     * order.
     */
    ArrayList<String> selectedPaths;
    ListView listView;
    /**
     * Scroll state saved by loadSongs before the adapter is replaced and restored afterwards, so a
     * reload keeps the position.
     */
    Parcelable listState;

    ImageView playPauseView;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    /**
     * Filled from intent extras when the service connects, then used to query the service and
     * passed back to ActivityAlbumSongs.
     */
    String albumName = "";
    String artistName = "";

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Registers this activity for onServiceClosing and onLibraryChanged callbacks.
            try {
                MainService.ServiceBinder binder = (MainService.ServiceBinder)iBinder;
                service = binder.getService();
                serviceBound = true;
                service.addPlaybackListener((PlaybackListener)ActivityMultiSelectAlbumSongs.this);
                service.addRefreshListener((PlaybackListener2)ActivityMultiSelectAlbumSongs.this);
            }
            catch (Exception e) {
            }
            // The names are read only here, so a new intent received later does not change them
            // until the service reconnects; a missing extra leaves the field null.
            try {
                albumName = getIntent().getStringExtra("album_name");
                artistName = getIntent().getStringExtra("artist_name");
            }
            catch (Exception e) {
            }
            // Album art comes from the album's first song; an empty album throws on get(0) and the
            // art is left unset.
            try {
                miniAlbumArt.setImageBitmap(SleepTimerUtils.getAlbumArt(ActivityMultiSelectAlbumSongs.this, ((Song)service.getSongsByAlbum(albumName, artistName).get(0)).getPath(), albumName));
            }
            catch (Exception e) {
            }
            // loadSongs must run first, because restoreState scrolls the list and notifies the
            // adapter that loadSongs creates.
            loadSongs();
            restoreState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference is kept.
            serviceBound = false;
        }
    };

    int[] themeBackgrounds = new int[] {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2
    };

    @Override
    public void onServiceClosing(boolean terminate) {
        finish();
    }

    @Override
    public void onLibraryChanged(boolean songsRescanned) {
        loadSongs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) { // When the activity is created

        super.onCreate(savedInstanceState); // Let the system do some of the basic setup as well
        setContentView(R.layout.activity_multi_select_album_songs); // Set the xml file for this activity

        LinearLayout root = findViewById(R.id.root);

        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);

        layoutInflater = LayoutInflater.from(this);
        // The list is inflated on its own rather than found in the layout, and becomes the pager's
        // only page.
        listView = (ListView)layoutInflater.inflate(R.layout.listview, null);


        viewPager = findViewById(R.id.viewpager);

        pagerAdapter = new ViewPagerAdapter(1, new String[] {
                        getString(R.string.songs)
                },
                new View[] {
                        listView
                });

        viewPager.setAdapter(pagerAdapter);

        try {
            // reloadTheme reads from this same settings object on every resume.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0); // "0" = MODE_PRIVATE
            theme = settings.getInt("theme", 0);
        }
        catch (Exception e) {
        }

        try {
            selectedPaths = new ArrayList<String>();
        }
        catch (Exception e) {
        }

        albumArtView = findViewById(R.id.album_art);
        headerText = findViewById(R.id.header_txt);

        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        miniAlbumArt = findViewById(R.id.img1);
        playPauseView = findViewById(R.id.play_pause);
        timer = new Timer();
        handler = new Handler();
        // Timer runs this on a background thread, so each tick is posted through the Handler made
        // here on the main thread before it touches any view.
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                playPauseView.setImageResource(isPlaying ? R.drawable.pause_1 : R.drawable.play_1);
                            }
                        }
                        catch (Exception e) {
                        }

                        try {
                            // When the playing URI changes, title, artist and art are refreshed
                            // and the rows are redrawn for the new current song.
                            if (!currentSongPath.equals(service.getCurrentUri())) {
                                currentSongPath = service.getCurrentUri();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.loadAlbumArt());
                                adapter.notifyDataSetChanged();
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);

    }

    /**
     * The extras are one-shot: they are removed after reading, so a later resume does not apply
     * them again. tmp1 is the first visible position, tmp2 that row's top offset in pixels, and
     * tmp3 a path to preselect.
     */
    void restoreState() {
        try {
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            // The offset can be -1 itself, so hasExtra is what shows tmp2 was sent; tmp1=5 with
            // tmp2=-40 puts row 5 forty pixels above the list top.
            boolean hasTop = getIntent().hasExtra("tmp2");
            String tmp3 = getIntent().getStringExtra("tmp3");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            if (tmp1 != -1 && hasTop)
                listView.setSelectionFromTop(tmp1, tmp2);
            // A path that is already selected is not added twice; the header then shows the new
            // count.
            if (tmp3 != null && !isSelected(tmp3)) {
                selectedPaths.add(tmp3);
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * The scroll state is captured before the adapter is swapped and reapplied after it.
     */
    void loadSongs() {
        try {
            listState = listView.onSaveInstanceState();
        }
        catch (Exception e) {
        }
        
        try {
            // The list is created before addAll, so if the service is null the adapter still gets
            // an empty list.
            songs = new ArrayList<Song>();
            songs.addAll(service.getSongsByAlbum(albumName, artistName));
        }
        catch (Exception e) {
        }
        
        try {
            adapter = new SongListAdapter2(this, songs);
            listView.setAdapter(adapter);
        }
        catch (Exception e) {
        }
        try {
            listView.onRestoreInstanceState(listState);
        }
        catch (Exception e) {
        }
    }

    /**
     * Colors the status and navigation bars, then sets the window background from theme.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if (theme >= 0 && theme < themeBackgrounds.length)
                window.setBackgroundDrawableResource(themeBackgrounds[theme]);
            else if(theme == -1){
                File img = new File(getFilesDir().getPath()+"/app/"+"custom_wallpaper_org.png");
                if(img.exists()){
                    Bitmap myBitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
                    Drawable d = new BitmapDrawable(myBitmap);
                    window.setBackgroundDrawable(d);
                }
                return;
            }
            else {
                window.setBackgroundDrawableResource(themeBackgrounds[0]);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Re-reads theme on each resume so a change made on another screen takes effect here.
     */
    public void reloadTheme() {
        try {
            theme = settings.getInt("theme", 0);
            applyWindowTheme(this);
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onStart() { // After onCreate finishes
        super.onStart();
    }

    /**
     * On the first resume serviceBound is false, so the service is started and bound and
     * onServiceConnected calls restoreState; later resumes call it directly.
     */
    @Override
    public void onResume() { // After onCreate finishes
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                // BIND_AUTO_CREATE keeps the service alive for as long as this binding exists.
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception e) {
        }
        reloadTheme();
        if (serviceBound)
            restoreState();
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

    /**
     * Listeners are removed before unbinding. If the service was never bound, unbindService throws
     * and the exception is caught.
     */
    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                service.removePlaybackListener((PlaybackListener)this);
                service.removeRefreshListener((PlaybackListener2)this);
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
        catch (Exception e) {
        }
        try {
            // Cancelling stops further ticks from posting view updates after the activity is gone.
            timer.cancel();
        }
        catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * With REORDER_TO_FRONT an existing instance gets the new intent here; storing it lets the
     * following onResume run restoreState on its extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent); // must store the new intent, otherwise getIntent() will return the old one
        }
        catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    /**
     * Back returns to the album list, carrying the scroll position, instead of only finishing.
     */
    @Override
    public void onBackPressed() {
        goBackToAlbumSongs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void backButtonClicked(View view) {
        goBackToAlbumSongs();
    }

    /**
     * REORDER_TO_FRONT brings an existing player screen forward instead of stacking a new one.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e) {
            }
            startActivity(intent);
        }
        catch (Exception e) {
        }
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Uses the timer's cached isPlaying, which can be up to one poll interval behind the service.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (isPlaying)
                service.pausePlayback();
            else
                service.startPlayback();
        }
        catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.playPreviousTrack();
        }
        catch (Exception e) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        }
        catch (Exception e) {
        }
    }

    /**
     * A random selected path starts playback, then the queue is replaced by every selected path.
     * With 4 selected, nextInt(4) yields 0 to 3. Repeat mode 3 is passed to the service as it
     * stands.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedPaths.size() > 0) {
                String[] uris = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    uris[i] = selectedPaths.get(i);
                }
                Random r = new Random();
                String random = selectedPaths.get(r.nextInt(selectedPaths.size()));
                service.playSong(random);
                service.replaceQueue(uris);
                service.setQueueTitle(albumName);
                service.setQueueType(getString(R.string.album));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                goBackToAlbumSongs();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * The row's tag holds its SongViewHolder path. The selector color is changed directly on the
     * row, refreshSelection then re-sorts the selection, and reaching zero selected leaves the
     * screen.
     */
    public void songClicked(View view) {
        try {
            if (isSelected(((SongViewHolder)view.getTag()).path)) {
                selectedPaths.remove(((SongViewHolder)view.getTag()).path);
                ((LinearLayout)view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            }
            else {
                selectedPaths.add(((SongViewHolder)view.getTag()).path);
                ((LinearLayout)view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor);
            }
            refreshSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
            if (selectedPaths.size() == 0)
                goBackToAlbumSongs();
        }
        catch (Exception e) {
        }
    }

    /**
     * The row's menu button forwards its parent row, so tapping it toggles that song's selection.
     */
    public void openSongMenu(View view) {
        songClicked((View)view.getParent());
    }

    /**
     * Playlist entries are added in group 1 with item id equal to the playlist index and order
     * i+1. With playlists [A, B], A gets id 0 and B gets id 1.
     */
    public void openPlaylistChooserSelectedSongs(View view) {
        try {
            if (selectedPaths.size() > 0) {
                PopupMenu popupMenu = new PopupMenu(ActivityMultiSelectAlbumSongs.this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
                try {
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        popupMenu.getMenu().add(1, i, (i + 1), ((Playlist)service.getPlaylists().get(i)).getName());
                    }
                }
                catch (Exception e) {
                }
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // make_playlist is checked first so its resource id is never taken as
                            // a playlist index.
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            }
                            else {
                                addToPlaylistAt(item.getItemId());
                            }
                        }
                        catch (Exception e) {
                        }
                        return false;
                    }
                });
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Removes entries this screen does not offer; the listener then dispatches on item id.
     */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(ActivityMultiSelectAlbumSongs.this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select, popupMenu.getMenu());
            popupMenu.getMenu().removeItem(R.id.select_all);
            popupMenu.getMenu().removeItem(R.id.add_selected_to_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_playlist);
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        }
                        else if (item.getItemId() == R.id.play_selected) {
                            playSelectedSongs(null);
                        }
                        else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedSongsNext(null);
                        }
                        else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedSongsToQueue(null);
                        }
                        else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            // Anchors the playlist chooser to the same menu button.
                            openPlaylistChooserSelectedSongs(view);
                        }
                        else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedSongs(null);
                        }
                        else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedSongs(null);
                        }
                    }
                    catch (Exception e) {
                    }
                    return false;
                }
            });
        }
        catch (Exception e) {
        }
    }

    /**
     * If everything is already selected, it clears the selection and returns to the album list.
     * Otherwise it replaces the selection with every song path, in album order.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedPaths.clear();
                allSelected = false;
                goBackToAlbumSongs();
            }
            else {
                selectedPaths.clear();
                for (int i = 0; i < songs.size(); i++) {
                    selectedPaths.add(songs.get(i).getPath());
                }
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            refreshSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
        }
        catch (Exception e) {
        }
    }

    /**
     * The first selected path is played, and the queue becomes all selected paths under the album
     * name with the album type.
     */
    public void playSelectedSongs(View view) {
        try {
            if (selectedPaths.size() > 0) {
                String[] uris = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    uris[i] = selectedPaths.get(i);
                }
                service.playSong(uris[0]);
                service.replaceQueue(uris);
                service.setQueueTitle(albumName);
                service.setQueueType(getString(R.string.album));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                goBackToAlbumSongs();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Inserts the selected paths after the current song; addSelectedSongsToQueue appends them
     * instead.
     */
    public void playSelectedSongsNext(View view) {
        try {
            if (selectedPaths.size() > 0) {
                String[] uris = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    uris[i] = selectedPaths.get(i);
                }
                service.addToQueueNext(uris);
                goBackToAlbumSongs();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
        }
    }

    public void addSelectedSongsToQueue(View view) {
        try {
            if (selectedPaths.size() > 0) {
                String[] uris = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++) {
                    uris[i] = selectedPaths.get(i);
                }
                service.addToQueueLast(uris);
                goBackToAlbumSongs();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * index is the menu item id from openPlaylistChooserSelectedSongs. The selection list itself
     * is passed to the service.
     */
    public void addToPlaylistAt(int index) {
        try {
            service.addSongsToPlaylist(((Playlist)service.getPlaylists().get(index)).getName(), selectedPaths);
            goBackToAlbumSongs();
        }
        catch (Exception e) {
        }
    }

    /**
     * goBackToAlbumSongs calls finish, which does not stop this method, so the chooser is still
     * started afterwards. Each path is passed through Uri.parse.
     */
    public void shareSelectedSongs(View view) {
        try {
            if (selectedPaths.size() > 0) {
                goBackToAlbumSongs();
                ArrayList<Uri> files = new ArrayList<Uri>();
                for (int path = 0; path < selectedPaths.size(); path++) {
                    files.add(Uri.parse(selectedPaths.get(path)));
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Checks the selection first so an empty selection shows a toast instead of the dialog.
     */
    public void checkAndDeleteSelectedSongs(View view) {
        try {
            if (selectedPaths.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
            else {
                showDeleteConfirmation();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * On OK the dialog closes and deleteFiles gets the selection list itself rather than a copy.
     */
    public void showDeleteConfirmation() {
        try {
            if (selectedPaths.size() > 0) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityMultiSelectAlbumSongs.this);
                builder.setMessage(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        deleteFiles(selectedPaths);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                androidx.appcompat.app.AlertDialog alertDialog = builder.show();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Shows a wait dialog that cannot be cancelled, then hands the path URIs, the dialog and the
     * original path strings to a DeleteFilesThread. The finish task closes that dialog.
     */
    public void deleteFiles(ArrayList<String> paths) {
        LinearLayout inflatedLayout = (LinearLayout)LayoutInflater.from(ActivityMultiSelectAlbumSongs.this).inflate(R.layout.layout_delete_waiting, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityMultiSelectAlbumSongs.this);
        builder.setView(inflatedLayout);
        builder.setCancelable(false);
        androidx.appcompat.app.AlertDialog alertDialog = builder.show();

        ArrayList<Uri> files = new ArrayList<Uri>();
        for (int path = 0; path < paths.size(); path++) {
            files.add(Uri.parse(paths.get(path)));
        }

        // Created on the calling thread and passed to the delete task together with the dialog.
        Handler handler = new Handler();
        DeleteFilesThread deleteFilesThread = new DeleteFilesThread(this, ActivityMultiSelectAlbumSongs.this, files, null, "", handler, alertDialog, paths);
        deleteFilesThread.start();
    }
    
    /**
     * Packs the first visible position and its top offset as tmp1 and tmp2 for the album screen.
     * On an empty list getChildAt(0) is null, so the exception skips startActivity but finish
     * still runs.
     */
    public void goBackToAlbumSongs() {
        try {
            int tmp1 = listView.getFirstVisiblePosition();
            int tmp2 = listView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("intent_extra", "multiselect_album_songs");
                intent.putExtra("album_name", albumName);
                intent.putExtra("artist_name", artistName);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e) {
            }
            startActivity(intent);
        }
        catch (Exception e) {
        }
        finish();
    }

    /**
     * The name is trimmed; a blank name shows a toast and creates nothing. Both buttons close the
     * dialog.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout inflatedLayout = (LinearLayout)LayoutInflater.from(ActivityMultiSelectAlbumSongs.this).inflate(R.layout.layout_dialog_create_playlist, null);
            EditText input = (EditText)inflatedLayout.findViewById(R.id.edit_text);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityMultiSelectAlbumSongs.this);
            builder.setView(inflatedLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String newPlaylistName = input.getText().toString().trim();
                    if (!newPlaylistName.isEmpty()) {
                        service.createPlaylistWithSongs(selectedPaths, newPlaylistName);
                        goBackToAlbumSongs();
                    }
                    else {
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
            androidx.appcompat.app.AlertDialog dialog = builder.show();
        }
        catch (Exception e) {
        }
    }

    /**
     * Rebuilds the selection in album order and drops paths not in songs. With songs [a, b, c] and
     * selection [c, x, a] the result is [a, c].
     */
    public void refreshSelection() {
        try {
            ArrayList<String> temp = new ArrayList<String>();
            for (int i = 0; i < songs.size(); i++) {
                if (isSelected(songs.get(i).getPath())) {
                    temp.add(songs.get(i).getPath());
                }
            }
            selectedPaths.clear();
            selectedPaths.addAll(temp);
        }
        catch (Exception e) {
        }
    }

    /**
     * A linear search of the selection list.
     */
    public boolean isSelected(String path) {
        return selectedPaths.contains(path);
    }

    /**
     * A null path throws here.
     */
    public boolean isCurrentSong(String path) {
        return path.equals(currentSongPath);
    }

    /**
     * Deletes the selected songs off the UI thread, then reports the counts via
     * DeleteFinishedTask.
     */
    static class DeleteFilesThread extends PerformFileDeleteAsyncTask {

        /**
         * Keeps the activity for toasts and navigation, the wait dialog to close, and the original
         * path strings for the service.
         */
        ActivityMultiSelectAlbumSongs activity;
        androidx.appcompat.app.AlertDialog dialog;
        ArrayList<String> paths;

        /**
         * destinationUris is accepted but not passed on; the activity is passed to the superclass
         * together with the context.
         */
        DeleteFilesThread(ActivityMultiSelectAlbumSongs activity, Context context, ArrayList<Uri> uris,
                          ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                          androidx.appcompat.app.AlertDialog dialog, ArrayList<String> paths) {
            super(context, uris, activity, destinationFolder, handler);
            this.activity = activity;
            this.dialog = dialog;
            this.paths = paths;
        }

        /**
         * Wraps the deleted and failed counts in a task that reports them.
         */
        @Override
        public FileOperationTask getCompleteTask(int deletedCount, int failedCount) {
            return new DeleteFinishedTask(this, deletedCount, failedCount);
        }

        class DeleteFinishedTask extends FileOperationTask {

            final DeleteFilesThread thread;

            DeleteFinishedTask(DeleteFilesThread deleteFilesThread, int deletedCount, int failedCount) {
                super(deletedCount, failedCount);
                thread = deleteFilesThread;
            }

            /**
             * Closes the wait dialog, then shows a toast with the failed count (for example 2) or
             * a success toast, updates the service's song list and returns to the album list.
             */
            @Override
            public void run() {
                thread.dialog.cancel();
                if (failedCount != 0) {
                    Toast.makeText(thread.activity.getApplicationContext(), String.format(Locale.getDefault(), thread.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), failedCount), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(thread.activity.getApplicationContext(), thread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                }
                // Every requested path goes to the service, which keeps the songs whose files remain.
                thread.activity.service.removeDeletedSongs(thread.paths);
                thread.activity.goBackToAlbumSongs();
            }

        }
    }
}
