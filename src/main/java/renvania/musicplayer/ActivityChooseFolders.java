/*
 * Manages the folders the player service scans, which are storage access tree URIs held by
 * MainService. After binding in onResume, the activity lists those folders by display name and
 * opens the folder picker at once if launched with the add_folders_command extra. A picked tree
 * gets a persisted URI permission and is added to the service, and the remove control drops a
 * folder; both reload the list and set folderChanged. Leaving through OK or back relaunches the
 * app with a scan request when folderChanged is set, then finishes.
 */
package renvania.musicplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.FolderItem;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.PlaybackListener2;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityChooseFolders extends BaseActivity implements PlaybackListener2, PlaybackListener {

    Intent serviceIntent;
    MainService playerService;
    boolean bound = false;
    FolderListAdapter listAdapter;
    ListView listView;
    SharedPreferences settings;
    ArrayList<FolderItem> folders;
    Parcelable listState=null;
    LayoutInflater inflater;
    ViewPager viewPager;
    int theme=0;
    ViewPagerAdapter pagerAdapter;
    /**
     * Set by any successful add or remove; okClicked reads it to decide whether to restart the
     * app.
     */
    boolean folderChanged=false;
    int[] backgrounds={R.drawable.z_bk_1,R.drawable.z_bk_2};

    public void applyTheme(Activity current) {
        try {
            Window w=current.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(current.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(current.getResources().getColor(R.color.bottomNavColorMax));
            if (theme>=0 && theme<backgrounds.length){
                w.setBackgroundDrawableResource(backgrounds[theme]);
            }else if (theme==-1){
                // theme -1 uses the user's custom wallpaper image
                File bigFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (bigFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(bigFile.getAbsolutePath());
                    w.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }else{
                w.setBackgroundDrawableResource(backgrounds[0]);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onServiceClosing(boolean byShortcut) {
        finish();
    }

    public void addFolderClicked(View v){
        try {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // 1243 is the request code that onActivityResult matches to recognise the picker's
            // answer.
            startActivityForResult(intent, 1243);
        }catch (Exception ex){}
    }

    @Override
    public void onLibraryChanged(boolean rescan) {
        reloadFolders();
    }

    public void backButtonClicked(View v){
        // Routed through okClicked so leaving by the back arrow also restarts the app after folder
        // changes.
        okClicked(null);
    }

    public void okClicked(View v){
        try {
            if (folderChanged) {
                // restartApp only starts the new task; finish still runs so this screen closes
                // either way.
                restartApp();
            }
            finish();
        }catch (Exception ex){}
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 1243
                && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                try {
                    Uri uri = resultData.getData();
                    // Masks the result's flags down to the read and write grant bits, the only
                    // ones takePersistableUriPermission accepts; a tree granted read and write
                    // keeps both.
                    final int takeFlags = resultData.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Persisting the grant keeps the folder readable after the app restarts, which
                    // the rescan in restartApp depends on.
                    getContentResolver().takePersistableUriPermission(uri,takeFlags);
                    // If playerService is still null, the exception skips the add and reload, and
                    // folderChanged stays false.
                    playerService.addScanFolder(uri.toString());
                    reloadFolders();
                    folderChanged=true;
                }catch (Exception ex){}
            }
        }
    }

    @Override
    public void onBackPressed() {
        okClicked(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_folders);
        LinearLayout root =  findViewById(R.id.root);
        inflater = LayoutInflater.from(this);
        listView = (ListView)inflater.inflate(R.layout.listview, null);
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[] {
                getString(R.string.folders)}, new View[] {listView});
        viewPager.setAdapter(pagerAdapter);
        try{
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
        }catch (Exception ex){}
        try{
            theme = settings.getInt("theme", 0);
        }catch (Exception ex){}
    }

    @Override
    public void onDestroy() {
        try {
            if (bound) {
                playerService.removePlaybackListener((PlaybackListener) this);
                playerService.removeRefreshListener((PlaybackListener2) this);
            }
            unbindService(serviceConnection);
            bound = false;
        }catch (Exception ex){}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try{
            setIntent(intent);
        }catch (Exception ex){}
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
            if (!bound){
                serviceIntent = new Intent(this, MainService.class);
                // Starting the service, not only binding it, keeps it running after this screen
                // unbinds.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception ex){}
        // Rereads the theme each time the screen returns, so a change made elsewhere applies here.
        loadTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void removeFolderClicked(View v){
        try {
           // The remove control sits inside a row whose tag is a SongViewHolder carrying the
           // folder's URI string.
           String folderPath = ((SongViewHolder) ((View) v.getParent()).getTag()).folderUri;
            playerService.removeScanFolder(folderPath);
            reloadFolders();
            // Reached only if the service call succeeds, since reloadFolders catches its own
            // failures.
            folderChanged=true;
        }catch (Exception ex){}
    }

    public void loadTheme(){
        try{
            theme = settings.getInt("theme", 0);
            applyTheme(this);
        }catch (Exception ex){}
    }

    // Relaunches the app so it rescans with the changed folder list
    public void restartApp(){
        try{
            // makeRestartActivityTask builds an intent for the launcher activity that clears the
            // existing task and starts it as the new root.
            Intent mStartActivity = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
            // The scan_command flag and the choose_folders tag travel to the relaunched launcher
            // activity.
            mStartActivity.putExtra("scan_command", true);
            mStartActivity.putExtra("intent_extra", "choose_folders");
            startActivity(mStartActivity);
        }catch (Exception ex){}
    }

    public void reloadFolders(){
        try {
            // Saved before the adapter is replaced so the scroll position survives the reload.
            listState = listView.onSaveInstanceState();
        }catch (Exception ex){}
        try {
            folders=new ArrayList<FolderItem>();
            ArrayList<String> folderList = new ArrayList<String>();
            folderList.addAll(playerService.getScanFolders());
            for (int i=0;i<folderList.size();i++){
                // Each stored URI string is parsed back into a tree so its display name can be
                // shown.
                DocumentFile tree = DocumentFile.fromTreeUri(this, Uri.parse(folderList.get(i)));
               folders.add(new FolderItem(folderList.get(i), tree.getName(),false));
            }
            folders.sort(new Comparator<FolderItem>() {
                public int compare(FolderItem o1, FolderItem o2) {
                    // A tree without a name sorts as an empty string, so it comes first; names
                    // compare lower-cased, so "music" and "Music" tie.
                    String n1 = o1.getName() == null ? "" : o1.getName();
                    String n2 = o2.getName() == null ? "" : o2.getName();
                    return n1.toLowerCase().compareTo(n2.toLowerCase());
                }
            });
        }catch (Exception ex){}

        try {
            listAdapter = new FolderListAdapter(ActivityChooseFolders.this, folders);
            listView.setAdapter(listAdapter);
        }catch (Exception ex){}
        try {
            // Restores the position saved above onto the new adapter.
            listView.onRestoreInstanceState(listState);
        }catch (Exception ex){}
    }

    public void handleAddFolderExtra(){
        try{
            boolean doAdd = getIntent().getBooleanExtra("add_folders_command",false);
            getIntent().getStringExtra("intent_extra");
            // Removing the extras after reading them keeps a later reconnect from opening the
            // picker again.
            getIntent().removeExtra("add_folders_command");
            getIntent().removeExtra("intent_extra");
            if (doAdd) {
                // Opens the picker 100 ms later on the main thread, after reloadFolders has filled
                // the list.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addFolderClicked(null);
                    }
                }, 100);
            }
        }catch (Exception ex){}
    }


    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serv) {
            try{
                MainService.ServiceBinder binder = (MainService.ServiceBinder) serv;
                playerService = binder.getService();
                bound = true;
                playerService.addPlaybackListener((PlaybackListener) ActivityChooseFolders.this);
                playerService.addRefreshListener((PlaybackListener2) ActivityChooseFolders.this);
            }catch (Exception ex){}
            // Folders load first, then the launch extra is checked, so the picker opens over a
            // filled list.
            reloadFolders();
            handleAddFolderExtra();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag lets the next onResume bind again.
            bound = false;
        }
    };

}
