/*
 * Shows a grid of albums for one artist or one genre, with a mini player bar and a menu, all
 * backed by the bound MainService. onStart starts and binds the service. When the connection
 * arrives, the intent extras choose artist or genre mode, and loadAlbums copies the service's
 * visible songs, groups them into albums by album name plus artist, sorts them, filters them for
 * the chosen mode and hands the result to an AlbumAdapter. A java.util.Timer posts a tick to the
 * main thread every 100 ms that mirrors the service's play state, title, artist and album art into
 * the bar, and it does nothing while serviceBound is false. The activity registers with
 * addRefreshListener so that onLibraryChanged reloads the grid; the theme is reread on each
 * resume, and onStop unregisters and unbinds.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import android.text.InputType;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.Genre;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;

/**
 * The service reaches this activity through PlaybackListener2 only after onServiceConnected has
 * registered it, and onStop removes it again, so library callbacks arrive only while the activity
 * is bound.
 */
public class ActivityAlbums extends AppCompatActivity implements PlaybackListener2
{
    /**
     * Guards every service call from the buttons and the refresh tick. It becomes true only after
     * the first loadAlbums on connect, and false in onStop or when the connection is lost.
     */
    boolean serviceBound=false;
    /**
     * Local mirror of the service's play state. The play/pause button flips it at once, and the
     * refresh tick overwrites it whenever it differs from service.isPlaying().
     */
    boolean isPlaying=false;
    boolean isRepeatOn=false;

    MainService service;
    Intent serviceIntent;
    Intent intent;

    Uri currentArtUri;
    /**
     * Paths of the selected genre's songs. isInSelectedGenre searches this list linearly for each
     * song of each album.
     */
    ArrayList<String> genreSongPaths;
    ArrayList<Album> genreAlbums;
    Genre selectedGenre;

    /**
     * Starts empty, so the first tick that sees any current URI redraws the bar. After that, the
     * bar is redrawn only when the URI changes.
     */
    String lastSongId="";
    String artist="";
    int themeIndex =0;
    /**
     * Theme index the current views were built with. applyTheme recreates the activity when the
     * stored index differs from it.
     */
    int appliedTheme =0;
    /**
     * Stays null in artist mode. Every mode branch in loadAlbums tests this field, not extraType.
     */
    String genreId=null;
    /**
     * Grid scroll state, saved before setAdapter replaces the contents and restored after it, so a
     * reload keeps the user's position.
     */
    Parcelable gridState=null;
    boolean albumArtLoaded=false;
    int counter=0;
    boolean keepScreenOn=false;

    Timer timer;
    Handler handler;
    TimerTask refreshTask;

    ArrayList<Song> songs;
    ArrayList<Album> albums;
    ArrayList<Album> artistAlbums;

    GridView albumGrid;
    AlbumAdapter adapter;

    TextView headerText;
    TextView songName;
    TextView artistName;
    TextView allSongsLabel;

    Bitmap albumBitmap;

    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView dotsButton;
    ImageView backImage;
    ImageView albumArt;

    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;

    String extraType="";

    LinearLayout rootLayout;
    LinearLayout headerLayout;
    LinearLayout bottomLayout;

