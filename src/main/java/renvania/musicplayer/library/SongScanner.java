/*
 * Rebuilds the serialized song list from a set of storage-access tree URIs. writeSongs loads the
 * previous list, walks every directory recursively for files with audio extensions, then builds a
 * Song for each one. It reuses the cached entry when the path was already known and otherwise
 * reads tags with MediaMetadataRetriever. Songs with the same title and artist, compared ignoring
 * case, are kept once, and the first one found wins. The result is written as a count followed by
 * that many Song objects, the layout LibraryLoader.loadSongs reads.
 */
package renvania.musicplayer.library;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.MainService;
import renvania.musicplayer.model.Song;

public class SongScanner extends Thread {

    /**
     * Parallel lists filled by searchDirectory: entry n is an audio file URI, the tree URI string
     * of the directory it was found in, and that directory's display name.
     */
    public ArrayList<String> foundSongPaths;
    public ArrayList<String> foundSongFolders;
    public ArrayList<String> foundSongFolderNames;
    /**
     * Entries from the previous songsFile, used to skip tag reading for paths already known.
     */
    public ArrayList<Song> oldSongs;
    /**
     * Result list under construction; findSongByTitleAndArtist checks it for duplicates.
     */
    public ArrayList<Song> songs;
    public ArrayList<String> directories;

    public Context context;
    public String songsFile;

    /**
     * The given directories are copied into a new list, so later changes to the caller's list do
     * not affect a scan.
     */
    public SongScanner(Context context, String songsFile, ArrayList<String> direct ) {
        this.context = context;
        this.songsFile = songsFile;
        directories = new ArrayList<>();
        directories.addAll(direct);
    }

