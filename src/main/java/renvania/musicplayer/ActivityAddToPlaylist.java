/*
 * Lets the user pick songs from the player service's visible library and add the picked paths to a
 * named playlist. onResume starts and binds MainService; once connected, the activity registers as
 * a playback and refresh listener, reads the playlist name from the intent and fills the list
 * sorted by title. Tapping a row toggles its path in selectedPaths and recolours the row, and
 * okClicked hands the selection to the service and closes. A Timer polls the service on a
 * background thread and posts to the main thread to keep the now-playing bar current; onDestroy
 * unregisters, unbinds and cancels that timer.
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityAddToPlaylist extends BaseActivity implements PlaybackListener2, PlaybackListener {

    Intent serviceIntent;
    MainService playerService;
    /**
     * Set in onServiceConnected and cleared on disconnect or destroy; onResume binds again only
     * while it is false, and onDestroy removes the listeners only while it is true.
     */
    boolean bound = false;
    SongListAdapter listAdapter;
    ListView listView;
    SharedPreferences settings;
    ImageView playPauseView,albumArt;
    TextView songNameView,artistNameView,headerText;
    /**
     * Last play state seen by the poller; playPauseButtonClicked relies on it, so it can lag the
     * service by up to one 200 ms poll.
     */
    boolean playing=false;
    /**
     * Starts empty so the first successful poll differs from the service's current URI and fills
     * the now-playing bar.
     */
    String currentSongId="";
    Handler handler;
    Timer timer;
    TimerTask timerTask;
    LayoutInflater inflater;
    int theme=0;
    /**
     * Read from the "playlist_name" intent extra when the service connects.
     */
    String playlistName="";
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    /**
     * Paths of picked songs; syncSelection keeps them in the list's sorted order and drops entries
     * that are no longer shown.
     */
    ArrayList<String> selectedPaths;
    Parcelable listState;
    ArrayList<Song> songs;
    /**
     * Indexed by the "theme" setting; values 0 and 1 select these bundled backgrounds.
     */
    int[] backgrounds={R.drawable.z_bk_1,R.drawable.z_bk_2};

    public void applyTheme(Activity current) {
        try {
            Window w=current.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(current.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(current.getResources().getColor(R.color.bottomNavColorMax));
            // Example: theme 1 uses the second bundled background, theme -1 takes the custom
            // wallpaper branch, and any other value such as 7 or -3 falls back to the first.
            if (theme>=0 && theme<backgrounds.length){
                w.setBackgroundDrawableResource(backgrounds[theme]);
            }else if (theme==-1){
                // theme -1 uses the user's custom wallpaper image
                File bigFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                // If the wallpaper file is missing, the window keeps whatever background it
                // already had.
                if (bigFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(bigFile.getAbsolutePath());
                    w.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }else{
                w.setBackgroundDrawableResource(backgrounds[0]);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onServiceClosing(boolean byShortcut) {
        finish();
    }

    /**
     * Linear search in the list, so toggling and syncSelection cost grows with the number of
     * selected songs.
     */
    public boolean isSelected(String path){
        return selectedPaths.contains(path);
    }

    @Override
    public void onLibraryChanged(boolean rescan) {
        reloadSongs();
    }

    /**
     * Compares against the URI cached by the poller, so it reflects the service at most one poll
     * behind.
     */
    public boolean isCurrentSong(String path){
        return path.equals(currentSongId);
    }

    public void backButtonClicked(View v){
        close();
    }

    /**
     * Tapping the now-playing bar brings the player screen forward.
     */
    public void bottomClicked(View v){
        openPlayer();
    }

    public void menuButtonClicked(View v){
        try {
            final PopupMenu popup = new PopupMenu(ActivityAddToPlaylist.this,v);
            getMenuInflater().inflate(R.menu.menu_main_add_to_playlist, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        item.getItemId();
                    }catch (Exception ex){}
	                return false;
                }
            });
        }catch (Exception ex){}
    }

    public void nextButtonClicked(View v){
        try{
            // Any failure, including a service that is not yet bound, is swallowed so the button
            // does nothing.
            playerService.playNextTrack();
        }catch (Exception ex){

        }
    }

    public void okClicked(View v){
        addSelectedToPlaylist();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_playlist);
        LinearLayout root =  findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);
        inflater = LayoutInflater.from(this);
        // Inflated without a parent because the ViewPagerAdapter hosts it as the single page,
        // titled with the songs string.
        listView = (ListView)inflater.inflate(R.layout.listview, null);
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[] {
                getString(R.string.songs)}, new View[] {listView});
        viewPager.setAdapter(pagerAdapter);
        try{
            // Mode 0 is MODE_PRIVATE; loadTheme reads the same "theme" key again on each resume.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
        }catch (Exception ex){}
        try{
            theme = settings.getInt("theme", 0);
        }catch (Exception ex){}
        try{
            selectedPaths =new ArrayList<String>();
        }catch (Exception ex){}
        albumArt = findViewById(R.id.album_art);
        headerText = findViewById(R.id.header_txt);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseView = findViewById(R.id.play_pause);

        // Polls the service to keep the now-playing bar up to date
        timer = new Timer();
        // Created on the main thread, so runnables posted from the timer thread touch the views on
        // the UI thread.
        handler = new Handler();
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        try{
                            // Before the service binds, playerService is null and the catch
                            // swallows the exception, so the icon stays unchanged until binding
                            // completes.
                            if (playing!=playerService.isPlaying()){
                                playing=playerService.isPlaying();
                                if (playing){
                                    playPauseView.setImageResource(R.drawable.pause_1);
                                }else{
                                    playPauseView.setImageResource(R.drawable.play_1);
                                }
                            }
                        }catch (Exception ex){}
                        try{
                            // Only a changed URI triggers the bar update and list redraw, so a
                            // poll with no change costs just this comparison.
                            if (!currentSongId.equals(playerService.getCurrentUri())){
                                currentSongId = playerService.getCurrentUri();
                                songNameView.setText(playerService.getCurrentTitle());
                                artistNameView.setText(playerService.getCurrentArtist());
                                albumArt.setImageBitmap(playerService.loadAlbumArt());
                                // Rebuilds the visible rows against the new currentSongId.
                                listAdapter.notifyDataSetChanged();
                            }
                        }catch (Exception ex){}
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            if (bound) {
                // Unregisters both listener roles before unbinding so the service stops calling
                // back into this destroyed activity.
                playerService.removePlaybackListener((PlaybackListener) this);
                playerService.removeRefreshListener((PlaybackListener2) this);
            }
            unbindService(serviceConnection);
            bound = false;
        }catch (Exception ex){}

        try {
            // Without cancelling, the timer thread would keep posting updates for a finished
            // activity.
            timer.cancel();
        }catch (Exception ex){}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try{
            // Replaces the stored intent so a later getIntent, as in onServiceConnected, sees the
            // new extras.
            setIntent(intent);
        }catch (Exception ex){}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            if (!bound){
                serviceIntent = new Intent(this, MainService.class);
                // Starting the service, not only binding it, keeps it running after this screen
                // unbinds in onDestroy.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception ex){}
        // Rereads the theme each time the screen returns, so a change made on another screen
        // applies here.
        loadTheme();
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

    public void openSongMenu(View v){
        // The tapped control sits inside the row, and the row parent carries the SongViewHolder
        // tag, so this toggles that row's selection.
        songClicked((View) v.getParent());
    }

    public void playPauseButtonClicked(View v){
        try{
            // Chooses by the cached play state rather than asking the service.
            if (playing){
                playerService.pausePlayback();
            }else{
                playerService.startPlayback();
            }
        }catch (Exception ex){

        }
    }

    public void prevButtonClicked(View v){
        try{
            playerService.playPreviousSafely();
        }catch (Exception ex){

        }
    }

    public void songClicked(View v){
        try{
            // Toggle: a selected path is removed and its selector takes the unselected colour;
            // otherwise it is added and takes the selected colour.
            if (isSelected(((SongViewHolder) v.getTag()).songPath)){
                selectedPaths.remove(((SongViewHolder) v.getTag()).songPath);
                LinearLayout ll =v.findViewById(R.id.selector);
                ll.setBackgroundResource(R.color.multiUnselectedColor);
            }else{
                selectedPaths.add(((SongViewHolder) v.getTag()).songPath);
                LinearLayout ll =v.findViewById(R.id.selector);
                ll.setBackgroundResource(R.color.multiSelectedColor);
            }
            // Reorders and prunes the selection after each toggle; picking songs titled C then A
            // leaves selectedPaths as A, C.
            syncSelection();
            // Shows the count, for example 3 after three picks, through the this_many_selected
            // format string.
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
        }catch (Exception ex){}
    }

    public void addSelectedToPlaylist(){
        try{
            // An empty selection leaves the screen open with a toast instead of calling the
            // service.
            if (selectedPaths.size() > 0) {
                playerService.addSongsToPlaylist(playlistName, selectedPaths);
                close();
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected),Toast.LENGTH_SHORT).show();
            }
        }catch (Exception ex){
            // A failing service call keeps the screen open and shows the exception's message.
            Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    public void loadTheme(){
        try{
            theme = settings.getInt("theme", 0);
            applyTheme(this);
        }catch (Exception ex){}
    }

    public void close(){
        finish();
    }

    // Keeps only selected paths that are still in the song list, in list order
    public void syncSelection(){
        // Walks the song list rather than the selection, so order follows the list and any path no
        // longer present is dropped; if songs is null the exception is caught and the selection
        // stays as it was.
        try {
            ArrayList<String> validSelected = new ArrayList<String>();
            for (int i=0;i<songs.size();i++){
                if (isSelected(songs.get(i).getPath())){
                    validSelected.add(songs.get(i).getPath());
                }
            }
            selectedPaths.clear();
            selectedPaths.addAll(validSelected);
        }catch (Exception ex){}
    }

    public void reloadSongs(){
        try {
            // Saved before the adapter is replaced so the scroll position survives the reload.
            listState = listView.onSaveInstanceState();
        }catch (Exception ex){}
        try {
            // A fresh list each time; if the service call throws, the list stays empty and the
            // adapter below shows no songs.
            songs=new ArrayList<Song>();
            songs.addAll(playerService.getVisibleSongs());
            songs.sort(new Comparator<Song>() {
                public int compare(Song o1, Song o2) {
                    // Upper-casing makes the order ignore case, so "apple" sorts before "Banana".
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });
        }catch (Exception ex){}

        try {
            listAdapter = new SongListAdapter(ActivityAddToPlaylist.this, songs);
            listView.setAdapter(listAdapter);
        }catch (Exception ex){}
        try {
            // Restores the position saved above onto the new adapter.
            listView.onRestoreInstanceState(listState);
        }catch (Exception ex){}
    }

    public void openPlayer(){
        try{
            Intent i1 = new Intent(getApplicationContext(), ActivityPlayer.class);
            try{
                // Reuses an existing player activity in the stack instead of creating another.
                i1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch (Exception ex){}
            startActivity(i1);
        }catch (Exception ex){}
    }


    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serv) {
            try{
                MainService.ServiceBinder binder = (MainService.ServiceBinder) serv;
                playerService = binder.getService();
                bound = true;
                // Registering both listener roles is what delivers onLibraryChanged and
                // onServiceClosing to this activity.
                playerService.addPlaybackListener((PlaybackListener)ActivityAddToPlaylist.this);
                playerService.addRefreshListener((PlaybackListener2)ActivityAddToPlaylist.this);
            }catch (Exception ex){}
            try{
                // Read only here, so a new intent arriving while already bound does not change the
                // playlist name.
                playlistName = getIntent().getStringExtra("playlist_name");
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
            }catch (Exception ex){}
            // Runs even if the registration above failed, so the list is filled whenever binding
            // reports a connection.
            reloadSongs();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; playerService keeps its old reference.
            bound = false;
        }
    };

}
