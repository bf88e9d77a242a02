/*
 * Lets the user pick several song folders and then play, shuffle, queue, add to a playlist, share
 * or delete every song in them. In onResume the screen binds to MainService. Once connected, it
 * registers as a listener, builds the folder list from the service's visible songs and applies any
 * scroll position or preselected folder passed in the intent. selectFolder and deselectFolder keep
 * selectedFolders and selectedPaths in step, and rebuildSelection reorders both to match the
 * displayed folders. A timer keeps the mini player controls current, and each finished action
 * calls returnToMain, which hands the list position back and closes the screen.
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

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.FolderGroup;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityMultiSelectFolders extends BaseMusicActivity implements PlaybackListener2, PlaybackListener
{
    /**
     * Null until onServiceConnected runs; calls made before then throw, and the surrounding catch
     * blocks swallow the exception.
     */
    MainService service;
    Intent serviceIntent;

    ListView listView;
    Timer timer;
    Handler handler;
    TimerTask timerTask;

    /**
     * Path of the track last shown in the mini player. Because it starts empty, the first timer
     * tick that sees a track fills in the title, artist and art.
     */
    String currentSongPath = "";
    FolderAdapter2 adapter;

    TextView headerText;

    LayoutInflater inflater;
    ArrayList<FolderGroup> folders;
    ArrayList<Song> songs;

    /**
     * Scroll state saved just before reloadFolders replaces the adapter and restored right after
     * it.
     */
    Parcelable listState;

    /**
     * Selected folders, kept in the order they appear in the list. Only selectFolder,
     * deselectFolder and full clears change it or selectedPaths, so the two lists always describe
     * the same selection.
     */
    ArrayList<FolderGroup> selectedFolders;
    /**
     * Paths of every song in the selected folders, in selection order; every play, queue,
     * playlist, share and delete action hands on this list.
     */
    ArrayList<String> selectedPaths;

    /**
     * Set by toggleSelectAll; when true, the next toggle clears everything and leaves the screen.
     */
    boolean allSelected = false;
    /**
     * Last play state seen by the refresh timer. Each tick compares it with the service, so the
     * play/pause icon is reset only when that state changes.
     */
    boolean playing = false;

    ImageView playPauseImage;
    ImageView albumArt;
    TextView songName;
    TextView artistName;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    SharedPreferences settings;
    /**
     * Index read from the settings: 0 and 1 pick an entry of wallpaperIds, -1 picks the custom
     * wallpaper file, and any other value falls back to the first entry.
     */
    int theme = 0;
    int[] wallpaperIds = {R.drawable.z_bk_1, R.drawable.z_bk_2};
    /**
     * Stops onResume from binding a second time and stops onDestroy from removing listeners that
     * were never added.
     */
    boolean serviceBound = false;

    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            try
            {
                MainService.ServiceBinder localBinder = (MainService.ServiceBinder)binder;
                service = localBinder.getService();
                serviceBound = true;
                // Registers for playback and library callbacks; onDestroy removes both.
                service.addPlaybackListener(ActivityMultiSelectFolders.this);
                service.addRefreshListener(ActivityMultiSelectFolders.this);
            }
            catch (Exception ex)
            {

            }

            // Folders must load before the intent extras are read, because handleIntentExtras
            // scrolls the list and looks up a preselected folder through folders and adapter.
            reloadFolders();
            handleIntentExtras();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * When everything is selected, a second call empties the selection and returns to the main
     * screen. Otherwise it clears first so no folder is added twice, then selects each listed
     * folder. rebuildSelection puts the song paths into display order before the rows are redrawn.
     */
    public void toggleSelectAll()
    {
        try
        {
            if (allSelected)
            {
                selectedFolders.clear();
                selectedPaths.clear();
                allSelected = false;
                returnToMain();
            }
            else
            {
                selectedFolders.clear();
                selectedPaths.clear();
                for (int a = 0; a < folders.size(); a++)
                {
                    selectFolder(folders.get(a).getPath());
                }
                rebuildSelection();
                allSelected = true;
                adapter.notifyDataSetChanged();
            }

            // Runs after both branches; after the clearing branch it shows zero, but that branch
            // has already called finish.
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedFolders.size()));
        }
        catch (Exception ex)
        {

        }
    }

    public void openPlayer()
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try
            {
                // Brings an existing player activity to the front instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ex)
            {

            }
            startActivity(intent);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Colors the status and navigation bars, then sets the window background from theme. Example:
     * theme 1 uses wallpaperIds[1]; theme 7 is out of range and not -1, so wallpaperIds[0] is
     * used.
     */
    public void applyTheme(Activity activity)
    {
        try
        {
            Window window = activity.getWindow();

            //status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));

            //bottom nav bar
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int wallpaperResourceId = 0;
            if (theme >= 0 && theme < wallpaperIds.length)
            {
                wallpaperResourceId = wallpaperIds[theme];
            }
            else if (theme == -1)
            {
                // Theme -1 reads the custom wallpaper from app storage; if the file is absent, the
                // window background is left as it was.
                File wallpaperFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (wallpaperFile.exists())
                {
                    Bitmap bm = BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath());
                    BitmapDrawable bmDrawable = new BitmapDrawable(bm);
                    window.setBackgroundDrawable(bmDrawable);
                }
                // Returns early so the resource background below does not overwrite the decoded
                // bitmap.
                return;
            }
            else
            {
                wallpaperResourceId = wallpaperIds[0];
            }

            window.setBackgroundDrawableResource(wallpaperResourceId);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Adds the folder and appends all its song paths without checking for an existing selection.
     * Callers either check isSelected first or clear both lists beforehand.
     */
    public void selectFolder(String path)
    {
        selectedFolders.add(findFolder(path));
        selectedPaths.addAll(service.songsToPaths(service.getSongsByFolder(path)));
    }

    /**
     * Shows a waiting dialog that cannot be dismissed, turns each path into a Uri and starts a
     * DeleteFilesTask. The task receives the dialog, the original paths and a Handler tied to the
     * calling thread's looper; DeleteCompleteRunnable later reads the dialog and paths from it.
     */
    public void deleteFolders(ArrayList<String> mPaths)
    {
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityMultiSelectFolders.this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectFolders.this);
        builder.setView(layout);
        builder.setCancelable(false);
        // builder.show() creates and displays the dialog at once and returns it, so the task can
        // close it later.
        AlertDialog alertDialog = builder.show();

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int a = 0; a < mPaths.size(); a++)
        {
            Uri uri = Uri.parse(mPaths.get(a));
            uris.add(uri);
        }

        Handler wHandler = new Handler();
        DeleteFilesTask deleteFilesTask = new DeleteFilesTask(this, ActivityMultiSelectFolders.this, uris, null, "", wHandler, alertDialog, mPaths);
        deleteFilesTask.start();
    }

    /**
     * Closes this screen when the service reports it is shutting down, whatever the outcome.
     */
    @Override
    public void onServiceClosing(boolean wasSuccessful)
    {
        finish();
    }

    /**
     * Appends all selected song paths to the end of the play queue in selection order, then leaves
     * the screen. With nothing selected, it only shows a toast.
     */
    public void addSelectedItemsToQueue(View view)
    {
        try
        {
            if (selectedFolders.size() > 0)
            {
                String[] playlist = new String[selectedPaths.size()];
                for (int a = 0; a < selectedPaths.size(); a++)
                {
                    playlist[a] = selectedPaths.get(a);
                }

                service.addToQueueLast(playlist);

                returnToMain();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Linear, case-insensitive match on folder path against the current list; returns null when
     * nothing matches. reloadFolders uses it to group songs, and the selection methods use it to
     * resolve paths.
     */
    public FolderGroup findFolder(String mPath)
    {
        for (int a = 0; a < folders.size(); a++)
        {
            if (folders.get(a).getPath().equalsIgnoreCase(mPath))
            {
                return folders.get(a);
            }
        }
        return null;
    }

    /**
     * position is a playlist index. openPlaylistChooserSelectedItems gives each playlist menu item
     * its index as item id, so the id maps straight back into getPlaylists(). An out-of-range id
     * throws, and nothing is added.
     */
    public void addSelectedToPlaylist(int position)
    {
        try
        {
            Playlist playlist = service.getPlaylists().get(position);

            service.addSongsToPlaylist(playlist.getName(), selectedPaths);

            returnToMain();
        }
        catch (Exception ex)
        {

        }

    }

    /**
     * Library changes rebuild folders and the adapter; the selection lists are left as they were.
     */
    @Override
    public void onLibraryChanged(boolean selectLast)
    {
        reloadFolders();
    }

    public void backButtonClicked(View view)
    {
        returnToMain();
    }

    public void bottomClicked(View view)
    {
        openPlayer();
    }

    /**
     * Same case-insensitive lookup as findFolder but over the selection, so selection is judged by
     * path, not by object identity.
     */
    public FolderGroup findSelectedFolder(String mPath)
    {
        for (int a = 0; a < selectedFolders.size(); a++)
        {
            if (selectedFolders.get(a).getPath().equalsIgnoreCase(mPath))
            {
                return selectedFolders.get(a);
            }
        }
        return null;
    }

    /**
     * With an empty selection, only a toast appears; otherwise showDeleteConfirmation asks before
     * anything is deleted.
     */
    public void checkAndDeleteSelectedItems(View view)
    {
        try
        {
            if (selectedFolders.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
                return;
            }

            showDeleteConfirmation();
        }
        catch (Exception ex)
        {

        }
    }

    public boolean isSelected(String mPath)
    {
        return (findSelectedFolder(mPath) != null);
    }

    /**
     * Reverses selectFolder; removeAll drops every occurrence of each of the folder's song paths
     * from selectedPaths.
     */
    public void deselectFolder(String path)
    {
        selectedFolders.remove(findFolder(path));
        selectedPaths.removeAll(service.songsToPaths(service.getSongsByFolder(path)));
    }

    /**
     * Row tap handler; the row's tag holds the folder path. The row background is recolored
     * directly, so the tap shows at once without redrawing the list. rebuildSelection then
     * restores display order, since a newly selected folder was appended at the end.
     */
    public void folderClicked(View view)
    {
        try
        {
            SongViewHolder holder = (SongViewHolder)view.getTag();
            String folderPath = holder.folderPath;

            if (isSelected(folderPath))
            {
                deselectFolder(folderPath);
                LinearLayout rootLayout = (LinearLayout)view.findViewById(R.id.root);
                rootLayout.setBackgroundResource(R.color.multiUnselectedColor);
            }
            else
            {
                selectFolder(folderPath);
                LinearLayout rootLayout = (LinearLayout)view.findViewById(R.id.root);
                rootLayout.setBackgroundResource(R.color.multiSelectedColor);
            }

            rebuildSelection();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedFolders.size()));

            // Return to main if there is no selected item
            if (selectedFolders.size() == 0)
            {
                returnToMain();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Popup for actions on the whole selection. The item id is compared in a chain, every branch
     * returns false, and exceptions thrown by an action are swallowed.
     */
    public void menuButtonClicked(final View button)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(ActivityMultiSelectFolders.this, button);
            getMenuInflater().inflate(R.menu.menu_multi_select_folders, popupMenu.getMenu());
            popupMenu.getMenu().removeItem(R.id.select_all);
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        if (item.getItemId() == R.id.select_all)
                        {
                            toggleSelectAll();
                        }
                        else if (item.getItemId() == R.id.play_selected)
                        {
                            playSelectedItems(null);
                        }
                        else if (item.getItemId() == R.id.play_selected_next)
                        {
                            playSelectedItemsNext(null);
                        }
                        else if (item.getItemId() == R.id.add_selected_to_queue)
                        {
                            addSelectedItemsToQueue(null);
                        }
                        else if (item.getItemId() == R.id.add_selected_to_playlist)
                        {
                            // Passes the popup's anchor button on, so the playlist chooser opens
                            // at the same place.
                            openPlaylistChooserSelectedItems(button);
                        }
                        else if (item.getItemId() == R.id.share_selected)
                        {
                            shareSelectedItems(null);
                        }
                        else if (item.getItemId() == R.id.delete_selected)
                        {
                            checkAndDeleteSelectedItems(null);
                        }
                    }
                    catch (Exception ex)
                    {

                    }

                    return false;
                }
            });
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Delegates to the service; if no service is bound yet, the exception is swallowed.
     */
    public void nextButtonClicked(View view)
    {
        try
        {
            service.playNextTrack();
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back goes through returnToMain, so the main screen receives the list position.
     */
    @Override
    public void onBackPressed()
    {
        returnToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_folders);

        LinearLayout root = (LinearLayout)findViewById(R.id.root);
        LinearLayout header = (LinearLayout)findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout)findViewById(R.id.bottom);

        headerText = (TextView)findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);
        listView = (ListView)inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        // A one-page pager whose only page is the inflated folder list view.
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.folders)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        try
        {
            // Mode 0 is Context.MODE_PRIVATE; loadTheme reads theme again on each resume.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme = settings.getInt("theme", 0);
        }
        catch (Exception ex)
        {

        }

        try
        {
            // Both lists are created empty here, before any selection call; selectFolder and
            // deselectFolder assume both exist.
            selectedPaths = new ArrayList<String>();
            selectedFolders = new ArrayList<FolderGroup>();
        }
        catch (Exception ex)
        {

        }

        albumArt = (ImageView)findViewById(R.id.album_art);
        songName = (TextView)findViewById(R.id.song_name);
        artistName = (TextView)findViewById(R.id.artist_name);
        playPauseImage = (ImageView)findViewById(R.id.play_pause);

        timer = new Timer();
        handler = new Handler();
        timerTask = new RefreshTimerTask();
        // The first refresh comes after 100 ms, then one every 200 ms on the Timer's own thread.
        // RefreshTimerTask posts the view work to handler, which was created here on the main
        // thread.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // The listener is removed only if binding completed; the unbind also ends a bind still
            // waiting for its connection, so the service keeps no reference to a destroyed activity.
            if (serviceBound)
            {
                service.removePlaybackListener(this);
                service.removeRefreshListener(this);
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
        catch (Exception ex)
        {

        }

        try
        {
            // Stops the timer from scheduling more refresh ticks.
            timer.cancel();
        }
        catch (Exception ex)
        {

        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            // Replaces the stored intent so that handleIntentExtras, called in the following
            // onResume, reads the new extras.
            setIntent(intent);
        }
        catch (Exception ex)
        {

        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        try
        {
            if (!serviceBound)
            {
                serviceIntent = new Intent(this, MainService.class);
                // The service is started as a foreground service before binding, so it keeps
                // running as a started service. The bind completes later through
                // serviceConnection.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception ex)
        {

        }

        loadTheme();

        // When already bound, extras are handled here. On the first resume the service is not
        // bound yet, so onServiceConnected handles them instead.
        if (serviceBound)
        {
            handleIntentExtras();
        }

        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Handles a tap on a control inside a row by passing the row itself to folderClicked, which
     * reads the tag and the root view from it.
     */
    public void openFolderMenu(View view)
    {
        final View rootView = (View)(view.getParent());
        folderClicked(rootView);
    }

    /**
     * The menu lists the resource's items, including make_playlist, then one item per playlist.
     * Each playlist item gets its index as id and index + 1 as order, so the order follows the
     * service's playlist list.
     */
    public void openPlaylistChooserSelectedItems(View view)
    {
        try
        {
            if (selectedFolders.size() > 0)
            {
                PopupMenu chooseFolderMenu = new PopupMenu(ActivityMultiSelectFolders.this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, chooseFolderMenu.getMenu());
                try
                {
                    for (int a = 0; a < service.getPlaylists().size(); a++)
                    {
                        chooseFolderMenu.getMenu().add(1, a, a + 1, service.getPlaylists().get(a).getName());
                    }
                }
                catch (Exception ex)
                {

                }
                chooseFolderMenu.show();
                chooseFolderMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        try
                        {
                            // Any id other than make_playlist is taken as a playlist index.
                            if (item.getItemId() == R.id.make_playlist)
                            {
                                showCreatePlaylistDialog();
                            }
                            else
                            {
                                addSelectedToPlaylist(item.getItemId());
                            }
                        }
                        catch (Exception ex)
                        {

                        }

                        return false;
                    }
                });
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Chooses pause or start from the playing flag, which the refresh timer keeps in step with the
     * service.
     */
    public void playPauseButtonClicked(View view)
    {
        try
        {
            if (playing)
            {
                service.pausePlayback();
            }
            else
            {
                service.startPlayback();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Builds the new queue from selectedPaths, which follows display order, and starts the first
     * path. It then replaces the queue and marks it as an unmodified folders queue with an empty
     * title.
     */
    public void playSelectedItems(View view)
    {
        try
        {
            if (selectedFolders.size() > 0)
            {
                String[] queue = new String[selectedPaths.size()];
                for (int a = 0; a < selectedPaths.size(); a++)
                {
                    queue[a] = selectedPaths.get(a);
                }

                // If the selected folders hold no songs, queue[0] throws and the catch leaves
                // playback unchanged.
                service.playSong(queue[0]);
                service.replaceQueue(queue);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.folders));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToMain();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_folders), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Inserts all selected song paths through addToQueueNext, then leaves the screen.
     */
    public void playSelectedItemsNext(View view)
    {
        try
        {
            if (selectedFolders.size() > 0)
            {
                String[] playlist = new String[selectedPaths.size()];
                for (int a = 0; a < selectedPaths.size(); a++)
                {
                    playlist[a] = selectedPaths.get(a);
                }

                service.addToQueueNext(playlist);

                returnToMain();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {

        }
    }

    public void prevButtonClicked(View view)
    {
        try
        {
            service.playPreviousSafely();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Opens the play queue screen, bringing an existing one to the front.
     */
    public void queueClicked(View view)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ex)
            {

            }
            startActivity(intent);
        }
        catch (Exception ex)
        {

        }
    }

    public void shareSelectedItems(View view)
    {
        try
        {
            if (selectedFolders.size() > 0)
            {
                returnToMain();

                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int a = 0; a < selectedPaths.size(); a++)
                {
                    Uri uri = Uri.parse(selectedPaths.get(a));
                    uris.add(uri);
                }

                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Uses the same queue as playSelectedItems, in selection order, but playback starts at a
     * random selected path; the queue order itself is not changed. Example: with 12 paths,
     * nextInt(12) picks an index from 0 to 11.
     */
    public void shuffleButtonClicked(View view)
    {
        try
        {
            if (selectedFolders.size() > 0)
            {
                String[] queue = new String[selectedPaths.size()];
                for (int a = 0; a < selectedPaths.size(); a++)
                {
                    queue[a] = selectedPaths.get(a);
                }

                Random random = new Random();
                String path = selectedPaths.get(random.nextInt(selectedPaths.size()));

                service.playSong(path);
                service.replaceQueue(queue);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.folders));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToMain();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Re-reads theme on every call, so a changed setting is applied on resume.
     */
    public void loadTheme()
    {
        try
        {
            theme = settings.getInt("theme", 0);
            applyTheme(ActivityMultiSelectFolders.this);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Asks for a name and creates a playlist holding all selected song paths. The name is trimmed,
     * and an empty result only shows a toast. Either way the dialog closes; only a successful
     * create leaves the screen.
     */
    public void showCreatePlaylistDialog()
    {
        try
        {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityMultiSelectFolders.this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText mEditText = (EditText) layout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectFolders.this);
            builder.setView(layout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String name = mEditText.getText().toString().trim();
                    if (!name.isEmpty())
                    {
                        service.createPlaylistWithSongs(selectedPaths, name);
                        returnToMain();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Confirms before deleting; OK passes the live selectedPaths list to deleteFolders. This
     * method checks selectedPaths, while checkAndDeleteSelectedItems checks selectedFolders.
     */
    public void showDeleteConfirmation()
    {
        try
        {
            if (selectedPaths.size() > 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectFolders.this);
                builder.setTitle(getResources().getString(R.string.delete));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();

                        deleteFolders(selectedPaths);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_folder_selected), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Records the first visible row index and its top offset and passes them to the main screen as
     * tmp1 and tmp2. intent_extra names this screen as the sender, and the method then finishes.
     */
    public void returnToMain()
    {
        try
        {
            int index = listView.getFirstVisiblePosition(); //getting the current position of the listview
            // With no rows shown, getChildAt(0) returns null; the catch then skips launching the
            // main activity, and finish still closes this screen.
            int top = listView.getChildAt(0).getTop();

            Intent returnIntent = new Intent(getApplicationContext(), ActivityMain.class);
            try
            {
                returnIntent.putExtra("tmp1", index);
                returnIntent.putExtra("tmp2", top);
                returnIntent.putExtra("intent_extra", "multiselect_folders");
                returnIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch (Exception ex)
            {

            }
            startActivity(returnIntent);
        }
        catch (Exception ex)
        {

        }

        finish();
    }

    /**
     * Rebuilds both selection lists in display order. Example: folders shown as A, B, C with B
     * selected before A give [A, B], with A's song paths before B's.
     */
    public void rebuildSelection()
    {
        try
        {
            // rebuild list in the same order that folders are displayed in the screen
            ArrayList<FolderGroup> newList = new ArrayList<FolderGroup>();
            for (int a = 0; a < folders.size(); a++)
            {
                if (findSelectedFolder(folders.get(a).getPath()) != null)
                {
                    newList.add(folders.get(a));
                }
            }

            // clear current selection
            selectedFolders.clear();
            selectedPaths.clear();

            // restore selection
            for (int a = 0; a < newList.size(); a++)
            {
                selectFolder(newList.get(a).getPath());
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Saves the scroll state, rebuilds folders from the service's visible songs, installs a fresh
     * adapter and restores the scroll state.
     */
    public void reloadFolders()
    {
        try
        {
            listState = listView.onSaveInstanceState();
        }
        catch (Exception ex)
        {

        }

        try
        {
            songs = new ArrayList<Song>();
            songs.addAll(service.getVisibleSongs());

            // Title order is applied first. The later sorts use List.sort, which is stable, so
            // songs tied on date, album or artist stay in title order.
            songs.sort(new Comparator<Song>()
            {
                @Override
                public int compare(Song s1, Song s2)
                {
                    return ((s1.getTitle().toUpperCase()).compareTo(s2.getTitle().toUpperCase()));
                }
            });

            String sortSongs = service.getSortSongs();
            if (sortSongs.equalsIgnoreCase("date"))
            {
                songs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(Song s1, Song s2)
                    {
                        // The arguments are reversed, so the newest date comes first.
                        return Long.compare(s2.getDateAdded(), s1.getDateAdded());
                    }
                });
            }
            else if (sortSongs.equalsIgnoreCase("album"))
            {
                songs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(Song s1, Song s2)
                    {
                        return ((s1.getAlbum().toUpperCase()).compareTo(s2.getAlbum().toUpperCase()));
                    }
                });
            }
            else if (sortSongs.equalsIgnoreCase("artist"))
            {
                songs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(Song s1, Song s2)
                    {
                        return ((s1.getArtist().toUpperCase()).compareTo(s2.getArtist().toUpperCase()));
                    }
                });
            }
        }
        catch (Exception ex)
        {

        }

        try
        {
            folders = new ArrayList<FolderGroup>();
            // Groups songs by folder path. Folders appear in the order of their first song, and
            // each folder receives its songs in sorted song order.
            for (int a = 0; a < songs.size(); a++)
            {
                if (findFolder(songs.get(a).getFolderPath()) != null)
                {
                    findFolder(songs.get(a).getFolderPath()).addSong(songs.get(a));
                }
                else
                {
                    FolderGroup folder = new FolderGroup(songs.get(a).getFolderName(), songs.get(a).getFolderPath());
                    folder.addSong(songs.get(a));
                    folders.add(folder);
                }
            }

            // Sorts by name first so that the songs_count sort, which orders by count descending,
            // keeps name order among equal counts. Example: A(3), b(5), C(3) becomes b, A, C.
            folders.sort(new Comparator<FolderGroup>()
            {
                @Override
                public int compare(FolderGroup v1, FolderGroup v2)
                {
                    return ((v1.getName().toUpperCase()).compareTo(v2.getName().toUpperCase()));
                }
            });

            if (service.getSortFolders().equalsIgnoreCase("songs_count"))
            {
                folders.sort(new Comparator<FolderGroup>()
                {
                    @Override
                    public int compare(FolderGroup v1, FolderGroup v2)
                    {
                        return (v2.getSongCount() - v1.getSongCount());
                    }
                });
            }
        }
        catch (Exception ex)
        {

        }

        try
        {
            // A new adapter each time, because folders is a new list object.
            adapter = new FolderAdapter2(this, folders);
            listView.setAdapter(adapter);
        }
        catch (Exception ex)
        {

        }

        try
        {
            // Applies the state saved at the start of this method to the new adapter.
            listView.onRestoreInstanceState(listState);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Reads a scroll position (tmp1, tmp2) and a folder to preselect (tmp3) from the intent. It
     * then removes them, so a later onResume does not apply them again.
     */
    public void handleIntentExtras()
    {
        try
        {
            int index1 = -1;
            int top1 = -1;
            String folderPath = null;

            try
            {
                index1 = getIntent().getIntExtra("tmp1", -1);
                top1 = getIntent().getIntExtra("tmp2", -1);
                boolean hasTop = getIntent().hasExtra("tmp2");
                folderPath = getIntent().getStringExtra("tmp3");

                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("tmp3");

                // -1 marks a missing position; the offset, which can be any value, is checked for
                // presence.
                if (index1 != -1 && hasTop)
                {
                    listView.setSelectionFromTop(index1, top1);
                }

                // Adds the folder only if it is not already selected, so a repeated extra cannot
                // add its paths twice.
                if (folderPath != null && !isSelected(folderPath))
                {
                    selectFolder(folderPath);

                    adapter.notifyDataSetChanged();

                    // Update header
                    headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedFolders.size()));

                }
            }
            catch (Exception ex)
            {

            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Runs on the Timer thread and posts each update to handler, so every view change happens on
     * the main thread.
     */
    class RefreshTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Before the service is bound, service is null, and the exception quietly ends
                    // each check.
                    try
                    {
                        if (playing != service.isPlaying())
                        {
                            playing = service.isPlaying();
                            if (playing)
                            {
                                playPauseImage.setImageResource(R.drawable.pause_1);
                            }
                            else
                            {
                                playPauseImage.setImageResource(R.drawable.play_1);
                            }
                        }
                    }
                    catch (Exception ex)
                    {

                    }

                    try
                    {
                        // Refreshes the title, artist, art and rows only when the service's
                        // current path differs from the cached one.
                        if (!currentSongPath.equals(service.getCurrentUri()))
                        {
                            currentSongPath = service.getCurrentUri();

                            songName.setText(service.getCurrentTitle());
                            artistName.setText(service.getCurrentArtist());

                            albumArt.setImageBitmap(service.loadAlbumArt());

                            adapter.notifyDataSetChanged();
                        }
                    }
                    catch (Exception ex)
                    {

                    }
                }
            });
        }
    }
}
