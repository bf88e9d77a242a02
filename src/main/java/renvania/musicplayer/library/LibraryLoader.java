/*
 * Loads the music library's saved state from app storage into public lists: a serialized song
 * list, the chosen folders, favorites, playlist files and two play queues. loadSongs must run
 * first, because favorites, playlists and queues keep only paths that findSongByPath finds in
 * songs. loadSongs ends by building filteredSongs with the minimum-duration filter. loadQueues
 * needs that list when the saved unshuffled queue comes back empty, since it then rebuilds both
 * queues from it. Each method catches and logs its own exceptions, so a failure may leave a list
 * partly filled instead of throwing.
 */
package renvania.musicplayer.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;
import java.util.Scanner;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;

public class LibraryLoader extends Thread {

    /**
     * Songs read from songsFile, with no two sharing a title and artist (ignoring case), sorted by
     * upper-cased title; the loaders below look paths up here.
     */
    public ArrayList<Song> songs;
    /**
     * Subset of songs lasting at least minDurationSeconds, kept in the same order;
     * fillEmptyQueues2 builds the default queues from it.
     */
    public ArrayList<Song> filteredSongs;

    public ArrayList<Playlist> powerPlaylists;
    public ArrayList<String> favoriteSongs;

    /**
     * Song paths in shuffled play order; unShuffleQueue holds paths in unshuffled order, and both
     * are matched back to songs through findSongByPath.
     */
    public ArrayList<String> shuffleQueue;
    public ArrayList<String> unShuffleQueue;
    /**
     * Stays empty if reading the preference in the constructor fails.
     */
    public String queueType = "";

    public ArrayList<String> chosenFolders;
    /**
     * Compared against Song durations after they are divided by 1000, since those are in
     * milliseconds.
     */
    public int minDurationSeconds;

    public Context context;
    public String songsFile;
    public String foldersFile;
    public String playlistsDir;
    public String favoritesFile;
    public String shuffleQueueFile;
    public String unShuffleQueueFile;

    public LibraryLoader(Context context, String songsFile, String foldersFile, int minDurationSeconds, String playlistsDir, String favoritesFile, String shuffleQueueFile, String unShuffleQueueFile) {
        this.context = context;
        this.songsFile = songsFile;
        this.foldersFile = foldersFile;
        this.minDurationSeconds = minDurationSeconds;
        this.playlistsDir = playlistsDir;
        this.favoritesFile = favoritesFile;
        this.shuffleQueueFile = shuffleQueueFile;
        this.unShuffleQueueFile = unShuffleQueueFile;
        // fill queue type
        try {
            // Reads the private preferences "my_settings"; when no "queue_type" is stored, the
            // queue type defaults to the localized all-songs label.
            SharedPreferences pref = context.getSharedPreferences("my_settings", 0);
            queueType = pref.getString("queue_type", this.context.getString(R.string.all_songs));
        } catch (Exception e) {
        }
    }

