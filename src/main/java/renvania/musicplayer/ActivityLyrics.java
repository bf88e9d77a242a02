/*
 * Shows a web search for the current track's lyrics next to playback controls and a seek bar, all
 * driven by the music service. onResume starts and binds the service, and the connection stores it
 * and registers this activity as a playback listener, so the service closing finishes the screen.
 * A timer posts work to the main thread every 200 ms that polls the service: it swaps the
 * play/pause icon when the state changes, loads a new search when the track URI changes, and moves
 * the seek bar unless the user is dragging it. Service calls sit in try blocks, so calls made
 * before binding, while service is null, are swallowed. onDestroy unregisters, unbinds and cancels
 * the timer.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.PlaybackListener;

public class ActivityLyrics extends BaseMusicActivity implements PlaybackListener {

    Intent serviceIntent;
    MainService service;
    boolean serviceBound = false;

    WebView lyricsWebView;
    TextView artistName, songName;
    ImageView playPauseButton;
    ProgressBar loadProgressBar;
    SeekBar seekBar;
    /**
     * playing mirrors the state last seen by the timer; seeking is true while the user drags the
     * seek bar, which stops the timer from moving it.
     */
    boolean playing = false, seeking = false;
    /**
     * URI of the track whose search is loaded; when the service reports a different URI, the timer
     * loads a new search.
     */
    String lastTrack = "";
    boolean clearHistoryPending = false;

    /**
     * The loaded page is searchUrl + encodedQuery + searchSuffix, with searchSuffix appended after
     * the query.
     */
    String encodedQuery = "", searchUrl = "https://www.google.com/search?q=", searchSuffix = "";

    Timer timer;
    Handler handler;
    TimerTask timerTask;

    SharedPreferences settings;
    int theme = 0;
    /**
     * Indexed by theme id; ids outside this array are handled in applyWindowTheme.
     */
    int[] wallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    /**
     * Registers this activity as a playback listener once bound, so onServiceClosing can close
     * the screen. Any failure leaves serviceBound false, so onResume tries to bind again.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                MainService.ServiceBinder binder = (MainService.ServiceBinder) iBinder;
                service = binder.getService();
                serviceBound = true;

                service.addPlaybackListener(ActivityLyrics.this);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    @Override
    public void onServiceClosing(boolean isCausedByErrorOrChangeFavoriteState) {
        // Finishes whatever the cause, since the screen has nothing to show without the service.
        finish();
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void nextButtonClicked(View view) {
        try {
            service.playNextTrack();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back first steps through pages opened in the web view; because history is cleared on
            // each track change, it stops at the current track's results.
            if (lyricsWebView.canGoBack()) {
                lyricsWebView.goBack();
            } else {
                super.onBackPressed();
            }
        } catch (Exception ignored) {
            // If the web view cannot be queried, Back falls back to closing the activity.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyrics);

        try {
            // settings is kept for reloadTheme; if this fails it stays null, reloadTheme's
            // exception is swallowed and theme stays 0.
            settings = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme = settings.getInt("theme", 0);
        } catch (Exception ignored) {
        }

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);

        lyricsWebView = findViewById(R.id.lyrics_web_view);
        loadProgressBar = findViewById(R.id.load_progress_bar);
        lyricsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getApplicationContext(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                // Any load error shows a toast and closes the screen rather than leaving an error
                // page.
                finish();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Set by the timer when a new track's search starts; clearing only after that page
                // finishes leaves the new page as the sole history entry.
                if (clearHistoryPending) {
                    clearHistoryPending = false;
                    view.clearHistory();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this web view instead of another app; returning true marks the
                // URL as handled here.
                view.loadUrl(url);
                return true;
            }
        });

        lyricsWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                loadProgressBar.setProgress(progress);

                // The bar is visible during loading and hidden once progress reaches 100.
                if (progress == 100) {
                    loadProgressBar.setVisibility(View.GONE);
                } else {
                    loadProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        lyricsWebView.getSettings().setLoadsImagesAutomatically(true);
        lyricsWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        playPauseButton = findViewById(R.id.play_pause);
        artistName = findViewById(R.id.artist_name);
        songName = findViewById(R.id.song_name);
        seekBar = findViewById(R.id.seek_bar);

        try {
            // Auto marquee
            songName.setSelected(true);
            artistName.setSelected(true);
        } catch (Exception ignored) {
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    seeking = false;
                    int progress = seekBar.getProgress();
                    // Treats the bar's progress as per mille of the duration: progress 250 with a
                    // 200000 ms duration seeks to 50000 ms.
                    int position = (int) (progress * service.getCurrentDuration() / 1000);
                    service.seekTo(position);
                } catch (Exception ignored) {
                }
            }
        });
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread; the handler, created on the main
                // thread in onCreate, moves the UI work there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The icon is set only when the state changes, not on every tick.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();

                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if (!lastTrack.equals(service.getCurrentUri())) {
                                lastTrack = service.getCurrentUri();
                                artistName.setText(formatSubtitle(service.getCurrentArtist(),service.getCurrentAlbum()));
                                songName.setText(service.getCurrentTitle());
                                // The query "artist title lyrics" is URL-encoded as UTF-8, so for
                                // example spaces become "+" and other symbols are percent-escaped.
                                encodedQuery = URLEncoder.encode(service.getCurrentArtist() + " " + service.getCurrentTitle() + " lyrics", "utf-8");
                                // History is cleared once the new page has loaded, so Back
                                // does not return to the previous track's pages.
                                clearHistoryPending = true;
                                lyricsWebView.loadUrl(searchUrl + encodedQuery + searchSuffix);
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if (!seeking) {
                                // Scales the position to the bar range: position 30000 of 120000
                                // ms with max 1000 gives 250; a zero duration throws
                                // ArithmeticException, which is caught, and the bar stays put.
                                long progress = service.getPlaybackPosition() * seekBar.getMax() / service.getCurrentDuration();
                                seekBar.setProgress((int) progress);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms until timer.cancel in onDestroy.
        timer.schedule(timerTask, 100, 200);
    }

    /**
     * An empty artist gives an empty subtitle even when an album is set; "X" and "Y" give "X  •
     * Y". A null artist throws, which the timer's try block catches.
     */
    public String formatSubtitle(String artist, String album) {
        String subtitle = "";
        if (!artist.isEmpty()) {
            subtitle = artist + "  •  " + album;
        }
        return subtitle;
    }
    @Override
    public void onDestroy() {
        try {
            // The listener is removed only when bound; unbindService is still attempted, and if it
            // throws, the catch also skips resetting serviceBound.
            if (serviceBound) {
                service.removePlaybackListener(this);
            }
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception ignored) {
        }
        try {
            // Stops further timer runs so no more polls are posted after destruction.
            timer.cancel();
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    public void playPauseButtonClicked(View view) {
        try {
            // Acts on the state last cached by the timer rather than querying the service.
            if (playing) {
                service.pausePlayback();
            } else {
                service.startPlayback();
            }
        } catch (Exception ignored) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.playPreviousSafely();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Makes getIntent return the latest intent rather than the one that first started the
            // activity.
            setIntent(intent);
        } catch (Exception ignored) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // Binds only when not already bound; starting the service first keeps it running
            // independently of this binding.
            if (!serviceBound) {
                serviceIntent = new Intent(ActivityLyrics.this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }

        // Runs on every resume, so theme changes made on other screens apply when returning here.
        reloadTheme();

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

    public void reloadTheme() {
        try {
            // Load theme id.
            theme = settings.getInt("theme", 0);

            applyWindowTheme(this);

        } catch (Exception ignored) {
        }
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Apply status bar and navigation bar color.
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // Apply background.
            if (theme >= 0 && theme < wallpapers.length) {
                int wallpaperId = wallpapers[theme];
                window.setBackgroundDrawableResource(wallpaperId);
            } else if (theme == -1) { // Custom wallpaper
                // The custom wallpaper is read from the app's private files directory.
                File targetFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");

                if (targetFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath());
                    Drawable drawable = new BitmapDrawable(myBitmap);
                    window.setBackgroundDrawable(drawable);
                }
            } else {
                int wallpaperId = wallpapers[0];
                window.setBackgroundDrawableResource(wallpaperId);
            }
        } catch (Exception ignored) {
        }
    }
}