    /**
     * Bound in onStart and unbound in onStop. onStart starts the service as well as binding it, so
     * the service outlives this binding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder Ibinder)
        {
            // Registering the listener makes onLibraryChanged reload the grid later. If the cast
            // fails, the exception is swallowed and service keeps its previous value.
            try {
                MainService.ServiceBinder binder = (MainService.ServiceBinder) Ibinder;
                service = binder.getService();
                service.addRefreshListener(ActivityAlbums.this);
            }
            catch (Exception e){}
            try {
                extraType = getIntent().getStringExtra("intentextra");
                if (extraType.equals("artist")) {
                    artist = getIntent().getStringExtra("artist");
                    allSongsLabel.setVisibility(View.VISIBLE);
                }
                else
                {
                    genreId = getIntent().getStringExtra("genreid");
                    allSongsLabel.setVisibility(View.GONE);
                }
            }
            catch (Exception e){}

            // Extras are read here and not in onCreate because loadAlbums needs the bound service.
            // If "intentextra" is missing, equals throws on null and is caught. artist then stays
            // "" and genreId stays null, so the artist branch runs with an empty name.
            loadAlbums();
            // Set only after the first load, so the tick and the buttons do not touch the service
            // before the grid has been built.
            serviceBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Android calls this only when the connection is lost unexpectedly, not on
            // unbindService. The service field is not cleared; the flag alone stops further use.
            serviceBound = false;
        }
    };

    /**
     * Rebuilds the whole grid from the service on each call, from connect, from onLibraryChanged
     * and from refreshClicked. Each step sits in its own try, so a failure in one step leaves the
     * fields of the later steps as they were. For example, if getVisibleSongs throws, songs keeps
     * its previous list.
     */
    public void loadAlbums()
    {
        try
        {
            // setAdapter resets the grid to the top, so the scroll state must be captured first.
            gridState= albumGrid.onSaveInstanceState();
        }
        catch (Exception ex){}

        try
        {
            // The copy lets the sort reorder songs without touching the service's own list.
            songs = new ArrayList<Song>(service.getVisibleSongs());
            // Uppercasing both titles makes the order ignore case: "apple" and "Banana" compare as
            // "APPLE" < "BANANA". Because songs are added to albums in this order, each album's
            // songs end up sorted by title.
            Collections.sort(songs,
                    new Comparator()
                    {
                        @Override
                        public int compare(Object o1, Object o2)
                        {
                            Song s1 = (Song) o1;
                            Song s2 = (Song) o2;
                            return s1.getTitle().toUpperCase().compareTo(s2.getTitle().toUpperCase());
                        }
                    });
        }
        catch (Exception e){}
        try
        {
            // Each song is matched against every album built so far, which costs songs × albums
            // comparisons. Example: songs A (album X, artist P), B (album X, artist Q) and C
            // (album X, artist P) give two albums, X/P holding A and C and X/Q holding B.
            albums = new ArrayList<Album>();
            for (int i = 0; i < songs.size(); i++)
            {
                boolean added = false;
                for (int j = 0; j < albums.size(); j++)
                {
                    // The key is album name plus artist, so albums with the same name by different
                    // artists stay apart. Both comparisons are exact and case-sensitive.
                    if (songs.get(i).getAlbum().equals(albums.get(j).getName()) &&
                            songs.get(i).getArtist().equals(albums.get(j).getArtist()))
                    {
                        albums.get(j).addSong(songs.get(i));
                        added = true;
                        break;
                    }
                }
                if (added == false)
                {
                    // The first song met for a new album, which is the earliest by title, supplies
                    // the path given to the Album constructor.
                    Album album = new Album(songs.get(i).getAlbum(), songs.get(i).getArtist(), songs.get(i).getPath());
                    albums.add(album);
                    albums.get(albums.size()-1).addSong(songs.get(i));
                }
            }

            // Albums are ordered by their uppercased name. Collections.sort is stable, so two
            // albums named X keep the order in which they were first met.
            Collections.sort(albums,
                    new Comparator()
                    {
                        @Override
                        public int compare(Object o1, Object o2) {
                            Album a1 = (Album) o1;
                            Album a2 = (Album) o2;
                            return a1.getName().toUpperCase().compareTo(a2.getName().toUpperCase());
                        }
                    });
        }
        catch (Exception ex){}

        // genreId null means artist mode. Any other value filters by genre.
        if(genreId != null)
        {
            // The Genre built here supplies the header name later, and its song paths become the
            // lookup list for isInSelectedGenre.
            ArrayList<Song> genreSongs = service.getSongsByGenre(genreId);
            selectedGenre = new Genre(genreId, genreSongs);
            genreSongPaths = service.songsToPaths(genreSongs);
            genreAlbums = new ArrayList<Album>();
            // An album joins genreAlbums when any one of its songs is in the genre, and it keeps
            // the sorted album order.
            for(int j=0;j<albums.size();j++) {

                for (int i = 0; i < albums.get(j).getSongCount(); i++) {
                    // containsAlbum compares names only. This stops an album from being added once
                    // per matching song, and it also means a second album with an already listed
                    // name is not added, even by another artist.
                    if (isInSelectedGenre(albums.get(j).getSong(i).getPath()) && containsAlbum(albums.get(j).getName()) == false) {
                        genreAlbums.add(albums.get(j));
                    }
                }
            }
        }
        else
        {
            try
            {
                // Artist match is exact and case-sensitive. With artist "" only albums whose
                // artist is "" are kept.
                artistAlbums = new ArrayList<Album>();
                for (int i = 0; i < albums.size(); i++)
                {
                    if (albums.get(i).getArtist().equals(artist))
                    {
                        artistAlbums.add(albums.get(i));
                    }
                }
            }
            catch (Exception e){}
        }
        try
        {
            // genreId chooses the list, the same test used for filtering, so the adapter always
            // shows the list built above.
            if(genreId == null) {
                adapter = new AlbumAdapter(this, artistAlbums);
            }
            else
            {
                adapter = new AlbumAdapter(this, genreAlbums);
            }
            albumGrid.setAdapter(adapter);
        }
        catch (Exception e){}
        try
        {
            String HeaderTxt;
            // The header shows the artist name in artist mode and the genre's name in genre mode.
            if(genreId == null) {
                String albumNoTxt = Integer.toString(artistAlbums.size());
                if (artistAlbums.size() == 1)
                    albumNoTxt+=" " + getResources().getString(R.string.album);
                else
                    albumNoTxt+=" " + getResources().getString(R.string.albums);
                HeaderTxt = artist;
                headerText.setText(HeaderTxt);
            }
            else
            {
                String albumNoTxt = Integer.toString(genreAlbums.size());
                if (genreAlbums.size() == 1)
                    albumNoTxt+=" " + getResources().getString(R.string.album);
                else
                    albumNoTxt+=" " + getResources().getString(R.string.albums);
                HeaderTxt = selectedGenre.getName();
                headerText.setText(HeaderTxt);
            }
        }
        catch (Exception ex){}
        try
        {
            // Restores the position captured before setAdapter. If the first try failed, gridState
            // is still null.
            albumGrid.onRestoreInstanceState(gridState);
        }
        catch (Exception ex){}
    }
    /**
     * The argument is compared with each path in genreSongPaths, and callers pass a song path.
     * Both a null list and a null argument throw inside the try, so the method returns false; an
     * empty list also returns false.
     */
    public boolean isInSelectedGenre(String albumId)
    {
        try {
            ArrayList<String> albumIds = genreSongPaths;
            for (int i = 0; i < albumIds.size(); i++) {
                if (albumId.equals(albumIds.get(i))) {
                    return true;
                }
            }
        }
        catch (Exception ex){}
        return false;
    }
    /**
     * Matches by album name only, with equals. A null genreAlbums throws inside the try and the
     * method returns false.
     */
    public boolean containsAlbum(String albumName)
    {
        try {
            for (int i = 0; i < genreAlbums.size(); i++) {
                if (genreAlbums.get(i).getName().equals(albumName)) {
                    return true;
                }
            }
        }
        catch (Exception ex){}
        return false;
    }
    /**
     * The tapped view's tag must be an AlbumViewHolder. Any other tag throws ClassCastException,
     * which is caught, and nothing opens.
     */
    public void albumClicked(View v)
    {
        try {
            AlbumViewHolder holder = (AlbumViewHolder)v.getTag();
            String albumId = holder.albumName;
            intent = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            // Album name and artist name are passed together because that pair is the album key
            // used when grouping in loadAlbums.
            intent.putExtra("album_name", albumId);
            intent.putExtra("artist_name", holder.artistName);
            startActivity(intent);
        }
        catch (Exception ex){}
    }
    /**
     * The row's ⋮ opens the album, as a tap on the cell does; the cell is three levels up.
     */
    public void openAlbumMenu(View v)
    {
        albumClicked((View) v.getParent().getParent().getParent());
    }
    /**
     * The scan started by refreshClicked has finished.
     */
    @Override
    public void onLibraryChanged(boolean changed)
    {
        // The changed flag is ignored; the grid is rebuilt in every case.
        loadAlbums();
    }
    /**
     * In genre mode artist stays "", so the test below makes a tap do nothing; the label is also
     * hidden in that mode.
     */
    public void allSongsClicked(View v)
    {
        try {
            if(!artist.equals(""))
            {
                intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
                intent.putExtra("artist_name", artist);
                startActivity(intent);
            }
        }
        catch (Exception ex){}
    }
    /**
     * Shows the input dialog at once when no timer runs. Otherwise it asks first: Yes does not
     * cancel the timer here but opens showSleepTimerInput, and No leaves the running timer alone.
     */
    public void confirmSleepTimer()
    {
        try {
            // The remaining time comes from the service, so nothing is shown while unbound.
            if(!serviceBound)
            {
                return;
            }
            // Remaining time is in ms, as set by startSleepTimer below. /60000 truncates to whole
            // minutes, so 150000 shows as 2.
            if(service.getSleepRemaining()!=0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.timer_already_set));
                builder.setMessage(getResources().getString(R.string.timer_is_running_for) + " "+Long.toString(service.getSleepRemaining()/60000)+" "+getResources().getString(R.string.minutes)+", "+getResources().getString(R.string.do_you_want_to_cancel_timer));
                builder.setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showSleepTimerInput();
                                dialog.cancel();
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
            else
            {
                showSleepTimerInput();
            }
        }
        catch (Exception ex){}
    }
    public void backClicked(View v)
    {
        finish();
    }
    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an ActivityPlayer already in the task to the front
     * instead of stacking a new one.
     */
    public void bottomClicked(View v)
    {
        try {
            intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ex) {}
            startActivity(intent);
        }
        catch (Exception ex){}
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    /**
     * OK parses the text as whole minutes and accepts 1 to 600. Example: 45 starts a timer of 45 ×
     * 60000 = 2,700,000 ms. 0 or 700 shows the range toast and starts nothing. Empty text makes
     * parseLong throw, so minutes stays 0 and nothing happens at all.
     */
    public void showSleepTimerInput()
    {
        try {
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                // A numeric input type gives a digits-only keyboard; text is still checked when OK
                // is pressed.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            catch (Exception e){}
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sleep_timer_minutes));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            long minutes=0;
                            try
                            {
                                minutes = Long.parseLong(input.getText().toString());
                                if(minutes<1 || minutes>600)
                                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.enter_between_1_600_minutes),Toast.LENGTH_SHORT).show();
                            }
                            catch (Exception ex)
                            {
                            }
                            // This test repeats the range check, because the toast above does not
                            // stop the flow. Out-of-range values reach this line too and are
                            // dropped here.
                            if(minutes>0 && minutes<=600){
                                if (serviceBound) {
                                    // The service takes milliseconds, so minutes are multiplied by
                                    // 60000. When unbound, the value is dropped without a toast.
                                    service.startSleepTimer(minutes * 60000);
                                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.music_will_stop_after)+ " "+Long.toString(minutes)+ " "+getResources().getString(R.string.minutes),Toast.LENGTH_SHORT).show();
                                }
                            }
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }
        catch (Exception e){}
    }
    /**
     * Reads the stored theme index. Indexes 0 and 1 use the bundled backgrounds, -1 uses a custom
     * wallpaper file, and any other value falls back to background 0.
     */
    public void applyTheme()
    {
        try
        {
            themeIndex = themePrefs.getInt("theme", 0);

            if (themeIndex >= 0 && themeIndex < themeBackgrounds.length)
            {
                backImage.setImageResource(themeBackgrounds[themeIndex]);
            }
            else if (themeIndex==-1)
            {
                // The custom wallpaper is read from the app's files directory. If the file is
                // missing, the background image is left unchanged.
                File imgFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (imgFile.exists())
                {
                    Bitmap bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(bm));
                }
            }
            else
            {
                backImage.setImageResource(themeBackgrounds[0]);
            }
            // Only index 1 selects light mode; every other index, including -1, selects night
            // mode.
            if (themeIndex == 1) //daylight theme
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            // recreate rebuilds the activity. The new instance's onCreate sets appliedTheme to the
            // stored index, so its own applyTheme does not recreate again.
            if(appliedTheme != themeIndex) {
                appliedTheme = themeIndex;
                recreate();
            }
        }
        catch (Exception ex){}
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);

        try
        {
            // This sentinel is the same string the refresh tick tests, and it makes the first tick
            // see a changed URI.
            currentArtUri = Uri.parse("one://one");
        }
        catch (Exception ex){}

        //Widget Declarations
        rootLayout = (LinearLayout)findViewById(R.id.root);
        backImage = (ImageView)findViewById(R.id.back_img);
        headerLayout = (LinearLayout)findViewById(R.id.header);
        bottomLayout = (LinearLayout)findViewById(R.id.bottom);
        albumGrid = (GridView)findViewById(R.id.grid);

        try
        {
            // Two preference files are used: "my_settings" holds the theme and "mysettings" holds
            // the other settings. The names differ by one underscore and must not be confused.
            themePrefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            themeIndex = themePrefs.getInt("theme", 0);
            appliedTheme = themeIndex;

            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();

            keepScreenOn = settingsPrefs.getBoolean("keepscreenon",false);
        }
        catch (Exception ex){}

        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);
        prevButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              try {
                                                  // Each playback button does nothing while unbound.
                                                  // Control is given to the service, and the bar
                                                  // follows its state through the tick.
                                                  if (serviceBound) {
                                                      service.playPreviousSafely();
                                                  }
                                              }
                                              catch (Exception ex){}
                                          }
                                      }
        );
        playPauseButton.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   try {
                                                       if (serviceBound) {
                                                           // The icon and the flag flip before the service
                                                           // call, so the button answers at once. If the
                                                           // service ends up in another state, the next tick
                                                           // resets both.
                                                           if (isPlaying) {
                                                               isPlaying = false;
                                                               playPauseButton.setImageResource(R.drawable.play_selector);
                                                               service.pausePlayback();
                                                           } else {
                                                               isPlaying = true;
                                                               playPauseButton.setImageResource(R.drawable.pause_selector);
                                                               service.startPlayback();
                                                           }
                                                       }
                                                   }
                                                   catch (Exception ex){}
                                               }
                                           }
        );
        nextButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              try {
                                                  if (serviceBound) {
                                                      service.playNextTrack();
                                                  }
                                              }
                                              catch (Exception ex){}
                                          }
                                      }
        );
        dotsButton = (ImageView)findViewById(R.id.dots);
        // The popup menu routes to the sleep timer flow or opens the equalizer, settings or search
        // screens.
        dotsButton.setOnClickListener(new View.OnClickListener()
                                      {
                                          @Override
                                          public void onClick(View v)
                                          {
                                              try {
                                                  PopupMenu popup = new PopupMenu(ActivityAlbums.this, v);
                                                  MenuInflater inflater = getMenuInflater();
                                                  inflater.inflate(R.menu.menu_main_3, popup.getMenu());
                                                  popup.show();
                                                  popup.setOnMenuItemClickListener(
                                                      new PopupMenu.OnMenuItemClickListener() {
                                                          @Override
                                                          public boolean onMenuItemClick(MenuItem item) {
                                                              try
                                                              {
                                                                  if(item.getItemId()==R.id.sleeptimer)
                                                                  {
                                                                      confirmSleepTimer();
                                                                  }
                                                                  else if(item.getItemId()==R.id.equalizer)
                                                                  {
                                                                      intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
                                                                      startActivity(intent);
                                                                  }
                                                                  else if(item.getItemId()==R.id.settings)
                                                                  {
                                                                      intent = new Intent(getApplicationContext(), ActivitySettings.class);
                                                                      startActivity(intent);
                                                                  }
                                                                  else if(item.getItemId()==R.id.search)
                                                                  {
                                                                      intent = new Intent(getApplicationContext(), ActivitySearch.class);
                                                                      startActivity(intent);
                                                                  }
                                                              }
                                                              catch (Exception ex){}
                                                              // Returning false means the click is not reported as
                                                              // consumed; each item's action has already run
                                                              // above.
                                                              return false;
                                                          }
                                                      }
                                                  );
                                              }
                                              catch(Exception e){}
                                          }
                                      }
        );
        headerText = (TextView)findViewById(R.id.headertxt);
        albumArt = (ImageView)findViewById(R.id.albumart);
        songName = (TextView)findViewById(R.id.songname);
        artistName = (TextView)findViewById(R.id.artistname);
        allSongsLabel = (TextView)findViewById(R.id.all_songs);
        try
        {
            // Selecting these TextViews is what lets them scroll as a marquee when the layout uses
            // that ellipsize mode.
            songName.setSelected(true);
            artistName.setSelected(true);
            headerText.setSelected(true);
        }
        catch (Exception ex){}

        // java.util.Timer runs its task on a background thread. The Handler is created here on the
        // main thread, and the task posts to it, so all view updates happen on the main thread.
        timer = new java.util.Timer();
        handler = new Handler();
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
                        // The timer keeps running after onStop, and this flag turns each tick into
                        // a no-op until the service is bound again.
                        if (serviceBound)
                        {
                            try
                            {
                                // Corrects the local play flag and icon only when they differ from
                                // the service, so the icon is not reset on every tick.
                                if(isPlaying != service.isPlaying())
                                {
                                    isPlaying = service.isPlaying();
                                    if (isPlaying)
                                    {
                                        playPauseButton.setImageResource(R.drawable.pause_selector);
                                    }
                                    else
                                    {
                                        playPauseButton.setImageResource(R.drawable.play_selector);
                                    }
                                }
                            }
                            catch (Exception ex) {}

                            try
                            {
                                // Redraws only when the current URI differs from both the last
                                // seen ID and the art URI, so the bar is not reloaded ten times a
                                // second.
                                if (!lastSongId.equals(service.getCurrentUri()) || !currentArtUri.toString().equals(service.getCurrentUri().toString()))
                                {
                                    // The tracked state is updated before art is loaded, so a
                                    // failed art load is not retried on later ticks and the old
                                    // picture stays.
                                    albumArtLoaded = false;
                                    lastSongId = service.getCurrentUri();
                                    currentArtUri = Uri.parse(service.getCurrentUri());
                                    // Any repeat mode other than 0 counts as on.
                                    isRepeatOn = service.getRepeatMode() != 0;
                                    songName.setText(service.getCurrentTitle());
                                    artistName.setText(service.getCurrentArtist());

                                    // The sentinel URI means there is no per-song URI, so art is
                                    // taken from the service in the else branch.
                                    // Otherwise the scheme decides: content takes the service's album
                                    // art, file reads the embedded picture, and anything else
                                    // shows the default art.
                                    if (!currentArtUri.toString().equals("one://one"))
                                    {
                                        if (currentArtUri.getScheme().equals("content")) {
                                            try
                                            {
                                                albumBitmap = service.loadAlbumArt();
                                            }
                                            catch (Exception e)
                                            {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                                return;
                                            }
                                            albumArt.setImageBitmap(albumBitmap);
                                        } else if (currentArtUri.getScheme().equals("file")) {
                                            // inSampleSize 2 decodes at half width and half
                                            // height, a quarter of the pixels. Example: a
                                            // 1000×1000 picture becomes 500×500.
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                            try
                                            {
                                                mmr.setDataSource(currentArtUri.getPath());
                                            }
                                            catch (Exception ex) { }

                                            // getEmbeddedPicture returns null when the file has no
                                            // picture. BB.length then throws inside the try below,
                                            // albumBitmap becomes null and the default art is
                                            // shown.
                                            byte[] BB = mmr.getEmbeddedPicture();
                                            try
                                            {
                                                mmr.release();
                                            }
                                            catch (Exception ex) { }
                                            try
                                            {
                                                albumBitmap = BitmapFactory.decodeByteArray(BB, 0, BB.length, options);
                                            } catch (Exception ex) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap == null) {
                                                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                                return;
                                            }
                                            albumArt.setImageBitmap(albumBitmap);
                                        } else {
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                            return;
                                        }
                                    }
                                    else
                                    {
                                        try
                                        {
                                            albumBitmap = service.loadAlbumArt();
                                        }
                                        catch (Exception e)
                                        {
                                            albumBitmap = null;
                                        }
                                        if (albumBitmap == null) {
                                            albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
                                            return;
                                        }
                                        albumArt.setImageBitmap(albumBitmap);
                                    }
                                }
                            }
                            catch(Exception ex) {}
                        }
                    }
                });
            }
        };
        // The first tick runs after 10 ms and then every 100 ms, about ten times a second, until
        // onDestroy cancels the timer.
        timer.schedule(refreshTask, 10, 100);
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // The timer thread holds the task, and the task holds this activity. Cancelling here
            // ends that thread, so no more ticks are scheduled after destruction.
            timer.cancel();
        }
        catch (Exception ex){}
        super.onDestroy();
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
    public void onResume()
    {
        // Runs on every resume, so a theme stored while another screen was in front is applied on
        // return.
        applyTheme();
        super.onResume();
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
        try
        {
            serviceIntent = new Intent(this, MainService.class);

            // From API 26 background service starts are restricted, so the foreground variant is
            // used there.
            if (Build.VERSION.SDK_INT >= 26)
            {
                startForegroundService(serviceIntent);
            }
            else
            {
                startService(serviceIntent);
            }
            // Binding only when not already bound avoids a second connection. onStop resets the
            // flag, so each start binds again.
            if(serviceBound==false) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception ex){}
    }

    @Override
    public void onStop()
    {
        try
        {
            // The listener is removed only while bound, because service may be unset before the
            // first connection.
            if(serviceBound)
            {
                service.removeRefreshListener(this);
            }
            // unbindService throws IllegalArgumentException when nothing is bound, and the catch
            // absorbs it.
            unbindService(serviceConnection);
            // Android does not call onServiceDisconnected for an unbind, so the flag must be
            // cleared here. This keeps the tick and the buttons away from the service.
            serviceBound = false;
        }
        catch (Exception ex){}
        super.onStop();
    }
    /**
     * Uses REORDER_TO_FRONT, as bottomClicked does, so an existing queue screen is reused.
     */
    public void queueClicked(View view)
    {
        try {
            intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ex) {}
            startActivity(intent);
        }
        catch (Exception ex){}
    }
    public void refreshClicked(View view)
    {
        try {
            if (serviceBound) {
                // The rescan runs in the service. When it finishes, onLibraryChanged rebuilds the
                // grid a second time with the new data.
                service.reloadAndScan();
            }
            // Reloads at once from the data the service already holds, so the grid refreshes even
            // before the scan ends, and even when unbound.
            loadAlbums();
        }
        catch (Exception ex){}
    }
    /**
     * Opens search with REORDER_TO_FRONT; the same screen is also reachable from the popup menu
     * without the flag.
     */
    public void searchClicked(View view)
    {
        try {
            intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ex) {}
            startActivity(intent);
        }
        catch (Exception ex){}
    }
    /**
     * Holds the backgrounds for theme indexes 0 and 1. applyTheme checks this length before
     * indexing and uses entry 0 for unknown indexes.
     */
    int[] themeBackgrounds = {R.drawable.z_theme_bk_1, R.drawable.z_theme_bk_2};
}
