package renvania.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.externalstorage.FolderDocumentsProvider;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.logging.LogManager;
import java.util.stream.Stream;

/**
 * Plays the device's part for the app under Robolectric, and no more: a storage provider over a
 * folder of this machine, the media framework told each file's duration and tags (read from the
 * file itself), and the system starting MainService, delivering the intents the app starts it
 * with, and handing its binder to bindService.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final File music;
    public MainService service;
    public ActivityMain main;
    /** The screens a test started, closed when the next test starts its host (they stop their timers). */
    static final ArrayList<ActivityController<?>> screens = new ArrayList<>();

    public AppHost(File music) throws Exception {
        for (ActivityController<?> screen : screens)
            try {
                screen.pause().stop().destroy();
            } catch (Throwable alreadyGone) {
            }
        screens.clear();
        this.music = music;
        FolderDocumentsProvider.root = music;
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.packageName = "com.android.externalstorage";
        info.name = FolderDocumentsProvider.class.getName();
        info.exported = true;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        describeMedia();
        service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
        idle();
    }

    /** The app started on a fresh copy of the sample songs, the folder added and scanned. */
    public static AppHost started() throws Exception {
        AppHost host = new AppHost(sampleMusic());
        host.startWithFolder();
        return host;
    }

    /** A fresh copy of the sample songs (tests may delete and retag them). */
    public static File sampleMusic() throws Exception {
        Path from = new File("src/test/resources/music").toPath();
        Path to = Files.createTempDirectory("host").resolve("Music");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        return to.toFile();
    }

    /** The document URI under which the app knows a file of the folder. */
    public static String uriOf(String relativePath) {
        return DocumentsContract.buildDocumentUriUsingTree(FolderDocumentsProvider.treeUri(), "root/" + relativePath).toString();
    }

    /** Tells Robolectric's MediaPlayer and MediaMetadataRetriever what each audio file holds. */
    public void describeMedia() throws Exception {
        LogManager.getLogManager().reset();
        try (Stream<Path> files = Files.walk(music.toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                try {
                    AudioFile audio = AudioFileIO.read(p.toFile());
                    Tag tag = audio.getTagOrCreateDefault();
                    DataSource source = DataSource.toDataSource(app, Uri.parse(uriOf(music.toPath().relativize(p).toString())));
                    int duration = (int) (audio.getAudioHeader().getPreciseTrackLength() * 1000);
                    ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
                    int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE,
                            MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, MediaMetadataRetriever.METADATA_KEY_YEAR};
                    FieldKey[] fields = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE, FieldKey.TRACK, FieldKey.YEAR};
                    for (int i = 0; i < keys.length; i++)
                        ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tag.getFirst(fields[i]).trim());
                } catch (Exception notAudio) {
                }
            }
        }
    }

    /**
     * Runs what the main looper has due, letting the app's threads and timers work (for at least
     * 300 ms, so the screens' 200 ms polls run), until the service has no load or scan running
     * and no thread of the app is at work.
     * The clock moves on by 10 ms a round.
     */
    public void idle() throws InterruptedException {
        long start = System.currentTimeMillis();
        for (int i = 0; i < 1000; i++) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
                if (started.getComponent().getClassName().equals(MainService.class.getName()))
                    service.onStartCommand(started, 0, i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (!service.operationRunning && !appThreadRunning() && System.currentTimeMillis() - start > 300)
                break;
            Thread.sleep(10);
        }
    }

    /** Whether a thread of the app (a load, scan, tag write or delete) is still at work. */
    static boolean appThreadRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().startsWith("renvania.musicplayer."))
                return true;
        return false;
    }

    /** Starts an activity as the system would for this intent. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.add(screen);
        T activity = screen.setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one asked for last. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /**
     * The user's way in: the launcher starts ActivityMain, the user adds the folder in
     * ActivityChooseFolders through the system folder picker, and the app restarts and scans it.
     */
    public ActivityMain startWithFolder() throws Exception {
        ActivityMain main = launch(ActivityMain.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        main.addFolderListItemClicked(null);
        ActivityChooseFolders chooser = next(main);
        Intent picked = new Intent().setData(FolderDocumentsProvider.treeUri())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_OK, picked);
        chooser.okClicked(null);
        main = next(chooser);
        idle();
        this.main = main;
        return main;
    }

    /** Taps an item of the popup menu shown last. */
    public void clickMenu(int itemId) throws Exception {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    public void clickDialog(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** The texts a list row shows, joined. */
    public static String rowText(Adapter adapter, int position, ViewGroup parent) {
        ArrayList<String> texts = new ArrayList<>();
        collect(adapter.getView(position, null, parent), texts);
        return String.join(" | ", texts);
    }

    static void collect(View view, ArrayList<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