    /**
     * Exact path match over oldSongs; returns null when nothing matches or when oldSongs is null.
     */
    public Song findOldSongByPath(String songPath) {
        try {
            for (int i = 0; i < oldSongs.size(); i++)
                if (oldSongs.get(i).getPath().equals(songPath))
                    return oldSongs.get(i);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Searches only the songs built so far, ignoring case, so a later file with the same tags as
     * an earlier one is not added.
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
     * Reads the layout writeSongs writes: a count int, then that many Song objects. There is no
     * duplicate check, unreadable objects are logged and skipped, and a missing file leaves
     * oldSongs empty.
     */
    public void readOldSongs2() {
        Log.e("XXX", "SMT -> readOldSongs()...");
        try {
//       Read songs from file
            oldSongs = new ArrayList<>();
            File songsFile = new File(this.songsFile);
            if (songsFile.exists()) {
                try (FileInputStream fis = new FileInputStream(this.songsFile);
                     ObjectInputStream oi = new ObjectInputStream(fis)) {
                int songsCount = oi.readInt();
                Log.e("XXX", "SMT -> readOldSongs()... Read SongsCount Int From File : " + songsCount);
                Song song;
                for (int i = 0; i < songsCount; i++) {
                    try {
                        song = (Song) oi.readObject();
                        oldSongs.add(song);
                    } catch (Exception e) {
                        Log.e("XXX", "SMT -> readOldSongs()...Error Adding Song : " + e.getMessage());
                    }
                }
                oi.close();
                }
            }
            Log.e("XXX", "SMT -> readOldSongs()... orgSongs Size : " + oldSongs.size());
        } catch (Exception e) {
            Log.e("XXX", "SMT -> Error readOldSongs()... " + e.getMessage());
        }
    }

    /**
     * Walks a storage-access tree depth-first. The directory string is a tree URI, and each
     * subdirectory is fully visited through its own URI string before the next sibling.
     */
    public void searchDirectory(Context context, String directory, ArrayList<String> foundSongPaths, ArrayList<String> foundSongFolders, ArrayList<String> foundSongFolderNames) {
        try {
            Log.e("XXX", "SMT -> searchForAudioFiles() -> Directory... " + directory);
            DocumentFile dir = DocumentFile.fromTreeUri(this.context, Uri.parse(directory));
            DocumentFile[] files = dir.listFiles();
            Log.e("XXX", "SMT -> searchForAudioFiles() -> Files Size... " + files.length);
            // Progress is reported for each entry by casting this.context to MainService. With any
            // other context, the cast throws after the first entry and the catch ends this
            // directory's listing.
            for (int i = 0; i < files.length; i++) {
                Log.e("XXX", "SMT -> searchForAudioFiles() -> for loop... value of i : " + i);
                if (files[i].isDirectory()) {
                    Log.e("XXX", "SMT -> searchForAudioFiles() -> isDirectory true for " + files[i].getName());
                    searchDirectory(context, files[i].getUri().toString(), foundSongPaths, foundSongFolders, foundSongFolderNames);
                } else {
                    // The extension test runs on the lower-cased URI string, so ".MP3" matches as
                    // well.
                    if (isAudioFile(files[i].getUri().toString().toLowerCase())) {
                        foundSongPaths.add(files[i].getUri().toString());
                        // Adds to all three lists together to keep their indexes aligned;
                        // writeSongs reads the folder and folder name at the same index as the
                        // path.
                        foundSongFolders.add(directory);
                        foundSongFolderNames.add(dir.getName());
                        Log.e("XXX", "SMT -> searchForAudioFiles() -> Added Song... " + files[i].getUri().toString());
                    }
                }
                ((MainService) this.context).setProgressNote(files[i].getUri().toString());
            }
        } catch (Exception e) {
            Log.e("XXX", "SMT -> searchForAudioFiles() -> Error... " + e.getMessage());
        }
    }

    /**
     * Runs readOldSongs2 first so the cache is ready, then scans every directory, reads tags for
     * each found path, and writes the result.
     */
    public void writeSongs() {
        try {
            readOldSongs2();
            Log.e("XXX", "SMT -> writeSongsToFile() -> Scanning started...");
            foundSongPaths = new ArrayList<>();
            foundSongFolders = new ArrayList<>();
            foundSongFolderNames = new ArrayList<>();
            for (int i = 0; i < directories.size(); i++) {
                searchDirectory(context, directories.get(i), foundSongPaths, foundSongFolders, foundSongFolderNames);
            }

            Log.e("XXX", "SMT -> writeSongsToFile() -> Scanning complete... Found Songs Size... " + foundSongPaths.size());

            songs = new ArrayList<>();
            // Progress text is the localized reading-tags label followed by the zero-based index
            // and the total, so the first of 12 files shows the label then "0/12".
            for (int i = 0; i < foundSongPaths.size(); i++) {
                try {
                    Log.e("XXX", "SMT -> writeSongsToFile() -> Media fetching loop... " + i);
                    Song oldSong = findOldSongByPath(foundSongPaths.get(i));
                    // A known path reuses its cached Song unless that title and artist are already
                    // taken. In that case it falls through to a fresh tag read, whose result is
                    // checked for duplicates again.
                    if (oldSong != null && findSongByTitleAndArtist(oldSong.getTitle(), oldSong.getArtist()) == null) {
                        songs.add(oldSong);
                        Log.e("XXX", "SMT -> writeSongsToFile() -> Found old song, continuing... " + i);
                        continue;
                    }
                    DocumentFile document = DocumentFile.fromSingleUri(context, Uri.parse(foundSongPaths.get(i)));
                    // A URI that no longer resolves to an existing document is skipped, and no
                    // Song is added.
                    if (document != null && document.exists()) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                        // Any exception from setDataSource onward passes through the finally,
                        // which releases the retriever, to the outer catch that builds a Song from
                        // the file name.
                        retriever.setDataSource(context, Uri.parse(foundSongPaths.get(i)));
                        String songPath = foundSongPaths.get(i);
                        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                        // Numeric tags that are missing or unparseable stay 0. A duration of 0
                        // becomes 0 seconds in LibraryLoader.filterSongs2, which is below any
                        // positive minDurationSeconds.
                        long duration = 0L;
                        try {
                            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } catch (Exception e) {
                        }
                        int trackNumber = 0;
                        try {
                            trackNumber = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
                        } catch (Exception e) {
                        }
                        int year = 0;
                        try {
                            year = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                        } catch (Exception e) {
                        }
                        // A missing or empty title takes document.getName(). A missing or empty artist,
                        // album or genre becomes the localized unknown string.
                        if (title == null || title.isEmpty())
                            title = document.getName();
                        if (artist == null || artist.isEmpty())
                            artist = context.getString(R.string.unknown);
                        if (album == null || album.isEmpty())
                            album = context.getString(R.string.unknown);
                        if (genre == null || genre.isEmpty())
                            genre = context.getString(R.string.unknown);
                        // Modification time of the document, left at 0 when it cannot be read.
                        long fileAttribute = 0L;
                        try {
                            fileAttribute = document.lastModified();
                        } catch (Exception e) {
                        }
                        // A tag made only of spaces is not empty at the checks above, so it is
                        // kept and trims to an empty string.
                        try {
                            title = title.trim();
                            artist = artist.trim();
                            album = album.trim();
                            genre = genre.trim();
                        } catch (Exception e) {
                        }
                        Log.e("XXX", "SMT -> writeSongsToFile() -> Media fetching loop... title : " + title
                                + " artist : " + artist + " duration : " + duration);
                        Song newSong = new Song(title, artist, album, duration, songPath, fileAttribute,
                                trackNumber, genre, year, foundSongFolders.get(i), foundSongFolderNames.get(i));
                        // The first song with a given title and artist wins; later ones with equal
                        // tags (ignoring case) are dropped even though their paths differ.
                        if (findSongByTitleAndArtist(title, artist) == null) {
                            songs.add(newSong);
                        }
                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    // The fallback Song takes the file name as its title, the localized unknown
                    // string for artist, album and genre, and 0 for duration, date, track and
                    // year. Its duplicate check uses that same title with the unknown artist.
                    Log.e("XXX", "SMT -> writeSongsToFile() -> Error Media fetching loop... " + e.getMessage());
                    // tags could not be read: fall back to the file name
                    try {
                        DocumentFile document = DocumentFile.fromSingleUri(context, Uri.parse(foundSongPaths.get(i)));
                        if (document != null && document.exists()) {
                            Song newSong = new Song(document.getName(),
                                    context.getString(R.string.unknown), context.getString(R.string.unknown), 0L,
                                    foundSongPaths.get(i), 0L, 0, context.getString(R.string.unknown), 0,
                                    foundSongFolders.get(i), foundSongFolderNames.get(i));
                            if (findSongByTitleAndArtist(document.getName(), context.getString(R.string.unknown)) == null) {
                                songs.add(newSong);
                            }
                        }
                    } catch (Exception e2) {
                    }
                }
                ((MainService) context).setProgressNote(context.getString(R.string.reading_tags) + i + "/" + foundSongPaths.size());
            }

            //write to file
            File f = new File(songsFile);
            // The old file is deleted before the new one is opened, so a failure while writing
            // leaves no previous list. The layout is the count followed by each Song, as both
            // readers expect.
            f.delete();
            try (FileOutputStream fos = new FileOutputStream(songsFile);
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeInt(songs.size());
            for (int i = 0; i < songs.size(); i++)
                oos.writeObject(songs.get(i));
            oos.flush();
            oos.close();
            }
            Log.e("XXX", "SMT -> writeSongsToFile() -> Writing songs objects to file... success ");
        } catch (Exception e) {
            Log.e("XXX", "SMT -> writeSongsToFile() -> Error Writing songs objects to file..." + e.getMessage());
        }
    }

    /**
     * Plain suffix match on the given string; the test is case-sensitive, so the caller
     * lower-cases the string first. A null path throws inside the try and gives false.
     */
    public boolean isAudioFile(String path) {
        try {
            return path.endsWith(".mp3") ||
                    path.endsWith(".m4a") ||
                    path.endsWith(".aac") ||
                    path.endsWith(".flac") ||
                    path.endsWith(".ogg") ||
                    path.endsWith(".wav") ||
                    path.endsWith(".amr") ||
                    path.endsWith(".wma");
        } catch (Exception e) {
        }
        return false;
    }

}
