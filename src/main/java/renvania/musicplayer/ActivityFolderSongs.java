/*
 * Shows the songs of one folder, taken from the intent extra "folder_path", and offers playback,
 * queue, playlist, ringtone, share, details, tag editing and delete actions on them. Each resume
 * binds to MainService if it is not yet bound; onServiceConnected registers this activity as a
 * listener, loads the folder's songs into the list and restores any scroll position passed in the
 * intent. Every song list change goes through reloadSongList, which rebuilds songs,
 * folderSongPaths and the adapter together. A Timer ticks every 200 ms and posts to the main
 * thread to keep the play/pause icon and the now-playing bar in step with the service. Nearly
 * every service call sits in a try/catch, so calls made before binding finish do nothing.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import music.audio.musicplayer.pro.R;

import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityFolderSongs extends BaseActivity implements PlaybackListener2, PlaybackListener {

    /**
     * Bound service instance; it is null until onServiceConnected runs, and calls on it before
     * then throw and are swallowed by the surrounding catch blocks.
     */
    MainService service;

    /**
     * Set only by the connection callbacks and onDestroy; onResume reads it to decide between
     * binding now and restoring the scroll position straight away.
     */
    boolean serviceBound = false;
    Intent serviceIntent;

    /**
     * Receives the binder after bindService in onResume. The steps must run in this order: the
     * service and listeners first, then the folder path, then the list reload, then the scroll
     * restore, because the restore positions rows that only exist once the adapter is set.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            //service connected...
            try {
                MainService.ServiceBinder b = (MainService.ServiceBinder) binder;
                service = b.getService();
                serviceBound = true;

                // Registering here lets the service call onServiceClosing and onLibraryChanged;
                // onDestroy removes both registrations before unbinding.
                service.addPlaybackListener(ActivityFolderSongs.this);

                service.addRefreshListener(ActivityFolderSongs.this);
            } catch (Exception e) {
            }

            try {
                Intent intent = getIntent();
                // Read on every connection so a folder path from a newer intent, stored by
                // onNewIntent, is used; if the extra is missing folderPath becomes null and the
                // service lookup decides what is shown.
                folderPath = intent.getStringExtra("folder_path");
            } catch (Exception e) {
            }

            reloadSongList();

            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Opens the full player screen; REORDER_TO_FRONT brings an existing player activity forward
     * instead of stacking a new copy.
     */
    public void openPlayerActivity() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Paints the window background from themeIndex. An index inside backgroundResIds uses that
     * bundled drawable, -1 loads the custom wallpaper PNG from the app's files directory, and any
     * other value falls back to the first drawable; with two entries, a stored theme of 5 gives
     * z_bk_1.
     */
    public void applyThemeBackground(Activity activity) {
        try {
            //background image set...
            Window window = activity.getWindow();
            // setStatusBarColor and setNavigationBarColor only take effect while the window draws
            // the system bar backgrounds, so the flag is added before the colours.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            int backgroundId = backgroundResIds[0];
            if (themeIndex >= 0 && themeIndex < backgroundResIds.length) {
                backgroundId = backgroundResIds[themeIndex];
                window.setBackgroundDrawableResource(backgroundId);
            } else if (themeIndex == -1) {
                //custom wallpaper...
                String absPath = getFilesDir().getPath() + "/app/custom_wallpaper_org.png";
                File file = new File(absPath);
                // If the custom wallpaper file is absent the background is left as it was rather
                // than reset to a default.
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            } else {
                //default
                window.setBackgroundDrawableResource(backgroundResIds[0]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends the song to the end of the current play queue held by the service.
     */
    public void addToQueue(String songPath) {
        try {
            service.addToQueueLast(songPath);
        } catch (Exception e) {
        }
    }

    /**
     * Treats the menu item id as an index into the service's playlist list and adds the song to
     * the playlist with that name; showAddToPlaylistMenu gives the playlist items ids 0..n-1 to
     * make this lookup line up.
     */
    public void addToPlaylistById(String songPath, int userPlaylistId) {
        try {
            service.addSongToPlaylist(service.getPlaylists().get(userPlaylistId).getName(), songPath);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the playlist chooser from menu_add_to_playlist plus one item per existing playlist,
     * then sends the choice either to the new-playlist dialog or to an existing playlist.
     */
    public void showAddToPlaylistMenu(final String songPath, View view1) {
        try {
            final View view = view1;
            PopupMenu popup = new PopupMenu(ActivityFolderSongs.this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());
            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    // Group 1, item id i and order i+1; the id doubles as the playlist index read
                    // back in addToPlaylistById, so playlists must not change order while the menu
                    // is open.
                    popup.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception ex) {
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    try {
                        // The make_playlist id is checked first so it is never taken as a playlist
                        // index.
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylistWithSong(songPath);
                        } else {
                            addToPlaylistById(songPath, item.getItemId());
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The service signals that it is shutting down; the screen closes since none of its actions
     * work without it.
     */
    @Override
    public void onServiceClosing(boolean b) {
        finish();
    }

    //add all songs in this folder to a selected playlist...
    public void addAllSongsToPlaylist(int pos) {
        try {
            ArrayList<String> pathList = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                pathList.add(songs.get(i).getPath());
            }
            service.addSongsToPlaylist(service.getPlaylists().get(pos).getName(), pathList);
        } catch (Exception e) {
        }
    }

    /**
     * Routes a delete request from the song menu to the confirmation dialog; the file is removed
     * only after the user confirms.
     */
    public void confirmDeleteSong(final String songPath) {
        try {
            confirmDeleteSongFile(songPath);
        } catch (Exception e) {
        }
    }

    /**
     * Called by the service after a library change, such as the rescan started by
     * refreshButtonClicked, so the list is rebuilt and the loading dialog shown for that rescan is
     * closed.
     */
    @Override
    public void onLibraryChanged(boolean b) {
        reloadSongList();
        dismissLoadingDialog();
    }

    public void backButtonClicked(View view){
        finish();
    }

    /**
     * Tapping the now-playing bar at the bottom opens the player screen.
     */
    public void bottomClicked(View view){
        openPlayerActivity();
    }

    public void openTagEditor(String songPath){
        try{
            openTagEditorActivity(songPath);
        }catch (Exception e){}
    }

    //create a new playlist and add all songs of this folder to it...
    public void createPlaylistAndAddWholeList(View view) {
        try {
            final ArrayList<String> pathList = new ArrayList<>();

            for (int i = 0; i < songs.size(); i++) {
                pathList.add(songs.get(i).getPath());
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            final LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);

            //alert builder
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newPlaylistName = editText.getText().toString().trim();
                    if (!newPlaylistName.isEmpty()) {
                        service.createPlaylistWithSongs(pathList, newPlaylistName);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Creates an empty playlist named from the dialog text; as in the other create dialogs, a
     * blank or whitespace-only name shows a toast instead.
     */
    public void createPlaylistButtonClicked(View view1) {
        try {

            final LayoutInflater inflater = LayoutInflater.from(this);
            final LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);

            //alert builder
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newPlaylistName = editText.getText().toString().trim();
                    if (!newPlaylistName.isEmpty()) {
                        service.createPlaylist(newPlaylistName);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    //create a new playlist and add this song to it...
    public void createPlaylistWithSong(final String songPath) {
        try {
            final ArrayList<String> pathList = new ArrayList<>();
            pathList.add(songPath);

            LayoutInflater inflater = LayoutInflater.from(this);
            final LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);

            //alert builder
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newPlaylistName = editText.getText().toString().trim();
                    if (!newPlaylistName.isEmpty()) {
                        service.createPlaylistWithSongs(pathList, newPlaylistName);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Asks before deleting; only the positive button reaches deleteSongFile, so nothing is deleted
     * when the dialog is cancelled.
     */
    public void confirmDeleteSongFile(final String songPath) {

        try {

            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(ActivityFolderSongs.this);

            alert.setTitle(getResources().getString(R.string.delete_song));

            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The confirmation is closed before the waiting dialog in deleteSongFile is
                    // shown, so the two never stack.
                    dialog.cancel();
                    deleteSongFile(songPath);
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.show();

        } catch (Exception e) {
        }

    }

    public void eqButtonClicked(View view){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Starts the tag editor with the song path in the "sent_song_uri" extra.
     */
    public void openTagEditorActivity(String songPath) {
        try {
            Intent intent = new Intent(ActivityFolderSongs.this, ActivityEditTags.class);
            intent.putExtra("sent_song_uri", songPath);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void favoritesListButtonClicked(View view){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Timer, its task and the main-thread handler used by the 200 ms state poll set up in
     * onCreate; onDestroy cancels the timer.
     */
    Timer timer;
    TimerTask updateTask;
    Handler uiHandler;
    /**
     * Last play state seen by the poll; the icon is changed only when this differs from the
     * service, and playPauseButtonClicked uses it to choose between pause and play.
     */
    boolean isPlaying = false;
    /**
     * Path of the song the poll last saw as current; it starts empty so the first tick after
     * binding fills the now-playing bar.
     */
    String currentSongPath = "";

    /**
     * True when the given path matches the song the poll last saw as current; a null songPath
     * throws rather than returning false.
     */
    public boolean isCurrentSong(String songPath) {
        return songPath.equals(currentSongPath);
    }

    /**
     * Opens the multi-select screen and passes the scroll position so it can open at the same
     * spot: tmp1 is the first visible row, tmp2 the pixel top of the first child (negative when
     * that row is partly scrolled off), tmp3 the long-pressed song.
     */
    public void openMultiSelect(String songPath) {
        try {
            int tmp1 = listView.getFirstVisiblePosition();
            // With no child rows getChildAt(0) is null and the method stops here; the long-click
            // listener only calls this when songs is not empty.
            int tmp2 = listView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectFolderSongs.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("tmp3", songPath);
                intent.putExtra("intent_extra", "folder_songs");
                intent.putExtra("folder_path", folderPath);
            } catch (Exception e) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Plays the tapped song and makes this folder the queue. If the service already has that song
     * loaded it is only resumed when paused, so it is not restarted from the beginning.
     */
    public void playSong(String songPath) {
        try {
            if (service.getCurrentUri().equals(songPath)){
                //song is loaded already...
                if (!service.isPlaying()) {
                    service.startPlayback();
                }
            }else{
                service.playSong(songPath);
            }

            //queue also here...
            service.replaceQueue(folderSongPaths);
            service.setQueueTitle(folderPath);
            service.setQueueType(getString(R.string.folder));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) {
        }
    }

    /**
     * Places the song directly after the current one in the queue instead of at its end.
     */
    public void playSongNext(String songPath) {
        try {
            service.addToQueueNext(songPath);
        } catch (Exception e) {
        }
    }

    //delete this file directly...
    //do not confirm, confirm before this step...
    public void deleteSongFile(final String songPath) {
        LayoutInflater inflater = LayoutInflater.from(ActivityFolderSongs.this);
        LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);

        //alert builder
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityFolderSongs.this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        androidx.appcompat.app.AlertDialog alertDialog = builder.show();

        //start file delete operation...
        Handler handler1 = new Handler();
        DeleteSongThread deleteSongThread = new DeleteSongThread(this, this, Uri.parse(songPath), null, "", handler1, alertDialog, songPath);
        deleteSongThread.start();
    }

    /**
     * Setting the default ringtone needs the WRITE_SETTINGS grant. Without it the user is sent to
     * that system settings page for this package and the ringtone is not set, so the action has to
     * be repeated after granting.
     */
    public void setAsRingtone(String songPath) {
        try {
            if (Settings.System.canWrite(ActivityFolderSongs.this)) {
                RingtoneManager.setActualDefaultRingtoneUri(ActivityFolderSongs.this, RingtoneManager.TYPE_RINGTONE, Uri.parse(songPath));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                myIntent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(myIntent);
            }
        } catch (Exception e) {
        }

    }

    public void lyricsButtonClicked(View view){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(intent);
        }catch (Exception e){}
    }

    public void shareSong(String songPath) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(songPath));
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_song)));
        } catch (Exception e) {
        }
    }

    /**
     * Overflow menu of the screen; each item calls the matching button handler with a null view,
     * which those handlers do not use.
     */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu popup = new PopupMenu(ActivityFolderSongs.this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_folder_songs, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.sort) {
                            sortButtonClicked(null);
                        } else if (item.getItemId() == R.id.refresh) {
                            refreshButtonClicked(null);
                        } else if (item.getItemId() == R.id.search) {
                            searchButtonClicked(null);
                        } else if (item.getItemId() == R.id.sleep_timer) {
                            sleepTimerButtonClicked(null);
                        } else if (item.getItemId() == R.id.equalizer) {
                            eqButtonClicked(null);
                        } else if (item.getItemId() == R.id.settings) {
                            settingsButtonClicked(null);
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Shows title, album, artist, duration, path and size for a song the service can find by path;
     * an unknown path shows nothing.
     */
    public void showSongDetails(String songPath) {

        try {

            Song song = service.findSongByPath(songPath);
            if (song != null) {
                //inflate...
                LayoutInflater inflater = LayoutInflater.from(this);
                final LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.layout_dialog_details, null);
                final TextView name = (TextView) dialogView.findViewById(R.id.name);
                final TextView album = (TextView) dialogView.findViewById(R.id.album);
                final TextView artist = (TextView) dialogView.findViewById(R.id.artist);
                final TextView duration = (TextView) dialogView.findViewById(R.id.dur);
                final TextView filePath = (TextView) dialogView.findViewById(R.id.file_path);
                final TextView size = (TextView) dialogView.findViewById(R.id.size);

                long mDuration = song.getDuration();
                // Splits milliseconds into zero-padded h:m:s. For 3,725,000 ms: 1 hour, 62 % 60 =
                // 2 minutes, 3725 % 60 = 5 seconds, giving "01:02:05".
                String dur = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(mDuration),
                        TimeUnit.MILLISECONDS.toMinutes(mDuration) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(mDuration) % TimeUnit.MINUTES.toSeconds(1));

                name.setText(song.getTitle());
                album.setText(song.getAlbum());
                artist.setText(song.getArtist());
                duration.setText(dur);
                filePath.setText(song.getPath());
                // Size is read through DocumentFile from the song Uri and divided by 1,048,576, so
                // 5,242,880 bytes shows as 5.0 megabytes.
                float megaBytes = androidx.documentfile.provider.DocumentFile.fromSingleUri(this, Uri.parse(song.getPath())).length() / 1048576f;
                size.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), megaBytes));

                //alert builder
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setView(dialogView);
                builder.show();

            }

        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch (Exception e) {
        }
    }

    /**
     * Stores the folder sort order on the service; the list is only re-sorted when reloadSongList
     * runs afterwards.
     */
    public void setSortOrder(String order) {
        try {
            service.setSortFolderSongs(order);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * View references and the theme index shared by onCreate, the poll and the theme methods.
     */
    LayoutInflater inflater;
    ListView listView;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    SharedPreferences prefs;
    /**
     * Theme index from the "theme" preference; 0 is the first bundled background and -1 is the
     * custom wallpaper.
     */
    int themeIndex = 0;
    ImageView playPauseImage;
    ImageView albumArtImage;
    TextView songNameText;
    TextView artistNameText;
    TextView headerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_songs);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root);

        LinearLayout header = (LinearLayout) findViewById(R.id.header);

        LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);

        inflater = LayoutInflater.from(this);
        // The list view is inflated on its own and handed to a single-page ViewPagerAdapter;
        // reloadSongList later swaps its adapter.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = findViewById(R.id.viewpager);
        String[] titles = new String[]{getString(R.string.songs)};
        View[] views = new View[]{listView};
        pagerAdapter = new ViewPagerAdapter(titles.length, titles, views);
        viewPager.setAdapter(pagerAdapter);

        try {
            prefs = getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE);
            themeIndex = prefs.getInt("theme", 0);
        } catch (Exception e) {
        }

        albumArtImage = (ImageView) findViewById(R.id.album_art);
        songNameText = (TextView) findViewById(R.id.song_name);
        artistNameText = (TextView) findViewById(R.id.artist_name);
        headerText = (TextView) findViewById(R.id.header_txt);
        playPauseImage = (ImageView) findViewById(R.id.play_pause);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The empty-list adapter's placeholder row has no SongViewHolder tag, so
                // multi-select is only opened while real songs are listed.
                if (songs.size() > 0) {
                    SongViewHolder holder = (SongViewHolder) view.getTag();
                    openMultiSelect(holder.songPath);
                }
                return true;
            }
        });

        //timer for updating the play state and current song views...
        timer = new Timer();
        uiHandler = new Handler();
        updateTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //perform your UI update
                        try {
                            // Until the service is bound these calls throw and the catch skips the
                            // tick, so the first real update comes on the first tick after
                            // binding.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                if (isPlaying) {
                                    playPauseImage.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseImage.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) {
                        }

                        try {
                            if (!currentSongPath.equals(service.getCurrentUri())) {
                                currentSongPath = service.getCurrentUri();
                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());
                                albumArtImage.setImageBitmap(service.loadAlbumArt());
                                // Redraws the rows when the current song changes, so row state
                                // that depends on currentSongPath is refreshed.
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }

                    }
                });
            }
        };
        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(updateTask, 100, 200);

    }

    @Override
    public void onDestroy() {
        try {
            if (service != null) {
                service.removeRefreshListener(ActivityFolderSongs.this);
                service.removePlaybackListener(ActivityFolderSongs.this);
            }
        } catch (Exception e) {
        }

        try {
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception e) {
        }

        try {
            timer.cancel();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }

        applyThemeFromPrefs();

        // When already bound, onServiceConnected will not run again, so a scroll position passed
        // through onNewIntent is restored here.
        if (serviceBound) {
            restoreScrollPosition();
        }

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

    /**
     * Playlist chooser for the whole folder: refuses on an empty list, otherwise lists existing
     * playlists with item ids equal to their indexes, plus the new-playlist entry.
     */
    public void openPlaylistChooserWholeList(View view) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            PopupMenu popup = new PopupMenu(ActivityFolderSongs.this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popup.getMenu());
            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popup.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception ex) {
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) {
                            createPlaylistAndAddWholeList(null);
                        } else {
                            addAllSongsToPlaylist(item.getItemId());
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Paths of the displayed songs in list order, rebuilt by reloadSongList and used as the queue
     * by playSong, shuffleButtonClicked and songClicked.
     */
    String[] folderSongPaths;
    public void openSongMenu(View view1) {
        try {
            final View view = view1;
            PopupMenu popup = new PopupMenu(ActivityFolderSongs.this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_song, popup.getMenu());
            popup.show();
            // The menu button sits two view levels below the row view whose tag holds the
            // SongViewHolder, so the path is read from the grandparent's tag.
            SongViewHolder holder = (SongViewHolder) ((View) view.getParent().getParent()).getTag();
            final String songPath = holder.songPath;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.play) {
                            playSong(songPath);
                        } else if (item.getItemId() == R.id.play_next) {
                            playSongNext(songPath);
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            addToQueue(songPath);
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            showAddToPlaylistMenu(songPath, view);
                        } else if (item.getItemId() == R.id.set_ringtone) {
                            setAsRingtone(songPath);
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(songPath);
                        } else if (item.getItemId() == R.id.details) {
                            showSongDetails(songPath);
                        } else if (item.getItemId() == R.id.delete) {
                            confirmDeleteSong(songPath);
                        } else if(item.getItemId() == R.id.edit_tags){
                            openTagEditor(songPath);
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public void playAllButtonClicked(View view) {
        playAllSongs();
    }

    /**
     * Uses the cached isPlaying from the poll rather than asking the service, so for up to 200 ms
     * after a state change a tap can act on the old state.
     */
    public void playPauseButtonClicked(View view) {
        try {
            //if service is playing, then pause...
            if (isPlaying) {
                service.pausePlayback();
            } else {
                service.startPlayback();
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.playPreviousSafely();
        } catch (Exception e) {
        }
    }

    public void queueButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * If the service is not bound, reloadAndScan throws before the dialog is shown, so no loading
     * dialog is left open without a callback to close it.
     */
    public void refreshButtonClicked(View view) {
        try {
            // The loading dialog stays up until onLibraryChanged calls dismissLoadingDialog.
            service.reloadAndScan();
            showLoadingDialog();
        } catch (Exception e) {
        }
    }

    public void searchButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void settingsButtonClicked(View view){
        try{
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Plays a random song from the list and queues the whole folder. For 10 songs, nextInt(10)
     * picks an index from 0 to 9.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            Random random = new Random();
            String songPath = songs.get(random.nextInt(songs.size())).getPath();

            if (service.getCurrentUri().equals(songPath)){
                //song is loaded already...
                if (!service.isPlaying()) {
                    service.startPlayback();
                }
            }else{
                service.playSong(songPath);
            }

            //queue also here...
            service.replaceQueue(folderSongPaths);
            service.setQueueTitle(folderPath);
            service.setQueueType(getString(R.string.folder));
            service.setQueueModified(false);
            service.setQueueSelected(false);

            service.setRepeatMode(3);

            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Dialog state: minutes chosen on the seek bar, and whether the user moved it at all.
     */
    int sleepTimerMinutes = 0;
    boolean sleepTimerChanged = false;

    /**
     * Opens the sleep timer dialog with the seek bar set from the service's remaining time. The
     * timer is only restarted on OK if the bar was moved, so confirming without touching it leaves
     * the running timer alone.
     */
    public void sleepTimerButtonClicked(View view) {
        try {

            LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
            LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView label = (TextView) dialogView.findViewById(R.id.sleep_timer_txt);
            final SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.sleep_timer_seekbar);

            sleepTimerChanged = false;
            long remainingTimerTime = service.getSleepRemaining();
            // Milliseconds become whole seconds and are capped at 180 * 60 = 10,800 seconds before
            // SleepTimerUtils.secondsToMinutes turns them into the bar's progress.
            remainingTimerTime /= 1000;
            sleepTimerMinutes = (int) remainingTimerTime;
            if (sleepTimerMinutes > 180 * 60) {
                sleepTimerMinutes = 180 * 60;
            }
            sleepTimerMinutes = SleepTimerUtils.secondsToMinutes(sleepTimerMinutes);
            seekBar.setProgress(sleepTimerMinutes);
            if (sleepTimerMinutes == 0) {
                label.setText(getString(R.string.off));
            } else {
                label.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int mProgress, boolean b) {
                    // Any progress change, including one set by code after the listener is
                    // attached, marks the timer as changed.
                    sleepTimerMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;
                    if (sleepTimerMinutes == 0) {
                        label.setText(getString(R.string.off));
                    } else {
                        label.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepTimerMinutes = seekBar.getProgress();
                    if (sleepTimerMinutes == 0) {
                        label.setText(getString(R.string.off));
                    } else {
                        label.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
                    }
                }
            });

            //alert builder
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (sleepTimerChanged) {
                        // Minutes are turned into milliseconds in long arithmetic: 30 minutes
                        // gives 1,800,000 ms. A value of 0 is also passed to startSleepTimer when
                        // the bar was moved to zero.
                        service.startSleepTimer(sleepTimerMinutes * 60000L); //milliseconds for 1 minute
                    }

                    if (sleepTimerMinutes != 0) {
                        Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepTimerMinutes), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Row tap handler; the tapped row's SongViewHolder tag gives the path, and the same
     * already-loaded check and folder queue setup as playSong follow.
     */
    public void songClicked(View view) {
        try {
            if (service.getCurrentUri().equals((( SongViewHolder) view.getTag()).songPath)){
                //song is loaded already...
                if (!service.isPlaying()) {
                    service.startPlayback();
                }
            }else{
                service.playSong(((SongViewHolder) view.getTag()).songPath);
            }

            //also set queue...
            service.replaceQueue(folderSongPaths);
            service.setQueueTitle(folderPath);
            service.setQueueType(getString(R.string.folder));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) {
        }
    }

    /**
     * On an empty list only a toast is shown and the sort dialog is not opened.
     */
    public void sortButtonClicked(View view) {
        if (songs.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            return;
        }
        showSortDialog();
    }

    /**
     * Re-reads the theme preference each time, since prefs may have been changed by another
     * screen; if prefs failed to load in onCreate this does nothing.
     */
    public void applyThemeFromPrefs() {
        try {
            themeIndex = prefs.getInt("theme", 0);
            applyThemeBackground(ActivityFolderSongs.this);
        } catch (Exception e) {
        }
    }

    public void themesButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Set by showLoadingDialog and closed by dismissLoadingDialog; it stays null when no rescan
     * was started.
     */
    androidx.appcompat.app.AlertDialog loadingDialog;

    public void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Checks the radio button matching the service's current sort order and saves each new choice
     * straight away. The dialog cannot be cancelled and has only OK, so the list is always
     * reloaded in the new order when it closes.
     */
    public void showSortDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.chooser_sort_folder_songs, null);
            final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.sort_folder_songs_chooser);
            String order = service.getSortFolderSongs();
            // The radio buttons are checked at child indexes 0, 2, 4 and 6 of the group; an order
            // string that matches none leaves every button unchecked.
            if (order.equalsIgnoreCase("name")) {
                ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
            } else if (order.equalsIgnoreCase("date")) {
                ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
            } else if (order.equalsIgnoreCase("album")) {
                ((RadioButton) radioGroup.getChildAt(4)).setChecked(true);
            } else if (order.equalsIgnoreCase("artist")) {
                ((RadioButton) radioGroup.getChildAt(6)).setChecked(true);
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setSortOrder("name");
                    } else if (checkedId == R.id.date) {
                        setSortOrder("date");
                    } else if (checkedId == R.id.album) {
                        setSortOrder("album");
                    } else if (checkedId == R.id.artist) {
                        setSortOrder("artist");
                    }
                }
            });

            //alert builder
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    //reload the songs from the service after sorting...
                    reloadSongList();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Plays the folder from its first song, reading the list again from the service instead of
     * using songs, so the queue follows the service's current order even if the screen has not
     * reloaded.
     */
    public void playAllSongs() {

        try {

            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            String tmpFolderPath = folderPath;
            service.playSong(service.getSongsByFolder(tmpFolderPath).get(0).getPath());
            // If the service's list for the folder is empty while songs is not, get(0) throws and
            // nothing is played or queued.
            service.replaceQueue(service.songsToPathArray(service.getSongsByFolder(tmpFolderPath)));

            service.setQueueTitle(tmpFolderPath);
            service.setQueueType(getString(R.string.folder));
            service.setQueueModified(false);
            service.setQueueSelected(false);

            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }

    }

    ArrayList<Song> songs;
    SongListAdapter3 songAdapter;
    EmptyListAdapter emptyAdapter;
    /**
     * Scroll state saved at the start of reloadSongList and applied at its end, so changing
     * adapters keeps the user's place.
     */
    Parcelable listState = null;
    String folderPath;
    String folderName = "";

    /**
     * Rebuilds songs, folderSongPaths, the adapters and the header from the service for
     * folderPath. Each step has its own catch so a failure in one still lets the later ones run.
     */
    public void reloadSongList() {

        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            // songs is replaced before the fill, so if the service call fails the list is empty
            // rather than null and the empty adapter is shown.
            songs = new ArrayList<>();
            songs.addAll(service.getSongsByFolder(folderPath));
        } catch (Exception e) {
        }

        try {
            folderSongPaths = new String[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                folderSongPaths[i] = songs.get(i).getPath();
            }
        } catch (Exception e) {
        }

        try {
            songAdapter = new SongListAdapter3(ActivityFolderSongs.this, songs);
            // The empty adapter gets one blank entry so the list shows a single placeholder row
            // instead of nothing.
            emptyAdapter = new EmptyListAdapter(this, new ArrayList<String>(Collections.singleton("")));
            listView.setAdapter((songs.size() > 0) ? songAdapter : emptyAdapter);
        } catch (Exception e) {
        }

        try {
            // The folder name comes from the first song; with no songs get(0) throws and the
            // header keeps its previous text.
            folderName = songs.get(0).getFolderName(); //also set the folder name...
            headerText.setText(
                    getString(R.string.folder)
                    + "" + "  •  "
                    + folderName
            );
        } catch (Exception e) {
        }

        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    /**
     * Applies the one-time scroll position passed as extras by the multi-select screen. Both
     * extras must be present; an index of -1 means none was sent. They are removed after reading
     * so a later resume does not jump back.
     */
    public void restoreScrollPosition() {
        try {
            //load tmp values
            int index = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            boolean hasTop = getIntent().hasExtra("tmp2");
            //remove tmp values from intent
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            //restore stuff
            if (index != -1 && hasTop) {
                listView.setSelectionFromTop(index, top);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Non-cancellable, so it stays up until dismissLoadingDialog runs from onLibraryChanged.
     */
    public void showLoadingDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.layout_loading_media_files, null);
            //alert builder
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            loadingDialog = builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Bundled backgrounds indexed by themeIndex; the first entry is also the fallback for unknown
     * indexes.
     */
    int[] backgroundResIds = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
    };

}
