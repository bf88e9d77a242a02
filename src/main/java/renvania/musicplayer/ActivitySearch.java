/*
 * Search screen over the music library: the user's text filters songs, albums and artists into
 * three tabbed lists, and rows and menus forward play, queue, playlist, tag, share and delete
 * actions to the bound MainService. onResume starts and binds the service. On connection,
 * loadMediaLists copies its visible songs, groups them into albums and artists, and calls
 * filterResults, which rebuilds the filtered lists and adapters. Typing only records the query; a
 * 300 ms timer runs the filter on the main thread when the query has changed, and a 200 ms timer
 * mirrors play state and current track into the bottom bar. Nearly every method swallows
 * exceptions.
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
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.ArtistGroup;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Implements the two listener interfaces the service calls back through once onServiceConnected
 * registers this activity; onServiceClosing finishes the screen and onLibraryChanged reloads the
 * lists.
 */
public class ActivitySearch extends BaseMusicActivity implements PlaybackListener2, PlaybackListener {

    /**
     * Null until onServiceConnected; methods dereference it inside try blocks, so any action
     * attempted before binding throws, is caught and does nothing.
     */
    MainService mainService;
    Intent serviceIntent;
    /**
     * Guards binding and scroll restore in onResume; set only after the binder cast succeeds, and
     * cleared on disconnect and in onDestroy.
     */
    boolean serviceBound= false;
    LayoutInflater layoutInflater;


    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;

    /**
     * Last play state and track path drawn in the bottom bar; the refresh task compares them with
     * the service and redraws only when they differ. currentPath also backs isCurrentSong.
     */
    boolean isPlaying = false;
    String currentPath="";

    /**
     * Full library as loaded from the service, with songs sorted by title; albums and artists are
     * grouped from the songs in loadMediaLists, and every search scans these three lists.
     */
    ArrayList<Song> allSongs;
    ArrayList<Album> allAlbums;
    ArrayList<ArtistGroup> allArtists;

    /**
     * Current results for query, replaced by new lists on each filterResults call; the adapters
     * wrap these lists, and the long-click handlers test their sizes.
     */
    ArrayList<Song> filteredSongs;
    ArrayList<Album> filteredAlbums;
    ArrayList<ArtistGroup> filteredArtists;

    ListView songsList;
    GridView albumsGrid;
    ListView artistsList;

    /**
     * Recreated on every filter run; emptyAdapter takes the place of any tab that has a query but
     * no matches.
     */
    SongListAdapter3 songsAdapter;
    AlbumAdapter albumsAdapter;
    ArtistAdapter artistsAdapter;
    EmptyListAdapter emptyAdapter;

    /**
     * Timer threads cannot touch views, so each TimerTask posts its work to a Handler created in
     * onCreate on the main thread.
     */
    Timer refreshTimer;
    Handler refreshHandler;
    TimerTask refreshTask;

    Timer queryTimer;
    Handler queryHandler;
    TimerTask queryTask;
    /**
     * Index into wallpapers, or -1 for the custom wallpaper file; read from the theme preference
     * in onCreate and in reloadTheme.
     */
    int themeIndex=0;

    /**
     * Set by the search box listener and cleared by the query task just before it filters, so a
     * burst of keystrokes between two ticks causes only one filter run.
     */
    boolean queryChanged = false;
    /**
     * False until the first onResume, which expands the search box; later resumes only clear its
     * focus.
     */
    boolean firstResume = false;
    String query= "";

    TabLayout tabLayout;
    ViewPager viewPager;
    SearchView searchView;
    ViewPagerAdapter pagerAdapter;

    androidx.appcompat.app.AlertDialog loadingDialog;
    String[] songPaths;

    SharedPreferences prefs;
    /**
     * Scroll states saved just before the adapters are replaced in filterResults and restored
     * right after, so the lists keep their position when results are rebuilt.
     */
    Parcelable songsScroll=null;
    Parcelable albumsScroll=null;
    Parcelable artistsScroll=null;

    /**
     * Minutes chosen in the sleep timer dialog, shared by its seek bar listener and OK button;
     * sleepMinutesChanged records whether the user moved the bar.
     */
    int sleepMinutes=0;
    boolean sleepMinutesChanged= false;

