/*
 * Runs the music player as an Android foreground service that holds the song library in memory,
 * the play queue, the media player with its equalizer and effects, and the system surfaces: media
 * session, ongoing notification and home-screen widget. Bound clients get the service itself
 * through ServiceBinder and call its public methods, while notification, widget and media-button
 * presses come back as intents handled in onStartCommand. Library loading, scanning and saving run
 * on worker threads (LibraryLoader, SongScanner, LibraryRefreshTask), and their results are posted
 * back through a Handler; operationRunning lets only one such job start at a time. The queue is
 * two lists of path strings, queue and shuffledQueue, with currentUri marking the playing song,
 * and repeat mode 3 makes next and previous walk the shuffled list. Settings go to
 * SharedPreferences in savePreferences and are read back in onCreate, and list data goes to files
 * under the app's files directory.
 */
package renvania.musicplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.h6ah4i.android.media.IBasicMediaPlayer;
import com.h6ah4i.android.media.IMediaPlayerFactory;
import com.h6ah4i.android.media.audiofx.IEqualizer;
import com.h6ah4i.android.media.hybrid.HybridMediaPlayerFactory;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.library.LibraryLoadResult;
import renvania.musicplayer.library.LibraryLoader;
import renvania.musicplayer.library.LibraryRefreshTask;
import renvania.musicplayer.library.SongScanner;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongTags;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.Timer;

