/*
 * Shows the full-screen now-playing screen and sends every playback command to MainService through
 * a local binding. onResume starts and binds the service, and the connection callback stores it
 * and registers this activity as a playback listener. A Timer created in onCreate posts a refresh
 * to the main thread every 200 ms. Each refresh compares cached fields with the service's state
 * and redraws only what changed: play state, queue heading, current song, position, repeat mode
 * and queue counter. Button handlers and dialogs call the service directly or open other
 * activities, and onDestroy unregisters, unbinds and stops the timer.
 */
package renvania.musicplayer;

import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.frolo.waveformseekbar.WaveformSeekBar;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.PlaybackListener;
import renvania.musicplayer.model.Playlist;

/**
 * Implements PlaybackListener so the service can tell the screen it is closing. Almost every
 * handler wraps its work in an empty catch, so any call made before the service is bound fails
 * without showing an error.
 */
public class ActivityPlayer extends BaseActivity implements PlaybackListener {

    /**
     * Stays null until onServiceConnected runs. Until then every service call throws, the
     * surrounding catch swallows it, and that step does nothing.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Set to true only once the binder has been received and the listener registered. onDestroy
     * reads it to decide whether removePlaybackListener is needed.
     */
    boolean bound = false;

    /**
     * The timer runs on its own background thread, so its task only posts work to the handler. The
     * handler is created in onCreate and therefore delivers to the main thread, where views may be
     * touched.
     */
    Timer timer;
    Handler handler;
    TimerTask timerTask;

    ImageView playPauseButton, repeatButton, albumArtView;
    TextView elapsedTimeText, totalTimeText;
    WaveformSeekBar waveformSeekBar;
    TextView songNameText, artistNameText, nowPlayingText;
    ImageView favoriteButton;

    /**
     * Last play state seen by the poll. playPauseButtonClicked also reads it to choose between
     * pause and start, so a tap within about 200 ms of an outside change acts on the old state.
     */
    boolean playing = false;
    /**
     * Cached copy of the service's repeat mode, from 0 to 3, updated only by the poll. The repeat
     * button computes the next mode from this copy, so two quick taps before a refresh send the
     * same mode twice.
     */
    int repeatMode = 0;
    /**
     * Starts as an empty string so the first poll finds a different URI and fills in the song
     * views. It is also what favorite, playlist and share actions act on.
     */
    String currentSongUri = "";
    /**
     * Heading built by the poll from the queue title, queue type and flags. updateNowPlayingText
     * appends the position counter to it.
     */
    String nowPlayingTitle = "";
    /**
     * Starts at -1 so the first poll sees a change and writes the counter. A value of 4 with a
     * queue size of 12 is shown as "5/12".
     */
    int queueIndex = -1;
    int queueSize = 0;

    SharedPreferences settings;
    int theme = 0;

    Toast toast;
    /**
     * These two fields cache the service's queue title and queue type, not the song's artist and
     * title. They are compared case-insensitively on each poll.
     */
    String currentArtist = "";
    String currentTitle = "";
    /**
     * Last queue-modified and queue-selected flags seen. A change in either one rebuilds the
     * heading.
     */
    boolean modified = false;
    boolean selected = false;

    /**
     * Holds the art for the current song, loaded from the service whenever the URI changes.
     * applyWindowStyle falls back to a bundled drawable when it is null.
     */
    Bitmap albumArtBitmap = null;

    /**
     * Touch coordinates recorded on the album art view, used to tell a horizontal swipe apart from
     * other gestures.
     */
    private float touchDownX, touchUpX, touchDownY, touchUpY;
    /**
     * True while the user drags the waveform. During a drag the poll stops moving the bar and
     * shows the time under the finger instead.
     */
    boolean seeking = false;
    /**
     * Used by the sleep timer dialog. It first holds the remaining time in seconds, then the value
     * after SleepTimerUtils.secondsToMinutes, then the seek bar's progress.
     */
    int sleepTimerMinutes = 0;
    /**
     * Reset each time the dialog opens. Only a seek bar move sets it, so pressing OK without
     * touching the bar leaves the running timer as it is.
     */
    boolean sleepTimerChanged = false;

