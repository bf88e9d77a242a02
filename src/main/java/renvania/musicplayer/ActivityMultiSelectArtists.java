/*
 * Lets the user pick several artists from the library and run one bulk action on all their songs:
 * play, play next, queue, add to a playlist, share, shuffle or delete. Once the activity binds to
 * MainService, loadArtists groups the service's visible songs by artist into the list.
 * restoreSelectionFromIntent then applies the scroll position and first artist passed in the
 * launch intent. Tapping rows toggles artists; selectedArtists and selectedPaths change together,
 * and rebuildSelection reorders both to list order after each tap. Actions end by calling
 * returnToMain, which reopens ActivityMain at the same scroll position and finishes this activity,
 * while a timer keeps the now-playing bar in sync with the service.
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

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.model.ArtistGroup;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.library.FileOperationTask;

/**
 * Acts as both a playback listener and a library refresh listener; both are registered with the
 * service on connection and removed in onDestroy.
 */
public class ActivityMultiSelectArtists extends BaseActivity implements PlaybackListener2, PlaybackListener {

    ListView artistListView;
    LayoutInflater inflater;
    ArtistListAdapter artistAdapter;
    Timer uiTimer;
    Handler uiHandler;
    TimerTask uiTimerTask;
    ImageView playPauseIcon, albumArt;
    TextView songNameView, artistNameView, headerText;

    /**
     * Visible songs from the service, sorted in loadArtists and rebuilt there on every library
     * change.
     */
    ArrayList<Song> songs;
    /**
     * artists holds one group per case-insensitive artist name; selectedArtists holds references
     * into it, and selectedPaths holds the song paths of those artists, so a change to one must be
     * matched in the other through selectArtist and deselectArtist.
     */
    ArrayList<ArtistGroup> artists, selectedArtists;
    ArrayList<String> selectedPaths;

    Intent serviceIntent;
    MainService playerService;

    SharedPreferences settings;
    /**
     * playing and currentSongId hold the last state the UI timer saw, so it only touches the views
     * when the service reports something different; allSelected decides which way toggleSelectAll
     * goes.
     */
    boolean serviceBound = false, allSelected = false, playing = false;
    String currentSongId = "";
    /**
     * Scroll state of the list, saved just before loadArtists replaces the adapter and restored
     * right after it.
     */
    Parcelable listState;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    /**
     * theme indexes wallpaperResIds; -1 selects a custom wallpaper file and other out-of-range
     * values fall back to the first entry, as applyWindowTheme shows.
     */
    int theme = 0, wallpaperResIds[]={R.drawable.z_bk_1, R.drawable.z_bk_2};

    /**
     * Appends every selected path to the end of the service queue, then leaves; with no artist
     * selected it only shows a toast. Exceptions, such as a call made before the service is bound,
     * are swallowed.
     */
    public void addSelectedItemsToQueue(View v) {
        try {

            if (selectedArtists.size() > 0) {

                String[] array = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++)
                    array[i] = selectedPaths.get(i);

                playerService.addToQueueLast(array);

                returnToMain();

            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();

        }
        catch (Exception ee) {}
    }

    /**
     * item is the menu item id, which openPlaylistChooserSelectedItems set to the playlist's index
     * in getPlaylists(), so it maps straight back to that playlist.
     */
    public void addToPlaylistAt(int item) {
        try {

            playerService.addSongsToPlaylist(
                    ((Playlist) playerService.getPlaylists().get(item)).getName(),
                    selectedPaths
            );

            returnToMain();

        }
        catch (Exception ee) {}
    }

    /**
     * Runs on each onResume, so a theme changed on another screen takes effect when the user comes
     * back.
     */
    public void applyThemeFromPrefs() {
        try {

            theme = settings.getInt("theme", 0);
            applyWindowTheme(this);

        }
        catch (Exception ee) {}
    }