    /**
     * Exact, case-sensitive path match over songs that returns the first hit. Returns null when
     * nothing matches, or when songs is still null because the exception is swallowed.
     */
    public Song findSongByPath(String songPath) {
        try {
            for (int i = 0; i < songs.size(); i++)
                if (songs.get(i).getPath().equals(songPath))
                    return songs.get(i);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Title and artist are both matched ignoring case, so loadSongs drops a later "Song"/"Band"
     * that comes after an earlier "SONG"/"band".
     */
    public Song findSongByTitleAndArtist(String title, String artist) {
        try {
            for (int i = 0; i < songs.size(); i++)
                if (songs.get(i).getTitle().equalsIgnoreCase(title))
                    if (songs.get(i).getArtist().equalsIgnoreCase(artist))
                        return songs.get(i);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Rebuilds both queues from filteredSongs: unShuffleQueue keeps the filteredSongs order, and
     * shuffleQueue starts as a copy that is then shuffled in place. Needs filterSongs2 to have run
     * first; if filteredSongs is null, the exception leaves unShuffleQueue as a new empty list and
     * shuffleQueue unchanged.
     */
    public void fillEmptyQueues2() {
        Log.e("XXX", "LMT -> fillEmptyQueues()...");
        try {
            unShuffleQueue = new ArrayList<>();
            for (int i = 0; i < filteredSongs.size(); i++)
                unShuffleQueue.add(filteredSongs.get(i).getPath());

            shuffleQueue = new ArrayList<>();
            shuffleQueue.addAll(unShuffleQueue);
            shuffle();

            // Reset because the queues now hold every filtered song, whatever queue type was
            // saved.
            queueType = context.getString(R.string.all_songs); // reset

            Log.e("XXX", "LMT -> fillEmptyQueues()... uShuffleQueue Size : " + unShuffleQueue.size());
        } catch (Exception e) {
            Log.e("XXX", "LMT -> Error fillEmptyQueues()... " + e.getMessage());
        }
    }

    public void filterSongs2() {
        Log.e("XXX", "LMT -> filterSongs()...");
        try {
            filteredSongs = new ArrayList<>();
            // Integer division truncates. With minDurationSeconds 30, a 29,999 ms song gives 29
            // and is left out, while a 30,000 ms song gives 30 and is kept. A duration of 0 passes
            // only when the limit is 0 or below.
            for (int i = 0; i < songs.size(); i++)
                if (songs.get(i).getDuration() / 1000L >= minDurationSeconds) // duration is in millis, limit in seconds
                    filteredSongs.add(songs.get(i));

            Log.e("XXX", "LMT -> filterSongs()... Songs Size after filter : " + filteredSongs.size());
        } catch (Exception e) {
            Log.e("XXX", "LMT -> Error filterSongs()..." + e.getMessage());
        }
    }

    /**
     * Takes one folder entry per line, as read. A missing file is created empty, so the list ends
     * up empty rather than null.
     */
    public void loadChosenFolders() {
        Log.e("XXX", "LMT -> refreshChosenFolders()...");
        try {
            chosenFolders = new ArrayList<>();
            File chosenFoldersFile = new File(foldersFile);
            if (chosenFoldersFile.exists()) {
                Scanner reader = new Scanner(chosenFoldersFile);
                while (reader.hasNextLine())
                    chosenFolders.add(reader.nextLine());
                reader.close();
            } else {
                chosenFoldersFile.createNewFile();
            }
            Log.e("XXX", "LMT -> refreshChosenFolders()...Folders Size : " + chosenFolders.size());
        } catch (Exception e) {
            Log.e("XXX", "LMT -> Error refreshChosenFolders()... " + e.getMessage());
        }
    }

    /**
     * Keeps only favorite paths that still resolve in songs, so loadSongs must run first.
     * Unmatched lines are dropped from the list, but the file is not rewritten here.
     */
    public void loadFavoriteSongs() {
        Log.e("XXX", "LMT -> refreshFavoriteSongs()...");
        try {
            favoriteSongs = new ArrayList<>();
            String songPath;
            File favoritesFile = new File(this.favoritesFile);
            if (favoritesFile.exists()) {
                Scanner reader = new Scanner(favoritesFile);
                while (reader.hasNextLine()) {
                    songPath = reader.nextLine();
                    if (findSongByPath(songPath) != null)
                        favoriteSongs.add(songPath);
                }
                reader.close();
            } else {
                favoritesFile.createNewFile();
            }
            Log.e("XXX", "LMT -> refreshFavoriteSongs()... FavSongs Size : " + favoriteSongs.size());
        } catch (Exception e) {
            Log.e("XXX", "LMT -> Error refreshFavoriteSongs()... " + e.getMessage());
        }
    }

    /**
     * Each file in playlistsDir is one playlist named after the file, with one song path per line;
     * paths not found in songs are left out.
     */
    public void loadPowerPlaylists() {
        Log.e("XXX", "LMT -> refreshPowerPlaylists()...");
        try {
            powerPlaylists = new ArrayList<>();

            File playlistsDir = new File(this.playlistsDir);
            // listFiles returns null when the directory is missing or unreadable, and the
            // resulting exception leaves powerPlaylists empty.
            File[] playlistsFiles = playlistsDir.listFiles();
            int i, j;
            for (i = 0; i < playlistsFiles.length; i++) {
                ArrayList<String> playlistSongsPaths = new ArrayList<>();
                ArrayList<Song> playlistSongs = new ArrayList<>();
                Scanner reader = new Scanner(playlistsFiles[i]);
                while (reader.hasNextLine())
                    playlistSongsPaths.add(reader.nextLine());
                reader.close();
                // filter out the songs which no longer exist
                Song s;
                for (j = 0; j < playlistSongsPaths.size(); j++) {
                    if ((s = findSongByPath(playlistSongsPaths.get(j))) != null)
                        playlistSongs.add(s);
                }
                powerPlaylists.add(new Playlist(playlistsFiles[i].getName(), playlistsFiles[i].getAbsolutePath(), playlistSongs));
            }
            Log.e("XXX", "LMT -> refreshPowerPlaylists()... Playlists Size : " + powerPlaylists.size());
            // Sort list
            powerPlaylists.sort(new Comparator<Playlist>() {
                @Override
                public int compare(Playlist o1, Playlist o2) {
                    return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
                }
            });
        } catch (Exception e) {
            Log.e("XXX", "LMT -> Error refreshPowerPlaylists()... " + e.getMessage());
        }
    }

    /**
     * Reads each queue file, keeping only paths found in songs, and creates missing files empty.
     */
    public void loadQueues() {
        Log.e("XXX", "LMT -> refreshQueues()...");
        try {
            shuffleQueue = new ArrayList<>();
            File shuffleQueueFile = new File(this.shuffleQueueFile);
            if (shuffleQueueFile.exists() && shuffleQueueFile.isFile()) {
                Scanner reader = new Scanner(shuffleQueueFile);
                String songPath;
                while (reader.hasNextLine())
                    if (findSongByPath((songPath = reader.nextLine())) != null)
                        shuffleQueue.add(songPath);
                reader.close();
            } else {
                shuffleQueueFile.createNewFile();
            }
            Log.e("XXX", "LMT -> refreshQueues()... shuffleQueue Size : " + shuffleQueue.size());

            unShuffleQueue = new ArrayList<>();
            File unShuffleQueueFile = new File(this.unShuffleQueueFile);
            if (unShuffleQueueFile.exists() && unShuffleQueueFile.isFile()) {
                Scanner reader = new Scanner(unShuffleQueueFile);
                String songPath;
                while (reader.hasNextLine())
                    if (findSongByPath((songPath = reader.nextLine())) != null)
                        unShuffleQueue.add(songPath);
                reader.close();
            } else {
                unShuffleQueueFile.createNewFile();
            }
            Log.e("XXX", "LMT -> refreshQueues()... unShuffleQueue Size : " + unShuffleQueue.size());

            // Only an empty unshuffled queue triggers a rebuild, and the rebuild replaces both
            // queues, even a non-empty shuffleQueue.
            if (unShuffleQueue.size() == 0) {
                fillEmptyQueues2();
            }

        } catch (Exception e) {
            Log.e("XXX", "LMT -> Error refreshQueues()... " + e.getMessage());
        }
    }

    /**
     * Reads a count int, then that many serialized Song objects. An object that fails to read is
     * logged and skipped while the loop moves on to the next one. For duplicate title and artist
     * pairs, the first one read is kept.
     */
    public void loadSongs() {
        Log.e("XXX", "LMT -> refreshSongs()...");
        try {
            //       Read songs from file
            songs = new ArrayList<>();
            File songsFile = new File(this.songsFile);
            if (songsFile.exists()) {
                try (FileInputStream fis = new FileInputStream(this.songsFile);
                     ObjectInputStream oi = new ObjectInputStream(fis)) {
                    int songsCount = oi.readInt();
                    Log.e("XXX", "LMT -> refreshSongs()... Read SongsCount Int From File : " + songsCount);
                    Song song;
                    for (int i = 0; i < songsCount; i++) {
                        try {
                            song = (Song) oi.readObject();
                            if (findSongByTitleAndArtist(song.getTitle(), song.getArtist()) == null) {
                                songs.add(song);
                                Log.e("XXX", "LMT -> refreshSongs()... Added Song : " + song.getPath());
                            }
                        } catch (Exception e) {
                            Log.e("XXX", "LMT -> refreshSongs()...Error Adding Song : " + e.getMessage());
                        }
                    }
                    oi.close();
                }
            }
            Log.e("XXX", "LMT -> refreshSongs()... orgSongs Size : " + songs.size());
        } catch (Exception e) {
            Log.e("XXX", "LMT -> Error refreshSongs()... " + e.getMessage());
        }
        // Sort list
        try {
            // Sorting sits in its own try so that songs read before a failure are still sorted,
            // and filterSongs2 runs even if reading failed.
            songs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song o1, Song o2) {
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {
        }
        // filter songs
        filterSongs2();
    }

    /**
     * Shuffles shuffleQueue in place. Lists of size 0 or 1 are left unchanged because the loop
     * needs i > 0.
     */
    public void shuffle() {
        try {
// Fisher–Yates shuffle
            Random rand = new Random();
            // For size 3: i = 2 swaps with a j in 0..2, then i = 1 swaps with a j in 0..1; index 0
            // never becomes i because by then nothing is left to swap it with.
            for (int i = shuffleQueue.size() - 1; i > 0; i--) {
                // Pick a random index from 0 to i
                int j = rand.nextInt(i + 1);
                // Swap value in i and j
                String temp = shuffleQueue.get(j);
                shuffleQueue.set(j, shuffleQueue.get(i));
                shuffleQueue.set(i, temp);
            }
        } catch (Exception e) {
        }
    }

}
