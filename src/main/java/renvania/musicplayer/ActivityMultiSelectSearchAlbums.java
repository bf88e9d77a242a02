/*
 * Shows a grid of albums that match a search query and lets the user pick several of them, then
 * play, shuffle, queue, add to a playlist, share or delete every song in the chosen albums.
 * onResume starts and binds MainService, and the connection callback reads the query, groups the
 * visible songs into albums, filters them and applies any scroll position or preselected album
 * passed in the intent. The selection lives in two lists kept in step: selectedAlbums, and
 * selectedUris with the song paths of those albums. A timer polls the service to keep the bottom
 * player bar current. Most actions end in returnToSearch, which reopens ActivitySearch with the
 * grid's scroll position and finishes this activity.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityMultiSelectSearchAlbums extends BaseMusicActivity implements PlaybackListener2, PlaybackListener {

    /**
     * Created in onResume only while unbound, then used both to start the service and to bind to
     * it.
     */
    Intent serviceIntent;
    MainService service;
    /**
     * Set true in onServiceConnected and false on disconnect or destroy; onResume checks it to
     * avoid binding twice, and onDestroy checks it before touching the service.
     */
    boolean serviceBound = false;

    // ui
    LayoutInflater layoutInflater;
    ViewPager viewPager;
    /**
     * Inflated on its own in onCreate rather than found in the content view; it becomes the single
     * page of the pager.
     */
    GridView albumGrid;
    ViewPagerAdapter pagerAdapter;
    /**
     * Replaced on every refreshAlbums call; selection changes call notifyDataSetChanged on it so
     * the rows are drawn again.
     */
    AlbumGridAdapter albumAdapter;
    TextView headerText;
    ImageView albumArtView, playPauseIcon;
    TextView songNameView, artistNameView;

    /**
     * Only toggleSelectAll changes this flag, so single clicks do not reset it.
     */
    boolean allSelected = false;

    // resources
    ArrayList<Song> songs;
    /**
     * Every album built from the visible songs, with one entry per case-insensitive album name.
     */
    ArrayList<Album> allAlbums;
    /**
     * The subset of allAlbums that matches searchQuery, in the order the grid shows it.
     */
    ArrayList<Album> filteredAlbums;
    ArrayList<Album> selectedAlbums;
    /**
     * Paths of all songs in the selected albums; this list is what goes to the service for play,
     * queue, playlist and delete, and to the share intent.
     */
    ArrayList<String> selectedUris;

    // states
    boolean playing = false;
    /**
     * URI of the song last shown in the bottom bar; it starts empty, so the first tick that sees a
     * differing URI fills the bar.
     */
    String currentSongId = "";

    // theme
    SharedPreferences settings;
    /**
     * Read from the "theme" preference: 0 and 1 index wallpaperResIds, -1 selects the custom
     * wallpaper file, and any other value falls back to the first wallpaper.
     */
    int themeIndex = 0;
    int[] wallpaperResIds = {
        R.drawable.z_bk_1,
        R.drawable.z_bk_2
    };

    // search parameters
    String searchQuery = "";

    /**
     * Created on the main thread in onCreate, so work posted from the timer thread runs where
     * views can be touched.
     */
    Handler handler;
    Timer timer;
    TimerTask updateTask;
    /**
     * Runs on the timer thread every 200 ms and only posts UI work to the handler. The two try
     * blocks are separate so a failure in one check does not skip the other; before the service
     * connects, service is null and both throw and are swallowed.
     */
    private class PlaybackRefreshTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The icon is set only when the state flips, not on every tick.
                        if (playing != service.isPlaying()) {
                            playing = service.isPlaying();
                            if (playing) {
                                playPauseIcon.setImageResource(R.drawable.pause_1);
                            }
                            else {
                                playPauseIcon.setImageResource(R.drawable.play_1);
                            }
                        }
                    } catch (Exception e) {}
                    try {
                        // A new current URI means the song changed, so title, artist and art are
                        // reloaded and the grid is redrawn.
                        if (!currentSongId.equals(service.getCurrentUri())) {
                            currentSongId = service.getCurrentUri();
                            songNameView.setText(service.getCurrentTitle());
                            artistNameView.setText(service.getCurrentArtist());
                            albumArtView.setImageBitmap(service.loadAlbumArt());
                            albumAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {}
                }
            });
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                // The binder returned on binding is MainService's own ServiceBinder, so the cast
                // gives direct access to the service object.
                MainService.ServiceBinder binder = (MainService.ServiceBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
                service.addPlaybackListener((PlaybackListener) ActivityMultiSelectSearchAlbums.this);
                service.addRefreshListener((PlaybackListener2) ActivityMultiSelectSearchAlbums.this);
            } catch (Exception e) {}
            try {
                // The query is read again on each connection, so a new intent delivered through
                // onNewIntent is picked up.
                searchQuery = getIntent().getStringExtra("search_query");
            } catch (Exception e) {}
            // Albums must be built before the extras are handled, because the preselection in
            // handleIncomingSearchExtras looks albums up in filteredAlbums.
            refreshAlbums();
            handleIncomingSearchExtras();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Only the empty album selection is checked here; confirmDeleteSelected checks again for empty
     * selectedUris.
     */
    public void checkAndDeleteSelectedItems(View v) {
        try {
            if (selectedAlbums.size() == 0) {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.no_album_selected),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            confirmDeleteSelected();
        } catch (Exception e) {}
    }

    /**
     * The service takes a String array, so the selected paths are copied into one in selection
     * order before being inserted after the current song.
     */
    public void playSelectedItemsNext(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                String[] paths  = new String[selectedUris.size()];
                for (int i = 0; i < selectedUris.size(); i++) {
                    paths[i] = selectedUris.get(i);
                }
                service.addToQueueNext(paths);
                returnToSearch();
            }
            else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.no_album_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    /**
     * The album is looked up in filteredAlbums by name only, so the artist argument does not
     * affect which entry is added. Paths are appended without a duplicate check, so callers clear
     * the lists first or check isSelected before calling this.
     */
    public void selectAlbum(String albumName, String albumArtist) {
        // add to selected albums
        selectedAlbums.add(findFilteredAlbum(albumName, albumArtist));

        // add to selected paths
        selectedUris.addAll(service.songsToPaths(service.getSongsByAlbum(albumName, albumArtist)));
    }

    /**
     * A waiting dialog that cannot be cancelled stays up until DeleteFinishedRunnable closes it.
     * The paths are parsed into URIs for the delete task, and the original path strings travel
     * with the thread so the service can drop those songs afterwards. The new Handler is tied to
     * the calling thread, which is the main thread when this runs from the confirm dialog.
     */
    public void deleteSongs(ArrayList<String> paths) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(v);
        dialogBuilder.setCancelable(false);
        AlertDialog dialog = dialogBuilder.show();

        // change format to uri
        ArrayList<Uri> uris  = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            uris.add(Uri.parse(paths.get(i)));
        }

        Handler handler = new Handler();
        DeleteFilesThread thread = new DeleteFilesThread(this, this, uris, null, "", handler, dialog, paths);
        thread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Storing the new intent makes the later getIntent calls in onServiceConnected and
     * handleIncomingSearchExtras read the new extras; without it they would keep reading the
     * intent that first created this activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception e) {}
        super.onNewIntent(intent);
    }

    /**
     * When everything is already selected this clears the selection and leaves for the search
     * screen. Otherwise it selects every filtered album, and rebuildSelection then puts the
     * selection and its paths into grid order.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedAlbums.clear();
                selectedUris.clear();
                allSelected = false;
                returnToSearch();
            }
            else {
                selectedAlbums.clear();
                selectedUris.clear();
                for (int i = 0; i < filteredAlbums.size(); i++) {
                    selectAlbum(filteredAlbums.get(i).getName(), filteredAlbums.get(i).getArtist());
                }
                rebuildSelection();
                allSelected = true;
                albumAdapter.notifyDataSetChanged();
            }
            // set header
            headerText.setText(String.format(Locale.getDefault(),
                    getString(R.string.this_many_selected), selectedAlbums.size()));
        } catch (Exception e) {}
    }

    /**
     * The activity closes whenever the service reports that it is shutting down.
     */
    @Override
    public void onServiceClosing(boolean finishAffinity) {
        finish();
    }

    public void addSelectedItemsToQueue(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                String[] paths  = new String[selectedUris.size()];
                for (int i = 0; i < selectedUris.size(); i++) {
                    paths[i] = selectedUris.get(i);
                }
                service.addToQueueLast(paths);
                returnToSearch();
            }
            else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.no_album_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    /**
     * The row's tag is a SongViewHolder that carries the album and artist names. The click flips
     * that album's selection and its row color, and rebuildSelection reorders both lists to match
     * the grid. Clearing the last selected album leaves multi-select mode.
     */
    public void albumClicked(View v) {
        try {
            String tmp1 = ((SongViewHolder) v.getTag()).albumName;
            String tmp2 = ((SongViewHolder) v.getTag()).artistName;

            if (isSelected(tmp1, tmp2)) {
                deselectAlbum(tmp1, tmp2);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            }
            else {
                selectAlbum(tmp1, tmp2);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor2);
            }
            rebuildSelection();
            // set header
            headerText.setText(String.format(Locale.getDefault(),
                    getString(R.string.this_many_selected), selectedAlbums.size()));

            if (selectedAlbums.size() == 0) {
                returnToSearch();
            }
        } catch (Exception e) {}
    }

    /**
     * Matches on name alone and ignores case and artist, so in refreshAlbums same-named albums by
     * different artists merge into one entry, which keeps the artist and art of the first song
     * added.
     */
    public Album findAlbum(String name, String artist) {
        for (int i = 0; i < allAlbums.size(); i++) {
            if (name.equalsIgnoreCase(allAlbums.get(i).getName())) {
                return allAlbums.get(i);
            }
        }
        return null;
    }

    /**
     * Same name-only, case-insensitive match as findAlbum, run over the filtered list; it returns
     * the first match or null.
     */
    public Album findFilteredAlbum(String name, String artist) {
        for (int i = 0; i < filteredAlbums.size(); i++) {
            if (filteredAlbums.get(i).getName().equalsIgnoreCase(name)) {
                return filteredAlbums.get(i);
            }
        }
        return null;
    }

    /**
     * A name-only match over the selection; isSelected and rebuildSelection depend on it.
     */
    public Album findSelectedAlbum(String name, String artist) {
        for (int i = 0; i < selectedAlbums.size(); i++) {
            if (selectedAlbums.get(i).getName().equalsIgnoreCase(name)) {
                return selectedAlbums.get(i);
            }
        }
        return null;
    }

    public boolean isSelected(String name, String artist) {
        return (findSelectedAlbum(name, artist) != null);
    }

    /**
     * playlistIndex is a position in service.getPlaylists(); the chooser menu uses that same
     * position as each item's id.
     */
    public void addSelectionToPlaylist(int playlistIndex) {
        try {
            service.addSongsToPlaylist(((Playlist) service.getPlaylists().get(playlistIndex)).getName(), selectedUris);
            returnToSearch();
        } catch (Exception e) {}
    }

    /**
     * Removes the matching filtered album and every path of that album's songs, so a path that
     * appears more than once is removed in all its copies.
     */
    public void deselectAlbum(String albumName, String artistName) {
        // remove from selected albums
        selectedAlbums.remove(findFilteredAlbum(albumName, artistName));

        // remove from selected paths
        selectedUris.removeAll(service.songsToPaths(service.getSongsByAlbum(albumName, artistName)));
    }

    /**
     * The select_all item is removed before the menu is shown. The handler returns false for every
     * item.
     */
    public void menuButtonClicked(View v) {
        try {
            PopupMenu dropDownMenu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select_albums, dropDownMenu.getMenu());
            dropDownMenu.getMenu().removeItem(R.id.select_all);
            dropDownMenu.show();

            dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        }
                        else if (item.getItemId() == R.id.play_selected) {
                            playSelectedItems(null);
                        }
                        else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedItemsNext(null);
                        }
                        else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedItemsToQueue(null);
                        }
                        else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            // The menu button v, not the clicked item, is passed as the anchor for
                            // the playlist popup.
                            openPlaylistChooserSelectedItems(v);
                        }
                        else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedItems(null);
                        }
                        else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedItems(null);
                        }
                    } catch (Exception e) {}
                    return false;
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Colors both system bars and then sets the window background from themeIndex. For example, 1
     * picks z_bk_2, 7 falls back to z_bk_1, and -1 loads custom_wallpaper_org.png from the app
     * files directory but leaves the background unchanged if that file does not exist.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if (themeIndex >= 0 && themeIndex < wallpaperResIds.length)
                window.setBackgroundDrawableResource(wallpaperResIds[themeIndex]);
            else if (themeIndex == -1) {
                File customThemeWallpaper = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (customThemeWallpaper.exists()) {
                    Bitmap wallpaper  = BitmapFactory.decodeFile(customThemeWallpaper.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(wallpaper));
                }
            }
            else
                window.setBackgroundDrawableResource(wallpaperResIds[0]);
        } catch (Exception e) {}
    }

    /**
     * Listeners are removed only while bound, because service is null before the connection.
     * unbindService runs either way, and its exception is swallowed if this activity never bound.
     * The timer is cancelled so no ticks run against destroyed views.
     */
    @Override
    public void onDestroy() {
        // unbind service
        try {
            if (serviceBound) {
                service.removePlaybackListener((PlaybackListener) this);
                service.removeRefreshListener((PlaybackListener2) this);
            }
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception e) {}

        // stop playback timer
        try {
            timer.cancel();
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Plays a random song from the selection and replaces the queue with all selected paths. For
     * example, with 12 paths nextInt(12) returns 0 to 11, and the path at that index is played
     * first.
     */
    public void shuffleButtonClicked(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                // create queue
                String[] paths  = new String[selectedUris.size()];
                for (int i = 0; i < selectedUris.size(); i++) {
                    paths[i] = selectedUris.get(i);
                }
                // decide starting song
                Random r = new Random();
                String startingSong = selectedUris.get(r.nextInt(selectedUris.size()));

                service.playSong(startingSong);
                service.replaceQueue(paths);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToSearch();
            }
            else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.no_album_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    /**
     * Maps spelling variants to one form so the query and the names still match when written
     * differently; callers pass lowercase text for both sides. The replacements run in order, so
     * each sees the output of the ones before it. For example, "shaan-e" becomes "shaan e", then
     * "shan e", then "san e", and finally "sa e" after "n " becomes a space. A null input throws
     * inside the try, and the null is returned unchanged.
     */
    public String normalizeSearchText(String text) {
        try {
            text = text.replace("-", " ");
            text = text.replace("_", " ");
            text = text.replace(".", "");
            text = text.replace("au", "o");
            text = text.replace("aa", "a");
            text = text.replace("ee", "i");
            text = text.replace("oo", "u");
            text = text.replace("ai", "e");
            text = text.replace("sh", "s");
            text = text.replace("q", "k");
            text = text.replace("gh", "g");
            text = text.replace("z", "j");
            text = text.replace("ph", "f");
            text = text.replace("chh", "ch");
            text = text.replace("kkh", "kh");
            text = text.replace("n ", " ");
            text = text.replace("aye", "ae");
            text = text.replace("ei", "e");
            text = text.replace("iya", "ia");
            text = text.replace("iyo", "io");
            text = text.replace("ah", "eh");
            text = text.replace("yeh", "ye");
            text = text.replace("in'", "ing");
            text = text.trim();
        } catch (Exception e) {}
        return text;
    }

    /**
     * Starts from paths[0], which after rebuildSelection is a song of the first selected album in
     * grid order, and then replaces the queue with every selected path.
     */
    public void playSelectedItems(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                String[] paths  = new String[selectedUris.size()];
                for (int i = 0; i < selectedUris.size(); i++) {
                    paths[i] = selectedUris.get(i);
                }
                service.playSong(paths[0]);
                service.replaceQueue(paths);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.albums));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToSearch();
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.playing_selected_albums),
                        Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.no_album_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    /**
     * The clicked view sits three levels inside the grid item, so this walks up to the item view,
     * which holds the SongViewHolder tag and the selector that albumClicked needs.
     */
    public void openAlbumMenu(View v) {
        View gridItemView = (View) v.getParent().getParent().getParent();
        albumClicked(gridItemView);
    }

    /**
     * Each playlist is added in group 1 with its list index as its id, so the click handler can
     * pass the id straight to addSelectionToPlaylist. The make_playlist item from the menu
     * resource is checked first.
     */
    public void openPlaylistChooserSelectedItems(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                PopupMenu dropDownMenu = new PopupMenu(this, v);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, dropDownMenu.getMenu());

                // add playlists
                try {
                    for (int i = 0;i < service.getPlaylists().size(); i++) {
                        dropDownMenu.getMenu().add(1, i, i + 1, ((Playlist) service.getPlaylists().get(i)).getName());
                    }
                } catch (Exception e) {}

                dropDownMenu.show();

                dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            }
                            else {
                                addSelectionToPlaylist(item.getItemId());
                            }
                        } catch (Exception e) {};
                        return false;
                    }
                });
            }
            else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.no_album_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    public void backButtonClicked(View v) {
        returnToSearch();
    }

    /**
     * Back leaves through returnToSearch, so the search screen gets the scroll position and this
     * activity finishes.
     */
    @Override
    public void onBackPressed() {
        returnToSearch();
    }

    public void nextButtonClicked(View v) {
        try {
            service.playNextTrack();
        } catch (Exception e) {}
    }

    public void prevButtonClicked(View v) {
        try {
            service.playPreviousSafely();
        } catch (Exception e) {}
    }

    /**
     * playing is the polled value, so it can trail the real state by up to one 200 ms tick.
     */
    public void playPauseButtonClicked(View v) {
        try {
            if (playing)
                service.pausePlayback();
            else
                service.startPlayback();
        } catch (Exception e) {}
    }

    /**
     * REORDER_TO_FRONT brings an existing queue screen forward instead of creating a second one.
     */
    public void queueClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    public void bottomClicked(View v) {
        openPlayerActivity();
    }

    public void openPlayerActivity() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * The positive button builds a playlist from selectedUris only when the trimmed name is not
     * empty, otherwise it shows a toast. The dialog closes in both cases.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout nameDialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            EditText editText = (EditText) nameDialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(nameDialogView);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String input = editText.getText().toString().trim();
                    if (!input.isEmpty()) {
                        service.createPlaylistWithSongs(selectedUris, input);
                        returnToSearch();
                    }
                    else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.empty_name),
                                Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        } catch (Exception e) {}
    }

    /**
     * Rebuilds and filters the albums again; the selection lists are not rebuilt here.
     */
    @Override
    public void onLibraryChanged(boolean changePlaylist) {
        refreshAlbums();
    }

    /**
     * The OK handler passes selectedUris itself, not a copy, to deleteSongs, and that same list
     * later tells the service which songs to remove.
     */
    public void confirmDeleteSelected() {
        try {
            if (selectedUris.size() > 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getResources().getString(R.string.delete));
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // delete songs
                        deleteSongs(selectedUris);
                    }
                });
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alertDialogBuilder.show();
            }
            else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.no_album_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    public void shareSelectedItems(View v) {
        try {
            if (selectedAlbums.size() > 0) {
                returnToSearch();
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < selectedUris.size(); i++) {
                    uris.add(Uri.parse(selectedUris.get(i)));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
            }
            else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.no_album_selected),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }

    /**
     * Sets up the views and a one-page pager that holds the album grid, reads the theme preference
     * and creates empty selection lists. The polling timer first fires after 100 ms and then every
     * 200 ms. The service is bound in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_search_albums);

        LinearLayout rootLayout = findViewById(R.id.root);
        LinearLayout headerLayout = findViewById(R.id.header);
        LinearLayout bottomLayout = findViewById(R.id.bottom);

        headerText = findViewById(R.id.header_txt);

        layoutInflater = LayoutInflater.from(this);
        albumGrid = (GridView) layoutInflater.inflate(R.layout.gridview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(
                1,
                new String[] {getString(R.string.albums)},
                new View[] {albumGrid});
        viewPager.setAdapter(pagerAdapter);
        // settings
        try {
            settings = (SharedPreferences) getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE);
            themeIndex = settings.getInt("theme", 0);
        } catch (Exception e) {}

        // selected items
        try {
            selectedUris = new ArrayList<>();
            selectedAlbums = new ArrayList<>();
        } catch (Exception e) {}

        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseIcon = findViewById(R.id.play_pause);

        timer = new Timer();
        handler = new Handler();
        updateTask = new PlaybackRefreshTask();
        timer.schedule(updateTask, 100, 200);
    }

    /**
     * Holds the grid's scroll state across the adapter swap in refreshAlbums.
     */
    Parcelable gridState;
    /**
     * Rebuilds the visible songs into albums, filters them by searchQuery and swaps in a new
     * adapter while keeping the scroll position. Each step has its own try, so a failure in one
     * leaves the lists as they were before that step.
     */
    public void refreshAlbums() {
        // save state
        try {
            gridState = albumGrid.onSaveInstanceState();
        } catch (Exception e) {}

        // get songs
        try {
            songs = new ArrayList<>();
            songs.addAll(service.getVisibleSongs());
            // Sorting by title puts each album's songs in title order, and it decides which song's
            // artist and art the album gets, because the first song in title order creates the
            // album.
            songs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song o1, Song o2) {
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {}

        try {
            // find albums
            allAlbums = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (findAlbum(songs.get(i).getAlbum(), songs.get(i).getArtist()) == null) {
                    Album album = new Album(songs.get(i).getAlbum(), songs.get(i).getArtist(), songs.get(i).getAlbumArt());
                    album.addSong(songs.get(i));
                    allAlbums.add(album);
                }
                else {
                    findAlbum(songs.get(i).getAlbum(), songs.get(i).getArtist()).addSong(songs.get(i));
                }
            }
            // Sorting by uppercase name makes the grid order ignore case.
            allAlbums.sort(new Comparator<Album>() {
                @Override
                public int compare(Album o1, Album o2) {
                    return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
                }
            });
        } catch (Exception e) {}

        // The first pass adds albums whose name, or failing that artist, starts with the query,
        // either raw or normalized. The second pass appends albums where a later word begins with
        // the query. For the query "love", "Lovers" comes from the first pass and "Songs of Love"
        // from the second. An empty query matches every album in the first pass.
        try {
            // filter albums
            // prioritize first word
            filteredAlbums = new ArrayList<>();
            for (int i = 0; i < allAlbums.size(); i++) {
                // No duplicate check is needed on this branch, because names in allAlbums are
                // already unique without regard to case.
                if (    allAlbums.get(i).getName().toLowerCase().startsWith(searchQuery.toLowerCase()) ||
                        normalizeSearchText(allAlbums.get(i).getName().toLowerCase()).startsWith(normalizeSearchText(searchQuery.toLowerCase()))) {
                    filteredAlbums.add(allAlbums.get(i));
                } else if (
                        allAlbums.get(i).getArtist().toLowerCase().startsWith(searchQuery.toLowerCase()) ||
                                normalizeSearchText(allAlbums.get(i).getArtist().toLowerCase()).startsWith(normalizeSearchText(searchQuery.toLowerCase()))
                ) {
                    if (!isInFilteredList(allAlbums.get(i).getName(), allAlbums.get(i).getArtist())) {
                        filteredAlbums.add(allAlbums.get(i));
                    }
                }
            }
            // The leading space in " " + query limits these matches to the start of a word after
            // the first one.
            for (int i = 0; i < allAlbums.size(); i++) {
                if (    allAlbums.get(i).getName().toLowerCase().contains(" " + searchQuery.toLowerCase()) ||
                        normalizeSearchText(allAlbums.get(i).getName().toLowerCase()).contains(" " + normalizeSearchText(searchQuery.toLowerCase()))
                ) {
                    if (!isInFilteredList(allAlbums.get(i).getName(), allAlbums.get(i).getArtist())) {
                        filteredAlbums.add(allAlbums.get(i));
                    }
                } else if (allAlbums.get(i).getArtist().toLowerCase().contains(" " + searchQuery.toLowerCase()) ||
                        normalizeSearchText(allAlbums.get(i).getArtist().toLowerCase()).contains(" " + normalizeSearchText(searchQuery.toLowerCase()))
                ) {
                    if (!isInFilteredList(allAlbums.get(i).getName(), allAlbums.get(i).getArtist())) {
                        filteredAlbums.add(allAlbums.get(i));
                    }
                }
            }
        } catch (Exception e) {}

        // show grid
        try {
            albumAdapter = new AlbumGridAdapter(this, filteredAlbums);
            albumGrid.setAdapter(albumAdapter);
        } catch (Exception e) {}

        // restore state
        try {
            // Restores the scroll position saved before the adapter was replaced.
            albumGrid.onRestoreInstanceState(gridState);
        } catch (Exception e) {}
    }

    /**
     * A name-only, case-insensitive check, matching how allAlbums is grouped.
     */
    public boolean isInFilteredList(String albName, String albArtist) {
        for (int i = 0; i < filteredAlbums.size(); i++) {
            if (filteredAlbums.get(i).getName().equalsIgnoreCase(albName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the first visible position and the pixel top of the first child as tmp1 and tmp2 so
     * the search screen can restore its scroll. If the grid has no children, getChildAt(0) gives
     * null, the search screen is not started, and finish() still runs.
     */
    public void returnToSearch() {
        try {
            // remember the scroll position for the search screen
            int firstVisiblePosition = albumGrid.getFirstVisiblePosition();
            int top = albumGrid.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.putExtra("tmp1", firstVisiblePosition);
                intent.putExtra("tmp2", top);
                intent.putExtra("intent_extra", "multiselect_search_albums");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
        finish();
    }

    /**
     * Keeps only the filtered albums that are selected, in grid order, then selects them again
     * from scratch so selectedUris follows the same order. For example, clicking B and then A in a
     * grid ordered A, B gives A's paths first and B's after.
     */
    public void rebuildSelection() {
        try {
            // get selected albums
            ArrayList<Album> tmpAlbums = new ArrayList<>();
            for (int i = 0; i < filteredAlbums.size(); i++) {
                if (findSelectedAlbum(filteredAlbums.get(i).getName(), filteredAlbums.get(i).getArtist()) != null) {
                    tmpAlbums.add(filteredAlbums.get(i));
                }
            }

            // select again to rebuild selection
            selectedAlbums.clear();
            selectedUris.clear();

            for (int i = 0; i < tmpAlbums.size(); i++) {
                selectAlbum(tmpAlbums.get(i).getName(), tmpAlbums.get(i).getArtist());
            }
        } catch (Exception e) {}
    }

    /**
     * The service is started and bound only while unbound. On a first resume the extras are
     * handled later by onServiceConnected, after the albums exist; they are handled here only when
     * already bound.
     */
    @Override
    public void onResume() {
        try {
            // service
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {}
        applyTheme();
        if (serviceBound) {
            handleIncomingSearchExtras();
        }
        super.onResume();
    }

    /**
     * tmp1 is a grid position to scroll to, applied only when tmp2 is also present. tmp3 and tmp4
     * name an album and artist to preselect. All four extras are removed after reading so a later
     * resume does not apply them again.
     */
    public void handleIncomingSearchExtras() {
        try
        {
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            String tmp3 = getIntent().getStringExtra("tmp3");
            String tmp4 = getIntent().getStringExtra("tmp4");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            getIntent().removeExtra("tmp4");
            if (tmp1 != -1 && hasTop) {
                albumGrid.setSelection(tmp1);
            }
            // The isSelected check stops the album and its paths from being added twice.
            if (tmp3 != null && tmp4 != null && !isSelected(tmp3, tmp4)) {
                selectAlbum(tmp3, tmp4);
                albumAdapter.notifyDataSetChanged();
                // set header
                headerText.setText(String.format(Locale.getDefault(),
                        getString(R.string.this_many_selected), selectedAlbums.size()));
            }
        } catch (Exception e) {}
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The preference is read again on each resume, so a theme changed on another screen shows here
     * on return.
     */
    public void applyTheme() {
        try {
            themeIndex = settings.getInt("theme", 0);
            applyWindowTheme(this);
        }
        catch (Exception e) {}
    }

    /**
     * Deletes the given URIs through the ContentResolver off the UI thread, then reports counts
     * via DeleteFinishedRunnable.
     */
    static class DeleteFilesThread extends PerformFileDeleteAsyncTask
    {
        /**
         * The completion runnable uses the activity to reach the service, the toasts and
         * returnToSearch.
         */
        ActivityMultiSelectSearchAlbums activity;
        AlertDialog dialog;
        /**
         * The original path strings, which the completion step gives to the service in place of
         * the parsed URIs.
         */
        ArrayList<String> paths;

        DeleteFilesThread(ActivityMultiSelectSearchAlbums activity, Context context, ArrayList<Uri> uris,
                          ArrayList<Uri> destinationUris, String destinationFolder, Handler handler,
                          AlertDialog dialog, ArrayList<String> paths)
        {
            super(context, uris, activity, destinationFolder, handler);
            this.activity = activity;
            this.dialog = dialog;
            this.paths = paths;
        }

        /**
         * The runnable keeps this thread so it can reach the activity, the waiting dialog and the
         * paths.
         */
        @Override
        public DeleteFinishedRunnable getCompleteTask(int deletedCount, int failedCount)
        {
            return new DeleteFinishedRunnable(this, deletedCount, failedCount);
        }
    }
}