    public void applyWindowTheme(Activity act) {
        try {

            Window w = act.getWindow();

            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(act.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(act.getResources().getColor(R.color.bottomNavColorMax));

            // Example: theme 1 uses wallpaperResIds[1]; theme -1 loads custom_wallpaper_org.png
            // from the app's files directory and leaves the background unchanged if that file is
            // missing; theme 5 or -2 falls back to wallpaperResIds[0].
            if (theme < 0 || theme >= wallpaperResIds.length) {
                if (theme == -1) {

                    File file = new File(getFilesDir().getPath() + "/" + "app/custom_wallpaper_org.png");
                    if (file.exists()) {

                        Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                        w.setBackgroundDrawable(new BitmapDrawable(b));

                    }

                }
                else
                    w.setBackgroundDrawableResource(wallpaperResIds[0]);
            }
            else
                w.setBackgroundDrawableResource(wallpaperResIds[theme]);

        } catch (Exception ignored) {}
    }

    /**
     * Toggles one row's artist. The row view carries a SongViewHolder tag whose name is the
     * artist, and only this row's background is recolored instead of redrawing the whole list.
     */
    public void artistClicked(View v) {
        try {

            SongViewHolder holder = (SongViewHolder)v.getTag();

            if (isArtistSelected(holder.name)) {

                deselectArtist(holder.name);

                LinearLayout root = v.findViewById(R.id.root);
                root.setBackgroundResource(R.color.multiUnselectedColor);

            }
            else {

                selectArtist(holder.name);

                LinearLayout root = v.findViewById(R.id.root);
                root.setBackgroundResource(R.color.multiSelectedColor);

            }

            // Reorders selectedArtists and selectedPaths to list order, so played and queued paths
            // follow the on-screen artist order rather than tap order.
            rebuildSelection();

            headerText.setText(
                    String.format(Locale.getDefault(),
                            getString(R.string.this_many_selected),
                            selectedArtists.size()));

            // Deselecting the last artist ends multi-select mode.
            if (selectedArtists.size() == 0)
                returnToMain();

        } catch (Exception e) {}
    }

    public void backButtonClicked(View v) {
        returnToMain();
    }

    public void bottomClicked(View v) {
        openPlayer();
    }

    /**
     * Checks the artist count here, then confirmDelete checks the path count, so selected artists
     * with no song paths still only get a toast.
     */
    public void checkAndDeleteSelectedItems(View v) {
        try {

            if (selectedArtists.size() == 0)
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            else
                confirmDelete();

        }
        catch (Exception e) {}
    }

    public void confirmDelete() {
        try {

            if (selectedPaths.size() > 0) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getResources().getString(R.string.delete));
                // Only the OK button starts deletion; cancel just closes the dialog.
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        deleteFiles(selectedPaths);

                    }

                });
                alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                });

                alertDialog.show();

            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();

        }
        catch (Exception e) {}
    }

    /**
     * Shows a non-cancelable waiting dialog and hands it to DeleteFilesThread, whose
     * DeleteResultTask cancels it when deletion ends, so the list can't be used while files are
     * being removed.
     */
    public void deleteFiles(ArrayList<String> items) {
        LinearLayout dialogView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(dialogView);
        dialog.setCancelable(false);
        AlertDialog dialog1 = dialog.show();

        // The thread gets both the parsed Uris and the original path strings. The strings are what
        // DeleteResultTask passes to removeDeletedSongs.
        ArrayList tmpItems = new ArrayList();
        for (int i = 0; i < items.size(); i++)
            tmpItems.add(Uri.parse(items.get(i)));

        // Handler() binds to the looper of the calling thread, here the UI thread, and is handed
        // to the task's superclass.
        final Handler handler = new Handler();
        DeleteFilesThread t = new DeleteFilesThread(
                this,
                this,
                tmpItems,
                null,
                "",
                handler,
                dialog1,
                items
        );
        t.start();
    }

    /**
     * removeAll drops every occurrence of the artist's paths, undoing what selectArtist appended.
     */
    public void deselectArtist(String artistName) {
        selectedArtists.remove(findArtistByName(artistName));
        selectedPaths.removeAll(playerService.songsToPaths(playerService.getSongsByArtist(artistName)));
    }

    /**
     * Linear, case-insensitive lookup over the full artist list; returns null when no group
     * matches. loadArtists relies on this to merge names that differ only in case, e.g. 'Abba' and
     * 'ABBA' become one group named after whichever song comes first.
     */
    public ArtistGroup findArtistByName(String name) {
        for (int i = 0; i < artists.size(); i++) {
            if (artists.get(i).getName().equalsIgnoreCase(name))
                return artists.get(i);
        }

        return null;
    }

    /**
     * Same case-insensitive lookup, but over the current selection only.
     */
    public ArtistGroup findSelectedArtist(String name) {
        for (int i = 0; i < selectedArtists.size(); i++) {
            if (selectedArtists.get(i).getName().equalsIgnoreCase(name))
                return selectedArtists.get(i);
        }

        return null;
    }

    public boolean isArtistSelected(String name) {
        return findSelectedArtist(name) != null;
    }

    /**
     * Rebuilds the artist list from the service's visible songs and swaps in a new adapter while
     * keeping the scroll position. Each stage has its own try, so a failure in one still lets the
     * later stages run with whatever the earlier ones produced.
     */
    public void loadArtists() {

        try {

            listState = artistListView.onSaveInstanceState();

        } catch (Exception ignored) {}

        // time to initialize

        try {

            songs = new ArrayList<>();
            songs.addAll(playerService.getVisibleSongs());
            // The title sort comes first and any key sort below is applied on top; List.sort is
            // stable, so songs with equal dates, albums or artists stay in title order. Example:
            // two songs on album 'X' titled 'b' and 'a' end up as 'a', 'b'.
            songs.sort(new Comparator<Song>() {

                @Override
                public int compare(Song k, Song t1) {

                    return k.getTitle().toUpperCase().compareTo(t1.getTitle().toUpperCase());

                }
            });

            String sortSongs = playerService.getSortSongs();

            if (sortSongs.equalsIgnoreCase("date")) {
                songs.sort(new Comparator<Song>() {

                    @Override
                    public int compare(Song k, Song t1) {

                        // Arguments are swapped, so the newest dates come first.
                        return Long.compare(t1.getDate(), k.getDate());

                    }

                });
            }
            else if (sortSongs.equalsIgnoreCase("album")) {
                songs.sort(new Comparator<Song>() {

                    @Override
                    public int compare(Song k, Song t1) {

                        return k.getAlbum().toUpperCase().compareTo(t1.getAlbum().toUpperCase());

                    }

                });
            }
            else if (sortSongs.equalsIgnoreCase("artist")) {
                songs.sort(new Comparator<Song>() {

                    @Override
                    public int compare(Song k, Song t1) {

                        return k.getArtist().toUpperCase().compareTo(t1.getArtist().toUpperCase());

                    }

                });
            }

        } catch (Exception ignored) {}

        try {

            artists = new ArrayList<>();
            // Groups songs in the order of the sorted song list, so songs inside each group keep
            // that order.
            for (int i = 0; i < songs.size(); i++) {

                if (findArtistByName(songs.get(i).getArtist()) != null)
                    findArtistByName(songs.get(i).getArtist()).addSong(songs.get(i));
                else {

                    ArtistGroup tmp = new ArtistGroup(songs.get(i).getArtist());
                    tmp.addSong(songs.get(i));
                    artists.add(tmp);

                }

            }

            // Name order is the base; the count sorts below are stable, so artists with equal
            // counts stay alphabetical.
            artists.sort(new Comparator<ArtistGroup>() {

                @Override
                public int compare(ArtistGroup g, ArtistGroup g2) {

                    return g.getName().toUpperCase().compareTo(g2.getName().toUpperCase());

                }
            });

            String sortArtists = playerService.getSortArtists();

            if (sortArtists.equalsIgnoreCase("songs_count")) {
                artists.sort(new Comparator<ArtistGroup>() {

                    @Override
                    public int compare(ArtistGroup g, ArtistGroup g2) {

                        // Descending: if g2 has 5 songs and g has 3, the result 2 is positive and
                        // g2 sorts first.
                        return g2.getSongCount() - g.getSongCount();

                    }

                });
            }
            else if (sortArtists.equalsIgnoreCase("albums_count")) {
                artists.sort(new Comparator<ArtistGroup>() {

                    @Override
                    public int compare(ArtistGroup g, ArtistGroup g2) {

                        return g2.getAlbumCount() - g.getAlbumCount();

                    }

                });
            }

        } catch (Exception ignored) {}

        try {

            // A new adapter replaces the old one, which is why listState was saved beforehand.
            artistAdapter = new ArtistListAdapter(this, artists);
            artistListView.setAdapter(artistAdapter);

        } catch (Exception ignored) {}

        // time to restore scroll position again

        try {

            artistListView.onRestoreInstanceState(listState);

        } catch (Exception e) {}

    }

    /**
     * Each handler is called with a null view except the playlist chooser, which needs the menu
     * button as its popup anchor.
     */
    public void menuButtonClicked(View v) {
        try {

            PopupMenu popup = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select_artists, popup.getMenu());
            popup.getMenu().removeItem(R.id.select_all);
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item) {
                    try {

                        if (item.getItemId() == R.id.select_all)
                            toggleSelectAll();
                        else if (item.getItemId() == R.id.play_selected)
                            playSelectedItems(null);
                        else if (item.getItemId() == R.id.play_selected_next)
                            playSelectedItemsNext(null);
                        else if (item.getItemId() == R.id.add_selected_to_queue)
                            addSelectedItemsToQueue(null);
                        else if (item.getItemId() == R.id.add_selected_to_playlist)
                            openPlaylistChooserSelectedItems(v);
                        else if (item.getItemId() == R.id.share_selected)
                            shareSelectedItems(null);
                        else if (item.getItemId() == R.id.delete_selected)
                            checkAndDeleteSelectedItems(null);

                    } catch (Exception e) {}
                    return false;
                }

            });

        } catch (Exception ignored) {}
    }

    public void nextButtonClicked(View v) {
        try {

            playerService.playNextTrack();

        }
        catch (Exception ee) {}
    }

    /**
     * Called by the service when the library changes; reloads the list but leaves the selection
     * lists as they are.
     */
    @Override
    public void onLibraryChanged(boolean fullUpdate) {
        loadArtists();
    }

    @Override
    public void onServiceClosing(boolean forever) {
        finish();
    }

    /**
     * Called from a child view of a row; passing its parent lets artistClicked read the row's tag
     * and find its root layout.
     */
    public void openArtistMenu(View view) {
        artistClicked(((View)view.getParent()));
    }

    public void openPlayer() {
        try {

            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) {}
            startActivity(intent);

        } catch (Exception e) {}
    }

    /**
     * Builds a popup from the menu resource, which supplies make_playlist, plus one item per
     * playlist in group 1 with id i and order i+1; that id is the index addToPlaylistAt uses.
     */
    public void openPlaylistChooserSelectedItems(View v) {
        try {

            if (selectedArtists.size() > 0) {

                PopupMenu popup = new PopupMenu(this, v);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());
                try {

                    for (int i = 0; i < playerService.getPlaylists().size(); i++) {

                        popup.getMenu().add(1, i, i + 1, ((Playlist) playerService.getPlaylists().get(i)).getName());

                    }

                } catch (Exception ee) {}
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {

                            if (item.getItemId() == R.id.make_playlist)
                                showCreatePlaylistDialog();
                            else
                                addToPlaylistAt(item.getItemId());

                        }
                        catch (Exception ee) {}
                        return false;
                    }
                });

            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();

        }
        catch (Exception ee) {}
    }

    /**
     * Chooses pause or start from the playing flag the UI timer last read, not by asking the
     * service.
     */
    public void playPauseButtonClicked(View v) {
        try {

            if (playing)
                playerService.pausePlayback();
            else
                playerService.startPlayback();

        }
        catch (Exception ee) {}
    }

    /**
     * Starts the first selected path, then replaces the queue with all selected paths in list
     * order, labels it as artists and marks it unmodified and selected.
     */
    public void playSelectedItems(View v) {
        try {

            if (selectedArtists.size() > 0) {

                String[] paths = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++)
                    paths[i] = selectedPaths.get(i);

                // If the selected artists have no paths, paths[0] throws, the catch swallows it
                // and nothing changes.
                playerService.playSong(paths[0]);
                playerService.replaceQueue(paths);
                playerService.setQueueTitle("");
                playerService.setQueueType(getString(R.string.artists));
                playerService.setQueueModified(false);
                playerService.setQueueSelected(true);

                returnToMain();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_artists), Toast.LENGTH_SHORT).show();

            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {}
    }

    public void playSelectedItemsNext(View v) {
        try {

            if (selectedArtists.size() > 0) {

                String[] array = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++)
                    array[i] = selectedPaths.get(i);

                playerService.addToQueueNext(array);

                returnToMain();

            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();

        }
        catch (Exception ee) {}
    }

    public void prevButtonClicked(View v) {
        try {

            playerService.playPreviousSafely();

        }
        catch (Exception ee) {}
    }

    public void queueClicked(View v) {
        try {

            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try { intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) {}
            startActivity(intent);

        } catch (Exception e) {}
    }

    /**
     * Keeps only selected artists still present in artists, in artists order, then reselects them
     * from scratch so selectedPaths is regenerated in that order. Example: tapping C then A yields
     * A's paths followed by C's. Names match case-insensitively.
     */
    public void rebuildSelection() {
        try {

            ArrayList<ArtistGroup> selected = new ArrayList<>();

            for (int i = 0; i < artists.size(); i++) {
                if (findSelectedArtist(artists.get(i).getName()) != null)
                    selected.add(artists.get(i));
            }

            selectedArtists.clear();
            selectedPaths.clear();

            for (int i = 0; i < selected.size(); i++)
                selectArtist(selected.get(i).getName());

        } catch (Exception ee) {}
    }

    /**
     * Applies extras from the launch intent: tmp1 and tmp2 restore the first visible row and its
     * top offset, tmp3 preselects an artist. The extras are removed after reading so later
     * onResume calls don't reapply them; this must run after loadArtists because selectArtist
     * looks the name up in artists.
     */
    public void restoreSelectionFromIntent() {
        try {

            int index = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            String selectedArtistName = getIntent().getStringExtra("tmp3");

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            // Needs both values; -1 means no row index was passed.
            if (index != -1 && hasTop)
                artistListView.setSelectionFromTop(index, top);

            // The isArtistSelected check keeps a repeated intent from adding the same artist and
            // its paths twice.
            if (selectedArtistName != null && !isArtistSelected(selectedArtistName)) {

                selectArtist(selectedArtistName);
                artistAdapter.notifyDataSetChanged();

                headerText.setText(
                        String.format(Locale.getDefault(), getString(R.string.this_many_selected),
                                selectedArtists.size()));

            }

        } catch (Exception ignored) {}
    }

    /**
     * Passes the first visible row and its pixel offset as tmp1 and tmp2, plus intent_extra naming
     * this screen, and brings an existing ActivityMain to the front. finish sits outside the try,
     * so this activity closes even if starting ActivityMain fails, for example when the list has
     * no rows and getChildAt(0) returns null.
     */
    public void returnToMain() {
        try {

            int index = artistListView.getFirstVisiblePosition();
            int top   = artistListView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            try { intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                intent.putExtra("intent_extra", "multiselect_artists");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); } catch (Exception e) {}
            startActivity(intent);

        } catch (Exception ignored) {}

        finish();
    }

    /**
     * Adds the group and appends all its song paths with no duplicate check, so callers either
     * test isArtistSelected first or clear both lists beforehand.
     */
    public void selectArtist(String artistName) {
        selectedArtists.add(findArtistByName(artistName));
        selectedPaths.addAll(playerService.songsToPaths(playerService.getSongsByArtist(artistName)));
    }

    /**
     * returnToMain finishes this activity but the method keeps running, so the share chooser is
     * still started from here afterwards. Each stored path string is passed through Uri.parse.
     */
    public void shareSelectedItems(View v) {
        try {

            if (selectedArtists.size() > 0) {

                returnToMain();

                ArrayList<Uri> list = new ArrayList<>();
                for (int i = 0; i < selectedPaths.size(); i++)
                    list.add(Uri.parse(selectedPaths.get(i)));

                Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                share.setType("audio/*");
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);

                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_songs)));

            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();

        } catch (Exception ignored) {}
    }

    /**
     * Same queue setup as playSelectedItems, but starts from a random selected path and sets
     * repeat mode 3. nextInt(size) yields 0 to size-1, e.g. 0 to 11 for 12 paths.
     */
    public void shuffleButtonClicked(View v) {
        try {

            if (selectedArtists.size() > 0) {

                String[] paths = new String[selectedPaths.size()];
                for (int i = 0; i < selectedPaths.size(); i++)
                    paths[i] = selectedPaths.get(i);

                Random r = new Random();
                String path = selectedPaths.get(r.nextInt(selectedPaths.size()));

                playerService.playSong(path);
                playerService.replaceQueue(paths);
                playerService.setQueueTitle("");
                playerService.setQueueType(getString(R.string.artists));
                playerService.setQueueModified(false);
                playerService.setQueueSelected(true);
                playerService.setRepeatMode(3);

                returnToMain();

            }
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();

        }
        catch (Exception ee) {}
    }

    /**
     * Asks for a playlist name; a trimmed non-empty name creates the playlist from selectedPaths
     * and leaves, an empty one only shows a toast, and the dialog closes in both cases.
     */
    public void showCreatePlaylistDialog() {
        try {

            LinearLayout dialogView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            EditText editText = (EditText)dialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setView(dialogView);
            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String path = editText.getText().toString().trim();
                    if (!path.isEmpty()) {

                        playerService.createPlaylistWithSongs(selectedPaths, path);

                        returnToMain();

                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();

                    dialog.cancel();

                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }

            });

            dialog.show();

        }
        catch (Exception ee) {}
    }

    /**
     * When everything is already selected, clears the selection and leaves multi-select; otherwise
     * selects each listed artist.
     */
    public void toggleSelectAll() {
        try {

            if (allSelected) {

                selectedArtists.clear();
                selectedPaths.clear();
                allSelected = false;

                returnToMain();

            }
            else {

                selectedArtists.clear();
                selectedPaths.clear();

                for (int i = 0; i < artists.size(); i++)
                    selectArtist(artists.get(i).getName());

                rebuildSelection();

                allSelected = true;

                // Redraws every row, whereas artistClicked recolors only the tapped row itself.
                artistAdapter.notifyDataSetChanged();

            }

            // Update the header text with the correct count

            headerText.setText(
                    String.format(Locale.getDefault(), getString(R.string.this_many_selected),
                            selectedArtists.size()));

        } catch (Exception ee) {}
    }

    /**
     * Registers both listeners, then loads artists and applies the intent's extras; loadArtists
     * runs even if registration threw, and must come before restoreSelectionFromIntent.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            try {

                MainService.ServiceBinder binder = (MainService.ServiceBinder)service;
                playerService = binder.getService();
                serviceBound = true;
                playerService.addPlaybackListener((PlaybackListener)ActivityMultiSelectArtists.this);
                playerService.addRefreshListener((PlaybackListener2)ActivityMultiSelectArtists.this);

            } catch (Exception e) {}

            loadArtists();
            restoreSelectionFromIntent();


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only clears the flag; playerService keeps its last reference.
            serviceBound = false;

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back leaves through returnToMain so ActivityMain receives the scroll position.
        returnToMain();
    }

    /**
     * Sets up the views, the single-page pager holding the artist list, preferences and empty
     * selection lists, and starts the UI timer; the service is bound later in onResume, so
     * playerService stays null until then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_artists);

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);

        headerText = (TextView) findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);
        // Inflated without a parent and shown only as the pager adapter's one page.
        artistListView = (ListView)inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(
                1,
                new String[] {
                        getString(R.string.artists)},
                new View[] {
                        artistListView});
        viewPager.setAdapter(pagerAdapter);


        try {

            // Mode 0 is MODE_PRIVATE.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);

            theme = settings.getInt("theme", 0);

        } catch (Exception ignored) {}

        try {

            selectedPaths = new ArrayList<>();
            selectedArtists = new ArrayList<>();

        } catch (Exception ignored) {}

        albumArt = findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseIcon = (ImageView) findViewById(R.id.play_pause);

        // initialize UI timer

        uiTimer = new Timer();
        uiHandler = new Handler();
        uiTimerTask = new UiUpdateTask();
        // Fires first after 100 ms, then every 200 ms, on the Timer's own thread.
        uiTimer.schedule(uiTimerTask, 100, 200);

    }

    /**
     * Listeners are removed only when bound; unbindService is attempted regardless and errors are
     * swallowed. Cancelling the timer stops further posts to uiHandler.
     */
    @Override
    public void onDestroy() {
        try {

            if (serviceBound) {

                playerService.removePlaybackListener((PlaybackListener) this);
                playerService.removeRefreshListener((PlaybackListener2) this);
            }
            unbindService(serviceConnection);
            serviceBound = false;

        } catch (Exception e) {}

        try { uiTimer.cancel(); } catch (Exception e) {}

        super.onDestroy();
    }

    /**
     * setIntent makes the new extras visible to restoreSelectionFromIntent, which onResume calls
     * next when the service is already bound.
     */
    @Override
    protected void onNewIntent(Intent intent){
        try {
            setIntent(intent);
        } catch (Exception e) {}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {


        super.onPause();
    }

    /**
     * Starts and binds the service when not yet bound; on later resumes with a live binding,
     * applies extras from a new intent directly, since onServiceConnected does not fire again.
     */
    @Override
    public void onResume() {

        try {

            if (!serviceBound) {

                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

            }

        }
        catch (Exception ee) {}

        applyThemeFromPrefs();

        if (serviceBound)
            restoreSelectionFromIntent();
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

    /** Refreshes the play/pause icon and the now-playing info from the service. */
    private class UiUpdateTask extends TimerTask {

        /**
         * The timer thread only posts; all service reads and view updates run on uiHandler's
         * thread, the UI thread it was created on in onCreate. Calls before binding hit a null
         * playerService and are swallowed.
         */
        @Override
        public void run() {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {

                        if (playing != playerService.isPlaying()) {

                            playing = playerService.isPlaying();
                            playPauseIcon.setImageResource(playing?R.drawable.pause_1:R.drawable.play_1);

                        }

                    }
                    catch (Exception ee) {}

                    try {

                        if (!currentSongId.equals(playerService.getCurrentUri())) {

                            currentSongId = playerService.getCurrentUri();

                            songNameView.setText(playerService.getCurrentTitle());

                            artistNameView.setText(playerService.getCurrentArtist());

                            albumArt.setImageBitmap(playerService.loadAlbumArt());

                            // Redraws all rows whenever the current song changes.
                            artistAdapter.notifyDataSetChanged();

                        }

                    } catch (Exception e) {}
                }

            });

        }

    }

    /**
     * Deletes the selected artists' songs off the UI thread, then reports the counts via
     * DeleteResultTask.
     */
    static class DeleteFilesThread extends PerformFileDeleteAsyncTask {

        /**
         * Kept so DeleteResultTask can reach the activity, close the waiting dialog and pass the
         * original path strings to the service.
         */
        ActivityMultiSelectArtists activity;
        AlertDialog dialog;
        ArrayList<String> paths;

        DeleteFilesThread(ActivityMultiSelectArtists activity, Context context, ArrayList<Uri> uris,
                          ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                          AlertDialog dialog, ArrayList<String> paths) {
            super(context, uris, activity, destinationFolder, handler);
            this.activity = activity;
            this.dialog = dialog;
            this.paths = paths;
        }

        /**
         * Returns the task that reports the outcome; it gets this thread so it can reach the
         * fields above.
         */
        @Override
        public FileOperationTask getCompleteTask(int deletedCount, int failedCount) {
            return new DeleteResultTask(this, deletedCount, failedCount);
        }
    }
}