public class MainService extends Service
        implements IBasicMediaPlayer.OnErrorListener,
        IBasicMediaPlayer.OnCompletionListener,
        IBasicMediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Every song the loader produced. findSongByPath searches only this list, so a song must still
     * be here for playlist, tag and metadata operations to find it.
     */
    ArrayList<Song> allSongs;
    /**
     * allSongs without the clips shorter than hideShortClips seconds, in the same order. Browse
     * lists and resetQueue read from this list, so a hidden clip never enters a rebuilt queue.
     */
    ArrayList<Song> visibleSongs;
    /**
     * Song objects resolved by setSelectedSongs; an entry is null where its path is not in
     * allSongs.
     */
    ArrayList<Song> selectedSongs;
    /**
     * The same paths as queue in random order. Next and previous walk this list only while
     * repeatMode is 3.
     */
    ArrayList<String> shuffledQueue;
    /**
     * Play order as path strings. The current position is not stored; it is found each time with
     * indexOf(currentUri), so a currentUri missing from the list reads as -1.
     */
    ArrayList<String> queue;

    /**
     * Favorite song paths; addFavorite keeps them unique and moveFavorite changes their order.
     */
    ArrayList<String> favorites;

    /**
     * Playlists, looked up by name ignoring case through findPlaylist.
     */
    ArrayList<Playlist> playlists;

    ArrayList<String> savedSelection;

    /**
     * Folders SongScanner reads. addScanFolder skips a path already present.
     */
    ArrayList<String> scanFolders;

    /**
     * Told through onLibraryChanged whenever library data changes; notifyRefreshListeners always
     * calls them on the main thread.
     */
    private final ArrayList<PlaybackListener2> refreshListeners = new ArrayList<>();
    /**
     * Told through onServiceClosing when the notification's close action runs.
     */
    private final ArrayList<PlaybackListener> playbackListeners = new ArrayList<>();

    /**
     * Milliseconds to resume from. pausePlayback stores the player position here, seekTo stores
     * the target while not playing, and startPlayback seeks to it after preparing.
     */
    long resumePosition;
    int audioSessionId = 0;


    /**
     * Label and kind of the current queue for clients to show; both are saved in preferences and
     * restored in onCreate.
     */
    String queueTitle;
    String queueType;
    boolean queueSelected = false;
    /**
     * Set true by each addToQueueNext and addToQueueLast call, and saved as is_queue_modified.
     */
    boolean queueModified = false;

    /**
     * Milliseconds left on the sleep timer, updated once a minute by its ticks and 0 when no timer
     * runs.
     */
    long sleepRemaining = 0;
    /**
     * Path or URI of the current song. It stays "" until loadMediaFiles restores it from
     * preferences or picks the first visible song.
     */
    String currentUri = "";

    /**
     * Set once in onCreate and passed to every PendingIntent this service creates.
     */
    int pendingIntentFlags;
    CountDownTimer sleepTimer;

    /**
     * True only after an immediate grant from requestAudioFocus or a focus gain callback; focus
     * loss and releasePlayer set it false.
     */
    Boolean hasAudioFocus = false;
    AudioManager audioManager;
    AudioFocusRequest audioFocusRequest;

    TelephonyManager telephonyManager;
    PhoneStateListener phoneStateListener;

    Timer positionTimer;


    /**
     * Used as the wake lock tag, the notification channel name and the media session tag.
     */
    String sessionTag = "audioProFree";
    /**
     * Partial wake lock, not reference counted, held with a 30 minute timeout that acquireWakeLock
     * restarts.
     */
    PowerManager.WakeLock wakeLock;

    NotificationManager notificationManager;
    NotificationChannel notificationChannel;
    Notification.Builder notificationBuilder;
    Notification notification;

    RemoteViews widgetViews;
    boolean shuffleOn = false;
    /**
     * The code also uses 3: setRepeatMode turns shuffle on for it, and next and previous then walk
     * shuffledQueue instead of queue.
     */
    int repeatMode = 0; //0 -> when queue is completed stop, 1 -> loop queue, 2 -> loop single song
    /**
     * Set when focus loss or a ringing call paused playback, so the next focus gain resumes it;
     * focus gain clears it.
     */
    boolean pausedByFocus = false;
    /**
     * Minimum song length in seconds for visibleSongs; 0 shows every song.
     */
    int hideShortClips = 0;
    boolean pauseOnHeadphones = true;
    boolean useEnglish = false;
    /**
     * True while a load or scan thread runs; cleared in the result posted back to the main thread.
     */
    boolean loadingActive = false;
    /**
     * This and gapLessDuration are only read from and written back to preferences in this class.
     */
    long crossFadeDuration;
    long gapLessDuration;

    MediaSession mediaSession;
    PlaybackState playbackState;
    MediaMetadata.Builder metadataBuilder;
    PlaybackState.Builder playbackStateBuilder;
    MediaMetadata mediaMetadata;

    /**
     * Creates the media player in onCreate and the equalizer in initEqualizer.
     */
    IMediaPlayerFactory playerFactory;
    IBasicMediaPlayer mediaPlayer;
    /**
     * Null when initEqualizer failed; applyPreset and setBandLevel then leave the sound unchanged.
     */
    IEqualizer equalizer;
    BassBoost bassBoost;
    Virtualizer virtualizer;

    /**
     * Set before a library load, scan or save thread starts and cleared in the runnable it posts
     * back; each of those entry points returns at once while it is true.
     */
    boolean operationRunning = false;
    /**
     * Status strings for clients: set when a load or scan starts and cleared to "" when the load
     * result arrives.
     */
    String progressText = "";
    String progressNote = "";
    /**
     * Equalizer preset data filled in initEqualizer. presetBandLevels has one row per entry of
     * presetNames, and currentPreset is -1 once a band is set by hand.
     */
    int presetCount = 0;
    String[] presetNames;
    int[][] presetBandLevels;
    int currentPreset = 0;
    int bandCount = 0;
    /**
     * Current level of each band, sized bandCount, saved under the keys band0, band1 and so on.
     */
    short[] bandLevels;
    int[] bandCenterFreqs;
    /**
     * Two values, minimum then maximum, accepted by setBandLevel; {0, 0} when the equalizer failed
     * to start.
     */
    short[] bandLevelRange;
    /**
     * Effect strengths in 0 to 1000, where 0 also disables the effect.
     */
    short bassBoostStrength = 0;
    short virtualizerStrength = 0;

    /**
     * File locations under the app's files directory, all set in onCreate before loadMediaFiles
     * needs them.
     */
    String baseDir = "";
    String playlistsDir = "";
    String favoritesPath = "";
    String chosenFoldersPath = "";
    String shuffleQueuePath = "";
    String unshuffleQueuePath = "";
    String songsPath = "";
    String albumArtsDir = "";

    String sortSongs = "name"; // or date, album, artist
    String sortAlbums = "name";
    String sortAlbumTracks = "name"; // or track_number
    String sortArtists = "name";
    String sortGenres = "name";
    String sortFolders = "name";
    String sortFolderSongs = "name"; // or date, album, artist
    String sortArtistSongs = "name"; // or date, album
    String sortGenreSongs = "name"; // or date, album, artist

    /**
     * The "my_settings" preferences file; savePreferences writes it with commit, so the write is
     * finished when the call returns.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * The last toast showShowToast made, kept so the next call can cancel it.
     */
    Toast toast;

    /**
     * Pauses on a becoming-noisy broadcast, such as headphones being unplugged, when the
     * pause_on_headphones setting is on.
     */
    private final BroadcastReceiver audioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pauseOnHeadphones)
                pausePlayback();
        }
    };


    /**
     * onBind hands this out; ServiceBinder.getService returns the service itself, so bound clients
     * call its public methods directly on the same object.
     */
    private IBinder binder = new ServiceBinder();

    /**
     * Returns the field itself, so a caller sees later changes made by setSelectedSongs only if it
     * reads the field again.
     */
    public ArrayList<Song> getSelectedSongs() {
        return this.selectedSongs;
    }

    public void setSortAlbums(String sortAlbums) {
        this.sortAlbums = sortAlbums;
    }

    public ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    public void setSortArtistSongs(String sortArtistSongs) {
        this.sortArtistSongs = sortArtistSongs;
    }

    public int getPresetCount() {
        return presetCount;
    }

    public void setSortArtists(String sortArtists) {
        this.sortArtists = sortArtists;
    }

    public void setSortFolderSongs(String sortFolderSongs) {
        this.sortFolderSongs = sortFolderSongs;
    }

    public boolean isQueueModified() {
        return queueModified;
    }

    public void setSortFolders(String sortFolders) {
        this.sortFolders = sortFolders;
    }

    public boolean isQueueSelected() {
        return queueSelected;
    }

    public String getQueueTitle() {
        return queueTitle;
    }

    public void setSortGenreSongs(String sortGenreSongs) {
        this.sortGenreSongs = sortGenreSongs;
    }

    public String getQueueType() {
        return queueType;
    }

    public void setSortGenres(String sortGenres) {
        this.sortGenres = sortGenres;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setSortSongs(String sortSongs) {
        this.sortSongs = sortSongs;
    }

    /**
     * Cancels the previous toast first so rapid calls replace the message instead of queueing one
     * toast after another. Any failure is swallowed.
     */
    public void showToast(String txt) {
        try {
            if (toast != null)
                toast.cancel();
            toast = Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
        }
    }

    /**
     * Copies shuffledQueue into a new array in its current order; a null list before loading
     * finishes gives null instead.
     */
    public String[] getShuffledQueuePaths() {
        try {
            String[] paths = new String[shuffledQueue.size()];
            for (int i = 0; i < shuffledQueue.size(); i++) {
                paths[i] = shuffledQueue.get(i);
            }
            return paths;
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList<Song> getVisibleSongs() {
        return visibleSongs;
    }

    public String getSortAlbumTracks() {
        return sortAlbumTracks;
    }

    public String getSortAlbums() {
        return sortAlbums;
    }

    public String getSortArtistSongs() {
        return sortArtistSongs;
    }

    public String getSortArtists() {
        return sortArtists;
    }

    public String getSortFolderSongs() {
        return sortFolderSongs;
    }

    public String getSortFolders() {
        return sortFolders;
    }

    public String getSortGenreSongs() {
        return sortGenreSongs;
    }

    public String getSortGenres() {
        return sortGenres;
    }

    public String getSortSongs() {
        return sortSongs;
    }

    public long getSleepRemaining() {
        return sleepRemaining;
    }

    /**
     * Copies queue into a new array; null when the queue has not been loaded yet.
     */
    public String[] getQueuePaths() {
        try {
            String[] paths = new String[queue.size()];
            for (int i = 0; i < queue.size(); i++) {
                paths[i] = queue.get(i);
            }
            return paths;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns -1 instead of a size while queue is still null, so a caller can tell "not loaded"
     * apart from an empty queue.
     */
    public int getQueueSize() {
        try {
            return queue.size();
        } catch (Exception e) {
            return -1;
        }
    }

    public short getVirtualizerStrength() {
        return virtualizerStrength;
    }

    public class ServiceBinder extends Binder {
        MainService getService() {
            return MainService.this;
        }
    }

    /**
     * False when there is no player or the player throws, so callers can use it without their own
     * checks.
     */
    public boolean isPlaying() {
        try {
            if (mediaPlayer != null)
                return mediaPlayer.isPlaying();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the library from files on a worker thread and installs it on the thread that called
     * this method. A second call while any load, scan or save job runs returns at once without
     * queueing anything.
     */
    public void loadMediaFiles() {
        try {
            if (operationRunning)
                return;
            this.operationRunning = true;
            loadingActive = true;
            // Handler() binds to the calling thread's looper, so the result below runs on that
            // thread; onCreate and the scan result both call this on the main thread.
            Handler h = new Handler();

            // The loader's run reads chosen folders, songs, playlists, favorites and queues in
            // that order, then posts everything it read as one LibraryLoadResult.
            LibraryLoader loader = new LibraryLoader(getApplicationContext(), songsPath, chosenFoldersPath, hideShortClips, playlistsDir, favoritesPath, shuffleQueuePath, unshuffleQueuePath) {
                @Override
                public void run() {
                    loadChosenFolders();
                    loadSongs();
                    loadPowerPlaylists();
                    loadFavoriteSongs();
                    loadQueues();
                    // import done

                    // main ui thread
                    h.post(new LibraryLoadResult(filteredSongs, songs, chosenFolders, powerPlaylists, favoriteSongs, shuffleQueue, unShuffleQueue, queueType) {
                        @Override
                        public void run() {
                            // The flags are cleared first, so a later loadMediaFiles or
                            // scanMediaFiles started from a listener below is not turned away.
                            operationRunning = false;
                            loadingActive = false;
                            // Each list is rebuilt as a new ArrayList filled from the loader's
                            // result, so the service's lists are separate list objects from the
                            // ones the loader built.
                            allSongs = new ArrayList<>();
                            allSongs.addAll(allSongs2);
                            visibleSongs = new ArrayList<>();
                            visibleSongs.addAll(visibleSongs2);
                            scanFolders = new ArrayList<>();
                            scanFolders.addAll(scanFolders2);
                            playlists = new ArrayList<>();
                            playlists.addAll(playlists2);
                            favorites = new ArrayList<>();
                            favorites.addAll(favorites2);
                            shuffledQueue = new ArrayList<>();
                            shuffledQueue.addAll(shuffledQueue2);
                            queue = new ArrayList<>();
                            queue.addAll(queue2);

                            try {
                                // A non-empty queue type from the loaded queues replaces the
                                // restored one and blanks the title; an empty one keeps what
                                // onCreate read from preferences.
                                if (!queueType2.isEmpty()) {
                                    queueTitle = "";
                                    queueType = queueType2;
                                }
                                // The current song comes from the first non-empty source: the
                                // value already in memory, then the saved cur_song_uri, then the
                                // first visible song. With an empty library it stays "".
                                if (currentUri.isEmpty()) {
                                    currentUri = preferences.getString("cur_song_uri", "");
                                }
                                if (currentUri.isEmpty()) {
                                    if (visibleSongs != null)
                                        if (visibleSongs.size() > 0)
                                            currentUri = visibleSongs.get(0).getPath();
                                }
                            } catch (Exception e) {
                            }

                            // Notification and widget are redrawn with the restored song's title,
                            // artist and art.
                            showNotification(isPlaying());
                            updateWidget(isPlaying());

                            notifyRefreshListeners();
                            setProgressText("");
                            setProgressNote("");

                        }
                    });
                }
            };
            loader.start();
            // When this runs on the main thread the posted result cannot run before this method
            // returns, so the loading text is always set before the result clears it.
            setProgressText(getString(R.string.loading_media_files));
        } catch (Exception e) {
        }
    }

    /**
     * Tells every playback listener the service is closing; onStartCommand calls this for the
     * notification's close button before stopping the service.
     */
    public void notifyPlaybackListeners() {
        try {
            for (int i = 0; i < playbackListeners.size(); i++) {
                playbackListeners.get(i).onServiceClosing(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 for an index outside the bands, which covers every index while bandCount is still
     * 0.
     */
    public int getBandCenterFreq(int index) {
        if (index >= 0 && index < bandCount)
            return bandCenterFreqs[index];
        return 0;
    }

    /**
     * Returns the paths in the same order as the songs, or null when songs is null.
     */
    public ArrayList<String> songsToPaths(ArrayList<Song> songs) {
        try {
            ArrayList<String> paths = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                paths.add(songs.get(i).getPath());

            }
            return paths;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns 0 for an index outside 0 to bandCount - 1.
     */
    public short getBandLevel(short index) {
        if (index >= 0 && index < bandCount)
            return bandLevels[index];
        return 0;
    }

    /**
     * Releasing a held lock before acquiring again restarts the 30 minute timeout, 1,800,000 ms,
     * on every call. The lock is not reference counted, so one release frees it however many times
     * it was acquired. A null lock makes acquire throw, and that is swallowed.
     */
    public void acquireWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
            wakeLock.acquire(30 * 60 * 1000L /*30 minutes*/);
        } catch (Exception e) {
        }
    }

    /**
     * The target index counts positions after removal. With [a, b, c], moving 0 to 2 removes a to
     * give [b, c], then inserts at 2 to give [b, c, a].
     */
    public void moveFavorite(int from, int to) {
        try {
            String path = favorites.get(from);
            favorites.remove(from);
            favorites.add(to, path);
            notifyRefreshListeners();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces any running timer; 0 only cancels. The timer pauses playback when it ends, clears
     * its own state and posts a separate notification. Example: 5,400,000 ms pauses after 90
     * minutes, and sleepRemaining steps down about once a minute.
     */
    public void startSleepTimer(long millis) {
        try {
            if (sleepTimer != null) {
                sleepTimer.cancel();
                sleepTimer = null;
                sleepRemaining = 0;
            }
            if (millis == 0) {
                return;
            }
            // The 60,000 ms tick interval means sleepRemaining can lag the real remaining time by
            // up to a minute.
            sleepTimer = new CountDownTimer(millis, 60 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    sleepRemaining = millisUntilFinished;
                }

                @Override
                public void onFinish() {
                    if (isPlaying())
                        pausePlayback();
                    sleepTimer.cancel();
                    sleepTimer = null;
                    sleepRemaining = 0;
                    showSleepNotification();
                }
            };
            sleepTimer.start();
            // Set to the full length here so readers see a value before the first tick arrives.
            sleepRemaining = millis;
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the list free of duplicates; exact string comparison, so two spellings of one folder
     * are both kept.
     */
    public void addScanFolder(String path) {
        try {
            if (!scanFolders.contains(path))
                scanFolders.add(path);
        } catch (Exception e) {
        }
    }

    /**
     * An unknown name gives null from findPlaylist, the call on it throws, and the exception ends
     * the method before listeners are told.
     */
    public void movePlaylistSong(String playlistName, int from, int to) {
        try {
            Playlist playlist = findPlaylist(playlistName);
            playlist.moveSong(from, to);
            notifyRefreshListeners();
        } catch (Exception e) {
        }
    }


    /**
     * A path already in the playlist is skipped, yet the toast still shows and listeners are still
     * told. The song is looked up in allSongs, so the playlist holds the same Song object the
     * library holds.
     */
    public void addSongToPlaylist(String playlistName, String path) {
        try {
            Playlist playlist = findPlaylist(playlistName);
            if (!playlist.containsPath(path))
                playlist.addSong(findSongByPath(path));
            Toast.makeText(getApplicationContext(), getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
            notifyRefreshListeners();
        } catch (Exception e) {
        }
    }

    /**
     * Each path already in the playlist is skipped; one toast and one refresh follow the whole
     * batch.
     */
    public void addSongsToPlaylist(String playlistName, ArrayList<String> paths) {
        try {
            Playlist playlist = findPlaylist(playlistName);
            for (int i = 0; i < paths.size(); i++) {
                if (!playlist.containsPath(paths.get(i)))
                    playlist.addSong(findSongByPath(paths.get(i)));
            }
            notifyRefreshListeners();
            Toast.makeText(getApplicationContext(), getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Tags go onto the shared Song object in allSongs, so every list holding it shows the change.
     * Track number and year are parsed as integers; a non-numeric value throws there, leaving
     * title, album and artist already changed, year and genre unchanged and listeners not told.
     */
    public void updateSongTags(String path, SongTags tags) {
        try {
            Song song = findSongByPath(path);
            song.setTitle(tags.title);
            song.setAlbum(tags.album);
            song.setArtist(tags.artist);
            song.setTrackNumber(Integer.parseInt(tags.trackNumber));
            song.setYear(Integer.parseInt(tags.year));
            song.setGenre(tags.genre);
            notifyRefreshListeners();
        } catch (Exception e) {
        }
    }

    /**
     * The name is trimmed before the duplicate check, which ignores case, so "Rock " and "rock"
     * count as the same playlist. The playlist's file path is playlistsDir plus "/" plus the
     * trimmed name.
     */
    public void createPlaylistWithSongs(ArrayList<String> paths, String playlistName) {
        try {
            if (findPlaylist(playlistName.trim()) != null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show();
                return;
            }
            playlists.add(new Playlist(playlistName.trim(), playlistsDir + "/" + playlistName.trim(), new ArrayList<Song>()));
            addSongsToPlaylist(playlistName.trim(), paths);
        } catch (Exception e) {
        }
    }

    /**
     * A null album, artist or genre leaves that field unchanged, so one call can set any subset of
     * the three. Songs are looked up by path in allSongs, so the edit lands on the library's own
     * objects.
     */
    public void updateSongsMetadata(ArrayList<Song> songs, String album, String artist, String genre) {
        try {
            for (int i = 0; i < songs.size(); i++) {
                Song song = findSongByPath(songs.get(i).getPath());
                if (album != null)
                    song.setAlbum(album);
                if (artist != null)
                    song.setArtist(artist);
                if (genre != null)
                    song.setGenre(genre);
            }
            notifyRefreshListeners();
        } catch (Exception e) {
        }
    }

    /**
     * No duplicate check, so a listener added twice is called twice until removed twice.
     */
    public void addPlaybackListener(PlaybackListener listener) {
        try {
            playbackListeners.add(listener);
        } catch (Exception e) {
        }
    }

    public void addRefreshListener(PlaybackListener2 listener2) {
        try {
            refreshListeners.add(listener2);
        } catch (Exception e) {
        }
    }

    /**
     * The equalizer gets the value only when the index is a valid band and the value lies within
     * bandLevelRange, from -1500 to 1500 after a successful init. currentPreset becomes -1 so a
     * saved preset no longer claims to match the bands.
     */
    public void setBandLevel(short index, short value) {
        try {
            if (equalizer != null) {
                if (index >= 0) {
                    if (index < bandCount) {
                        if (value >= bandLevelRange[0]) {
                            if (value <= bandLevelRange[1]) {
                                equalizer.setBandLevel(index, value);
                            }
                        }
                    }
                }
                bandLevels[index] = value;
                currentPreset = -1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the media session's playback state and metadata from the current song each call;
     * album art is left out when loading it throws, without stopping the rest.
     */
    public void updateMediaSession(boolean playing) {
        try {
            playbackStateBuilder = new PlaybackState.Builder();

            // Holds ACTION_PAUSE while playing and ACTION_PLAY otherwise, so the session offers
            // the opposite of the current state next to the fixed set of actions.
            long position = playing ? PlaybackState.ACTION_PAUSE : PlaybackState.ACTION_PLAY;

            playbackStateBuilder.setActions(position |
                    PlaybackState.ACTION_PLAY_PAUSE |
                    PlaybackState.ACTION_SKIP_TO_NEXT |
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackState.ACTION_STOP |
                    PlaybackState.ACTION_SEEK_TO |
                    PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                    PlaybackState.ACTION_PLAY_FROM_SEARCH
            );
            // Speed 1 tells the session to advance the reported position at normal rate from the
            // time of this update.
            playbackStateBuilder.setState(playing ?
                            PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                    getPlaybackPosition(),
                    1);
            playbackState = playbackStateBuilder.build();
            mediaSession.setPlaybackState(playbackState);

            metadataBuilder = new MediaMetadata.Builder();

            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, getCurrentTitle());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, getCurrentAlbum());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, getCurrentArtist());
            metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, getCurrentDuration());

            try {
                Bitmap bitmap = loadAlbumArt();
                metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap);
            } catch (Exception e) {
            }
            mediaMetadata = metadataBuilder.build();
            mediaSession.setMetadata(mediaMetadata);
            // Activating the session lets the system route media buttons and lock-screen controls
            // to the callback set in onCreate.
            mediaSession.setActive(true);
        } catch (Exception e) {
        }
    }

    /**
     * Moves the given songs to the end of both queues. Each path other than the current song is
     * first removed, then any path not already present is appended, so the current song keeps its
     * place. Example: queue [a, b, c] with b current and paths [a, b]: removing a gives [b, c],
     * then a is appended to give [b, c, a]; b is already present and stays put.
     */
    public void addToQueueLast(String[] paths) {
        try {
            for (int i = 0; i < paths.length; i++) {
                if (!paths[i].equals(currentUri))
                    removeFromQueues(paths[i]);
            }
            for (int i = 0; i < paths.length; i++) {
                if (!shuffledQueue.contains(paths[i]))
                    shuffledQueue.add(paths[i]);
                if (!queue.contains(paths[i]))
                    queue.add(paths[i]);
            }
            queueModified = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_last), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Posted, so a screen that changes the library and then leaves still reads its own list first.
     */
    public void notifyRefreshListeners() {
        // Posting to the main looper lets worker threads call this, and listeners always run on
        // the main thread after the caller's current work.
        new Handler(getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; i < refreshListeners.size(); i++) {
                        refreshListeners.get(i).onLibraryChanged(true);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Returns "" for an index outside 0 to presetCount - 1.
     */
    public String getPresetName(int index) {
        if (index >= 0 && index < presetCount)
            return presetNames[index];
        return "";
    }

    /**
     * Searches allSongs, so clips hidden by hideShortClips are included, and matches both names
     * ignoring case in library order without sorting. There is no try here, so a null allSongs
     * before loading finishes throws to the caller.
     */
    public ArrayList<Song> findSongsByAlbumArtist(String albumName, String artistName) {
        ArrayList<Song> output = new ArrayList<>();
        for (int i = 0; i < allSongs.size(); i++) {
            if (allSongs.get(i).getAlbum().equalsIgnoreCase(albumName)) {
                if (allSongs.get(i).getArtist().equalsIgnoreCase(artistName))
                    output.add(allSongs.get(i));
            }
        }
        return output;
    }

    /**
     * Frees the player and everything tied to it, setting each field to null so a repeated call
     * skips it. The receiver and the two timers sit in their own try blocks, so failing to
     * unregister a receiver that is not registered does not stop the timers from being cancelled.
     */
    public void releasePlayer() {
        try {
            if (audioManager != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
                audioManager = null;
                hasAudioFocus = false;
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (virtualizer != null) {
                virtualizer.release();
                virtualizer = null;
            }
            if (bassBoost != null) {
                bassBoost.release();
                bassBoost = null;
            }
            if (telephonyManager != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            if (mediaSession != null) {
                mediaSession.release();
                mediaSession = null;
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
        }

        try {
            unregisterReceiver(audioNoisyReceiver);
        } catch (Exception e) {
        }

        try {
            if (positionTimer != null) {
                positionTimer.cancel();
                positionTimer = null;
            }
        } catch (Exception e) {
        }

        try {
            if (sleepTimer != null) {
                sleepTimer.cancel();
                sleepTimer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends the service an intent to itself; onStartCommand sees save_preferences and calls
     * reloadLibrary, which saves preferences and writes the lists on a worker thread. Only -1 is
     * treated as absent there, so any other value, such as the 1 callers pass, triggers the save.
     */
    public void requestSavePreferences(long when) {
        try {
            Intent i = new Intent(this, MainService.class);
            i.putExtra("save_preferences", when);
            startForegroundService(i);
        } catch (Exception e) {
        }
    }

    /**
     * Keeps favorites unique; the toast and refresh happen even when the path was already a
     * favorite.
     */
    public void addFavorite(String path) {
        try {
            if (!favorites.contains(path))
                favorites.add(path);
            notifyRefreshListeners();
            showToast(getString(R.string.added_to_favorites));
        } catch (Exception e) {
        }
    }

    /**
     * Removes each path's library Song from the playlist; one refresh and one toast follow the
     * batch.
     */
    public void removeSongsFromPlaylist(String playlistName, ArrayList<String> paths) {
        try {
            Playlist playlist = findPlaylist(playlistName);
            for (int i = 0; i < paths.size(); i++) {
                playlist.removeSong(findSongByPath(paths.get(i)));
            }
            notifyRefreshListeners();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.removed_from_playlist), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    public void removePlaybackListener(PlaybackListener listener) {
        try {
            playbackListeners.remove(listener);
        } catch (Exception e) {
        }
    }

    public void removeRefreshListener(PlaybackListener2 listener2) {
        try {
            refreshListeners.remove(listener2);
        } catch (Exception e) {
        }
    }

    /**
     * Strengths from 0 to 1000 are stored and applied, 0 turning the effect off; anything else, or
     * a missing effect, leaves the stored strength unchanged.
     */
    public void setBassBoostStrength(short strength) {
        try {
            if (bassBoost != null) {
                if (strength >= 0) {
                    if (strength <= 1000) {
                        this.bassBoostStrength = strength;
                        bassBoost.setEnabled(strength != 0);
                        bassBoost.setStrength(strength);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the widget views from scratch each call and pushes them to every instance of
     * Widget1. On failure the exception message is shown as a toast.
     */
    public void updateWidget(boolean playing) {
        try {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
            widgetViews = new RemoteViews(getPackageName(), R.layout.layout_widget_1);

            ComponentName widgetComponentName = new ComponentName(this, Widget1.class);
            // The first line shows title and artist joined by a bullet, for example "Song  •
            // Band", and the second shows the artist alone.
            widgetViews.setTextViewText(R.id.widtxt1, getCurrentTitle() + "  •  " + getCurrentArtist());
            widgetViews.setTextViewText(R.id.widtxt2, getCurrentArtist());
            widgetViews.setImageViewResource(R.id.widimg1, R.drawable.notify_albumart_big);

            if (playing)
                widgetViews.setImageViewResource(R.id.widpause, R.drawable.z_abs_pause_1);
            else
                widgetViews.setImageViewResource(R.id.widpause, R.drawable.z_abs_play_1);

            Intent launchIntent = new Intent(this, ActivityMain.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.putExtra("intent", "start_from_widget");

            // Request codes 100 to 103 differ from the notification's 1 to 5. Intents that differ
            // only in extras count as equal when PendingIntents are matched, so distinct codes
            // keep each button's PendingIntent separate under FLAG_UPDATE_CURRENT.
            PendingIntent pendingLaunchIntent = PendingIntent.getActivity(
                    MainService.this,
                    100,
                    launchIntent,
                    pendingIntentFlags);

            // Each button restarts the service with one boolean extra, and onStartCommand picks
            // the action from it.
            Intent prevIntent = new Intent(this, MainService.class);
            prevIntent.putExtra("widget_prev", true);

            Intent pauseIntent = new Intent(this, MainService.class);
            pauseIntent.putExtra("widget_pause", true);

            Intent nextIntent = new Intent(this, MainService.class);
            nextIntent.putExtra("widget_next", true);

            // getForegroundService lets the press start the service even when the app is in the
            // background.
            PendingIntent prevPendingIntent = PendingIntent.getForegroundService(
                    MainService.this, 101, prevIntent, pendingIntentFlags);

            PendingIntent pausePendingIntent = PendingIntent.getForegroundService(
                    MainService.this, 102, pauseIntent, pendingIntentFlags);

            PendingIntent nextPendingIntent = PendingIntent.getForegroundService(
                    MainService.this, 103, nextIntent, pendingIntentFlags);


            widgetViews.setOnClickPendingIntent(R.id.widget1root, pendingLaunchIntent);
            widgetViews.setOnClickPendingIntent(R.id.widprev, prevPendingIntent);
            widgetViews.setOnClickPendingIntent(R.id.widpause, pausePendingIntent);
            widgetViews.setOnClickPendingIntent(R.id.widnext, nextPendingIntent);
            widgetManager.updateAppWidget(widgetComponentName, widgetViews);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts the given songs right after the current song in both queues, keeping their order.
     * Positions are read after the removals because removing entries shifts indices. Example:
     * queue [a, b, c], a current, paths [c, d]: removing c gives [a, b], then c goes to index 1
     * and d to index 2, giving [a, c, d, b]. When the current song is not in a list its index is
     * -1, so insertion starts at the front.
     */
    public void addToQueueNext(String[] paths) {
        try {
            for (int i = 0; i < paths.length; i++) {
                if (!paths[i].equals(currentUri))
                    removeFromQueues(paths[i]);
            }
            int posSh = getShuffledQueueIndex();
            int posNo = getQueueIndex();
            for (int i = 0; i < paths.length; i++) {
                if (!shuffledQueue.contains(paths[i]))
                    shuffledQueue.add(++posSh, paths[i]);
                if (!queue.contains(paths[i]))
                    queue.add(++posNo, paths[i]);
            }
            queueModified = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_next), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the paths in song order, or null when songs is null.
     */
    public String[] songsToPathArray(ArrayList<Song> songs) {
        try {
            String[] paths = new String[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                paths[i] = songs.get(i).getPath();
            }
            return paths;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Saves the position before stopping the player. startPlayback resets and re-prepares the
     * player and seeks to resumePosition, so a stopped player is rebuilt when playback resumes.
     * Notification, widget and a save request follow even when nothing was playing.
     */
    public void pausePlayback() {
        try {
            if (mediaPlayer != null) {
                if (isPlaying()) {
                    resumePosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.stop();
                }
            }
            showNotification(false);
            updateWidget(false);
            requestSavePreferences(1);

        } catch (Exception e) {
        }
    }

    /**
     * Matches album names ignoring case among visible songs and sorts by title. The track number
     * sort runs second and List.sort is stable, so songs with equal track numbers stay in title
     * order; for example two tracks numbered 0 titled "b" and "a" come out a then b.
     */
    public ArrayList<Song> getSongsByAlbum(String album, String artist) {
        try {
            ArrayList<Song> result = new ArrayList<>();
            for (int i = 0; i < visibleSongs.size(); i++) {
                if (visibleSongs.get(i).getAlbum().equalsIgnoreCase(album)) {
                    result.add(visibleSongs.get(i));
                }
            }

            String sort = sortAlbumTracks;

            result.sort(new Comparator<Song>() {
                @Override
                public int compare(Song o1, Song o2) {
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });

            if (sort.equalsIgnoreCase("track_number"))
                result.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getTrackNumber() - o2.getTrackNumber();
                    }
                });

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds both queues from every visible song in list order, shuffles the copy, and labels
     * the queue as all songs with an empty title.
     */
    public void resetQueue() {
        try {
            this.queue = new ArrayList<>();
            for (int i = 0; i < visibleSongs.size(); i++) {
                queue.add(visibleSongs.get(i).getPath());
            }
            this.shuffledQueue = new ArrayList<>();
            shuffledQueue.addAll(queue);
            shuffleQueue();
            queueTitle = "";
            queueType = getString(R.string.all_songs);
        } catch (Exception e) {
        }
    }

    /**
     * Attaches bass boost and virtualizer to the given audio session with the saved strengths. A
     * failing constructor leaves that effect null, and its setter then ignores calls.
     */
    public void initAudioEffects(int audioSessionId) {
        try {
            bassBoost = new BassBoost(0, audioSessionId);
            bassBoost.setEnabled(bassBoostStrength != 0);
            bassBoost.setStrength(bassBoostStrength);
        } catch (Exception e) {
            bassBoost = null;
        }

        try {
            virtualizer = new Virtualizer(0, audioSessionId);
            virtualizer.setEnabled(virtualizerStrength != 0);
            virtualizer.setStrength(virtualizerStrength);
        } catch (Exception e) {
            virtualizer = null;
        }
    }

    /**
     * The preset index is stored before any check, so it is saved even when the equalizer is
     * missing or the index is out of range, including -1. Otherwise the first bandCount values of
     * that preset's row are copied into bandLevels and applied band by band.
     */
    public void applyPreset(short preset) {
        try {
            this.currentPreset = preset;
            if (equalizer == null)
                return;
            if (preset < 0 || preset >= presetCount)
                return;
            for (short i = 0; i < bandCount; i++) {
                bandLevels[i] = (short) presetBandLevels[preset][i];
                equalizer.setBandLevel(i, bandLevels[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clients reset this flag; addToQueueNext and addToQueueLast set it.
     */
    public void setQueueModified(boolean queueModified) {
        this.queueModified = queueModified;
    }

    /**
     * Replaces the shuffled order with the given paths as they are, without reshuffling. With a
     * null array the list is already replaced by an empty one before asList throws.
     */
    public void setShuffledQueue(String[] paths) {
        try {
            this.shuffledQueue = new ArrayList<>();
            this.shuffledQueue.addAll(Arrays.asList(paths));
        } catch (Exception e) {
        }
    }

    /**
     * One-path form of the array version: moves the song to the end of both queues unless it is
     * the current song, which keeps its place.
     */
    public void addToQueueLast(String path) {
        try {
            if (!path.equals(currentUri))
                removeFromQueues(path);
            if (!shuffledQueue.contains(path))
                shuffledQueue.add(path);
            if (!queue.contains(path))
                queue.add(path);
            queueModified = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_last), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Removes the first match of each path; one refresh and one toast follow the batch.
     */
    public void removeFavorites(ArrayList<String> paths) {
        try {
            for (int i = 0; i < paths.size(); i++) {
                favorites.remove(paths.get(i));
            }
            notifyRefreshListeners();
            Toast.makeText(getApplicationContext(), getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Prepares the current song and seeks to resumePosition without starting it. Playback begins
     * in onSeekComplete, which starts the player and redraws notification and widget, so a resume
     * always lands on the saved position first.
     */
    public void startPlayback() {
        try {
            if (!hasAudioFocus) {
                requestAudioFocus();
            }
            acquireWakeLock();
            mediaPlayer.reset();
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // Goes through reset and a fresh data source even when the same song was paused, which
            // is why pausePlayback can stop rather than pause the player.
            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(currentUri));
            mediaPlayer.prepare();
            mediaPlayer.seekTo((int) resumePosition);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
        } catch (Exception e) {
        }
    }

    /**
     * Filters allSongs into a new visibleSongs list in the same order; the queues are left as they
     * are.
     */
    public void recomputeVisibleSongs() {
        try {
            visibleSongs = new ArrayList<>();
            for (int i = 0; i < allSongs.size(); i++) {
                // Duration is in ms and hideShortClips is in seconds, the same cut as
                // LibraryLoader.filterSongs2. With 30: 29999 ms gives 29 and is hidden, 30000 ms
                // gives 30 and is shown. With 0, every song is shown.
                if (allSongs.get(i).getDuration() / 1000 >= hideShortClips)
                    visibleSongs.add(allSongs.get(i));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates the equalizer from the player factory, reads each band's center frequency and
     * restores band levels saved under band0, band1 and so on, with 0 for a missing key. Any
     * failure leaves equalizer null and the level range at {0, 0}.
     */
    public void initEqualizer(int audioSessionId) {
        try {
            equalizer = playerFactory.createHQEqualizer();
            equalizer.setEnabled(true);

            // Nine presets, matching the nine rows of presetBandLevels set below.
            presetCount = 9;
            presetNames = new String[]{
                    "Flat",
                    "Classic",
                    "Dance",
                    "Folk",
                    "Heavy Metal",
                    "Hip Hop",
                    "Techno",
                    "Pop",
                    "Rock"
            };

            bandCount = equalizer.getNumberOfBands();
            // A fixed range rather than one read from the equalizer; setBandLevel only applies
            // values inside it.
            bandLevelRange = new short[]{-1500, +1500};
            bandCenterFreqs = new int[bandCount];
            bandLevels = new short[bandCount];

            for (short i = 0; i < bandCount; i++) {
                bandCenterFreqs[i] = equalizer.getCenterFreq(i);
                bandLevels[i] = (short) preferences.getInt("band" + Integer.toString(i), 0);
            }
            for (short i = 0; i < bandCount; i++) {
                equalizer.setBandLevel(i, bandLevels[i]);
            }

            // One row per preset in the order of presetNames, ten levels per row; applyPreset
            // copies the first bandCount values of the chosen row.
            presetBandLevels = new int[][]{
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, -250, -500, -750},
                    {750, 750, 450, 0, 150, 300, 450, 600, 400, 150},
                    {450, 450, 250, 0, 0, 0, 150, 300, 100, -150},
                    {600, 600, 400, 150, 450, 750, 600, 450, 250, 0},
                    {750, 750, 600, 450, 250, 0, 50, 150, 300, 450},
                    {400, 300, 200, 100, -200, -250, -150, 150, 400, 400},
                    {-150, -150, 50, 300, 550, 750, 450, 150, 50, 300},
                    {750, 750, 600, 450, 150, -150, 150, 450, 600, 750},
            };
        } catch (Exception e) {
            equalizer = null;
            bandLevelRange = new short[]{0, 0};
        }
    }

    /**
     * One-path form of the array version: the song goes right after the current song in each
     * queue, or to the front when the current song is not in it.
     */
    public void addToQueueNext(String path) {
        try {
            if (!path.equals(currentUri))
                removeFromQueues(path);
            if (!shuffledQueue.contains(path))
                shuffledQueue.add(getShuffledQueueIndex() + 1, path);
            if (!queue.contains(path))
                queue.add(getQueueIndex() + 1, path);
            queueModified = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_next), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Looks the song up in allSongs, so a path no longer in the library finds no Song to remove.
     */
    public void removeSongFromPlaylist(String playlistName, String path) {
        try {
            Playlist playlist = findPlaylist(playlistName);
            playlist.removeSong(findSongByPath(path));
            notifyRefreshListeners();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.removed_from_playlist), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Queues and playlists are cleaned before the songs leave allSongs. Playlist removal looks
     * songs up with findSongByPath, which only finds entries still in allSongs. The songs leave
     * visibleSongs first, so a queue emptied and refilled from it does not take them back.
     */
    public void removeSongs(ArrayList<String> paths) {
        try {
            for (int i = 0; i < paths.size(); i++)
                visibleSongs.remove(findVisibleSong(paths.get(i)));
            removePathsFromQueues(paths);
            removeSongsFromAllPlaylists(paths);
            removeAllFavorites(paths);
            for (int i = 0; i < paths.size(); i++) {
                allSongs.remove(findSongByPath(paths.get(i)));
            }
            notifyRefreshListeners();
        } catch (Exception e) {
        }
    }

    /**
     * Called when a delete of several songs ends: removeSongs with only the paths whose files are
     * gone, so a song that a failed delete left in place stays in the library and its lists.
     */
    public void removeDeletedSongs(ArrayList<String> paths) {
        ArrayList<String> deleted = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++)
            if (!DocumentFile.fromSingleUri(this, Uri.parse(paths.get(i))).exists())
                deleted.add(paths.get(i));
        removeSongs(deleted);
    }

    /**
     * Same rules as setBassBoostStrength: 0 to 1000 stored and applied, 0 disabling the effect,
     * anything else ignored.
     */
    public void setVirtualizerStrength(short strength) {
        try {
            if (virtualizer != null) {
                if (strength >= 0) {
                    if (strength <= 1000) {
                        this.virtualizerStrength = strength;
                        virtualizer.setEnabled(strength != 0);
                        virtualizer.setStrength(strength);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void setQueueSelected(boolean queueSelected) {
        this.queueSelected = queueSelected;
    }


    /**
     * Replaces the play order with the given paths without touching shuffledQueue.
     */
    public void setQueue(String[] paths) {
        try {
            this.queue = new ArrayList<>();
            this.queue.addAll(Arrays.asList(paths));
        } catch (Exception e) {
        }
    }

    /**
     * Plays the entry after the current song, in shuffledQueue when repeatMode is 3 and in queue
     * otherwise. A current song not in the list starts from the first entry. At the last entry the
     * list wraps to the first only when repeatMode is 1; otherwise a toast shows and nothing
     * changes. Example: queue [a, b, c] with c current plays a under mode 1 and only shows the
     * toast under mode 0. An empty list throws on get and nothing happens.
     */
    public void playNextTrack() {
        try {
            String nextUri;
            if (repeatMode == 3) {
                int pos = shuffledQueue.indexOf(currentUri);
                if (pos == -1) {
                    nextUri = shuffledQueue.get(0);
                } else if (pos == shuffledQueue.size() - 1) {
                    if (repeatMode == 1) {
                        nextUri = shuffledQueue.get(0);
                    } else {
                        showToast(getString(R.string.this_is_the_last_song_in_queue));
                        return;
                    }
                } else {
                    nextUri = shuffledQueue.get(pos + 1);
                }
            } else {
                int pos = queue.indexOf(currentUri);
                if (pos == -1) {
                    nextUri = queue.get(0);
                } else if (pos == queue.size() - 1) {
                    if (repeatMode == 1) {
                        nextUri = queue.get(0);
                    } else {
                        showToast(getString(R.string.this_is_the_last_song_in_queue));
                        return;
                    }
                } else {
                    nextUri = queue.get(pos + 1);
                }
            }
            playSong(nextUri);
        } catch (Exception e) {
        }
    }

    /**
     * Sorts a copy of visibleSongs by title first, then by the chosen key. List.sort is stable, so
     * songs with the same date, album or artist stay in title order; "name" or an unknown value
     * leaves plain title order.
     */
    public ArrayList<Song> getSortedVisibleSongs() {
        try {
            ArrayList<Song> sortedSongs = new ArrayList<>();
            sortedSongs.addAll(visibleSongs);
            sortedSongs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song o1, Song o2) {
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });

            String sort = getSortSongs();

            if (sort.equalsIgnoreCase("date")) {
                sortedSongs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        // Newer dates sort first because o2 is compared with o1.
                        return Long.compare(o2.getDate(), o1.getDate());
                    }
                });
            } else if (sort.equalsIgnoreCase("album")) {
                sortedSongs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getAlbum().toUpperCase().compareTo(o2.getAlbum().toUpperCase());
                    }
                });
            } else if (sort.equalsIgnoreCase("artist")) {
                sortedSongs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getArtist().toUpperCase().compareTo(o2.getArtist().toUpperCase());
                    }
                });
            }
            return sortedSongs;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * While playing, the player seeks at once and onSeekComplete restarts it and redraws the
     * notification; otherwise the target goes into resumePosition for the next startPlayback. The
     * redraw posted 100 ms later reads whatever position and state the player reports by then.
     */
    public void seekTo(int position) {
        try {
            if (mediaPlayer != null) {
                if (isPlaying()) {
                    mediaPlayer.seekTo(position);
                } else {
                    resumePosition = position;
                }
            } else {
                resumePosition = position;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNotification(isPlaying());
                    updateWidget(isPlaying());
                }
            }, 100);
        } catch (Exception e) {
        }
    }

    /**
     * The name is trimmed and checked against existing playlists ignoring case, so no two
     * playlists differ only in case or surrounding spaces.
     */
    public void createPlaylist(String playlistName) {
        try {
            if (findPlaylist(playlistName.trim()) != null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show();
                return;
            }
            playlists.add(new Playlist(playlistName.trim(), playlistsDir + "/" + playlistName.trim(), new ArrayList<Song>()));
            notifyRefreshListeners();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_created), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Calls rename on the named playlist with the second argument as its name and playlistsDir
     * plus "/" plus that argument as its path.
     */
    public void addPlaylistEntry(String playlistName, String path) {
        try {
            Playlist playlist = findPlaylist(playlistName);
            playlist.rename(path, playlistsDir + "/" + path);
            notifyRefreshListeners();
        } catch (Exception e) {
        }
    }

    /**
     * Removes every occurrence of each path, with no toast and no refresh, for use inside larger
     * removals.
     */
    public void removeAllFavorites(ArrayList<String> paths) {
        try {
            favorites.removeAll(paths);
        } catch (Exception e) {
        }
    }

    /**
     * Reshuffles only when shuffle goes from off to on; turning it off leaves shuffledQueue in its
     * last order.
     */
    public void setShuffleOn(boolean shuffleOn) {
        try {
            if (this.shuffleOn == shuffleOn)
                return;
            this.shuffleOn = shuffleOn;
            if (this.shuffleOn)
                shuffleQueue();
        } catch (Exception e) {
        }
    }

    /**
     * Both queues get the same paths, the copy is shuffled, then duplicates are dropped from both.
     * Example: [a, b, a] leaves queue as [a, b], and shuffledQueue keeps the first occurrence of
     * each path in its shuffled order.
     */
    public void setQueueAndReset(String[] paths) {
        try {
            shuffledQueue = new ArrayList<>();
            queue = new ArrayList<>();
            for (int i = 0; i < paths.length; i++) {
                shuffledQueue.add(paths[i]);
                queue.add(paths[i]);
            }
            shuffleQueue();
            removeDuplicateQueueEntries();
        } catch (Exception e) {
        }
    }

    /**
     * Plays the entry before the current song in the list repeatMode selects. At the first entry a
     * toast shows instead, and a current song missing from the list restarts from the first entry.
     * There is no wrap to the end in any mode.
     */
    public void playPreviousTrack() {
        try {
            String previousUri;
            if (repeatMode == 3) {
                int pos = shuffledQueue.indexOf(currentUri);
                if (pos == 0) {
                    showToast(getString(R.string.this_is_the_first_song_in_queue));
                    return;
                } else if (pos > 0) {
                    previousUri = shuffledQueue.get(pos - 1);
                } else {
                    previousUri = shuffledQueue.get(0);
                }
            } else {
                int pos = queue.indexOf(currentUri);
                if (pos == 0) {
                    showToast(getString(R.string.this_is_the_first_song_in_queue));
                    return;
                } else if (pos > 0) {
                    previousUri = queue.get(pos - 1);
                } else {
                    previousUri = queue.get(0);
                }
            }
            playSong(previousUri);
        } catch (Exception e) {
        }
    }

    /**
     * Drops any earlier request before making a new one; the first time there is none and that
     * failure is swallowed. hasAudioFocus turns true only on an immediate grant, so a delayed or
     * refused request leaves it false and the next play asks again.
     */
    public void requestAudioFocus() {
        try {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } catch (Exception e) {
        }
        try {
            audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setOnAudioFocusChangeListener(this)
                            .build();
            int reply = audioManager.requestAudioFocus(audioFocusRequest);
            if (reply == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds visibleSongs with the new cut and tells listeners; the queues are not changed.
     */
    public void setHideShortClips(int hideShortClips) {
        try {
            this.hideShortClips = hideShortClips;
            recomputeVisibleSongs();
            notifyRefreshListeners();
        } catch (Exception e) {
        }
    }

    /**
     * An unknown name gives null from findPlaylist, so nothing is removed, yet listeners are still
     * told.
     */
    public void removePlaylist(String playlistName) {
        try {
            playlists.remove(findPlaylist(playlistName));
            notifyRefreshListeners();
        } catch (Exception e) {
        }
    }

    /**
     * Looks each path up in allSongs and removes that Song from every playlist, without a refresh
     * or toast.
     */
    public void removeSongsFromAllPlaylists(ArrayList<String> paths) {
        try {
            for (int a = 0; a < playlists.size(); a++) {
                for (int i = 0; i < paths.size(); i++) {
                    Song song = findSongByPath(paths.get(i));
                    Playlist playlist = playlists.get(a);
                    playlist.removeSong(song);
                }
            }
        } catch (Exception e) {
        }
    }

    public void replaceQueue(String[] paths) {
        try {
            setQueueAndReset(paths);
        } catch (Exception e) {
        }
    }

    /**
     * Updates the media session first, so the MediaStyle notification carries the current state
     * and metadata, then builds and posts the notification with prev, play or pause, next and
     * close actions. startForeground posts it and keeps the service in the foreground on every
     * call.
     */
    public void showNotification(boolean playing) {
        try {
            updateMediaSession(playing);

            Intent launchIntent = new Intent(this, ActivityMain.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.putExtra("intent", "start_from_notify");

            PendingIntent pendingLaunchIntent = PendingIntent.getActivity(
                    MainService.this,
                    1,
                    launchIntent,
                    pendingIntentFlags);

            Intent prevIntent = new Intent(this, MainService.class);
            prevIntent.putExtra("notify_prev", true);

            Intent pauseIntent = new Intent(this, MainService.class);
            pauseIntent.putExtra("notify_pause", true);

            Intent nextIntent = new Intent(this, MainService.class);
            nextIntent.putExtra("notify_next", true);

            Intent closeIntent = new Intent(this, MainService.class);
            closeIntent.putExtra("notify_close", true);

            // Request codes 2 to 5, with 1 for the launch intent, keep each action's PendingIntent
            // separate, since the intents differ only in their extras.
            PendingIntent prevPendingIntent = PendingIntent.getForegroundService(
                    MainService.this, 2, prevIntent, pendingIntentFlags);

            PendingIntent pausePendingIntent = PendingIntent.getForegroundService(
                    MainService.this, 3, pauseIntent, pendingIntentFlags);

            PendingIntent nextPendingIntent = PendingIntent.getForegroundService(
                    MainService.this, 4, nextIntent, pendingIntentFlags);

            PendingIntent closePendingIntent = PendingIntent.getForegroundService(
                    MainService.this, 5, closeIntent, pendingIntentFlags);

            notificationBuilder = new Notification.Builder(this, "audioProFreeNotifyID");
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setStyle(new Notification.MediaStyle()
                            .setMediaSession(mediaSession.getSessionToken())
                            .setShowActionsInCompactView(0, 1, 2)
                    //0 -> prev, 1 -> play pause, 2 -> next
            );
            // Only the first three actions fit the compact view; close appears only when the
            // notification is expanded.
            notificationBuilder.setColor(getResources().getColor(R.color.colorAccent));
            notificationBuilder.setLargeIcon(loadAlbumArt());
            notificationBuilder.setContentIntent(pendingLaunchIntent);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            notificationBuilder.setContentText(getCurrentArtist());
            notificationBuilder.setContentTitle(getCurrentTitle());
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            notificationBuilder.addAction(
                    R.drawable.notify_prev,
                    "previous",
                    prevPendingIntent);
            notificationBuilder.addAction(
                    playing ? R.drawable.notify_pause : R.drawable.notify_play,
                    "play_pause",
                    pausePendingIntent);
            notificationBuilder.addAction(
                    R.drawable.notify_next,
                    "next",
                    nextPendingIntent);
            notificationBuilder.addAction(
                    R.drawable.notify_close,
                    "close",
                    closePendingIntent);

            notification = notificationBuilder.build();
            // The same notification ID as showStartingNotification, so this replaces the starting
            // notification instead of adding a second one.
            startForeground(7066, notification);
        } catch (Exception e) {
        }
    }

    public void playPreviousSafely() {
        try {
            playPreviousTrack();
        } catch (Exception e) {
        }
    }

    /**
     * Linear scan of allSongs with exact string comparison; null when the path is absent or the
     * library is not loaded yet.
     */
    public Song findSongByPath(String uri) {
        try {
            for (int i = 0; i < allSongs.size(); i++) {
                if (allSongs.get(i).getPath().equals(uri)) {
                    return allSongs.get(i);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Mode 3 turns shuffle on and any other mode turns it off. Example: going from 0 to 3
     * reshuffles shuffledQueue around the current song.
     */
    public void setRepeatMode(int repeatMode) {
        try {
            this.repeatMode = repeatMode;
            setShuffleOn(repeatMode == 3);
        } catch (Exception e) {
        }
    }

    /**
     * removeAll drops every occurrence of each path from both queues. An emptied queue is refilled
     * from visibleSongs. When the current song is among the paths, the player is paused and the
     * current song moves to the head of the queue at position 0 without starting. If the refilled
     * queue is still empty, get throws and listeners are not told.
     */
    public void removePathsFromQueues(ArrayList<String> paths) {
        try {
            shuffledQueue.removeAll(paths);
            queue.removeAll(paths);
            if (queue.size() == 0) {
                resetQueue();
            }
            if (paths.contains(currentUri)) {
                mediaPlayer.pause();
                currentUri = queue.get(0);
                resumePosition = 0;
            }
            notifyRefreshListeners();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the array itself: minimum then maximum band level, or {0, 0} after a failed init.
     */
    public short[] getBandLevelRange() {
        return bandLevelRange;
    }

    /**
     * Keeps the first occurrence of each path and the order of the rest, for example [a, b, a, c]
     * becomes [a, b, c]. The lists are cleared and refilled rather than replaced, so references
     * other code holds to them stay current.
     */
    public void removeDuplicateQueueEntries() {
        try {
            ArrayList<String> noDup = new ArrayList<>();
            for (int i = 0; i < queue.size(); i++) {
                if (!noDup.contains(queue.get(i)))
                    noDup.add(queue.get(i));
            }
            queue.clear();
            queue.addAll(noDup);
            noDup = new ArrayList<>();
            for (int i = 0; i < shuffledQueue.size(); i++) {
                if (!noDup.contains(shuffledQueue.get(i)))
                    noDup.add(shuffledQueue.get(i));
            }
            shuffledQueue.clear();
            shuffledQueue.addAll(noDup);
        } catch (Exception e) {
        }
    }

    public int getBandCount() {
        return bandCount;
    }

    /**
     * Compares names ignoring case and returns the first match; a null name or playlist list gives
     * null.
     */
    public Playlist findPlaylist(String playlistName) {
        try {
            for (int i = 0; i < playlists.size(); i++) {
                if (playlistName.equalsIgnoreCase(playlists.get(i).getName())) {
                    return playlists.get(i);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Keeps both the raw paths and the resolved Song objects; a path missing from allSongs adds
     * null to selectedSongs.
     */
    public void setSelectedSongs(ArrayList<String> paths) {
        try {
            this.savedSelection = new ArrayList<>();
            this.savedSelection.addAll(paths);

            selectedSongs = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                selectedSongs.add(findSongByPath(paths.get(i)));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves rather than reloads: preferences are committed on this thread, then folders,
     * favorites, playlists, queues and songs are written on a worker thread. The posted runnable
     * clears operationRunning on the calling thread once writing ends.
     */
    public void reloadLibrary() {
        try {
            if (operationRunning)
                return;
            this.operationRunning = true;

            savePreferences();
            Handler h = new Handler();

            LibraryRefreshTask saver = new LibraryRefreshTask(getApplicationContext(), shuffleQueuePath, unshuffleQueuePath, favoritesPath, playlistsDir, chosenFoldersPath, songsPath, shuffledQueue, queue, favorites, playlists, scanFolders, allSongs) {
                @Override
                public void run() {
                    saveChosenFolders();
                    saveFavorites();
                    savePlaylists();
                    saveQueues();
                    saveSongs();
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            operationRunning = false;
                        }
                    });
                }
            };
            saver.start();
        } catch (Exception e) {
        }
    }


    /**
     * Exact path match within visibleSongs only, so a hidden clip gives null.
     */
    public Song findVisibleSong(String path) {
        try {
            for (int i = 0; i < visibleSongs.size(); i++) {
                if (visibleSongs.get(i).getPath().equals(path)) {
                    return visibleSongs.get(i);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public short getBassBoostStrength() {
        return bassBoostStrength;
    }

    /**
     * Saves like reloadLibrary, then on the main thread releases the player and removes the
     * foreground notification. When another job is running it returns without saving or releasing,
     * which is why onDestroy releases the player itself in that case.
     */
    public void shutdownService() {
        try {
            if (operationRunning)
                return;
            this.operationRunning = true;

            savePreferences();

            Handler h = new Handler();

            LibraryRefreshTask saver = new LibraryRefreshTask(getApplicationContext(), shuffleQueuePath, unshuffleQueuePath, favoritesPath, playlistsDir, chosenFoldersPath, songsPath, shuffledQueue, queue, favorites, playlists, scanFolders, allSongs) {
                @Override
                public void run() {
                    saveChosenFolders();
                    saveFavorites();
                    savePlaylists();
                    saveQueues();
                    saveSongs();
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            operationRunning = false;
                            releasePlayer();
                            stopForeground(true);
                        }
                    });
                }
            };
            saver.start();
        } catch (Exception e) {
        }
    }

    public ArrayList<String> getScanFolders() {
        return scanFolders;
    }

    /**
     * Matches artist names ignoring case among visible songs and sorts by title, then by newest
     * date first or by album; the stable second sort keeps title order within ties.
     */
    public ArrayList<Song> getSongsByArtist(String artistName) {
        try {
            ArrayList<Song> output = new ArrayList<>();
            for (int i = 0; i < visibleSongs.size(); i++) {
                if (visibleSongs.get(i).getArtist().equalsIgnoreCase(artistName)) {
                    output.add(visibleSongs.get(i));
                }
            }

            String sort = sortArtistSongs;

            output.sort(new Comparator<Song>() {
                @Override
                public int compare(Song o1, Song o2) {
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });

            if (sort.equalsIgnoreCase("date"))
                output.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return Long.compare(o2.getDate(), o1.getDate());
                    }
                });
            else if (sort.equalsIgnoreCase("album"))
                output.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getAlbum().toUpperCase().compareTo(o2.getAlbum().toUpperCase());
                    }
                });

            return output;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Saves everything, then starts a scan. operationRunning is cleared before scanMediaFiles is
     * called because that method returns at once while the flag is set.
     */
    public void reloadAndScan() {
        try {
            if (operationRunning)
                return;
            this.operationRunning = true;

            savePreferences();

            Handler h = new Handler();
            LibraryRefreshTask importer = new LibraryRefreshTask(getApplicationContext(), shuffleQueuePath, unshuffleQueuePath, favoritesPath, playlistsDir, chosenFoldersPath, songsPath, shuffledQueue, queue, favorites, playlists, scanFolders, allSongs) {
                @Override
                public void run() {
                    saveChosenFolders();
                    saveFavorites();
                    savePlaylists();
                    saveQueues();
                    saveSongs();
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            operationRunning = false;
                            scanMediaFiles();
                        }
                    });
                }
            };
            importer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Prefers a cached file named after the album in albumArtsDir when the album name is non-empty
     * and the file has content. Otherwise the song's embedded picture is decoded, with the
     * retriever released in every case. A song with no picture makes the byte array null, the
     * decode throws, and the default drawable is returned.
     */
    public Bitmap loadAlbumArt() {
        try {
            String album = getCurrentAlbum();
            // The album name is used directly as the file name, so songs sharing an album name
            // share one cached picture.
            File f = new File(albumArtsDir + getCurrentAlbum());

            if (!album.equals("") && f.exists() && f.length() > 0) {
                return BitmapFactory.decodeFile(f.getAbsolutePath());
            }

            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(this, Uri.parse(currentUri));
                byte[] artBytes = metadataRetriever.getEmbeddedPicture();
                return BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length);
            } finally {
                metadataRetriever.release();
            }
        } catch (Exception e) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.albumart_2);
        }
    }

    /**
     * Matches folder names ignoring case among visible songs and sorts by title, then by the
     * chosen key; the stable second sort keeps title order within ties.
     */
    public ArrayList<Song> getSongsByFolder(String folderName) {
        try {
            ArrayList<Song> output = new ArrayList<>();
            for (int i = 0; i < visibleSongs.size(); i++) {
                if (visibleSongs.get(i).getFolder().equalsIgnoreCase(folderName)) {
                    output.add(visibleSongs.get(i));
                }
            }

            String sort = sortFolderSongs;

            output.sort(new Comparator<Song>() {
                @Override
                public int compare(Song o1, Song o2) {
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });

            if (sort.equalsIgnoreCase("date")) {
                output.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return Long.compare(o2.getDate(), o1.getDate());
                    }
                });
            } else if (sort.equalsIgnoreCase("album")) {
                output.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getAlbum().toUpperCase().compareTo(o2.getAlbum().toUpperCase());
                    }
                });
            } else if (sort.equalsIgnoreCase("artist"))
                output.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getArtist().toUpperCase().compareTo(o2.getArtist().toUpperCase());
                    }
                });
            return output;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes every setting onCreate reads back and commits synchronously, so the values are stored
     * when this returns.
     */
    public void savePreferences() {
        try {
            preferencesEditor.putString("cur_song_uri", currentUri);
            preferencesEditor.putLong("cur_song_pos", resumePosition);
            preferencesEditor.putInt("repeat", repeatMode);
            preferencesEditor.putBoolean("shuffle", shuffleOn);
            preferencesEditor.putInt("cur_preset", currentPreset);
            preferencesEditor.putInt("bb_level", bassBoostStrength);
            preferencesEditor.putInt("vr_level", virtualizerStrength);
            preferencesEditor.putString("sort_songs", sortSongs);
            preferencesEditor.putString("sort_albums", sortAlbums);
            preferencesEditor.putString("sort_album_tracks", sortAlbumTracks);
            preferencesEditor.putString("sort_artists", sortArtists);
            preferencesEditor.putString("sort_genres", sortGenres);
            preferencesEditor.putString("sort_folders", sortFolders);
            preferencesEditor.putString("sort_folder_songs", sortFolderSongs);
            preferencesEditor.putString("sort_artist_songs", sortArtistSongs);
            preferencesEditor.putString("sort_genre_songs", sortGenreSongs);
            // Written false on every save, while onCreate writes true.
            preferencesEditor.putBoolean("service_running", false);
            preferencesEditor.putInt("hide_short_clips", hideShortClips);
            preferencesEditor.putBoolean("pause_on_headphones", pauseOnHeadphones);
            preferencesEditor.putBoolean("use_english", useEnglish);
            preferencesEditor.putString("queue_title", queueTitle);
            preferencesEditor.putString("queue_type", queueType);
            preferencesEditor.putBoolean("is_queue_selected", queueSelected);
            preferencesEditor.putBoolean("is_queue_modified", queueModified);
            preferencesEditor.putLong("cross_fade_duration", crossFadeDuration);
            preferencesEditor.putLong("gap_less_duration", gapLessDuration);
            // One key per band, band0 to bandN-1, read back by initEqualizer under the same names.
            for (int i = 0; i < bandCount; i++) {
                preferencesEditor.putInt("band" + Integer.toString(i), bandLevels[i]);
            }
            preferencesEditor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * "" when the current song is not in allSongs, so callers need no null check.
     */
    public String getCurrentAlbum() {
        try {
            return findSongByPath(currentUri).getAlbum();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Matches genre names ignoring case among visible songs and sorts by title, then by the chosen
     * key; the stable second sort keeps title order within ties.
     */
    public ArrayList<Song> getSongsByGenre(String genreName) {
        try {
            ArrayList<Song> output = new ArrayList<>();
            for (int i = 0; i < visibleSongs.size(); i++) {
                if (visibleSongs.get(i).getGenre().equalsIgnoreCase(genreName)) {
                    output.add(visibleSongs.get(i));
                }
            }

            String sort = sortGenreSongs;

            output.sort(new Comparator<Song>() {
                @Override
                public int compare(Song o1, Song o2) {
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });

            if (sort.equalsIgnoreCase("date"))
                output.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return Long.compare(o2.getDate(), o1.getDate());
                    }
                });
            else if (sort.equalsIgnoreCase("album"))
                output.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getAlbum().toUpperCase().compareTo(o2.getAlbum().toUpperCase());
                    }
                });
            else if (sort.equalsIgnoreCase("artist"))
                output.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getArtist().toUpperCase().compareTo(o2.getArtist().toUpperCase());
                    }
                });

            return output;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * SongScanner scans the chosen folders and writes the songs file on a worker thread. The
     * posted runnable clears both flags before calling loadMediaFiles, which would otherwise
     * return at once, and that load then reads the new file.
     */
    public void scanMediaFiles() {
        try {
            if (operationRunning)
                return;
            this.operationRunning = true;
            loadingActive = true;
            Handler h = new Handler();

            SongScanner scanner = new SongScanner(this, songsPath, scanFolders) {
                @Override
                public void run() {
                    writeSongs();
                    // ui thread
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            operationRunning = false;
                            loadingActive = false;
                            loadMediaFiles();
                        }
                    });
                }
            };
            scanner.start();
            setProgressText(getString(R.string.scanning_media_files));
        } catch (Exception e) {
        }
    }

    /**
     * "" when the current song is not in allSongs.
     */
    public String getCurrentArtist() {
        try {
            return findSongByPath(currentUri).getArtist();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns a new list holding the playlist's songs, so reordering it leaves the playlist alone;
     * null for an unknown name.
     */
    public ArrayList<Song> getPlaylistSongs(String playlistName) {
        try {
            ArrayList<Song> output = new ArrayList<>();
            Playlist playlist = findPlaylist(playlistName);
            output.addAll(playlist.getSongs());
            return output;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses ID 0, apart from the playback notification's 7066, so it does not replace the player
     * controls; it is dismissable and cancels itself when tapped.
     */
    public void showSleepNotification() {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.ic_launcher_small2);
            builder.setContentTitle(getString(R.string.playback_paused_by_sleep_timer));
            builder.setContentText(getString(R.string.you_have_set_a_timer));
            builder.setChannelId("audioProFreeNotifyID");
            builder.setAutoCancel(true);
            builder.setOngoing(false);

            Intent i = new Intent(this, ActivityMain.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, i, pendingIntentFlags));

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification sleepNotification = builder.build();
            notificationManager.notify(0, sleepNotification);
        } catch (Exception e) {
        }
    }

    public int getCurrentPreset() {
        return currentPreset;
    }

    /**
     * False also when favorites is still null before loading ends.
     */
    public boolean isFavorite(String currentUri) {
        try {
            return favorites.contains(currentUri);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Puts the service in the foreground at the end of onCreate, before the library has loaded.
     * The load result later calls showNotification, which replaces this with the same ID.
     */
    public void showStartingNotification() {
        try {
            notificationBuilder = new Notification.Builder(this, "audioProFreeNotifyID");
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
            notificationBuilder.setTicker(getResources().getString(R.string.app_name));
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            notificationBuilder.setContentText("Starting " + getResources().getString(R.string.app_name));
            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            notification = notificationBuilder.build();
            startForeground(7066, notification);
        } catch (Exception e) {
        }
    }

    /**
     * Uses the stored song duration and asks the player only when that is 0; 0 when the current
     * song is not in allSongs.
     */
    public long getCurrentDuration() {
        try {
            long duration = findSongByPath(currentUri).getDuration();
            if (duration == 0 && mediaPlayer != null)
                return mediaPlayer.getDuration();
            return duration;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sets currentUri first, so even a failed start leaves the requested song current for the next
     * play press. Plays from the start: there is no seek, and start follows prepare directly.
     */
    public void playSong(String uri) {
        try {
            currentUri = uri;
            if (!hasAudioFocus) {
                requestAudioFocus();
            }
            acquireWakeLock();
            mediaPlayer.reset();
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(uri));
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            showNotification(true);
            updateWidget(true);
        } catch (Exception e) {
            currentUri = uri;
        }
    }

    /**
     * Shuffles in place, swapping each index i from the end down with a random j from 0 to i, then
     * swaps the current song to the front so the shuffled order starts with it. Example: [a, b, c,
     * d] with c current might shuffle to [d, c, a, b], then the swap gives [c, d, a, b]. When the
     * current song is absent the swap throws after the shuffle, leaving the list shuffled without
     * it.
     */
    public void shuffleQueue() {
        try {
            Random r = new Random();
            for (int i = shuffledQueue.size() - 1; i > 0; i--) {
                int j = r.nextInt(i + 1);
                String temp = shuffledQueue.get(j);
                shuffledQueue.set(j, shuffledQueue.get(i));
                shuffledQueue.set(i, temp);
            }

            int pos = getShuffledQueueIndex();
            String firstSong = shuffledQueue.get(0);
            shuffledQueue.set(0, shuffledQueue.get(pos));
            shuffledQueue.set(pos, firstSong);
        } catch (Exception e) {
        }
    }

    /**
     * Every loss while playing pauses and marks pausedByFocus, and a gain resumes only when that
     * mark is set. Transient and duck losses keep hasAudioFocus true, since the focus is expected
     * back.
     */
    @Override
    public void onAudioFocusChange(int code) {
        try {
            switch (code) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (pausedByFocus) {
                        startPlayback();
                        pausedByFocus = false;
                    }
                    hasAudioFocus = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (isPlaying()) {
                        pausePlayback();
                        pausedByFocus = true;
                    }
                    hasAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isPlaying()) {
                        pausePlayback();
                        pausedByFocus = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (isPlaying()) {
                        pausePlayback();
                        pausedByFocus = true;
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Repeat mode 2 replays the same song; other modes take getNextUri, where "" means the queue
     * has ended, so the player stays stopped with a toast and a paused notification. A save is
     * requested in both cases.
     */
    @Override
    public void onCompletion(IBasicMediaPlayer p1) {
        try {
            resumePosition = 0;
            String nextUri;
            if (repeatMode == 2) {
                nextUri = currentUri;
            } else {
                nextUri = getNextUri();
            }
            if (!nextUri.isEmpty()) {
                playSong(nextUri);
            } else {
                showToast(getString(R.string.this_is_the_last_song_in_queue));
                showNotification(false);
                updateWidget(false);
            }
            requestSavePreferences(1);
        } catch (Exception e) {
        }
    }

    /**
     * Restores settings, sets file paths, starts the library load, then builds the player,
     * effects, channel, focus, call and noisy listeners, and media session, ending with the
     * starting notification. The load result is posted and runs after onCreate returns, so
     * pendingIntentFlags and the session are set before it redraws the notification.
     */
    @Override
    public void onCreate() {
        try {
            preferences = getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE);
            preferencesEditor = preferences.edit();

            resumePosition = preferences.getLong("cur_song_pos", 0);
            repeatMode = preferences.getInt("repeat", 0);

            shuffleOn = preferences.getBoolean("shuffle", false);

            this.currentPreset = preferences.getInt("cur_preset", 0);
            this.bassBoostStrength = (short) preferences.getInt("bb_level", 0);
            this.virtualizerStrength = (short) preferences.getInt("vr_level", 0);
            this.crossFadeDuration = preferences.getLong("cross_fade_duration", 0);
            this.gapLessDuration = preferences.getLong("gap_less_duration", 0);

            this.sortSongs = preferences.getString("sort_songs", "name");
            this.sortAlbums = preferences.getString("sort_albums", "name");
            this.sortAlbumTracks = preferences.getString("sort_album_tracks", "name");
            this.sortArtists = preferences.getString("sort_artists", "name");
            this.sortGenres = preferences.getString("sort_genres", "name");
            this.sortFolders = preferences.getString("sort_folders", "name");
            this.sortFolderSongs = preferences.getString("sort_folder_songs", "name");
            this.sortArtistSongs = preferences.getString("sort_artist_songs", "name");
            this.sortGenreSongs = preferences.getString("sort_genre_songs", "name");

            this.hideShortClips = preferences.getInt("hide_short_clips", 0);
            this.pauseOnHeadphones = preferences.getBoolean("pause_on_headphones", true);
            this.useEnglish = preferences.getBoolean("use_english", false);

            this.queueTitle = preferences.getString("queue_title", "");
            this.queueType = preferences.getString("queue_type", "");
            this.queueSelected = preferences.getBoolean("is_queue_selected", false);
            this.queueModified = preferences.getBoolean("is_queue_modified", false);

            // Marks the service as running; savePreferences writes false again.
            preferencesEditor.putBoolean("service_running", true);
            preferencesEditor.commit();
        } catch (Exception e) {
        }

        try {
            // Paths get doubled slashes, such as "app//playlists/"; java.io.File collapses
            // repeated separators, so they name the intended folders.
            baseDir = getFilesDir().getPath() + "/app/";
            playlistsDir = baseDir + "/playlists/";
            albumArtsDir = baseDir + "/album_arts/";
            chosenFoldersPath = baseDir + "/chosen_folders";
            shuffleQueuePath = baseDir + "/shuffle_queue";
            unshuffleQueuePath = baseDir + "/unshuffle_queue";
            favoritesPath = baseDir + "/favorites";
            songsPath = baseDir + "/songs";
            new File(baseDir).mkdirs();
            new File(playlistsDir).mkdirs();
            new File(albumArtsDir).mkdirs();
        } catch (Exception e) {
        }

        // Needs the paths above, so it must stay after them.
        loadMediaFiles();

        try {
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } catch (Exception e) {
        }

        try {
            PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, sessionTag);
            // Not reference counted, so acquireWakeLock's release and acquire pair leaves exactly
            // one hold.
            wakeLock.setReferenceCounted(false);
            acquireWakeLock();
        } catch (Exception e) {
        }

        // mediaPlayer
        try {
            // The equalizer and effects use this player's audio session. If any step throws,
            // mediaPlayer ends null and later play calls fail inside their own try blocks.
            this.playerFactory = new HybridMediaPlayerFactory(getApplicationContext());
            mediaPlayer = playerFactory.createMediaPlayer();
            this.audioSessionId = mediaPlayer.getAudioSessionId();
            initEqualizer(audioSessionId);
            initAudioEffects(audioSessionId);
        } catch (Exception e) {
            mediaPlayer = null;
        }

        try {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Low importance posts the playback notification without sound on each update.
            notificationChannel = new NotificationChannel("audioProFreeNotifyID", sessionTag, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        } catch (Exception e) {
        }
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            audioManager = null;
        }

        try {
            // A ringing call pauses playback and sets pausedByFocus, so the next focus gain
            // resumes it.
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        if (isPlaying()) {
                            pausePlayback();
                            pausedByFocus = true;
                        }
                    }
                    super.onCallStateChanged(state, phoneNumber);
                }
            };
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
        }

        try {
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(audioNoisyReceiver, intentFilter);
        } catch (Exception e) {
        }

        // media session
        mediaSession = new MediaSession(getApplicationContext(), sessionTag);
        // Lets the session receive media buttons and transport controls; the callbacks map them
        // onto the service's own methods.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPause() {
                super.onPause();
                pausePlayback();
            }


            @Override
            public void onPlay() {
                super.onPlay();
                startPlayback();
            }


            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                seekTo((int) pos);
                // A second delayed redraw on top of the one seekTo already posts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNotification(isPlaying());
                        updateWidget(isPlaying());
                    }
                }, 100);
            }


            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                playNextTrack();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                playPreviousSafely();
            }

            @Override
            public void onStop() {
                super.onStop();
                pausePlayback();
                // Runs after pausePlayback stored the position, and while not playing seekTo only
                // sets resumePosition, so stop leaves the next play at 0.
                seekTo(0);
            }


        });

        try {
            showStartingNotification();
        } catch (Exception e) {
        }
    }

    /**
     * shutdownService returns at once while a job is running, so in that case the player is
     * released here first; otherwise shutdownService saves and then releases.
     */
    @Override
    public void onDestroy() {
        if (operationRunning)
            releasePlayer();
        shutdownService();
        super.onDestroy();
    }

    /**
     * Returning true reports the error as handled to the player.
     */
    @Override
    public boolean onError(IBasicMediaPlayer p1, int p2, int p3) {
        try {
            showToast(getString(R.string.error_playing_this_media_file));
            showNotification(false);
            updateWidget(false);
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Every completed seek starts the player. This is how startPlayback begins sound, and a seek
     * made while playing resumes right away.
     */
    @Override
    public void onSeekComplete(IBasicMediaPlayer p1) {
        try {
            mediaPlayer.start();
            showNotification(true);
            updateWidget(true);
        } catch (Exception e) {
        }
    }

    /**
     * Each intent triggers at most one action from the else-if chain; save_preferences is checked
     * separately and can arrive alone. START_STICKY asks the system to recreate the service after
     * killing it, and the null intent it may then deliver throws and is swallowed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent.getExtras() != null) {
                if (intent.getBooleanExtra("media_play", false)) {
                    if (!isPlaying())
                        startPlayback();
                } else if (intent.getBooleanExtra("media_pause", false)) {
                    if (isPlaying())
                        pausePlayback();
                } else if (intent.getBooleanExtra("media_prev", false)) {
                    playPreviousSafely();
                } else if (intent.getBooleanExtra("media_next", false)) {
                    playNextTrack();
                } else if (intent.getBooleanExtra("notify_pause", false)) {
                    if (isPlaying())
                        pausePlayback();
                    else
                        startPlayback();
                } else if (intent.getBooleanExtra("notify_prev", false)) {
                    playPreviousSafely();
                } else if (intent.getBooleanExtra("notify_next", false)) {
                    playNextTrack();
                } else if (intent.getBooleanExtra("notify_close", false)) {
                    // Pauses, tells playback listeners the service is closing, then stops the
                    // service 100 ms later.
                    try {
                        if (isPlaying())
                            pausePlayback();
                        notifyPlaybackListeners();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopSelf();
                            }
                        }, 100);
                    } catch (Exception e) {
                    }
                } else if (intent.getBooleanExtra("widget_pause", false)) {
                    if (isPlaying())
                        pausePlayback();
                    else
                        startPlayback();
                } else if (intent.getBooleanExtra("widget_prev", false)) {
                    playPreviousSafely();
                } else if (intent.getBooleanExtra("widget_next", false)) {
                    playNextTrack();
                } else if (intent.getBooleanExtra("fill_widget_details", false)) {
                    updateWidget(isPlaying());
                }
                // -1 is the default for a missing extra, so any other value means a save was asked
                // for.
                if (intent.getLongExtra("save_preferences", -1) != -1) {
                    reloadLibrary();
                    intent.removeExtra("save_preferences");
                }
            }
        } catch (Exception e) {
        }
        return START_STICKY;
    }


    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }


    /**
     * -1 when the current song is not in the shuffled list or the list is still null.
     */
    public int getShuffledQueueIndex() {
        try {
            return shuffledQueue.indexOf(currentUri);
        } catch (Exception e) {
            return -1;
        }
    }

    public void removeScanFolder(String path) {
        try {
            scanFolders.remove(path);
        } catch (Exception e) {
        }
    }


    public void refreshListenersSafely() {
        try {
            notifyRefreshListeners();
        } catch (Exception e) {
        }
    }

    /**
     * -1 when the current song is not in the queue or the queue is still null.
     */
    public int getQueueIndex() {
        try {
            return queue.indexOf(currentUri);
        } catch (Exception e) {
            return -1;
        }
    }

    public void removeFavorite(String path) {
        try {
            favorites.remove(path);
            showToast(getString(R.string.removed_from_favorites));
            notifyRefreshListeners();
        } catch (Exception e) {
        }
    }

    /**
     * Live position while playing, otherwise the stored resume position.
     */
    public long getPlaybackPosition() {
        try {
            if (mediaPlayer != null && isPlaying()) {
                return mediaPlayer.getCurrentPosition();
            }
            return resumePosition;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * One-path form of removeSongs with the same order: visible list, queues, playlists and
     * favorites first, allSongs last, so playlist removal can still find the Song.
     */
    public void removeSongFromLibrary(String path) {
        try {
            visibleSongs.remove(findVisibleSong(path));
            removeFromQueues(path);
            removeSongFromAllPlaylists(path);
            removeFavoriteQuietly(path);
            allSongs.remove(findSongByPath(path));
            notifyRefreshListeners();
        } catch (Exception e) {
        }
    }

    public String getCurrentTitle() {
        try {
            return findSongByPath(currentUri).getTitle();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Removes one path from favorites with no toast and no refresh.
     */
    public void removeFavoriteQuietly(String path) {
        try {
            favorites.remove(path);
        } catch (Exception e) {
        }
    }

    public String getCurrentUri() {
        return currentUri;
    }

    /**
     * Looks the path up in allSongs once per playlist, so it must run before the song leaves
     * allSongs.
     */
    public void removeSongFromAllPlaylists(String path) {
        try {
            for (int a = 0; a < playlists.size(); a++) {
                Playlist playlist = playlists.get(a);
                playlist.removeSong(findSongByPath(path));
            }
        } catch (Exception e) {
        }
    }

    public ArrayList<String> getFavorites() {
        return favorites;
    }

    /**
     * remove drops only the first occurrence in each queue. An emptied queue is refilled from
     * visibleSongs, and removing the current song pauses the player and makes the head of the
     * queue current at position 0.
     */
    public void removeFromQueues(String path) {
        try {
            shuffledQueue.remove(path);
            queue.remove(path);
            if (queue.size() == 0) {
                resetQueue();
            }
            if (path.equals(currentUri)) {
                mediaPlayer.pause();
                currentUri = queue.get(0);
                resumePosition = 0;
            }
            notifyRefreshListeners();
        } catch (Exception e) {
        }
    }

    public int getHideShortClips() {
        return hideShortClips;
    }

    public void setProgressNote(String note) {
        try {
            this.progressNote = note;
        } catch (Exception e) {
        }
    }

    public String getProgressNote() {
        return progressNote;
    }

    public void setProgressText(String text) {
        try {
            this.progressText = text;
        } catch (Exception e) {
        }
    }

    public String getProgressText() {
        return progressText;
    }

    public void setQueueTitle(String queueTitle) {
        this.queueTitle = queueTitle;
    }


    /**
     * Same walk as playNextTrack, but it returns "" at the end of the list instead of showing a
     * toast, so onCompletion can tell the queue has ended. An empty or null list also gives "".
     */
    public String getNextUri() {
        try {
            if (repeatMode == 3) {
                int pos = shuffledQueue.indexOf(currentUri);
                if (pos == -1) {
                    return shuffledQueue.get(0);
                } else if (pos == shuffledQueue.size() - 1) {
                    if (repeatMode == 1) {
                        return shuffledQueue.get(0);
                    } else {
                        return "";
                    }
                } else {
                    return shuffledQueue.get(pos + 1);
                }
            } else {
                int pos = queue.indexOf(currentUri);
                if (pos == -1) {
                    return queue.get(0);
                } else if (pos == queue.size() - 1) {
                    if (repeatMode == 1) {
                        return queue.get(0);
                    } else {
                        return "";
                    }
                } else {
                    return queue.get(pos + 1);
                }
            }
        } catch (Exception e) {
            return "";
        }
    }

    public void setQueueType(String queueType) {
        this.queueType = queueType;
    }

    public void setSortAlbumTracks(String sortAlbumTracks) {
        this.sortAlbumTracks = sortAlbumTracks;
    }

    public boolean isPauseOnHeadphones() {
        return pauseOnHeadphones;
    }

    public void setPauseOnHeadphones(boolean pauseOnHeadphones) {
        this.pauseOnHeadphones = pauseOnHeadphones;
    }

    /**
     * The document-tree URI prefix of songs on the removable SD card, "" when none is mounted.
     */
    public String getExternalSdPath() {
        StorageVolume volume = getRemovableVolume();
        // %3A is the percent-encoded colon that follows the volume UUID in a document ID, so a
        // UUID such as 1234-ABCD gives a prefix ending in "tree/1234-ABCD%3A".
        return volume == null ? "" : "content://com.android.externalstorage.documents/tree/" + volume.getUuid() + "%3A";
    }

    /**
     * The volume's user-facing description, or "" when no removable volume is mounted.
     */
    public String getExternalSdName() {
        StorageVolume volume = getRemovableVolume();
        return volume == null ? "" : volume.getDescription(this);
    }

    /**
     * Returns the first removable volume in the order the storage manager lists them, or null when
     * there is none.
     */
    StorageVolume getRemovableVolume() {
        for (StorageVolume volume : ((StorageManager) getSystemService(STORAGE_SERVICE)).getStorageVolumes())
            if (volume.isRemovable())
                return volume;
        return null;
    }


}
