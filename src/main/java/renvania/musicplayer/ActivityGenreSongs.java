/*
 * Shows the songs of one genre in a two-tab ViewPager: a song list and an album grid built from
 * those same songs. The activity starts and binds MainService in onResume; once connected, it
 * reads the genre from the "genre_name" extra, fills both tabs through refreshLists, and restores
 * any scroll position passed back in the intent. A Timer ticks every 200 ms and posts to a
 * main-thread Handler, which keeps the play/pause icon and the now-playing bar in step with the
 * service. Taps and menu items either replace the service's queue with this genre's paths, call
 * other service actions, or open other activities. Deletes run in task threads under a
 * non-cancelable waiting dialog, and their callbacks close that dialog.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityGenreSongs extends renvania.musicplayer.BaseActivity implements PlaybackListener2,PlaybackListener{

    /**
     * Stays null until onServiceConnected. Nearly every method below dereferences it inside a
     * try/catch, so an action taken before binding finishes is dropped without any message.
     */
    MainService service;
    /**
     * Set true in onServiceConnected and false on disconnect or destroy. onResume reads it to
     * avoid binding twice and to decide whether it should restore the scroll position itself.
     */
    boolean serviceBound=false;
    Intent serviceIntent;

    /**
     * The last play state the poll saw. playPauseButtonClicked chooses pause or start from this
     * cached value, so it can trail the service by up to one 200 ms tick.
     */
    boolean playing=false;
    /**
     * The path the poll last showed in the bottom bar. Each tick compares it with
     * service.getCurrentUri(), and isCurrentSong compares list rows against it.
     */
    String currentSongPath="";

    TimerTask pollTask;
    Timer timer;
    /**
     * Created in onCreate on the main thread, so the Runnables PollTimerTask posts run there and
     * may touch views.
     */
    Handler handler;

    /**
     * Rebuilt from service.getSongsByGenre on every refreshLists call. Its order is the service's
     * order for the current sort setting.
     */
    ArrayList<Song> songs;
    /**
     * Holds one Album per distinct album name found in songs, sorted by name. Rebuilt together
     * with songs.
     */
    ArrayList<Album> albums;

    ListView songList;
    SongListAdapter3 songAdapter;
    GridView albumGridView;
    AlbumAdapter albumAdapter;
    /**
     * Shown in place of either adapter when that list is empty. It holds a single placeholder
     * entry.
     */
    EmptyListAdapter emptyAdapter;

    TextView headerText;

    SharedPreferences prefs;
    /**
     * A value from 0 up to wallpaperResIds.length-1 picks a bundled wallpaper, -1 picks the custom
     * image file, and any other value falls back to wallpaper 0 (see applyTheme).
     */
    int themeIndex=0;

    LayoutInflater inflater;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameText;
    TextView artistNameText;
    ImageView shuffleButton;
    TabLayout tabLayout;

    AlertDialog loadingDialog;

    /**
     * Scroll states that refreshLists saves before it replaces the adapters and reapplies
     * afterwards.
     */
    Parcelable listState=null;
    Parcelable gridState=null;

    /**
     * Runs parallel to songs: songPaths[i] is songs.get(i).getPath(). It becomes the service queue
     * whenever a song is played from this screen.
     */
    String[] songPaths;

    /**
     * Filled from the intent only when the service connects. Until then, queries by genre use this
     * initial value.
     */
    String genreName="";


    /**
     * Background drawables indexed by themeIndex. applyTheme checks the index against this length
     * before using it.
     */
    int[] wallpaperResIds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
    };


    /**
     * sleepMinutes holds the sleep dialog's working value in minutes. sleepChanged turns true only
     * when the seek bar reports a change after the dialog has set its starting value.
     */
    int sleepMinutes=0;
    boolean sleepChanged=false;


    /**
     * Builds the two pager pages and the long-press handlers, then starts the poll timer. No songs
     * load here, because the lists depend on the bound service. They are filled in
     * onServiceConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre_songs);

        LinearLayout rootLayout = findViewById(R.id.root);
        LinearLayout headerLayout = findViewById(R.id.header);
        LinearLayout bottomLayout = findViewById(R.id.bottom);

        headerText = findViewById(R.id.header_txt);
        shuffleButton = findViewById(R.id.shuffle_button);

        inflater = LayoutInflater.from(this);
        // Both views are inflated with no parent because ViewPagerAdapter hosts them as pages
        // instead of the activity layout.
        songList = (ListView) inflater.inflate(R.layout.listview, null);
        albumGridView = (GridView) inflater.inflate(R.layout.gridview, null);

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);

        // Page 0 is the song list and page 1 is the album grid. onPageSelected, refreshLists and
        // menuButtonClicked all rely on these indexes.
        pagerAdapter=new ViewPagerAdapter(2,new String[]{getString(R.string.songs),getString(R.string.albums)},new View[]{songList,albumGridView});

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                try
                {
                    // Shuffle only applies to the song list, so the button is hidden on the albums
                    // page.
                    if(i==0)
                        shuffleButton.setVisibility(View.VISIBLE);
                    else
                        shuffleButton.setVisibility(View.GONE);
                }
                catch (Exception e){}
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        try
        {
            // With a limit of 2, both pages stay attached, so switching tabs does not tear down
            // either view or lose its scroll position.
            viewPager.setOffscreenPageLimit(2);
        }
        catch (Exception e){}


        try
        {
            // The theme is stored under key "theme" in the private "my_settings" preferences,
            // defaulting to 0. restoreTheme reads the same key again on each resume.
            prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = prefs.getInt("theme", 0);
        }
        catch (Exception e){}


        playPauseButton=findViewById(R.id.play_pause);
        albumArtView=findViewById(R.id.album_art);
        songNameText=findViewById(R.id.song_name);
        artistNameText=findViewById(R.id.artist_name);

        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // When the list is empty, it shows the placeholder adapter, whose row tag is not
                // read. This guard keeps the cast to SongViewHolder to real song rows.
                if(songs.size()>0)
                    openMultiSelectSongs(((SongViewHolder)view.getTag()).songPath);
                return true;
            }
        });

        albumGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Passes both album and artist from the tapped cell's holder, so the multi-select
                // screen receives the same pair that openAlbumMenu uses.
                if(albums.size()>0)
                    openMultiSelectAlbums(((SongViewHolder)view.getTag()).albumName,((SongViewHolder)view.getTag()).artistName);
                return true;
            }
        });

        timer=new Timer();
        handler=new Handler();

        pollTask=new PollTimerTask();
        // The first tick comes after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(pollTask,100,200);
    }

    /**
     * Shows the scan progress dialog. It is not cancelable, so it stays until dismissLoading runs,
     * which onLibraryChanged calls once the rescan reports back.
     */
    public void showLoadingDialog()
    {
        try
        {
            View fileDialogView= LayoutInflater.from(this).inflate(R.layout.layout_loading_media_files, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(fileDialogView);
            alertDialogBuilder.setCancelable(false);

            loadingDialog = alertDialogBuilder.show();
        }catch (Exception e){}


    }

    /**
     * Runs on the Timer's own thread. All view work is handed to the main-thread handler, and each
     * step sits in its own try so that a failing step does not block the other.
     */
    class PollTimerTask extends TimerTask {

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        try
                        {
                            // The icon is swapped only when the state flips, not on every tick. A
                            // null service before binding lands in the catch.
                            if(playing!=service.isPlaying())
                            {
                                playing=service.isPlaying();
                                if(playing)
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                else
                                    playPauseButton.setImageResource(R.drawable.play_1);
                            }
                        }
                        catch (Exception e){}

                        try
                        {
                            // A change of track updates title, artist and art. It also notifies
                            // songAdapter so the rows are redrawn against the new currentSongPath
                            // that isCurrentSong compares with.
                            if(!currentSongPath.equals(service.getCurrentUri()))
                            {
                                currentSongPath=service.getCurrentUri();
                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.loadAlbumArt());
                                songAdapter.notifyDataSetChanged();
                            }
                        }
                        catch (Exception e){}
                    }
                    catch (Exception e){}
                }
            });
        }
    }


    /**
     * Connection callbacks for MainService. The activity registers itself for both playback and
     * library-refresh events, and onDestroy removes the same two registrations.
     */
    ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try
            {
                MainService.ServiceBinder serviceBinder = (MainService.ServiceBinder)iBinder;
                service=serviceBinder.getService();
                serviceBound=true;
                service.addPlaybackListener(ActivityGenreSongs.this);
                service.addRefreshListener(ActivityGenreSongs.this);
            }
            catch (Exception e){}

            try
            {
                // The genre is read here, not in onCreate, because refreshLists runs right after
                // and needs both the name and the service.
                genreName=getIntent().getStringExtra("genre_name");
            }
            catch (Exception e){}

            // Lists must be filled before restoreScrollPosition, since setting a selection on an
            // empty list has nothing to scroll to.
            refreshLists();

            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. The next onResume sees serviceBound false and binds again.
            serviceBound=false;
        }
    };


    /**
     * If the tapped song is already current, playback resumes only when paused, so a tap never
     * restarts the track. Otherwise the service plays the new path. The whole genre then becomes
     * the queue so next and previous walk this list.
     */
    public void songClicked(View view)
    {
        try
        {
            if(service.getCurrentUri().equals(((SongViewHolder)view.getTag()).songPath))
            {
                if(!service.isPlaying())
                    service.startPlayback();
            }
            else
                service.playSong(((SongViewHolder) view.getTag()).songPath);
            // The queue is replaced after playback is started. songPaths comes from the last
            // refreshLists, so it matches what the list is showing.
            service.replaceQueue(songPaths);
            service.setQueueTitle(genreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        }
        catch (Exception e)
        {
        }
    }



    /**
     * Opens the album's own song screen with the name pair read from the tapped cell.
     * REORDER_TO_FRONT reuses an existing instance instead of stacking another.
     */
    public void albumClicked(View view)
    {
        try
        {
            String foundAlbumName=((SongViewHolder)view.getTag()).albumName;
            String foundArtistName=((SongViewHolder)view.getTag()).artistName;


            Intent intent=new Intent(getApplicationContext(),ActivityAlbumSongs.class);
            intent.putExtra("album_name",foundAlbumName);
            intent.putExtra("artist_name",foundArtistName);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e){}
            startActivity(intent);
        }
        catch(Exception e)
        {
        }
    }

    public void backButtonClicked(View view)
    {
        finish();
    }

    /**
     * True when the row path equals the path the poll last displayed. A row can lag the service by
     * one tick.
     */
    public boolean isCurrentSong(String songPath)
    {
        return songPath.equals(currentSongPath);
    }



    /**
     * The empty check uses the displayed songs, but the song to play and the queue come from a
     * fresh service.getSongsByGenre call. Playback starts at the first song in the service's
     * order.
     */
    public void playAllSongs()
    {
        try
        {
            if(songs.size()==0)
            {
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }
            String tmpGenreName=genreName;
            service.playSong(service.getSongsByGenre(genreName).get(0).getPath());
            service.replaceQueue(service.songsToPathArray(service.getSongsByGenre(genreName)));
            service.setQueueTitle(tmpGenreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            Toast.makeText(getApplicationContext(),getString(R.string.playing_this_list),Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
        }
    }

    public void playAllButtonClicked(View view)
    {
        playAllSongs();
    }


    /**
     * Opens the sleep-timer dialog, starting from the time the service has left. OK applies the
     * chosen minutes; Cancel discards them.
     */
    public void sleepTimerButtonClicked(View view)
    {
        try
        {
            LayoutInflater inflater=LayoutInflater.from(this);
            LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.layout_sleep_timer_dialog,null);
            TextView sleepText=(TextView)dialogView.findViewById(R.id.sleep_timer_txt);
            SeekBar sleepBar=(SeekBar)dialogView.findViewById(R.id.sleep_timer_seekbar);

            sleepChanged=false;
            // Remaining milliseconds become seconds, capped at 10800 (3 hours). For example,
            // 7,200,000 ms gives 7200 s, which is below the cap and passes through unchanged.
            sleepMinutes=(int)(service.getSleepRemaining()/1000);
            if(sleepMinutes>10800)
                sleepMinutes=10800;
            // The seconds value is converted to minutes by SleepTimerUtils before it becomes the
            // seek bar's starting progress.
            sleepMinutes= SleepTimerUtils.secondsToMinutes(sleepMinutes);
            sleepBar.setProgress(sleepMinutes);
            if(sleepMinutes==0)
                sleepText.setText(getString(R.string.off));
            else
                sleepText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_minutes),sleepMinutes));

            // The listener is attached after setProgress above, so the starting value does not set
            // sleepChanged. Only a later move marks the dialog as changed.
            sleepBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                    sleepMinutes=seek.getProgress();
                    sleepChanged=true;
                    if(sleepMinutes==0)
                        sleepText.setText(getString(R.string.off));
                    else
                        sleepText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_minutes),sleepMinutes));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepMinutes=seekBar.getProgress();
                    if(sleepMinutes==0)
                        sleepText.setText(getString(R.string.off));
                    else
                        sleepText.setText(String.format(Locale.getDefault(),getString(R.string.this_many_minutes),sleepMinutes));
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The timer is restarted only when the bar moved. The minutes become
                    // milliseconds as a long, for example 45 minutes gives 2,700,000 ms. Moving
                    // the bar to 0 passes 0.
                    if(sleepChanged)
                        service.startSleepTimer(sleepMinutes*60000L);
                    // The confirmation toast shows for any nonzero value, even when the timer was
                    // left unchanged.
                    if(sleepMinutes!=0)
                        Toast.makeText(getApplicationContext(),String.format(Locale.getDefault(),getString(R.string.music_will_stop_after_this_many_minutes),sleepMinutes),Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alert11 = builder.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Picks a random song from the displayed list, with index 0 to size-1 from nextInt. It plays
     * or resumes that song, makes the genre the queue, and sets repeat mode 3 on the service.
     */
    public void shuffleButtonClicked(View view)
    {
        try
        {
            if(songs.size()==0)
            {
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }

            Random random=new Random();
            String foundPlayableSongPath=songs.get((random.nextInt(songs.size()))).getPath();

            if(service.getCurrentUri().equals(foundPlayableSongPath))
            {
                if(!service.isPlaying())
                    service.startPlayback();
            }
            else
                service.playSong(foundPlayableSongPath);
            service.replaceQueue(songPaths);
            service.setQueueTitle(genreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            service.setRepeatMode(3);
            Toast.makeText(getApplicationContext(),getString(R.string.shuffling_this_list),Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The rescan runs in the service. The loading dialog stays up until onLibraryChanged calls
     * dismissLoading.
     */
    public void refreshButtonClicked(View view)
    {
        try
        {
            service.reloadAndScan();
            showLoadingDialog();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The paths are collected from the service when the button is pressed. After confirmation,
     * deleteListAndClose removes those files and then finishes this screen.
     */
    public void deleteWholeList(View view)
    {
        try
        {
            ArrayList<String> deleteSongPaths=service.songsToPaths(service.getSongsByGenre(genreName));
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.delete));
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    // The confirmation dialog is closed first, so the waiting dialog that
                    // deleteListAndClose shows replaces it.
                    deleteListAndClose(deleteSongPaths);
                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.show();
        }
        catch (Exception e)
        {
        }
    }


    public void searchButtonClicked(View view)
    {
        try
        {
            Intent intent=new Intent(getApplicationContext(),ActivitySearch.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e){}
            startActivity(intent);
        }
        catch(Exception e)
        {
        }
    }


    public void settingsButtonClicked(View view)
    {
        try
        {
            Intent intent=new Intent(getApplicationContext(),ActivitySettings.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e){}
            startActivity(intent);
        }
        catch(Exception e)
        {
        }
    }

    public void themesButtonClicked(View view)
    {
        try
        {
            startActivity(new Intent(getApplicationContext(),ActivityThemes.class));
        }
        catch (Exception e)
        {
        }
    }

    public void playPauseButtonClicked(View view)
    {
        try
        {
            if(playing)
                service.pausePlayback();
            else
                service.startPlayback();
        }
        catch (Exception e)
        {
        }
    }

    public void prevButtonClicked(View view)
    {
        try
        {
            service.playPreviousSafely();
        }
        catch (Exception e)
        {
        }
    }

    public void nextButtonClicked(View view)
    {
        try
        {
            service.playNextTrack();
        }
        catch (Exception e)
        {
        }
    }

    public void bottomClicked(View view)
    {
        openPlayer();
    }

    public void openPlayer()
    {
        try
        {
            Intent intent=new Intent(getApplicationContext(),ActivityPlayer.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e){}
            startActivity(intent);
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Called by the service after a library change. It reloads both tabs and then closes any scan
     * dialog that refreshButtonClicked opened.
     */
    @Override
    public void onLibraryChanged(boolean songChanged)
    {
        refreshLists();
        dismissLoading();
    }

    /**
     * The service is shutting down, so this screen closes too instead of staying bound to it.
     */
    @Override
    public void onServiceClosing(boolean killService)
    {
        finish();
    }

    /**
     * loadingDialog is null until a refresh has been started, so a library change that arrives
     * without a prior refresh does nothing here.
     */
    public void dismissLoading()
    {
        try
        {
            if(loadingDialog!=null)
                loadingDialog.cancel();
        }
        catch (Exception e){}
    }


    /**
     * An album counts as listed when any entry already in albums has the same album name, compared
     * without regard to case. An exception while scanning returns false.
     */
    public boolean isAlbumListed(String albumName,String artistName)
    {
        try
        {
            for(int i=0;i<albums.size();i++)
            {
                if(albums.get(i).getAlbumName().equalsIgnoreCase(albumName))
                    return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }


    /**
     * Rebuilds songs, albums, songPaths and both adapters from the service, keeping each view's
     * scroll position. Every step has its own try, so a failure in one still lets the rest run.
     */
    public void refreshLists()
    {
        try
        {
            // The states are saved first because setAdapter below resets each view's scroll.
            listState=songList.onSaveInstanceState();
            gridState=albumGridView.onSaveInstanceState();
        }
        catch (Exception e){}

        try
        {
            // The new list is assigned before addAll. If the service is not bound, songs is left
            // empty rather than stale, and both tabs show the placeholder.
            songs =new ArrayList<>();
            songs.addAll(service.getSongsByGenre(genreName));
        }
        catch (Exception e){}

        try
        {
            albums =new ArrayList<>();
            // The first song of each album wins, and its path is stored in the Album. Songs in
            // order A/p1, B/p2, A/p3 give albums A(p1) and B(p2).
            for(int i = 0; i< songs.size(); i++)
            {
                if(!isAlbumListed(songs.get(i).getAlbum(), songs.get(i).getArtist()))
                {
                    Album album=new Album(songs.get(i).getAlbum(), songs.get(i).getArtist(), songs.get(i).getPath());
                    albums.add(album);
                }
            }
            // Names are compared in upper case, so "beta" and "Alpha" sort as Alpha, beta
            // regardless of letter case.
            albums.sort(new Comparator<Album>() {
                @Override
                public int compare(Album album1, Album album2) {
                    return album1.getAlbumName().toUpperCase().compareTo(album2.getAlbumName().toUpperCase());
                }
            });
        }
        catch (Exception e){}

        try
        {
            // Built in songs order, so index i in both lists refers to the same song.
            songPaths=new String[songs.size()];
            for(int i=0;i<songs.size();i++)
                songPaths[i]=songs.get(i).getPath();
        }
        catch (Exception e){}


        try
        {
            songAdapter=new SongListAdapter3(this,songs);
            albumAdapter=new AlbumAdapter(this,albums);
            emptyAdapter=new EmptyListAdapter(this,new ArrayList<String>(Collections.singleton("")));
            // Each view gets its real adapter only when it has data. Otherwise the single-row
            // placeholder is used.
            songList.setAdapter((songs.size()>0?songAdapter:emptyAdapter));
            albumGridView.setAdapter((albums.size()>0?albumAdapter:emptyAdapter));

            // The placeholder uses one column so its single row spans the grid. Real albums use
            // two.
            albumGridView.setNumColumns(albums.size()>0?2:1);
        }
        catch (Exception e){}

        try
        {
            headerText.setText(getString(R.string.genre)+"  \u2022  "+genreName);
        }
        catch (Exception e)
        {
        }

        try
        {
            if(viewPager.getCurrentItem()==0)
                shuffleButton.setVisibility(View.VISIBLE);
            else
                shuffleButton.setVisibility(View.GONE);
        }
        catch (Exception e){}

        try
        {
            // The saved states are reapplied after the new adapters are in place.
            songList.onRestoreInstanceState(listState);
            albumGridView.onRestoreInstanceState(gridState);
        }
        catch (Exception e){}
    }


    /**
     * Reads the theme preference again on each resume, so a theme picked elsewhere takes effect
     * when this screen returns.
     */
    public void restoreTheme()
    {
        try
        {
            themeIndex= prefs.getInt("theme", 0);
            applyTheme(ActivityGenreSongs.this);
        }
        catch (Exception e){}
    }

    /**
     * Sets status and navigation bar colours, then the window background chosen by themeIndex. For
     * example, themeIndex 5 with two wallpapers falls to the last branch and uses wallpaper 0.
     */
    public void applyTheme(Activity activity)
    {
        try
        {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if(themeIndex >= 0 && themeIndex < wallpaperResIds.length)
                window.setBackgroundDrawableResource(wallpaperResIds[themeIndex]);
            else if(themeIndex == -1)
            {
                // Index -1 loads a custom image stored under the app files directory at
                // /app/custom_wallpaper_org.png. If the file is missing, the current background is
                // left as is.
                File bgFile=new File( getFilesDir().getPath() + "/app/"+"custom_wallpaper_org.png" );
                if(bgFile.exists())
                {
                    Bitmap myBitmap = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(myBitmap));
                }
            }
            else
                window.setBackgroundDrawableResource(wallpaperResIds[0]);
        }
        catch (Exception e){}
    }


    /**
     * Appends the song to the end of the service queue.
     */
    public void addToQueue(String songPath)
    {
        try
        {
            service.addToQueueLast(songPath);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Inserts the song right after the current track in the service queue.
     */
    public void playSongNext(String songPath)
    {
        try
        {
            service.addToQueueNext(songPath);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Opens the multi-select screen for songs. The scroll position travels as tmp1 (first visible
     * position) and tmp2 (that row's top offset in pixels), and the long-pressed path travels as
     * tmp3. Its return is handled by restoreScrollPosition.
     */
    public void openMultiSelectSongs(String songPath)
    {
        try
        {
            int tmp1=songList.getFirstVisiblePosition();
            // getChildAt(0) is null when no rows are laid out. The exception is caught and the
            // screen is not opened.
            int tmp2=songList.getChildAt(0).getTop();

            Intent intent=new Intent(getApplicationContext(),ActivityMultiSelectGenreSongs.class);
            try
            {
                intent.putExtra("tmp1",tmp1);
                intent.putExtra("tmp2",tmp2);
                intent.putExtra("tmp3",songPath);
                intent.putExtra("intent_extra","genre_songs");
                intent.putExtra("genre_name",genreName);
            }
            catch (Exception e){}
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e){}
            startActivity(intent);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same as openMultiSelectSongs for the grid, adding the artist as tmp4. On return,
     * restoreScrollPosition uses only the position for the grid, not the top offset.
     */
    public void openMultiSelectAlbums(String albumName,String artistName)
    {
        try
        {
            int tmp1=albumGridView.getFirstVisiblePosition();
            int tmp2=albumGridView.getChildAt(0).getTop();

            Intent intent=new Intent(getApplicationContext(),ActivityMultiSelectGenreAlbums.class);
            try
            {
                intent.putExtra("tmp1",tmp1);
                intent.putExtra("tmp2",tmp2);
                intent.putExtra("tmp3",albumName);
                intent.putExtra("tmp4",artistName);
                intent.putExtra("intent_extra","genre_albums");
                intent.putExtra("genre_name",genreName);
            }
            catch (Exception e){}
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e){}
            startActivity(intent);
        }
        catch (Exception e)
        {
        }
    }


    public void eqButtonClicked(View view)
    {
        try
        {
            startActivity(new Intent(getApplicationContext(),ActivityEqualizer.class));

        }
        catch (Exception e)
        {
        }
    }

    public void lyricsButtonClicked(View view)
    {
        try
        {
            startActivity(new Intent(getApplicationContext(),ActivityLyrics.class));
        }
        catch (Exception e)
        {
        }
    }

    public void queueButtonClicked(View view)
    {
        try
        {
            startActivity(new Intent(getApplicationContext(),ActivityPlayingQueue.class));
        }
        catch (Exception e)
        {
        }
    }

    public void favoritesListButtonClicked(View view)
    {
        try
        {
            startActivity(new Intent(getApplicationContext(),ActivityFavoriteSongs.class));
        }
        catch (Exception e){}
    }

    public void createPlaylistButtonClicked(View view)
    {
        try
        {
            LayoutInflater inflater=LayoutInflater.from(this);
            LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist,null);
            EditText editText=(EditText)dialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name=editText.getText().toString().trim();
                    if(!name.isEmpty())
                        service.createPlaylist(name);
                    else
                        Toast.makeText(getApplicationContext(),getString(R.string.empty_name),Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert11 = builder.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Overflow menu for the toolbar. Sort applies only to songs, so it is removed while the albums
     * page (index 1) is showing. Each handler is called with a null view, so none of them may read
     * it.
     */
    public void menuButtonClicked(View view)
    {
        try
        {
            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_genre_songs, popup.getMenu());

            if(viewPager.getCurrentItem()==1)
                popup.getMenu().removeItem(R.id.sort);

            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try
                    {
                        if(item.getItemId()==R.id.sort)
                            sortButtonClicked(null);
                        else if(item.getItemId()==R.id.refresh)
                            refreshButtonClicked(null);
                        else if(item.getItemId()==R.id.search)
                            searchButtonClicked(null);
                        else if(item.getItemId()==R.id.sleep_timer)
                            sleepTimerButtonClicked(null);
                        else if(item.getItemId()==R.id.equalizer)
                            eqButtonClicked(null);
                        else if(item.getItemId()==R.id.settings)
                            settingsButtonClicked(null);
                    }
                    catch (Exception e){}
                    return false;
                }
            });
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Assumes the menu button sits exactly two levels below the row view whose tag is the
     * SongViewHolder. The path is read once, before any item is chosen.
     */
    public void openSongMenu(final View button)
    {
        try
        {
            PopupMenu popup = new PopupMenu(this, button);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_song, popup.getMenu());

            popup.show();

            View tmpView=(View)button.getParent().getParent();
            final String songPath=((SongViewHolder)tmpView.getTag()).songPath;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try
                    {
                        if(item.getItemId()==R.id.play)
                            playSong(songPath);
                        else if(item.getItemId()==R.id.play_next)
                            playSongNext(songPath);
                        else if(item.getItemId()==R.id.add_to_queue)
                            addToQueue(songPath);
                        else if(item.getItemId()==R.id.add_to_playlist)
                            showAddToPlaylistMenu(songPath,button);
                        else if(item.getItemId()==R.id.set_ringtone)
                            setRingtone(songPath);
                        else if(item.getItemId()==R.id.share)
                            shareSong(songPath);
                        else if(item.getItemId()==R.id.details)
                            showSongDetails(songPath);
                        else if(item.getItemId()==R.id.delete)
                            confirmDeleteSong(songPath);
                        else if(item.getItemId()==R.id.edit_tags)
                            editSongTags(songPath);
                    }
                    catch (Exception e){}
                    return false;
                }
            });
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Asks for a name and creates a playlist holding the given paths. A name that is blank after
     * trimming shows a toast instead.
     */
    public void showCreatePlaylistDialog(final ArrayList<String> songPaths)
    {
        try
        {
            LayoutInflater inflater=LayoutInflater.from(this);
            LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist,null);
            final EditText editText=(EditText)dialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name=editText.getText().toString().trim();
                    if(!name.isEmpty())
                        service.createPlaylistWithSongs(songPaths,name);
                    else
                        Toast.makeText(getApplicationContext(),getString(R.string.empty_name),Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert11 = builder.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Takes a snapshot of the displayed songs' paths when the dialog opens, so a refresh while it
     * is open does not change what gets added.
     */
    public void createPlaylistFromAll()
    {
        try
        {
            final ArrayList<String> paths=new ArrayList<>();
            for(int i=0;i<songs.size();i++)
                paths.add(songs.get(i).getPath());

            LayoutInflater inflater=LayoutInflater.from(this);
            LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist,null);
            final EditText editText=(EditText)dialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name=editText.getText().toString().trim();
                    if(!name.isEmpty())
                        service.createPlaylistWithSongs(paths,name);
                    else
                        Toast.makeText(getApplicationContext(),getString(R.string.empty_name),Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert11 = builder.show();
        }
        catch (Exception e){}
    }


    /**
     * Same dialog as showCreatePlaylistDialog, with a one-song list.
     */
    public void addToNewPlaylist(final String songPath)
    {
        try
        {
            final ArrayList<String> paths=new ArrayList<>();
            paths.add(songPath);

            LayoutInflater inflater=LayoutInflater.from(this);
            LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist,null);
            final EditText editText=(EditText)dialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name=editText.getText().toString().trim();
                    if(!name.isEmpty())
                        service.createPlaylistWithSongs(paths,name);
                    else
                        Toast.makeText(getApplicationContext(),getString(R.string.empty_name),Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert11 = builder.show();
        }
        catch (Exception e)
        {
        }
    }



    /**
     * Popup for adding the whole genre to a playlist. Existing playlists are appended after the
     * static items.
     */
    public void openPlaylistChooserWholeList(View view)
    {
        try
        {
            if(songs.size()==0)
            {
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }

            final PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            try
            {
                // Each playlist item's id equals its index in service.getPlaylists(), and group 1
                // and order i+1 list them in that order. The click handler passes any id other
                // than make_playlist back as that index.
                for(int i=0;i<service.getPlaylists().size();i++)
                    popup.getMenu().add(1,i,i+1, service.getPlaylists().get(i).getName());
            }
            catch (Exception e){}

            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try
                    {
                        if(item.getItemId()==R.id.make_playlist)
                            createPlaylistFromAll();
                        else
                            addAllToPlaylistAt(item.getItemId());
                    }
                    catch (Exception e){}
                    return false;
                }
            });
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Per-song version of the playlist popup, using the same id-as-index scheme.
     */
    public void showAddToPlaylistMenu(final String songPath,final View view)
    {
        try
        {
            final PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            try
            {
                for(int i=0;i<service.getPlaylists().size();i++)
                    popup.getMenu().add(1,i,i+1, service.getPlaylists().get(i).getName());
            }
            catch (Exception e){}


            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try
                    {
                        if(item.getItemId()==R.id.make_playlist)
                            addToNewPlaylist(songPath);
                        else
                            addSongToPlaylistAt(songPath,item.getItemId());
                    }
                    catch (Exception e){}
                    return false;
                }
            });
        }
        catch (Exception e){}
    }


    /**
     * Only the song tab is sorted, so an empty list shows a toast instead of the chooser.
     */
    public void sortButtonClicked(View view)
    {
        if(songs.size()==0)
        {
            Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
            return;
        }

        showSortDialog();
    }


    /**
     * The sort key is stored in the service at once. The list is reloaded only when the sort
     * dialog's OK is pressed.
     */
    public void setSortOrder(String order)
    {
        try
        {
            service.setSortGenreSongs(order);
        }
        catch (Exception e)
        {
        }
    }


    /**
     * The radio buttons are the chooser's children at indexes 0, 2, 4 and 6, matched to "name",
     * "date", "album" and "artist". An unknown stored value leaves none checked.
     */
    public void showSortDialog()
    {
        try
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout rb = (LinearLayout) inflater.inflate(R.layout.chooser_sort_genre_songs, null);
            RadioGroup rg = (RadioGroup)rb.findViewById(R.id.sort_genre_songs_chooser);
            View curr;

            String sortType=service.getSortGenreSongs();
            if(sortType.equalsIgnoreCase("name"))
            {
                curr=rg.getChildAt(0);
                ((RadioButton) curr).setChecked(true);
            }
            else if(sortType.equalsIgnoreCase("date"))
            {
                curr=rg.getChildAt(2);
                ((RadioButton) curr).setChecked(true);
            }
            else if(sortType.equalsIgnoreCase("album"))
            {
                curr=rg.getChildAt(4);
                ((RadioButton) curr).setChecked(true);
            }
            else if(sortType.equalsIgnoreCase("artist"))
            {
                curr=rg.getChildAt(6);
                ((RadioButton) curr).setChecked(true);
            }

            // The listener is attached after the current choice is checked, so the preselection
            // does not write the sort setting back.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setSortOrder("name");
                    }
                    else if(checkedId==R.id.date)
                    {
                        setSortOrder("date");
                    }
                    else if(checkedId==R.id.album)
                    {
                        setSortOrder("album");
                    }
                    else if(checkedId==R.id.artist)
                    {
                        setSortOrder("artist");
                    }
                }
            });

            AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this);
            alertDialogBuilder.setView(rb);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    // The dialog cannot be cancelled, so OK is its only exit and the list is
                    // always reloaded with the new order.
                    refreshLists();
                }
            });

            final AlertDialog alertDialog=alertDialogBuilder.show();
        }
        catch (Exception e)
        {
        }
    }


    /**
     * index comes from a playlist menu item id, which equals that playlist's position in
     * service.getPlaylists().
     */
    public void addAllToPlaylistAt(int index)
    {
        try
        {
            final ArrayList<String> paths=new ArrayList<>();
            for(int i=0;i<songs.size();i++)
                paths.add(songs.get(i).getPath());
            service.addSongsToPlaylist(service.getPlaylists().get(index).getName(),paths);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same index scheme as addAllToPlaylistAt, for a single path.
     */
    public void addSongToPlaylistAt(String songPath,int index)
    {
        try
        {
            service.addSongToPlaylist((service.getPlaylists()).get(index).getName(),songPath);
        }
        catch (Exception e)
        {
        }
    }




    /**
     * Assumes the menu button sits three levels below the grid cell that carries the
     * SongViewHolder. Every item queries the service again by album and artist when chosen, so it
     * acts on the current library, not on albums.
     */
    public void openAlbumMenu(View button)
    {
        try
        {
            PopupMenu popup = new PopupMenu(this, button);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_album, popup.getMenu());

            popup.show();

            View tmpView=(View)button.getParent().getParent().getParent();
            final String albumName=((SongViewHolder)tmpView.getTag()).albumName;
            final String artistName=((SongViewHolder)tmpView.getTag()).artistName;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try
                    {
                        if(item.getItemId()==R.id.play)
                        {
                            // Plays the album's first song in the service's order and makes the
                            // whole album the queue, typed as an album.
                            service.playSong(service.getSongsByAlbum(albumName,artistName).get(0).getPath());
                            service.replaceQueue(service.songsToPathArray(service.getSongsByAlbum(albumName,artistName)));
                            service.setQueueTitle(albumName);
                            service.setQueueType(getString(R.string.album));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(),getString(R.string.playing_this_album),Toast.LENGTH_SHORT).show();
                        }
                        else if(item.getItemId()==R.id.play_next)
                            service.addToQueueNext(service.songsToPathArray(service.getSongsByAlbum(albumName,artistName)));
                        else if(item.getItemId()==R.id.add_to_queue)
                            service.addToQueueLast(service.songsToPathArray(service.getSongsByAlbum(albumName,artistName)));
                        else if(item.getItemId()==R.id.add_to_playlist)
                            showAddListToPlaylistMenu(service.songsToPaths(service.getSongsByAlbum(albumName,artistName)),button);
                        else if(item.getItemId()==R.id.rename)
                            renameAlbum(albumName,artistName);
                        else if(item.getItemId()==R.id.change_cover)
                            changeCover(albumName,artistName);
                        else if(item.getItemId()==R.id.share)
                            shareSongs(service.songsToPaths(service.getSongsByAlbum(albumName,artistName)));
                        else if(item.getItemId()==R.id.delete)
                            confirmDeleteList(service.songsToPaths(service.getSongsByAlbum(albumName,artistName)));
                    }
                    catch (Exception e){}
                    return false;
                }
            });
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Hands the album's paths to the service as the selection before opening the editor, which
     * gets only edit_type. An album with no songs shows a toast instead.
     */
    public void renameAlbum(String albumName,String artistName)
    {
        try
        {
            ArrayList<String> selectedSongPaths=new ArrayList<>();
            selectedSongPaths.addAll(service.songsToPaths(service.getSongsByAlbum(albumName,artistName)));
            if(selectedSongPaths.size()>0)
            {
                service.setSelectedSongs(selectedSongPaths);
                Intent intent=new Intent(this,ActivityEditTags2.class);
                intent.putExtra("edit_type","rename_album");
                try
                {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                catch (Exception e){}
                startActivity(intent);
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same handoff as renameAlbum, but opens the cover editor with edit_type "change_cover".
     */
    public void changeCover(String albumName,String artistName)
    {
        try
        {
            ArrayList<String> selectedSongPaths=new ArrayList<>();
            selectedSongPaths.addAll(service.songsToPaths(service.getSongsByAlbum(albumName,artistName)));
            if(selectedSongPaths.size()>0)
            {
                service.setSelectedSongs(selectedSongPaths);
                Intent intent=new Intent(this,ActivityEditTags3.class);
                intent.putExtra("edit_type","change_cover");
                try
                {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                catch (Exception e){}
                startActivity(intent);
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
        }
    }

    public void confirmDeleteList(ArrayList<String> deleteSongPaths)
    {
        try
        {
            showDeleteListDialog(deleteSongPaths);
        }
        catch (Exception e)
        {
        }
    }



    /**
     * Adds an arbitrary path list to the playlist at index, which comes from a menu item id.
     */
    public void addSongsToPlaylistAt(ArrayList<String> songPaths,int index)
    {
        try
        {
            service.addSongsToPlaylist(service.getPlaylists().get(index).getName(),songPaths);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Used by the album menu. make_playlist names a new playlist for these paths, and any other
     * item id is a playlist index.
     */
    public void showAddListToPlaylistMenu(final ArrayList<String> songPaths,final View view)
    {
        try
        {
            final PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            try
            {
                for(int i=0;i<service.getPlaylists().size();i++)
                    popup.getMenu().add(1,i,i+1,service.getPlaylists().get(i).getName());
            }
            catch (Exception e){}


            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try
                    {
                        if(item.getItemId()==R.id.make_playlist)
                            showCreatePlaylistDialog(songPaths);
                        else
                            addSongsToPlaylistAt(songPaths,item.getItemId());
                    }
                    catch (Exception e){}
                    return false;
                }
            });
        }
        catch (Exception e){}
    }

    /**
     * Confirms the deletion, then passes the same list to deleteSongList. Closing the confirm
     * dialog first lets the waiting dialog replace it.
     */
    public void showDeleteListDialog(final ArrayList<String> deleteSongPaths)
    {
        try
        {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.delete));
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    deleteSongList(deleteSongPaths);
                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.show();
        }
        catch (Exception e)
        {

        }
    }


    /**
     * Not wrapped in a try. The non-cancelable waiting dialog is shown before the task starts, and
     * each path is parsed as a URI string.
     */
    public void deleteSongList(final ArrayList<String> deleteSongPaths)
    {
        final LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog=builder.show();

        ArrayList<Uri> uris=new ArrayList<Uri>();
        for(int i=0;i<deleteSongPaths.size();i++)
            uris.add(Uri.parse(deleteSongPaths.get(i)));

        Handler handler = new Handler();
        // The task owns the dialog. DeleteListCountCallback, which holds a DeleteListTask, cancels
        // task.dialog and reports the failure count.
        DeleteListTask deleteListTask=new DeleteListTask(this,this,uris,null,"",handler,dialog,deleteSongPaths);
        deleteListTask.start();
    }


    /**
     * Same as deleteSongList, but uses DeleteListCloseTask, whose callback also finishes the
     * activity once the files are gone.
     */
    public void deleteListAndClose(final ArrayList<String> deleteSongPaths)
    {
        final LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog=builder.show();


        ArrayList<Uri> uris=new ArrayList<Uri>();
        for(int i=0;i<deleteSongPaths.size();i++)
            uris.add(Uri.parse(deleteSongPaths.get(i)));

        Handler handler = new Handler();
        DeleteListCloseTask deleteListCloseTask=new DeleteListCloseTask(this,this,uris,null,"",handler,dialog,deleteSongPaths);
        deleteListCloseTask.start();
    }


    public void confirmDeleteSong(String deleteSongPath)
    {
        try
        {
            showDeleteSongDialog(deleteSongPath);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Confirms and then deletes a single file, using the song title string in the dialog.
     */
    public void showDeleteSongDialog(final String deleteSongPath)
    {
        try
        {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.delete_song));
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    deleteSongFile(deleteSongPath);
                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * A single-file delete. DeleteSongCallback closes the dialog and removes the song from the
     * library only on success.
     */
    public void deleteSongFile(final String deleteSongPath)
    {
        final LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog=builder.show();

        Handler handler = new Handler();
        DeleteSongTask deleteSong=new DeleteSongTask(this,this, Uri.parse(deleteSongPath),null,"",handler,dialog,deleteSongPath);
        deleteSong.start();
    }

    public void shareSongs(ArrayList<String> pathsToShare)
    {
        try
        {
            ArrayList<Uri> uris=new ArrayList<>();
            for(int i=0;i<pathsToShare.size();i++)
                uris.add(Uri.parse(pathsToShare.get(i)));

            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("audio/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.share)));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same play-or-resume logic and queue replacement as songClicked, driven by a path from the
     * song menu.
     */
    public void playSong(String songPath)
    {
        try
        {
            if(service.getCurrentUri().equals(songPath))
            {
                if(!service.isPlaying())
                    service.startPlayback();
            }
            else
                service.playSong(songPath);

            service.replaceQueue(songPaths);
            service.setQueueTitle(genreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        }
        catch (Exception e)
        {
        }
    }


    public void shareSong(String songPath)
    {
        try
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(songPath));
            startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.share_song)));
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Without write-settings permission, the song is not set as the ringtone. The user is sent to
     * this app's permission screen and must choose the item again.
     */
    public void setRingtone(String songPath)
    {
        try{
            if (Settings.System.canWrite(this)) {

                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, Uri.parse(songPath));
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.ringtone_set),Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.write_settings_permission_required),Toast.LENGTH_LONG).show();
                Intent setPermission=new Intent();
                setPermission.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                setPermission.setData(Uri.parse("package:"+getPackageName()));
                startActivity(setPermission);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Shows title, album, artist, duration, path and size for a song the service knows. An unknown
     * path opens nothing.
     */
    public void showSongDetails(String songPath)
    {
        try
        {
            Song foundSong=service.findSongByPath(songPath);
            if(foundSong!=null)
            {
                View fileDialogView= LayoutInflater.from(this).inflate(R.layout.layout_dialog_details, null);
                TextView nameText=(TextView)fileDialogView.findViewById(R.id.name);
                TextView albumText=(TextView)fileDialogView.findViewById(R.id.album);
                TextView artistText=(TextView)fileDialogView.findViewById(R.id.artist);
                TextView durText=(TextView)fileDialogView.findViewById(R.id.dur);
                TextView fileText=(TextView)fileDialogView.findViewById(R.id.file_path);
                TextView sizeText=(TextView)fileDialogView.findViewById(R.id.size);

                long millis=foundSong.getDuration();
                // Hours, then the minutes and seconds left over. For example, 3,725,000 ms gives
                // 01:02:05.
                String durationInHumanFormat=String.format(Locale.getDefault(),"%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));

                nameText.setText(foundSong.getTitle());
                albumText.setText(foundSong.getAlbum());
                artistText.setText(foundSong.getArtist());
                durText.setText(durationInHumanFormat);
                fileText.setText(foundSong.getPath());


                // Bytes are divided by 1024*1024, so 5,242,880 bytes shows as 5 MB in the format
                // that this_many_megabytes gives.
                float fileSizeInMB=androidx.documentfile.provider.DocumentFile.fromSingleUri(this,Uri.parse(foundSong.getPath())).length()/(float)(1024*1024);
                String fileSizeInHumanFormat=String.format(Locale.getDefault(),getString(R.string.this_many_megabytes),fileSizeInMB);

                sizeText.setText(fileSizeInHumanFormat);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setView(fileDialogView);
                AlertDialog alert11 = alertDialogBuilder.show();
            }
        }
        catch (Exception e){}
    }

    public void editSongTags(String songPath)
    {
        try
        {
            openTagEditor(songPath);
        }
        catch (Exception e){}
    }

    /**
     * Opens the single-song tag editor with the path in "sent_song_uri".
     */
    public void openTagEditor(String songPath)
    {
        try
        {
            Intent intent=new Intent(this,ActivityEditTags.class);
            intent.putExtra("sent_song_uri",songPath);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception e){}
            startActivity(intent);
        }
        catch (Exception e){}
    }


    /**
     * Applies a scroll position passed back as tmp1 and tmp2, then removes those extras and
     * intent_extra so a later resume does not apply it again. The grid is chosen only when
     * intent_extra is "multiselect_genre_albums".
     */
    public void restoreScrollPosition()
    {
        try
        {
            int tmp1=getIntent().getIntExtra("tmp1",-1);
            int tmp2=getIntent().getIntExtra("tmp2",-1);
            // The top offset can be negative, including -1, for a partly scrolled row. So the
            // presence of tmp2 is tested rather than its value.
            boolean hasTop=getIntent().hasExtra("tmp2");
            String message=getIntent().getStringExtra("intent_extra");

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");
            if(tmp1!=-1&&hasTop)
            {
                // A missing intent_extra with a position present makes message null. The exception
                // is caught and nothing is restored.
                if(message.equalsIgnoreCase("multiselect_genre_albums"))
                    albumGridView.setSelection(tmp1);
                else
                    songList.setSelectionFromTop(tmp1,tmp2);
            }
        }
        catch (Exception e){}
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);


    }

    /**
     * The new intent replaces the old one, so restoreScrollPosition in onResume reads the extras
     * of this launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        try
        {
            setIntent(intent);
        }
        catch (Exception e)
        {
        }

        super.onNewIntent(intent);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Binds once, then reapplies the theme. The scroll position is restored here only when already
     * bound. Otherwise onServiceConnected does it after loading the lists.
     */
    @Override
    public void onResume()
    {

        try
        {
            if(!serviceBound)
            {
                serviceIntent=new Intent(this,MainService.class);
                // The service is started as well as bound, so it keeps running after this activity
                // unbinds.
                startForegroundService(serviceIntent);
                bindService(serviceIntent,serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e){}




        restoreTheme();

        if(serviceBound)
            restoreScrollPosition();
        super.onResume();


    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);


    }

    /**
     * Removes both listeners while the service is still reachable, then unbinds. Unbinding when
     * never bound throws, and that exception is caught here.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            if(serviceBound)
            {
                service.removeRefreshListener(this);
                service.removePlaybackListener(this);
            }
            unbindService(serviceConnection);
            serviceBound=false;
        }
        catch (Exception e){}

        try
        {
            // Stops the poll so no more Runnables are posted to this activity's views.
            timer.cancel();
        }
        catch (Exception e){}

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