    /**
     * Returns a fixed set of 100 bar heights for the waveform seek bar. The shape stays the same
     * for every track; only the progress across it changes.
     */
    private int[] waveformData() {
        int[] result = {
                80, 56, 78, 45, 98, 19, 67, 69, 69, 85,
                73, 75, 37, 14, 13, 89, 50, 38, 56, 49,
                11, 33, 75, 13, 59, 62, 48, 46, 25, 19,
                91, 47, 47, 79, 12, 71, 38, 86, 51, 72,
                78, 19, 98, 82, 48, 52, 53, 92, 25, 36,
                89, 29, 19, 41, 13, 20, 99, 78, 11, 27,
                23, 52, 20, 68, 90, 89, 79, 71, 83, 57,
                20, 67, 41, 76, 89, 67, 18, 43, 36, 55,
                80, 75, 86, 67, 42, 17, 98, 83, 63, 14,
                79, 39, 64, 67, 51, 88, 31, 97, 31, 18
        };
        return result;
    }

    /**
     * Colors the status and navigation bars for this screen and sets the window background to a
     * bitmap made from the current art. Any failure leaves the window as it was.
     */
    public void applyWindowStyle(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorPlayer));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorPlayer));

            // Substitutes the bundled drawable when no album art has been loaded, so the
            // background is always built from some bitmap.
            if (albumArtBitmap == null)
                albumArtBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.albumart_2);
            Bitmap blurredBitmap = SleepTimerUtils.createBackgroundBitmap(this, albumArtView, albumArtBitmap);
            window.setBackgroundDrawable(new BitmapDrawable(getResources(), blurredBitmap));
        } catch (Exception ex) {
        }
    }

    /**
     * Asks for a name and creates a new playlist that already holds the one given song URI. An
     * empty or blank name only shows a toast.
     */
    public void showCreatePlaylistDialog(String s) {
        try {
            ArrayList<String> songs = new ArrayList<>();
            // The one-element list is captured by the OK handler and passed whole to
            // createPlaylistWithSongs.
            songs.add(s);

            LinearLayout mylayout = (LinearLayout) LayoutInflater.from(ActivityPlayer.this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText input = (EditText) mylayout.findViewById(R.id.edit_text);
            AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityPlayer.this);
            dialog.setView(mylayout);
            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Trimming first means a name made only of spaces counts as empty.
                    String s = input.getText().toString().trim();
                    if (!s.isEmpty()) {
                        service.createPlaylistWithSongs(songs, s);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialogInterface.cancel();
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            dialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * The position is the playlist's index in service.getPlaylists(). The index is turned into a
     * name before adding, and an index out of range is swallowed by the catch.
     */
    public void addSongToPlaylist(String s, int position) {
        try {
            service.addSongToPlaylist(((Playlist) service.getPlaylists().get(position)).getName(), s);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a popup with the fixed entries from the menu resource, followed by one entry per
     * playlist.
     */
    public void showAddToPlaylistMenu(String song, View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(ActivityPlayer.this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    // Each playlist item uses group 1, its list index as the item id and index + 1
                    // as its order. The click handler passes that id back to addSongToPlaylist as
                    // the position.
                    popupMenu.getMenu().add(1, i, i + 1, ((Playlist) service.getPlaylists().get(i)).getName());
                }
            } catch (Exception ex) {
            }
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        // Any id other than make_playlist is treated as a playlist index.
                        if (menuItem.getItemId() == R.id.make_playlist) {
                            showCreatePlaylistDialog(song);
                        } else {
                            addSongToPlaylist(song, menuItem.getItemId());
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Closes the screen when the service reports it is shutting down, whatever the playing flag
     * says.
     */
    @Override
    public void onServiceClosing(boolean playing) {
        finish();
    }

    /**
     * Toggles the current song in favorites, then redraws the heart icon from the service's answer
     * rather than guessing the new state.
     */
    public void addToFavoritesButtonClicked(View view) {
        try {
            if (service.isFavorite(currentSongUri)) {
                service.removeFavorite(currentSongUri);
            } else {
                service.addFavorite(currentSongUri);
            }
            updateFavoriteIcon();
        } catch (Exception ex) {
        }
    }

    public void addToPlaylistButtonClicked(View view) {
        showAddToPlaylistMenu(currentSongUri, view);
    }

    /**
     * Cancels the previous toast first, so quick repeated messages, such as cycling repeat modes,
     * replace each other instead of queueing up.
     */
    public void showToast(String s) {
        try {
            if (toast != null) toast.cancel();
            toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception ex) {
        }
    }

    public void backButtonClicked(View view) {
        finish();
    }

    /**
     * Same dialog as showCreatePlaylistDialog, but it creates an empty playlist with the typed
     * name.
     */
    public void createPlaylistButtonClicked(View view) {
        try {
            LinearLayout mylayout = (LinearLayout) LayoutInflater.from(ActivityPlayer.this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText input = (EditText) mylayout.findViewById(R.id.edit_text);
            AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityPlayer.this);
            dialog.setView(mylayout);
            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String s = input.getText().toString().trim();
                    if (!s.isEmpty()) {
                        service.createPlaylist(s);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialogInterface.cancel();
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            dialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Passes the service's current artist and title to the lyrics screen under the extras
     * "artist_name" and "song_name".
     */
    public void lyricsButtonClicked(View view) {
        try {
            String artist = service.getCurrentArtist();
            String song = service.getCurrentTitle();
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            intent.putExtra("artist_name", artist);
            intent.putExtra("song_name", song);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Overflow menu. Each entry reuses a button handler. Share, sleep timer and lyrics get a null
     * view because they ignore it, while add-to-playlist needs the anchor view for its popup.
     */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu menu = new PopupMenu(ActivityPlayer.this, view);
            getMenuInflater().inflate(R.menu.menu_main_player, menu.getMenu());
            menu.show();
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        if (menuItem.getItemId() == R.id.add_to_playlist) {
                            addToPlaylistButtonClicked(view);
                        } else if (menuItem.getItemId() == R.id.share) {
                            shareSongButtonClicked(null);
                        } else if (menuItem.getItemId() == R.id.sleep_timer) {
                            sleepTimerButtonClicked(null);
                        } else if (menuItem.getItemId() == R.id.lyrics) {
                            lyricsButtonClicked(null);
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Skips to the next track. The poll picks up the new URI and redraws the song views within one
     * cycle.
     */
    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the views, the repeat, swipe and seek listeners, and the refresh timer. The service
     * is not bound here; that happens in onResume.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        final LinearLayout rootView = (LinearLayout) findViewById(R.id.root);

        favoriteButton = (ImageView) findViewById(R.id.fav_button);
        try {
            // Preference file opened in mode 0, the private mode.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme = settings.getInt("theme", 0);
        } catch (Exception ex) {
        }

        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        repeatButton = (ImageView) findViewById(R.id.repeat);
        // Cycles through the modes in the order 0, 1, 2, 3 and back to 0: list repeat, song
        // repeat, shuffle, then play in order. The icon changes only when the next poll reads the
        // mode back.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // cycle to the next repeat mode
                    if (repeatMode == 0) {
                        service.setRepeatMode(1);
                        showToast(getString(R.string.repeating_this_list));
                    } else if (repeatMode == 1) {
                        service.setRepeatMode(2);
                        showToast(getString(R.string.repeating_this_song));
                    } else if (repeatMode == 2) {
                        service.setRepeatMode(3);
                        showToast(getString(R.string.shuffling_this_list));
                    } else if (repeatMode == 3) {
                        service.setRepeatMode(0);
                        showToast(getString(R.string.playing_in_order));
                    }
                } catch (Exception ex) {
                }
            }
        });

        // A long press on the favorite button opens the favorites list instead of toggling the
        // current song.
        favoriteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    } catch (Exception e) {
                    }
                    startActivity(intent);
                } catch (Exception ex) {
                }
                return true;
            }
        });

        songNameText = (TextView) findViewById(R.id.song_name);
        artistNameText = (TextView) findViewById(R.id.artist_name);
        albumArtView = (ImageView) findViewById(R.id.album_art);
        nowPlayingText = (TextView) findViewById(R.id.now_playing);

        waveformSeekBar = findViewById(R.id.wave_form_seek_bar);
        elapsedTimeText = (TextView) findViewById(R.id.elapsed_time);
        totalTimeText = (TextView) findViewById(R.id.total_time);

        try {
            // Selecting these text views lets long titles scroll as a marquee, if the layout
            // enables it.
            songNameText.setSelected(true);
            artistNameText.setSelected(true);
            nowPlayingText.setSelected(true);
        } catch (Exception ex) {
        }

        // Turns horizontal swipes on the album art into track changes: left-to-right goes to the
        // previous track, right-to-left to the next.
        albumArtView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        touchUpX = event.getX();
                        touchUpY = event.getY();
                        // A swipe counts only if it moves more than 50 px sideways and its
                        // vertical movement is smaller than its horizontal movement. Down at
                        // (100,200) and up at (180,230) gives deltaX 80 and deltaY 30, so the
                        // previous track plays. Up at (120,300) gives deltaX 20, so nothing
                        // happens.
                        float deltaX = touchUpX - touchDownX;
                        float deltaY = touchUpY - touchDownY;

                        //swipe left-to-right
                        if (deltaX > 50.0F) {
                            // left or right
                            if (deltaY < deltaX && deltaY > -1 * deltaX) {
                                // The swipe calls playPreviousTrack, while the previous button
                                // calls playPreviousSafely.
                                service.playPreviousTrack();
                            }

                        } else {
                            //swipe right-to-left
                            if (deltaX < -50.0F) {
                                // left or right
                                if (deltaY > deltaX && deltaY < -1 * deltaX) {
                                    service.playNextTrack();
                                }
                            }
                        }
                        break;
                }
                return false;
            }
        });

        // The fixed waveform is loaded once. The second argument is false.
        waveformSeekBar.setWaveform(waveformData(), false);
        waveformSeekBar.setCallback(new WaveformSeekBar.Callback() {
            @Override
            public void onProgressChanged(WaveformSeekBar view, float percent, boolean fromUser) {

            }

            @Override
            public void onStopTrackingTouch(WaveformSeekBar view) {
                // Clears seeking before the seek, so the next poll goes back to showing the
                // service position.
                seeking = false;
                // Turns the bar's fraction into a position in the track's time unit. A drop at 0.5
                // on a 200,000 ms track seeks to 100,000.
                service.seekTo((int) (view.getProgressPercent() * service.getCurrentDuration()));
            }

            @Override
            public void onStartTrackingTouch(WaveformSeekBar view) {
                seeking = true;
            }
        });

        // The Handler is created here on the main thread, so the Runnables it receives run on the
        // UI thread.
        timer = new Timer();
        handler = new Handler();
        // poll the service and refresh the UI on the main thread
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Each block in this Runnable has its own try, so if one service call
                            // fails, the later blocks still run in the same cycle.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            // Rebuilds the heading when the queue title, queue type or either flag
                            // changes. Title "Rock", type "Genre", selected gives "Rock (Genre)
                            // (selected)". An empty title shows only the type.
                            if (!currentArtist.equalsIgnoreCase(service.getQueueTitle()) ||
                                    !currentTitle.equalsIgnoreCase(service.getQueueType()) ||
                                    modified != service.isQueueModified() ||
                                    selected != service.isQueueSelected()) {
                                currentArtist = service.getQueueTitle();
                                currentTitle = service.getQueueType();
                                modified = service.isQueueModified();
                                selected = service.isQueueSelected();
                                if (currentArtist.isEmpty()) {
                                    nowPlayingTitle = currentTitle;
                                } else {
                                    nowPlayingTitle = currentArtist + " (" + currentTitle + ")";
                                }
                                if (selected) {
                                    nowPlayingTitle += " (" + getString(R.string.selected) + ")";
                                }
                                if (modified) {
                                    nowPlayingTitle += " (" + getString(R.string.modified) + ")";
                                }
                                updateNowPlayingText();
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            // A new URI triggers a full refresh of the song views: title, artist,
                            // heading, favorite icon, album art and window background.
                            if (!currentSongUri.equals(service.getCurrentUri())) {
                                currentSongUri = service.getCurrentUri();
                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());
                                updateNowPlayingText();
                                updateFavoriteIcon();

                                // Art is loaded only when the song changes. applyWindowStyle then
                                // reuses this bitmap for the background.
                                albumArtBitmap = service.loadAlbumArt();
                                albumArtView.setImageBitmap(SleepTimerUtils.prepareAlbumArt(albumArtBitmap));
                                applyWindowStyle(ActivityPlayer.this);
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            long milliSeconds = 0;
                            // The bar follows playback only when the user is not dragging it, so
                            // the poll never fights the finger.
                            if (!seeking) {
                                milliSeconds = service.getPlaybackPosition();
                                // Scales to thousandths before dividing back down. A position of
                                // 45,000 ms in a 180,000 ms track gives 250, then 0.25 on the bar.
                                float currentProgress = 1000L * milliSeconds / service.getCurrentDuration();
                                waveformSeekBar.setProgressInPercentage(currentProgress / 1000);
                                // Whole minutes and the leftover seconds. 125,000 ms becomes 2
                                // minutes and 125 % 60 = 5 seconds, shown as "02:05". Minutes are
                                // not capped at 59, so a 100-minute track prints three digits.
                                String elapsed = String.format(Locale.getDefault(), "%02d:%02d",
                                        TimeUnit.MILLISECONDS.toMinutes(milliSeconds),
                                        TimeUnit.MILLISECONDS.toSeconds(milliSeconds) % 60);
                                elapsedTimeText.setText(elapsed);
                                milliSeconds = service.getCurrentDuration();
                                totalTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d",
                                        TimeUnit.MILLISECONDS.toMinutes(milliSeconds),
                                        TimeUnit.MILLISECONDS.toSeconds(milliSeconds) % 60));
                            } else {
                                // During a drag, the elapsed time shows where the finger is: the
                                // bar fraction times the duration. No seek is sent until the drag
                                // ends.
                                milliSeconds = (long) (service.getCurrentDuration() * waveformSeekBar.getProgressPercent());
                                String elapsed = String.format(Locale.getDefault(), "%02d:%02d",
                                        TimeUnit.MILLISECONDS.toMinutes(milliSeconds),
                                        TimeUnit.MILLISECONDS.toSeconds(milliSeconds) % 60);
                                elapsedTimeText.setText(elapsed);
                                milliSeconds = service.getCurrentDuration();
                                totalTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d",
                                        TimeUnit.MILLISECONDS.toMinutes(milliSeconds),
                                        TimeUnit.MILLISECONDS.toSeconds(milliSeconds) % 60));
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            // Only the icon changes here, so the toast from the repeat button is
                            // the sole message about a mode change.
                            if (repeatMode != service.getRepeatMode()) {
                                repeatMode = service.getRepeatMode();
                                if (repeatMode == 0) {
                                    repeatButton.setImageResource(R.drawable.repeat_1);
                                } else if (repeatMode == 1) {
                                    repeatButton.setImageResource(R.drawable.repeat_4);
                                } else if (repeatMode == 2) {
                                    repeatButton.setImageResource(R.drawable.repeat_3);
                                } else if (repeatMode == 3) {
                                    repeatButton.setImageResource(R.drawable.shuffle_3);
                                }
                                updateNowPlayingText();
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            // A change in either the index or the size updates the counter in the
                            // heading.
                            if (queueIndex != service.getQueueIndex() || queueSize != service.getQueueSize()) {
                                queueIndex = service.getQueueIndex();
                                queueSize = service.getQueueSize();
                                updateNowPlayingText();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        };

        // The first refresh runs after 100 ms, then one every 200 ms until onDestroy cancels the
        // timer.
        timer.schedule(timerTask, 100, 200);
    }

    /**
     * Receives the local binder, keeps the service, and marks the activity as bound.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            try {
                MainService.ServiceBinder b = (MainService.ServiceBinder) binder;
                service = b.getService();
                bound = true;

                // attach this activity to mainservice listeners
                service.addPlaybackListener(ActivityPlayer.this);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Runs only if the service is lost unexpectedly. The service field keeps its old
            // reference, so later calls still go to it.
            bound = false;
        }
    };

    /**
     * Removes the listener while the service is still reachable, then unbinds and stops polling.
     * Each part has its own catch so one failure does not stop the rest.
     */
    @Override
    public void onDestroy() {
        try {
            if (bound) {
                service.removePlaybackListener(this);
            }
            unbindService(serviceConnection);
            bound = false;
        } catch (Exception ex) {
        }
        try {
            // Cancelling stops future runs. A refresh already posted to the handler may still run
            // once.
            timer.cancel();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls return it instead of the one that first
        // launched the activity.
        try {
            setIntent(intent);
        } catch (Exception ex) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Starts the service in the foreground before binding, so it keeps running after this activity
     * unbinds. It binds only while not yet bound.
     */
    @Override
    public void onResume() {
        try {
            if (!bound) {
                serviceIntent = new Intent(ActivityPlayer.this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }
        // Reads the theme setting again each time the screen comes back, so a change made on the
        // themes screen is picked up.
        loadTheme();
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

    public void openEQButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public void openFavoritesButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public void openPlayingQueueButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Chooses the action from the state the poll cached, not from a fresh query to the service.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (playing) {
                service.pausePlayback();
            } else {
                service.startPlayback();
            }
        } catch (Exception ex) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.playPreviousSafely();
        } catch (Exception ex) {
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
        } catch (Exception ex) {
        }
    }

    public void settingsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public void shareSongButtonClicked(View view) {
        try {
            Uri myUri = Uri.parse(currentSongUri);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, myUri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a seek bar for the sleep timer, set to the time already remaining, and restarts the
     * timer only if the user moved the bar.
     */
    public void sleepTimerButtonClicked(View view) {
        try {
            LinearLayout mylayout = (LinearLayout) LayoutInflater.from(ActivityPlayer.this).inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView timerTextView = (TextView) mylayout.findViewById(R.id.sleep_timer_txt);
            SeekBar seekBar = (SeekBar) mylayout.findViewById(R.id.sleep_timer_seekbar);
            sleepTimerChanged = false;
            // remaining time in seconds, capped at three hours
            sleepTimerMinutes = (int) (service.getSleepRemaining() / 1000);
            if(sleepTimerMinutes > 3 * 60 * 60){
                sleepTimerMinutes =  3 * 60 * 60;
            }
            // Turns the capped seconds into minutes for the seek bar. A remaining time of
            // 5,400,000 ms becomes 5,400 seconds, which is below the 10,800 cap, before this
            // conversion.
            sleepTimerMinutes = SleepTimerUtils.secondsToMinutes(sleepTimerMinutes);
            seekBar.setProgress(sleepTimerMinutes);
            if(sleepTimerMinutes == 0) {
                timerTextView.setText(getString(R.string.off));
            }else{
                timerTextView.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Every move, including a move to 0, marks the dialog as changed, so pressing
                    // OK then applies the chosen value.
                    sleepTimerMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;
                    if(sleepTimerMinutes == 0) {
                        timerTextView.setText(getString(R.string.off));
                    }else {
                        timerTextView.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepTimerMinutes = seekBar.getProgress();
                    if(sleepTimerMinutes == 0) {
                        timerTextView.setText(getString(R.string.off));
                    }else {
                        timerTextView.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
                    }
                }
            });
            AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityPlayer.this);
            dialog.setView(mylayout);
            // The dialog cannot be dismissed by tapping outside; only OK or Cancel closes it.
            dialog.setCancelable(false);
            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(sleepTimerChanged){
                        // Minutes become milliseconds in long arithmetic: 30 gives 1,800,000 ms. A
                        // value of 0 is passed through as 0.
                        service.startSleepTimer(sleepTimerMinutes * 60 * 1000L);
                    }
                    // The confirmation toast appears whenever the value is not zero, even if the
                    // bar was never moved and the timer was left unchanged.
                    if(sleepTimerMinutes != 0) {
                        Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepTimerMinutes), Toast.LENGTH_SHORT).show();
                    }
                    dialogInterface.cancel();
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            dialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the theme from preferences into the field. If settings failed to load in onCreate, the
     * old value stays.
     */
    public void loadTheme() {
        try {
            theme = settings.getInt("theme", 0);
        } catch (Exception ex) {
        }
    }

    public void themesButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the filled icon when the service lists the current URI as a favorite, and the outline
     * icon otherwise.
     */
    public void updateFavoriteIcon() {
        try {
            if (service.isFavorite(currentSongUri)) {
                favoriteButton.setImageResource(R.drawable.favorite_3);
            } else {
                favoriteButton.setImageResource(R.drawable.favorite_1);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Adds the one-based queue position to the heading. With the heading "All songs", index 0 and
     * size 20, it shows "All songs (1/20)".
     */
    public void updateNowPlayingText() {
        try {
            String s = String.format(Locale.getDefault(), "%d/%d",
                    queueIndex + 1,
                    queueSize);
            s = nowPlayingTitle + " (" + s + ")";
            nowPlayingText.setText(s);
        } catch (Exception ex) {
        }
    }
}
