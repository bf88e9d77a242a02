package renvania.musicplayer.library;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;

/**
 * Writes the library and the user's lists back to the files LibraryLoader reads: one entry per
 * line for chosen folders, favourites and both queues, one file per playlist (named after it) in
 * playlistsDir, and the songs file as an int count followed by that many Song objects. The lists
 * are copied when the task is made, so the service may change its own while this runs. A list
 * that is null (library not loaded yet) leaves its file untouched.
 */
public class LibraryRefreshTask extends Thread {

    public Context context;
    public String shuffleQueueFile;
    public String unShuffleQueueFile;
    public String favoritesFile;
    public String playlistsDir;
    public String foldersFile;
    public String songsFile;

    public ArrayList<String> shuffleQueue;
    public ArrayList<String> unShuffleQueue;
    public ArrayList<String> favoriteSongs;
    public ArrayList<Playlist> playlists;
    public ArrayList<String> chosenFolders;
    public ArrayList<Song> songs;

    public LibraryRefreshTask(Context context, String shuffleQueueFile, String unShuffleQueueFile, String favoritesFile, String playlistsDir, String foldersFile, String songsFile, ArrayList<String> shuffleQueue, ArrayList<String> unShuffleQueue, ArrayList<String> favoriteSongs, ArrayList<Playlist> playlists, ArrayList<String> chosenFolders, ArrayList<Song> songs) {
        this.context = context;
        this.shuffleQueueFile = shuffleQueueFile;
        this.unShuffleQueueFile = unShuffleQueueFile;
        this.favoritesFile = favoritesFile;
        this.playlistsDir = playlistsDir;
        this.foldersFile = foldersFile;
        this.songsFile = songsFile;
        this.shuffleQueue = copy(shuffleQueue);
        this.unShuffleQueue = copy(unShuffleQueue);
        this.favoriteSongs = copy(favoriteSongs);
        this.chosenFolders = copy(chosenFolders);
        this.songs = copy(songs);
        if (playlists != null) {
            // Each playlist is copied too, since the service edits their song lists in place.
            this.playlists = new ArrayList<>();
            for (Playlist p : playlists)
                this.playlists.add(new Playlist(p.getName(), p.getPath(), copy(p.getSongs())));
        }
    }

    static <T> ArrayList<T> copy(ArrayList<T> list) {
        return list == null ? null : new ArrayList<>(list);
    }

    public void writeLines(String path, ArrayList<String> lines) {
        try {
            if (lines == null)
                return;
            PrintWriter writer = new PrintWriter(path);
            for (int i = 0; i < lines.size(); i++)
                writer.println(lines.get(i));
            writer.close();
        } catch (Exception e) {
        }
    }

    public void saveChosenFolders() {
        writeLines(foldersFile, chosenFolders);
    }

    public void saveFavorites() {
        writeLines(favoritesFile, favoriteSongs);
    }

    public void saveQueues() {
        writeLines(shuffleQueueFile, shuffleQueue);
        writeLines(unShuffleQueueFile, unShuffleQueue);
    }

    /**
     * Files of playlists that were removed or renamed are deleted, so they do not load again.
     */
    public void savePlaylists() {
        try {
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < playlists.size(); i++) {
                Playlist playlist = playlists.get(i);
                ArrayList<String> paths = new ArrayList<>();
                for (int j = 0; j < playlist.getSongs().size(); j++)
                    if (playlist.getSongs().get(j) != null)
                        paths.add(playlist.getSongs().get(j).getPath());
                writeLines(new File(playlistsDir, playlist.getName()).getPath(), paths);
                names.add(playlist.getName());
            }
            File[] files = new File(playlistsDir).listFiles();
            for (int i = 0; i < files.length; i++)
                if (!names.contains(files[i].getName()))
                    files[i].delete();
        } catch (Exception e) {
        }
    }

    public void saveSongs() {
        ObjectOutputStream oos = null;
        try {
            int count = songs.size();
            oos = new ObjectOutputStream(new FileOutputStream(songsFile));
            oos.writeInt(count);
            for (int i = 0; i < count; i++)
                oos.writeObject(songs.get(i));
            oos.flush();
            oos.close();
        } catch (Exception e) {
        } finally {
            if (oos != null)
                try { oos.close(); } catch (Exception e) { }
        }
    }
}