    /**
     * Bundled backgrounds picked by themeIndex 0 and 1; any other index except -1 falls back to
     * the first one.
     */
    int[] wallpapers = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
    };


    /**
     * Binding callback shared by bindService in onResume and unbindService in onDestroy.
     */
    ServiceConnection serviceConnection  = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try{
                MainService.ServiceBinder binder = (MainService.ServiceBinder) service;
                mainService=binder.getService();
                serviceBound=true;

                mainService.addPlaybackListener(ActivitySearch.this);

                mainService.addRefreshListener(ActivitySearch.this);

            }catch(Exception ex){

            }
            // Runs outside the try, after listener registration; if the cast above failed on the
            // first bind, mainService is still null and the lists load empty. Scroll restore must
            // follow the load, because it positions rows that exist only once the adapters are
            // set.
            loadMediaLists();
            restoreScrollPosition();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared and mainService keeps its old reference; the next onResume
            // binds again because serviceBound is false.
            serviceBound=false;
        }
    };

    public void backButtonClicked(View view){
        finish();
    }

    /**
     * Overflow menu for the header; each item calls the same handler its own button would, passing
     * a null view, which none of those handlers reads.
     */
    public void menuButtonClicked(View view){
        try{
            Context context = this;

            PopupMenu popupMenu = new PopupMenu(context, view);

            getMenuInflater().inflate(R.menu.menu_main_search, popupMenu.getMenu());

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if (item.getItemId()==R.id.refresh){
                            refreshButtonClicked(null);
                        }
                        else if (item.getItemId()==R.id.sleep_timer){
                            sleepTimerButtonClicked(null);
                        }
                        else if (item.getItemId()==R.id.equalizer){
                            eqButtonClicked(null);
                        }
                        else if (item.getItemId()==R.id.settings){
                            settingsButtonClicked(null);
                        }
                    }catch(Exception ex){}
                    // Returning false leaves the click unconsumed; the chosen action has already
                    // run by then.
                    return false;
                }
            });
        }catch(Exception ex){}
    }

    /**
     * Per-song popup; the path comes from the SongViewHolder tag two levels above the anchor, so
     * the menu button must stay a grandchild of the tagged row view.
     */
    public void openSongMenu(View anchor){
        try{
            Context context = this;

            PopupMenu popupMenu = new PopupMenu(context, anchor);

            getMenuInflater().inflate(R.menu.menu_song, popupMenu.getMenu());

            popupMenu.show();

            // show() has already run, so if the row nesting changes and this lookup throws, the
            // menu still appears but no listener is attached and every item does nothing.
            String songPath= ((SongViewHolder) ((View) anchor.getParent().getParent()).getTag()).songPath;


            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if (item.getItemId()==R.id.play){
                            playSong(songPath);
                        }
                        else if (item.getItemId()==R.id.play_next){
                            playSongNext(songPath);
                        }
                        else if (item.getItemId()==R.id.add_to_queue){
                            addSongToQueue(songPath);
                        }
                        else if (item.getItemId()==R.id.add_to_playlist){
                            // The anchor is passed on so the playlist chooser opens at the same
                            // spot as this menu.
                            showAddSongToPlaylistMenu(songPath,anchor);
                        }
                        else if (item.getItemId()==R.id.set_ringtone){
                            setRingtone(songPath);
                        }
                        else if (item.getItemId()==R.id.share){
                            shareSong(songPath);
                        }
                        else if (item.getItemId()==R.id.details){
                            showSongDetails(songPath);
                        }
                        else if (item.getItemId()==R.id.delete){
                            deleteSong(songPath);
                        }
                        else if (item.getItemId()==R.id.edit_tags){
                            editSongTags(songPath);
                        }
                    }catch(Exception ex){}
                    return false;
                }
            });
        }catch(Exception ex){}
    }

    /**
     * Tapping the current track resumes it if paused instead of restarting it; any other track
     * starts in the service. In both cases the queue becomes the service's sorted list of all
     * visible songs, not just the search results, labelled as all songs and flagged unmodified and
     * unselected.
     */
    public void songClicked(View view){
        try{
            if(mainService.getCurrentUri().equals(((SongViewHolder) view.getTag()).songPath))
            {
                if(!mainService.isPlaying()){
                    mainService.startPlayback();
                }
            }
            else{
                mainService.playSong(((SongViewHolder) view.getTag()).songPath);
            }

            mainService.replaceQueue(mainService.songsToPathArray( mainService.getSortedVisibleSongs() ));
            mainService.setQueueTitle("");
            mainService.setQueueType(getString(R.string.all_songs));
            mainService.setQueueModified(false);
            mainService.setQueueSelected(false);
        }catch(Exception ex){}
    }

    /**
     * The artist row's tag sits on the anchor's direct parent, unlike the song and album rows.
     */
    public void openArtistMenu(View anchor){
        try{
            Context context = this;

            PopupMenu popupMenu = new PopupMenu(context, anchor);

            getMenuInflater().inflate(R.menu.menu_artist, popupMenu.getMenu());

            popupMenu.show();

            String artistName= ((SongViewHolder) ((View) anchor.getParent()).getTag()).artistName;


            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if (item.getItemId()==R.id.play){
                            // Playback starts with the first song of the artist list, and then
                            // that same list becomes the queue; an artist with no songs makes
                            // get(0) throw, so neither the queue nor the toast changes.
                            mainService.playSong( mainService.getSongsByArtist(artistName).get(0).getPath());

                            mainService.replaceQueue(mainService.songsToPathArray( mainService.getSongsByArtist(artistName) ));
                            mainService.setQueueTitle(artistName);
                            mainService.setQueueType(getString(R.string.artist));
                            mainService.setQueueModified(false);
                            mainService.setQueueSelected(false);

                            // The toast comes last, so it appears only when both the start and the
                            // queue change succeeded.
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_artist), Toast.LENGTH_SHORT).show();
                        }
                        else if (item.getItemId()==R.id.play_next){
                            // Each branch asks the service for the artist's songs again, so it
                            // acts on the library as it is at click time, not when the menu
                            // opened.
                            mainService.addToQueueNext( mainService.songsToPathArray( mainService.getSongsByArtist(artistName) ));
                        }
                        else if (item.getItemId()==R.id.add_to_queue){
                            mainService.addToQueueLast( mainService.songsToPathArray( mainService.getSongsByArtist(artistName) ));
                        }
                        else if (item.getItemId()==R.id.add_to_playlist){
                            showAddListToPlaylistMenu(mainService.songsToPaths( mainService.getSongsByArtist(artistName) ),anchor);
                        }
                        else if (item.getItemId()==R.id.rename){
                            renameArtist(artistName);
                        }
                        else if (item.getItemId()==R.id.share){
                            shareSongs( mainService.songsToPaths( mainService.getSongsByArtist(artistName) ));
                        }
                        else if (item.getItemId()==R.id.delete){
                            deleteSongs( mainService.songsToPaths( mainService.getSongsByArtist(artistName) ));
                        }
                    }catch(Exception ex){}
                    return false;
                }
            });
        }catch(Exception ex){}
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running instance of the artist screen to
     * the front instead of creating another, and the extras then arrive through its onNewIntent.
     */
    public void artistClicked(View view){
        try{
            String artistName = ((SongViewHolder) view.getTag()).artistName;

            Intent intent = new Intent(getApplicationContext(),ActivityArtistSongs.class);
            intent.putExtra("artist_name", artistName);

            try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }catch(Exception ex){}

            startActivity(intent);
        }catch(Exception ex){}
    }

    /**
     * Same pattern for a genre row, reading genreName from the row tag.
     */
    public void genreClicked(View view){
        try{
            String genreName = ((SongViewHolder) view.getTag()).genreName;

            Intent intent = new Intent(getApplicationContext(),ActivityGenreSongs.class);
            intent.putExtra("genre_name", genreName);

            try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }catch(Exception ex){}

            startActivity(intent);
        }catch(Exception ex){}
    }

    public void openAlbumMenu(View anchor){
        try{
            Context context = this;

            PopupMenu popupMenu = new PopupMenu(context, anchor);

            getMenuInflater().inflate(R.menu.menu_album, popupMenu.getMenu());

            popupMenu.show();

            // The album cell's tag is three levels above the anchor; album and artist are read
            // together because the service looks up album songs by both.
            View view = (View) (anchor.getParent()).getParent().getParent();

            String albumName= ((SongViewHolder) view.getTag()).albumName;
            String artistName= ((SongViewHolder) view.getTag()).artistName;

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if (item.getItemId()==R.id.play){
                            // As with artists, the album's first song starts and the album list
                            // becomes the queue, titled with the album name; an empty album throws
                            // at get(0) and nothing changes.
                            mainService.playSong( mainService.getSongsByAlbum(albumName,artistName).get(0).getPath());

                            mainService.replaceQueue(mainService.songsToPathArray( mainService.getSongsByAlbum(albumName,artistName) ));
                            mainService.setQueueTitle(albumName);
                            mainService.setQueueType(getString(R.string.album));
                            mainService.setQueueModified(false);
                            mainService.setQueueSelected(false);

                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_album), Toast.LENGTH_SHORT).show();
                        }
                        else if (item.getItemId()==R.id.play_next){
                            mainService.addToQueueNext( mainService.songsToPathArray( mainService.getSongsByAlbum(albumName,artistName) ));
                        }
                        else if (item.getItemId()==R.id.add_to_queue){
                            mainService.addToQueueLast( mainService.songsToPathArray( mainService.getSongsByAlbum(albumName,artistName) ));
                        }
                        else if (item.getItemId()==R.id.add_to_playlist){
                            showAddListToPlaylistMenu(mainService.songsToPaths( mainService.getSongsByAlbum(albumName,artistName) ),anchor);
                        }
                        else if (item.getItemId()==R.id.rename){
                            renameAlbum(albumName,artistName);
                        }
                        else if (item.getItemId()==R.id.change_cover){
                            changeAlbumCover(albumName,artistName);
                        }
                        else if (item.getItemId()==R.id.share){
                            shareSongs( mainService.songsToPaths( mainService.getSongsByAlbum(albumName,artistName) ));
                        }
                        else if (item.getItemId()==R.id.delete){
                            deleteSongs( mainService.songsToPaths( mainService.getSongsByAlbum(albumName,artistName) ));
                        }
                    }catch(Exception ex){}
                    return false;
                }
            });
        }catch(Exception ex){}
    }

    /**
     * Passes both names as extras, the same pair that getSongsByAlbum takes in the album menu.
     */
    public void albumClicked(View view){
        try{
            String albumName = ((SongViewHolder) view.getTag()).albumName;
            String artistName = ((SongViewHolder) view.getTag()).artistName;

            Intent intent = new Intent(getApplicationContext(),ActivityAlbumSongs.class);
            intent.putExtra("album_name", albumName);
            intent.putExtra("artist_name", artistName);

            try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }catch(Exception ex){}

            startActivity(intent);
        }catch(Exception ex){}
    }



    public void lyricsButtonClicked(View view){
        try{
            startActivity(new Intent(getApplicationContext(),ActivityLyrics.class));
        }catch (Exception ex){}
    }

    public void eqButtonClicked(View view){
        try{
            startActivity(new Intent(getApplicationContext(),ActivityEqualizer.class));
        }catch (Exception ex){}
    }

    public void favoritesListButtonClicked(View view){
        try{
            startActivity(new Intent(getApplicationContext(),ActivityFavoriteSongs.class));
        }catch (Exception ex){}
    }

    public void themesButtonClicked(View view){
        try{
            startActivity(new Intent(getApplicationContext(),ActivityThemes.class));
        }catch (Exception ex){}
    }

    /**
     * Uses REORDER_TO_FRONT like the row screens, so an open settings screen is reused.
     */
    public void settingsButtonClicked(View view){
        try{
            Intent intent = new Intent(getApplicationContext(),ActivitySettings.class);

            try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }catch(Exception ex){}

            startActivity(intent);
        }catch (Exception ex){}
    }

    /**
     * Builds the sleep timer dialog around a seek bar in minutes, starting from the service's
     * remaining time.
     */
    public void sleepTimerButtonClicked(View view){
        try{
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog,
                    null);

            TextView minutesText =  (TextView)linearLayout.findViewById(R.id.sleep_timer_txt);
            SeekBar seekBar =  (SeekBar)linearLayout.findViewById(R.id.sleep_timer_seekbar);

            sleepMinutesChanged= false;

            long sleepRemaining= mainService.getSleepRemaining() ;

            // getSleepRemaining is in milliseconds; dividing by 1000 gives seconds, capped at
            // 10800 s before conversion, so 12,000,000 ms becomes 12000 s and then 10800 s.
            sleepMinutes = (int) (sleepRemaining/1000);

            if(sleepMinutes>10800)
                sleepMinutes=10800;

            sleepMinutes = SleepTimerUtils.secondsToMinutes(sleepMinutes);

            // The change listener is attached only afterwards, so this initial setProgress does
            // not mark the value as changed; pressing OK without touching the bar leaves the
            // running timer as it is.
            seekBar.setProgress(sleepMinutes);

            minutesText.setText( (sleepMinutes==0 ) ?
                    getString(R.string.off) : String.format(Locale.getDefault(), getString(R.string.this_many_minutes) , sleepMinutes));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Any move, even back to the starting value, sets sleepMinutesChanged, so OK
                    // then restarts the timer with the chosen minutes.
                    sleepMinutes = seekBar.getProgress();
                    sleepMinutesChanged=true;

                    if(sleepMinutes==0)
                        minutesText.setText(getString(R.string.off));
                    else
                        minutesText.setText( String.format(Locale.getDefault(), getString(R.string.this_many_minutes) , sleepMinutes)  );

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Repeats the label update on release; the changed flag was already set in
                    // onProgressChanged.
                    sleepMinutes = seekBar.getProgress();

                    if(sleepMinutes==0)
                        minutesText.setText(getString(R.string.off));
                    else
                        minutesText.setText( String.format(Locale.getDefault(), getString(R.string.this_many_minutes) , sleepMinutes)  );
                }
            });

            androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this );

            // puts your layout in the dialog
            alertDialog.setView(linearLayout);
            // Not cancelable, so the dialog closes only through OK or Cancel.
            alertDialog.setCancelable(false);

            alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                    new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Converts minutes to milliseconds with a long literal, so 45
                                    // gives 2,700,000 ms; a change down to 0 still calls
                                    // startSleepTimer, with 0.
                                    if(sleepMinutesChanged)
                                        mainService.startSleepTimer(sleepMinutes * 60 * 1000L);

                                    // The toast shows for any nonzero value, including when OK is
                                    // pressed without changes and the existing remaining time is
                                    // just confirmed.
                                    if(sleepMinutes!=0) {
                                        Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(),
                                                getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes), Toast.LENGTH_SHORT).show();
                                    }

                                    dialog.cancel();
                                }

                            });

            alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                    new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    dialog.cancel();

                                }
                            });

            alertDialog.show();
        }catch (Exception ex){}
    }




    /**
     * Rebuilds the three filtered lists from the full library and installs fresh adapters.
     * Matching ignores case and is tried on both the raw text and the normalizeSearchText output.
     * Each list is built in two passes: first fields that start with the query, then fields
     * containing a space followed by the query, so prefix hits come first. Both callers pass the
     * query field, which is also what the matching reads.
     */
    public void filterResults(String query){
        try{
            // Saved before the adapters change, because setting a new adapter resets the list
            // position.
            songsScroll = songsList.onSaveInstanceState();
            albumsScroll = albumsGrid.onSaveInstanceState();
            artistsScroll = artistsList.onSaveInstanceState();
        }catch (Exception ex){}

        filteredSongs= new ArrayList<>();
        filteredAlbums= new ArrayList<>();
        filteredArtists= new ArrayList<>();

        // An empty query leaves all three lists empty; the real adapters below then wrap those
        // empty lists instead of showing the no-results row.
        if(this.query.isEmpty() || this.query.length()<=0){

        }
        else{
            try{

                // First pass, for example with query love: Lovely Day matches by title prefix. A
                // song is tested against title, then album, then artist, and the path check keeps
                // one entry per song.
                for(int i=0;i<allSongs.size();i++){
                    if(allSongs.get(i).getTitle().toLowerCase().startsWith(this.query.toLowerCase()) || normalizeSearchText(allSongs.get(i).getTitle().toLowerCase()).startsWith(normalizeSearchText(this.query.toLowerCase())))
                    {
                        filteredSongs.add(allSongs.get(i));
                    }

                    else if(allSongs.get(i).getAlbum().toLowerCase().startsWith(this.query.toLowerCase()) || normalizeSearchText(allSongs.get(i).getAlbum().toLowerCase()).startsWith(normalizeSearchText(this.query.toLowerCase())) ){
                        if(containsSongPath(allSongs.get(i).getPath()) ){

                        }
                        else{
                            filteredSongs.add(allSongs.get(i));
                        }
                    }

                    else if(allSongs.get(i).getArtist().toLowerCase().startsWith(this.query.toLowerCase()) || normalizeSearchText(allSongs.get(i).getArtist().toLowerCase()).startsWith(normalizeSearchText(this.query.toLowerCase()))){
                        if(containsSongPath(allSongs.get(i).getPath()) ){

                        }
                        else{
                            filteredSongs.add(allSongs.get(i));
                        }
                    }
                }

                for(int i=0;i<allSongs.size();i++){

                    // Second pass finds word starts inside a field: Endless Love contains a space
                    // before love. Normalizing the field turns dashes into spaces, so query hop
                    // finds Hip-Hop. Glove matches neither pass. Songs already found in the first
                    // pass are skipped by path.
                    if(allSongs.get(i).getTitle().toLowerCase().contains(" "+this.query.toLowerCase()) || normalizeSearchText(allSongs.get(i).getTitle().toLowerCase()).contains(" "+normalizeSearchText(this.query.toLowerCase()))){
                        if(containsSongPath(allSongs.get(i).getPath()) ){

                        }
                        else{
                            filteredSongs.add(allSongs.get(i));
                        }
                    }
                    else if(allSongs.get(i).getAlbum().toLowerCase().contains(" "+this.query.toLowerCase()) || normalizeSearchText(allSongs.get(i).getAlbum().toLowerCase()).contains(" "+normalizeSearchText(this.query.toLowerCase())) ){
                        if(containsSongPath(allSongs.get(i).getPath()) ){

                        }
                        else{
                            filteredSongs.add(allSongs.get(i));
                        }
                    }
                    else if(allSongs.get(i).getArtist().toLowerCase().contains(" "+this.query.toLowerCase()) || normalizeSearchText(allSongs.get(i).getArtist().toLowerCase()).contains(" "+normalizeSearchText(this.query.toLowerCase()))){
                        if(containsSongPath(allSongs.get(i).getPath()) ){

                        }
                        else{
                            filteredSongs.add(allSongs.get(i));
                        }
                    }
                }

                // songPaths holds the result paths in the same order as filteredSongs.
                songPaths=new String[filteredSongs.size()];

                for(int i=0; i<filteredSongs.size() ;i++){
                    songPaths[i]=filteredSongs.get(i).getPath();
                }

                // Albums go through the same two passes over name and artist; entries already
                // listed are skipped through containsAlbum.
                for(int i=0;i<allAlbums.size();i++){
                    if(allAlbums.get(i).getName().toLowerCase().startsWith(this.query.toLowerCase()) || normalizeSearchText(allAlbums.get(i).getName().toLowerCase()).startsWith(normalizeSearchText(this.query.toLowerCase())))
                    {
                        filteredAlbums.add(allAlbums.get(i));
                    }

                    else if(allAlbums.get(i).getArtist().toLowerCase().startsWith(this.query.toLowerCase()) || normalizeSearchText(allAlbums.get(i).getArtist().toLowerCase()).startsWith(normalizeSearchText(this.query.toLowerCase()))){
                        if(containsAlbum(allAlbums.get(i).getName(),allAlbums.get(i).getArtist()) ){

                        }
                        else{
                            filteredAlbums.add(allAlbums.get(i));
                        }
                    }
                }

                for(int i=0;i<allAlbums.size();i++){

                    if(allAlbums.get(i).getName().toLowerCase().contains(" "+this.query.toLowerCase()) || normalizeSearchText(allAlbums.get(i).getName().toLowerCase()).contains(" "+normalizeSearchText(this.query.toLowerCase()))) {
                        if (containsAlbum(allAlbums.get(i).getName(), allAlbums.get(i).getArtist()))
                        {

                        } else {
                            filteredAlbums.add(allAlbums.get(i));
                        }
                    }
                    else if(allAlbums.get(i).getArtist().toLowerCase().contains(" "+this.query.toLowerCase()) || normalizeSearchText(allAlbums.get(i).getArtist().toLowerCase()).contains(" "+normalizeSearchText(this.query.toLowerCase()))){
                        if(containsAlbum(allAlbums.get(i).getName(),allAlbums.get(i).getArtist()) ){

                        }
                        else{
                            filteredAlbums.add(allAlbums.get(i));
                        }
                    }
                }

                // Artists are matched on name only. In the first pass each artist is visited once
                // and cannot be added twice, so only the second pass checks containsArtist.
                for(int i=0;i<allArtists.size();i++){
                    if(allArtists.get(i).getName().toLowerCase().startsWith(this.query.toLowerCase()) || normalizeSearchText(allArtists.get(i).getName().toLowerCase()).startsWith(normalizeSearchText(this.query.toLowerCase())))
                    {
                        filteredArtists.add(allArtists.get(i));
                    }
                }

                for(int i=0;i<allArtists.size();i++){
                    if(allArtists.get(i).getName().toLowerCase().contains(" "+this.query.toLowerCase()) || normalizeSearchText(allArtists.get(i).getName().toLowerCase()).contains(" "+normalizeSearchText(this.query.toLowerCase())) ){
                        if(containsArtist(allArtists.get(i).getName()) ){

                        }
                        else{
                            filteredArtists.add(allArtists.get(i));
                        }
                    }
                }
            }catch(Exception ex){}
        }

        // Adapters are installed even if matching threw part way, showing whatever had been
        // gathered.
        try{
            songsAdapter = new SongListAdapter3(this,filteredSongs);
            albumsAdapter = new AlbumAdapter(this,filteredAlbums);
            artistsAdapter = new ArtistAdapter(this,filteredArtists);

            // One placeholder adapter with a single empty-string item serves every tab that has a
            // query but no hits.
            emptyAdapter = new EmptyListAdapter( this, new ArrayList<String>(Collections.singleton("")));

            // A tab gets its real adapter when the query is empty or it has hits; with query xyz,
            // two matching albums and no songs or artists, the albums tab shows results and the
            // other two show the placeholder.
            songsList.setAdapter((this.query.length()==0 || filteredSongs.size()>0) ? songsAdapter: emptyAdapter);
            albumsGrid.setAdapter((this.query.length()==0 || filteredAlbums.size()>0) ? albumsAdapter: emptyAdapter);
            artistsList.setAdapter((this.query.length()==0 || filteredArtists.size()>0) ? artistsAdapter: emptyAdapter);

            // Two columns when there are album results and one otherwise, so the single
            // placeholder row spans the grid.
            albumsGrid.setNumColumns((filteredAlbums.size()>0) ? 2: 1);


        }catch (Exception ex){}

        try{
            songsList.onRestoreInstanceState(songsScroll);
            albumsGrid.onRestoreInstanceState(albumsScroll);
            artistsList.onRestoreInstanceState(artistsScroll);
        }catch (Exception ex){}
    }

    // Loosens spelling so that transliterated variants of a word still match
    public String normalizeSearchText(String str){
        // Replacements run in order, each on the previous result, so reordering them changes
        // matches: aai becomes ai through the aa rule and then e, while running the ai rule first
        // would give ae. For example shaadi becomes shadi and then sadi, and sadee becomes sadi
        // through ee, so the two spellings match.
        try{
            str=str.replace("-", " ");
            str=str.replace("_", " ");
            str=str.replace(".","");
            str=str.replace("au","o");
            str=str.replace("aa","a");
            str=str.replace("ee","i");
            str=str.replace("oo","u");
            str=str.replace("ai","e");
            str=str.replace("sh","s");
            str=str.replace("q","k");
            str=str.replace("gh","g");
            str=str.replace("z","j");
            str=str.replace("ph","f");
            str=str.replace("chh","ch");
            str=str.replace("kkh","kh");
            // Drops an n that ends a word before a space: rock-n-roll becomes rock n roll and then
            // rock  roll, with two spaces. A final n has no following space, so it stays.
            str=str.replace("n ", " ");
            str=str.replace("aye", "ae");
            str=str.replace("ei","e");
            str=str.replace("iya","ia");
            str=str.replace("iyo","io");
            str=str.replace("ah","eh");
            str=str.replace("yeh","ye");
            str=str.replace("in\'", "ing");
            // Trim runs last, so spaces left at either end by the dash and underscore rules are
            // removed while inner spaces stay; the query itself is trimmed this way before a space
            // is put in front of it.
            str=str.trim();
        }catch(Exception ex){}

        return str;
    }

    /**
     * Linear scan of filteredAlbums by name, ignoring case; the artist argument is not compared,
     * so any listed album with the same name counts as present.
     */
    public boolean containsAlbum(String title, String artist){
        boolean b=false;
        for(int i=0; i<filteredAlbums.size(); i++){
            if(filteredAlbums.get(i).getName().equalsIgnoreCase(title)){
                b=true;
                break;
            }
        }

        return b;
    }

    /**
     * Linear scan of filteredArtists by name, ignoring case; together with the outer loops,
     * filtering time grows with library size times result count.
     */
    public boolean containsArtist(String name){
        boolean b=false;
        for(int i=0; i<filteredArtists.size(); i++){
            if(filteredArtists.get(i).getName().equalsIgnoreCase(name)){
                b=true;
                break;
            }
        }

        return b;
    }

    /**
     * Exact, case-sensitive path comparison against filteredSongs.
     */
    public boolean containsSongPath(String path){
        boolean b=false;
        for(int i=0; i<filteredSongs.size(); i++){
            if(filteredSongs.get(i).getPath().equals(path)){
                b=true;
                break;
            }
        }

        return b;
    }

    /**
     * Menu counterpart of songClicked with the same rules: resume if this is the current track,
     * otherwise play it, then reset the queue to all visible songs.
     */
    public void playSong(String path){
        try{
            if(mainService.getCurrentUri().equals(path))
            {
                if(!mainService.isPlaying()){
                    mainService.startPlayback();
                }
            }
            else{
                mainService.playSong(path);
            }

            mainService.replaceQueue(mainService.songsToPathArray( mainService.getSortedVisibleSongs() ));
            mainService.setQueueTitle("");
            mainService.setQueueType(getString(R.string.all_songs));
            mainService.setQueueModified(false);
            mainService.setQueueSelected(false);
        }catch(Exception ex){}
    }

    /**
     * Passes a single path; the artist and album menus pass path arrays to the same service
     * method.
     */
    public void playSongNext(String path){
        try{
            mainService.addToQueueNext(path);
        }catch(Exception ex){}
    }

    public void addSongToQueue(String path){
        try{
            mainService.addToQueueLast(path);
        }catch(Exception ex){}
    }

    /**
     * Records the first visible row and its top offset in pixels, then opens the multi-select
     * screen with the pressed path and the current query. getChildAt(0) is null on an empty list,
     * so that case throws and opens nothing; the long-click handler calls this only when there are
     * results.
     */
    public void openMultiSelectSongs(String path){
        try{
            int x= songsList.getFirstVisiblePosition();
            int y= songsList.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(),ActivityMultiSelectSearchSongs.class);
            try{

                intent.putExtra("tmp1", x);
                intent.putExtra("tmp2", y);
                intent.putExtra("tmp3", path);
                intent.putExtra("intent_extra", "search_songs");
                intent.putExtra("search_query", query);

            }catch(Exception ex){}

            try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }catch(Exception ex){}

            startActivity(intent);
        }catch (Exception ex){}
    }

    /**
     * Same for albums, passing both the album and the artist of the pressed cell.
     */
    public void openAlbumMultiSelect(String name,String artist){
        try{
            int x= albumsGrid.getFirstVisiblePosition();
            int y= albumsGrid.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(),ActivityMultiSelectSearchAlbums.class);
            try{

                intent.putExtra("tmp1", x);
                intent.putExtra("tmp2", y);
                intent.putExtra("tmp3", name);
                intent.putExtra("tmp4", artist);
                intent.putExtra("intent_extra", "search_albums");
                intent.putExtra("search_query", query);

            }catch(Exception ex){}

            try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }catch(Exception ex){}

            startActivity(intent);
        }catch (Exception ex){}
    }

    /**
     * Same for artists; the parameter receives the pressed row's artist name.
     */
    public void openMultiSelectArtists(String path){
        try{
            int x= artistsList.getFirstVisiblePosition();
            int y= artistsList.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(),ActivityMultiSelectSearchArtists.class);
            try{

                intent.putExtra("tmp1", x);
                intent.putExtra("tmp2", y);
                intent.putExtra("tmp3", path);
                intent.putExtra("intent_extra", "search_artists");
                intent.putExtra("search_query", query);

            }catch(Exception ex){}

            try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }catch(Exception ex){}

            startActivity(intent);
        }catch (Exception ex){}
    }

    public void openPlayer(){
        try{
            Intent intent = new Intent(getApplicationContext(),ActivityPlayer.class);

            try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }catch(Exception ex){}

            startActivity(intent);
        }
        catch (Exception ex){}
    }

    /**
     * Acts on the cached isPlaying from the refresh task, so a press within about 200 ms of a
     * state change acts on the previous state.
     */
    public void playPauseButtonClicked(View view){
        try{
            if(isPlaying){
                mainService.pausePlayback();
            }
            else{
                mainService.startPlayback();
            }
        }
        catch (Exception ex){}
    }

    public void prevButtonClicked(View view){
        try{
            mainService.playPreviousSafely();
        }catch (Exception ex){}
    }

    public void nextButtonClicked(View view){
        try{
            mainService.playNextTrack();
        }catch (Exception ex){}
    }

    public void bottomClicked(View view){
        openPlayer();
    }

    /**
     * Also shows a blocking loading dialog, which onLibraryChanged closes once the service reports
     * new data.
     */
    public void refreshButtonClicked(View view){
        // The rescan is requested before the dialog opens, and both share one try, so if the
        // service call throws no dialog appears.
        try{
            mainService.reloadAndScan();

            showLoadingDialog();
        }catch (Exception ex){}

    }


    /**
     * Setting the system ringtone needs the WRITE_SETTINGS grant, checked with canWrite. Without
     * it the user is sent to this app's grant screen and must choose set ringtone again
     * afterwards. The stored path is parsed as a Uri and becomes the default ringtone.
     */
    public void setRingtone(String path){
        try{
            boolean permission = Settings.System.canWrite(this);
            if(permission){
                RingtoneManager.setActualDefaultRingtoneUri (this, RingtoneManager.TYPE_RINGTONE, Uri.parse(path));
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.ringtone_set),Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.write_settings_permission_required),Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }catch(Exception ex){}
    }

    /**
     * Asks for confirmation first; the file is touched only from the OK button.
     */
    public void deleteSong(String path){
        try{
            confirmDeleteSong(path);
        }catch (Exception ex){}
    }

    public void confirmDeleteSong(String path){
        try{
            androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this );

            alertDialog.setMessage(getResources().getString(R.string.delete_song));

            alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                    new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Closes the question before the waiting dialog of the delete
                                    // opens.
                                    dialog.cancel();

                                    deleteSongFile(path);
                                }
                            });

            alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                    new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                }
                            });

            alertDialog.show();
        }catch(Exception ex){}
    }

    /**
     * Shows a non-cancelable waiting dialog and starts SongDeleteTask with that dialog, the path
     * both as a Uri and as text, and a Handler. SongDeleteCallback later cancels the dialog and,
     * on success, removes the path from the library.
     */
    public void deleteSongFile(String path){
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.layout_delete_waiting, null);

        androidx.appcompat.app.AlertDialog.Builder a = new androidx.appcompat.app.AlertDialog.Builder(this);
        a.setView(linearLayout);
        a.setCancelable(false);

        androidx.appcompat.app.AlertDialog dialog = a.show();

        // A local Handler, separate from the refreshHandler field; it is created on the main
        // thread, so it is bound to the main looper.
        Handler refreshHandler= new Handler();

        SongDeleteTask thread = new SongDeleteTask(this,this, Uri.parse(path),null, "", refreshHandler, dialog, path);
        thread.start();
    }

    public void deleteSongs(ArrayList<String> paths){
        try{
            confirmDeleteSongs(paths);
        }catch (Exception ex){}
    }

    public void confirmDeleteSongs(ArrayList<String> paths){
        try{
            androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this );

            alertDialog.setMessage(getResources().getString(R.string.delete));

            alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                    new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();

                                    deleteFiles(paths);
                                }
                            });

            alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                    new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                }
                            });

            alertDialog.show();
        }catch(Exception ex){}
    }

    /**
     * Multi-file version: the paths become Uris in the same order, and both lists go to
     * FilesDeleteTask, whose callback reports the failure count and passes the original paths to
     * removeDeletedSongs.
     */
    public void deleteFiles(ArrayList<String> paths){
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.layout_delete_waiting, null);

        androidx.appcompat.app.AlertDialog.Builder a = new androidx.appcompat.app.AlertDialog.Builder(this);
        a.setView(linearLayout);
        a.setCancelable(false);

        androidx.appcompat.app.AlertDialog dialog = a.show();

        ArrayList<Uri> uris= new ArrayList<>();
        for (int j = 0; j < paths.size(); j++) {
            uris.add(Uri.parse(paths.get(j)));
        }

        Handler refreshHandler= new Handler();

        FilesDeleteTask thread = new FilesDeleteTask(this,this,uris,null, "", refreshHandler, dialog, paths);
        thread.start();
    }


    public void editSongTags(String path){
        try{
            openEditTags(path);
        }catch (Exception ex){}
    }

    public void openEditTags(String path){
        try{
            Intent intent = new Intent(this,ActivityEditTags.class);
            intent.putExtra("sent_song_uri",path);

            try{
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }catch(Exception ex){}

            startActivity(intent);
        }catch (Exception ex){}
    }

    /**
     * Collects the album's paths, stores them as the service's selected songs and opens the tag
     * editor with edit_type rename_album, so the paths travel through the service rather than the
     * Intent. An album with no songs only shows the empty-list toast.
     */
    public void renameAlbum(String albumName,String artistName){
        try{
            ArrayList<String> paths= new ArrayList<>();
            paths.addAll( mainService.songsToPaths( mainService.getSongsByAlbum(albumName,artistName) ));

            if(paths.size()>0){
                mainService.setSelectedSongs(paths);

                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_album");

                try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }catch(Exception ex){}

                startActivity(intent);
            }
            else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ex){}
    }

    /**
     * Same flow for an artist, with edit_type rename_artist.
     */
    public void renameArtist(String artistName){
        try{
            ArrayList<String> paths= new ArrayList<>();
            paths.addAll( mainService.songsToPaths( mainService.getSongsByArtist(artistName) ));

            if(paths.size()>0){
                mainService.setSelectedSongs(paths);

                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_artist");

                try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }catch(Exception ex){}

                startActivity(intent);
            }
            else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ex){}
    }

    /**
     * Same flow, opening the third tag editor with edit_type change_cover.
     */
    public void changeAlbumCover(String albumName,String artistName){
        try{
            ArrayList<String> paths= new ArrayList<>();
            paths.addAll( mainService.songsToPaths( mainService.getSongsByAlbum(albumName,artistName) ));

            if(paths.size()>0){
                mainService.setSelectedSongs(paths);

                Intent intent = new Intent(this, ActivityEditTags3.class);
                intent.putExtra("edit_type", "change_cover");

                try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }catch(Exception ex){}

                startActivity(intent);
            }
            else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }

        }catch (Exception ex){}
    }

    /**
     * Shows details only for a path the service can still find; for an unknown path nothing
     * happens.
     */
    public void showSongDetails(String path){
        try{

            Song song= mainService.findSongByPath(path);

            if(song!=null){
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_details,
                        null);

                TextView name = (TextView) linearLayout.findViewById(R.id.name);
                TextView album = (TextView) linearLayout.findViewById(R.id.album);
                TextView artist = (TextView) linearLayout.findViewById(R.id.artist);
                TextView dur = (TextView) linearLayout.findViewById(R.id.dur);
                TextView path_  = (TextView) linearLayout.findViewById(R.id.file_path);
                TextView size  = (TextView) linearLayout.findViewById(R.id.size);


                long millis= song.getDuration();

                // Splits the duration into hours, minutes and seconds: 3,725,000 ms gives
                // 01:02:05, since 62 minutes mod 60 is 2 and 3725 seconds mod 60 is 5.
                String durStr= String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millis),
                        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));

                name.setText(song.getTitle());
                album.setText(song.getAlbum());
                artist.setText(song.getArtist());
                dur.setText(durStr);
                path_.setText(song.getPath());

                DocumentFile x= DocumentFile.fromSingleUri(this, Uri.parse(song.getPath()));
                // Divides bytes by 1024*1024 as a float, so 5,242,880 bytes gives 5.0;
                // DocumentFile reports 0 when the length is unknown.
                float fileSize= (x.length()/(1024F*1024F));

                size.setText(String.format(Locale.getDefault(),
                        getString(R.string.this_many_megabytes),
                        fileSize));

                androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this );

                // puts your layout in the dialog
                alertDialog.setView(linearLayout);

                alertDialog.show();
            }
        }catch(Exception ex){}
    }

    /**
     * Sends the stored path as a stream through the system chooser.
     */
    public void shareSong(String path) {
        try{

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            startActivity(Intent.createChooser(shareIntent,
                    getResources().getString(R.string.share_song)));
        }
        catch(Exception ex){}
    }

    /**
     * Several paths go out as one ACTION_SEND_MULTIPLE with a list of Uris.
     */
    public void shareSongs(ArrayList<String> paths) {
        try{
            ArrayList<Uri> uris= new ArrayList<>();

            for (int i=0;i<paths.size();i++){
                uris.add(Uri.parse(paths.get(i)));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("audio/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(shareIntent,
                    getResources().getString(R.string.share)));
        }
        catch(Exception ex){}
    }

    /**
     * Adds one item per playlist in group 1, with the list index as item id and index plus one as
     * order; the inflated create-playlist item keeps its resource id.
     */
    public void showAddSongToPlaylistMenu(String songPath,View anchor){
        try{
            Context context = this;

            PopupMenu popupMenu = new PopupMenu(context, anchor);

            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try{
                for (int i=0;i< mainService.getPlaylists().size();i++){
                    popupMenu.getMenu().add(1, i, i + 1,  mainService.getPlaylists().get(i).getName());
                }
            }catch(Exception ex){}

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if(item.getItemId()==R.id.make_playlist){
                            createPlaylistWith(songPath);
                        }
                        else{
                            // Any id other than make_playlist is taken as a playlist index, so the
                            // playlists must not change between opening the menu and the click, or
                            // the song goes into a different list.
                            addSongToPlaylistAt(songPath,item.getItemId());
                        }
                    }catch(Exception ex){}
                    return false;
                }
            });
        }
        catch(Exception ex){}
    }

    public void addSongToPlaylistAt(String path,int playlistIndex){
        try{
            // Resolves the index to a playlist name at click time; an index past the end throws
            // and nothing is added.
            mainService.addSongToPlaylist( mainService.getPlaylists().get(playlistIndex).getName(),path);
        }catch(Exception ex){}
    }

    /**
     * Wraps the single path in a list and asks for a name; a name that is empty after trimming
     * only shows a toast, and the dialog closes either way.
     */
    public void createPlaylistWith(String path){
        try{
            ArrayList<String> arrayList= new ArrayList<>();
            arrayList.add(path);

            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist,
                    null);

            EditText editText =  (EditText)linearLayout.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this );

            // puts your layout in the dialog
            alertDialog.setView(linearLayout);

            alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                    new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    String playlistName = editText.getText().toString().trim();

                                    if (!playlistName.isEmpty()) {
                                        mainService.createPlaylistWithSongs(arrayList, playlistName);
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                                    }

                                    dialog.cancel();
                                }
                            });

            alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                    new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    dialog.cancel();

                                }
                            });

            alertDialog.show();
        }catch(Exception ex){}
    }

    /**
     * List version of the playlist menu, used by the artist and album menus.
     */
    public void showAddListToPlaylistMenu(ArrayList<String> paths,View anchor){
        try{
            Context context = this;

            PopupMenu popupMenu = new PopupMenu(context, anchor);

            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try{
                for (int i=0;i< mainService.getPlaylists().size();i++){
                    popupMenu.getMenu().add(1, i, i + 1,  mainService.getPlaylists().get(i).getName());
                }
            }catch(Exception ex){}

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if(item.getItemId()==R.id.make_playlist){
                            createPlaylistWithSongs(paths);
                        }
                        else{
                            addListToPlaylistAt(paths,item.getItemId());
                        }
                    }catch(Exception ex){}
                    return false;
                }
            });
        }
        catch(Exception ex){}
    }

    public void addListToPlaylistAt(ArrayList<String> paths,int playlistIndex){
        try{
            mainService.addSongsToPlaylist( mainService.getPlaylists().get(playlistIndex).getName(),paths);
        }catch(Exception ex){}
    }

    /**
     * Name dialog for a new playlist holding all the given paths, with the same empty-name rule as
     * createPlaylistWith.
     */
    public void createPlaylistWithSongs(ArrayList<String> paths){
        try{
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist,
                    null);

            EditText editText =  (EditText)linearLayout.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this );

            // puts your layout in the dialog
            alertDialog.setView(linearLayout);

            alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                    new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    String playlistName = editText.getText().toString().trim();

                                    if (!playlistName.isEmpty()) {
                                        mainService.createPlaylistWithSongs(paths, playlistName);
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                                    }

                                    dialog.cancel();
                                }
                            });

            alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                    new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    dialog.cancel();

                                }
                            });

            alertDialog.show();
        }catch(Exception ex){}
    }


    /**
     * Creates an empty playlist from the typed name; a blank name after trimming is refused with a
     * toast.
     */
    public void createPlaylistButtonClicked(View view){
        try{

            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist,
                    null);

            EditText editText =  (EditText)linearLayout.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this );

            // puts your layout in the dialog
            alertDialog.setView(linearLayout);

            alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                    new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    String playlistName = editText.getText().toString().trim();

                                    if (!playlistName.isEmpty()) {
                                        mainService.createPlaylist(playlistName);
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                                    }

                                    dialog.cancel();
                                }
                            });

            alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                    new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    dialog.cancel();

                                }
                            });

            alertDialog.show();
        }catch(Exception ex){}
    }

    public void queueButtonClicked(View view){
        try{
            Intent intent = new Intent(getApplicationContext(),ActivityPlayingQueue.class);
            startActivity(intent);
        }
        catch (Exception ex){}
    }

    /**
     * Keeps the non-cancelable dialog in loadingDialog so onLibraryChanged can close it through
     * dismissLoadingDialog.
     */
    public void showLoadingDialog(){
        try{
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_loading_media_files,
                    null);

            androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this );

            // puts your layout in the dialog
            alertDialog.setView(linearLayout);
            alertDialog.setCancelable(false);

            loadingDialog = alertDialog.show();

        }catch (Exception ex){}
    }

    /**
     * Does nothing if no dialog was ever shown.
     */
    public void dismissLoadingDialog(){
        try{
            if(loadingDialog!=null)
                loadingDialog.cancel();
        }catch(Exception ex){}
    }

    /**
     * Rebuilds the full library lists from the service and reapplies the current query. Each stage
     * has its own try, so a failure while grouping albums still lets the artists and the filter
     * run on what exists.
     */
    public void loadMediaLists(){
        try{

            allSongs = new ArrayList<>();

            // The service's songs are added to a new list, so sorting here does not reorder the
            // service's own list.
            allSongs.addAll( mainService.getVisibleSongs() );

            Comparator<Song> comparator= new Comparator<Song>() {
                @Override
                public int compare(Song k1, Song k2) {
                    // Titles are compared in upper case, which gives an order that ignores case;
                    // albums and artists are grouped while walking songs in this order.
                    return k1.getTitle().toUpperCase().compareTo(k2.getTitle().toUpperCase());
                }
            };

            allSongs.sort(comparator);

        }catch(Exception ex){}

        try{

            allAlbums = new ArrayList<>();

            for (int i = 0; i < allSongs.size(); i++) {
                // Linear lookup for each song, so grouping time grows with songs times albums.
                if(findAlbum(allSongs.get(i).getAlbum(), allSongs.get(i).getArtist())!=null)
                {
                    Album album= findAlbum(allSongs.get(i).getAlbum(), allSongs.get(i).getArtist());
                    album.addSong(allSongs.get(i));
                }
                else
                {
                    // A new Album is built from the song's album, artist and path, and then
                    // receives that song like later ones.
                    Album album = new Album(allSongs.get(i).getAlbum(),
                            allSongs.get(i).getArtist(),allSongs.get(i).getPath());

                    album.addSong(allSongs.get(i));
                    allAlbums.add(album);
                }
            }

            Comparator<Album> comparator= new Comparator<Album>() {
                @Override
                public int compare(Album a1, Album a2) {
                    return a1.getName().toUpperCase().compareTo(a2.getName().toUpperCase());
                }
            };

            allAlbums.sort(comparator);
        }catch(Exception ex){}

        try{
            allArtists = new ArrayList<>();

            for (int i = 0; i < allSongs.size(); i++) {
                // Artists are grouped by name, ignoring case; the group keeps the spelling of the
                // first song seen in title order.
                if(findArtist(allSongs.get(i).getArtist())!=null)
                {
                    ArtistGroup artist= findArtist(allSongs.get(i).getArtist());
                    artist.addSong(allSongs.get(i));
                }
                else
                {
                    ArtistGroup artist = new ArtistGroup(allSongs.get(i).getArtist());
                    artist.addSong(allSongs.get(i));
                    allArtists.add(artist);
                }
            }

            Comparator<ArtistGroup> comparator= new Comparator<ArtistGroup>() {
                @Override
                public int compare(ArtistGroup b1, ArtistGroup b2) {
                    return b1.getName().toUpperCase().compareTo(b2.getName().toUpperCase());
                }
            };

            allArtists.sort(comparator);
        }catch(Exception ex){}

        // Filters with the current query so a reload keeps the user's search results on screen.
        filterResults(query);
    }

    /**
     * Returns the first album whose name equals title ignoring case, or null; artist is not
     * compared, so songs with the same album name by different artists join one Album.
     */
    public Album findAlbum(String title, String artist){
        Album album = null;

        for(int i=0;i<allAlbums.size();i++){
            if(title.equalsIgnoreCase(allAlbums.get(i).getName())){
                album=allAlbums.get(i);
                break;
            }
        }

        return album;
    }


    /**
     * Returns the first artist whose name equals name ignoring case, or null.
     */
    public ArtistGroup findArtist(String name){
        ArtistGroup artist = null;

        for(int i=0;i<allArtists.size();i++){
            if(name.equalsIgnoreCase(allArtists.get(i).getName())){
                artist=allArtists.get(i);
                break;
            }
        }

        return artist;
    }

    /**
     * Colours the system bars and sets the window background: themeIndex 0 or 1 picks a bundled
     * wallpaper, -1 loads the custom image from the app files directory if it exists, and any
     * other value uses the first wallpaper, so 5 falls back to wallpapers[0].
     */
    public void applyWindowTheme(Activity activity) {
        try{
            Window w = activity.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            w.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if(themeIndex>=0 && themeIndex<wallpapers.length){
                w.setBackgroundDrawableResource(wallpapers[themeIndex]);
            }
            else if(themeIndex==-1){
                File file= new File(getFilesDir().getPath() +"/app/custom_wallpaper_org.png");

                // If the custom file is missing, the background is left as it was.
                if(file.exists()){
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    w.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }

            }
            else{
                w.setBackgroundDrawableResource(wallpapers[0]);
            }
        }catch(Exception ex){}

    }

    /**
     * Rereads the theme preference on each resume, so a change made on another screen applies on
     * return.
     */
    public void reloadTheme(){
        try{
            themeIndex = prefs.getInt("theme",0);
            applyWindowTheme(this);
        }catch(Exception ex){}
    }

    /**
     * Compares with the track path last seen by the refresh task, which can trail the service by
     * up to one 200 ms tick.
     */
    public boolean isCurrentSong(String path){
        return path.equals(currentPath);
    }



    @Override
    public void onServiceClosing(boolean isStopped) {
        // Closes the screen when the service reports it is closing.
        finish();
    }

    /**
     * Rebuilds from the new library and then closes the loading dialog that refreshButtonClicked
     * opened.
     */
    @Override
    public void onLibraryChanged(boolean userRemoved) {
        loadMediaLists();
        dismissLoadingDialog();
    }

    /**
     * Applies a scroll position passed back in the extras tmp1, the first position, and tmp2, the
     * top offset, picking the tab by intent_extra. The extras are removed first so a later resume
     * does not apply them again. A missing intent_extra makes equalsIgnoreCase throw, and nothing
     * scrolls.
     */
    public void restoreScrollPosition(){
        try{
            int x= getIntent().getIntExtra("tmp1",-1);
            int y= getIntent().getIntExtra("tmp2",-1);
            // hasExtra tells a real offset of -1 apart from a missing one, while the position uses
            // -1 as its missing value.
            boolean hasTop= getIntent().hasExtra("tmp2");
            String intentExtra= getIntent().getStringExtra("intent_extra");

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");

            if(x!=-1 && hasTop){
                if(intentExtra.equalsIgnoreCase("multiselect_search_albums")){
                    // The album grid takes only a position here, so the offset is not applied.
                    albumsGrid.setSelection(x);
                }else if(intentExtra.equalsIgnoreCase("multiselect_search_artists")){
                    artistsList.setSelectionFromTop(x,y);
                }else{
                    // Any other intent_extra value scrolls the songs list.
                    songsList.setSelectionFromTop(x,y);
                }
            }
        }catch (Exception ex){}
    }

    /**
     * Builds the three result views, the pager and the search box and starts both timers; no
     * service call happens here, since binding is left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchView= (SearchView) findViewById(R.id.searchbox);

        LinearLayout root= (LinearLayout) findViewById(R.id.root);
        LinearLayout header= (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom= (LinearLayout) findViewById(R.id.bottom);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        
        try{
            // The my_settings preferences hold the theme index read here and in reloadTheme.
            prefs =  getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE);
            SharedPreferences.Editor editor=  prefs.edit();

            themeIndex=prefs. getInt("theme",0);
        }catch(Exception ex){}

        // The listener only records the text and sets queryChanged; the filter runs on the next
        // query timer tick, at most 300 ms later. Returning false keeps the search view's default
        // handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                query=newText;
                queryChanged=true;
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query1) {
                query=query1;
                queryChanged=true;
                return false;
            }
        });

        playPauseButton= (ImageView) findViewById(R.id.play_pause);
        albumArtView= (ImageView) findViewById(R.id.album_art);
        songNameView=  (TextView) findViewById(R.id.song_name);
        artistNameView=  (TextView) findViewById(R.id.artist_name);

        TextView headerTxt= (TextView) findViewById(R.id.header_txt);


        layoutInflater = LayoutInflater.from(this);

        // The three result views are inflated without a parent and handed to the pager in tab
        // order: songs, albums, artists.
        songsList= (ListView) layoutInflater.inflate(R.layout.listview,null);
        albumsGrid= (GridView) layoutInflater.inflate(R.layout.gridview,null);
        artistsList= (ListView) layoutInflater.inflate(R.layout.listview,null);


        String[] titles= new String[]{
                getString(R.string.songs),
                getString(R.string.albums),
                getString(R.string.artists)
        };

        View[] views= new View[]{
                songsList,
                albumsGrid,
                artistsList
        };

        // The page count, titles and views go to ViewPagerAdapter together, and the two arrays
        // must stay in the same order.
        pagerAdapter = new ViewPagerAdapter(3,titles,views);

        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float offset, int offsetPixels) {

            }

            @Override
            public void onPageSelected(int j) {

            }
        });

        // A limit of 3 keeps all three pages alive, so the lists keep their adapters and scroll
        // positions while switching tabs.
        try{ viewPager.setOffscreenPageLimit(3); }catch(Exception ex){}

        // Long-press opens multi-select only when the list has results, so the placeholder row
        // never reaches the tag cast; returning true consumes the long press.
        songsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if(filteredSongs.size()>0){
                    openMultiSelectSongs( ((SongViewHolder)view.getTag()).songPath);
                }
                return true;
            }
        });

        albumsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if(filteredAlbums.size()>0){
                    openAlbumMultiSelect(  ((SongViewHolder)view.getTag()).albumName ,((SongViewHolder)view.getTag()).artistName);
                }
                return true;
            }
        });


        artistsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if(filteredArtists.size()>0){
                    openMultiSelectArtists(  ((SongViewHolder)view.getTag()).artistName );
                }
                return true;
            }
        });

        // Query debounce: first run after 100 ms and then every 300 ms, each tick posting to the
        // main thread and filtering only if the text changed since the last tick.
        queryTimer = new Timer();
        queryHandler = new Handler();
        queryTask = new TimerTask() {
            @Override
            public void run() {
                queryHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{

                            // Runs on the main thread, like the text listener, so query and
                            // queryChanged are never touched from two threads at once.
                            if(queryChanged){
                                queryChanged=false;
                                filterResults(query);
                            }
                        }catch(Exception ex){}


                    }
                });
            }
        };

        queryTimer.schedule(queryTask, 100,300);


        // Bottom bar sync every 200 ms after a 100 ms delay; views are updated only when play
        // state or current path differ from the cached values.
        refreshTimer = new Timer();
        refreshHandler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                refreshHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // Until the service is bound, mainService is null; the exception is
                            // caught and the bar stays unchanged until binding.
                            if(isPlaying != mainService.isPlaying()){
                                isPlaying = mainService.isPlaying();

                                if(isPlaying)
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                else
                                    playPauseButton.setImageResource(R.drawable.play_1);
                            }

                        }catch(Exception ex){}

                        try{
                            if(!currentPath.equals(mainService.getCurrentUri())){
                                // currentPath starts empty, so the first tick with a track loaded
                                // fills in title, artist and art.
                                currentPath=mainService.getCurrentUri();

                                songNameView.setText(mainService.getCurrentTitle());
                                artistNameView.setText(mainService.getCurrentArtist());

                                // loadAlbumArt runs on the main thread here, once per track
                                // change.
                                albumArtView.setImageBitmap(mainService.loadAlbumArt());

                                // Redraws song rows after a track change; songsAdapter is replaced
                                // on each filter run, and this call reaches the latest one.
                                songsAdapter.notifyDataSetChanged();
                            }

                        }catch(Exception ex){}

                    }
                });
            }
        };

        refreshTimer.schedule(refreshTask, 100,200);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Starts and binds the service only while unbound; later resumes reuse the existing
     * connection.
     */
    @Override
    public void onResume() {
        try{
            if(!serviceBound){
                serviceIntent = new Intent(this, MainService.class);
                // Starting the service as well as binding it means the unbind in onDestroy does
                // not by itself stop the service.
                startForegroundService(serviceIntent);

                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception ex){}

        try{

            if(!firstResume){
                firstResume=true;

                searchView.postDelayed(new Runnable() {
                    @Override
                    public void run () {
                        searchView.onActionViewExpanded();
                    }
                } , 100);
            }
            else{
                searchView.postDelayed(new Runnable() {
                    @Override
                    public void run () {
                        searchView.clearFocus();
                    }
                } , 100);
            }
        }catch(Exception ex){}

        reloadTheme();

        // While binding is still pending, onServiceConnected restores the position after loading
        // instead.
        if(serviceBound){
            restoreScrollPosition();
        }

        super.onResume();
    }

    /**
     * Replaces getIntent(), so restoreScrollPosition in the following onResume reads the extras of
     * the Intent that brought this screen back.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try{
            setIntent(intent);
        }catch(Exception ex){}

        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }



    /**
     * Unregisters the listeners only when bound, then unbinds; unbinding a connection that was
     * never bound throws and is caught. The timers are cancelled so no more tasks post work for a
     * finished activity.
     */
    @Override
    public void onDestroy() {
        try{
            if(serviceBound){
                mainService.removeRefreshListener(this);
                mainService.removePlaybackListener(this);
            }
            unbindService(serviceConnection);
            serviceBound=false;
        }catch (Exception ex){}
        try{
            refreshTimer.cancel();
            queryTimer.cancel();
        }catch (Exception ex){}
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
