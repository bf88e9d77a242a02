/*
 * Shows and edits the audio effects of the bound MainService: one vertical slider per equalizer
 * band, a preset spinner whose last entry is a custom setting, and arc dials for bass boost and
 * virtualizer strength. onResume starts and binds the service, and once it connects,
 * onServiceConnected builds the band views and the preset list from values read from the service.
 * User changes go straight to the service through the slider, spinner and dial callbacks. A timer
 * posts a refresh to the main thread every 200 ms that pulls the service's state back into the
 * views wherever it differs from the cached copies. The window background follows the saved theme
 * setting and is reapplied on each resume.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.king.view.arcseekbar.ArcSeekBar;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import music.audio.musicplayer.pro.R;
import renvania.musicplayer.model.PlaybackListener;

public class ActivityEqualizer extends BaseActivity implements Slider.OnChangeListener, AdapterView.OnItemSelectedListener, PlaybackListener {

    /**
     * Null until the connection callback runs; the callbacks and the refresh task call it inside
     * try blocks, so calls made before binding are dropped.
     */
    MainService service;
    Intent serviceIntent;

    Timer timer;
    Handler handler;
    TimerTask refreshTask;

    Spinner presetSpinner;
    ArrayAdapter<String> presetAdapter;
    String presetNames[];

    /**
     * Per-band arrays are all sized to bandCount in onServiceConnected and share the same index,
     * which is also the slider's tag.
     */
    int bandFrequencies[];
    /**
     * Last band levels seen from the service; the refresh task compares against these, and the
     * custom preset re-sends them.
     */
    short bandLevels[];
    short bandLevelRange[];

    LinearLayout eqFrame;
    VerticalSeekBar bandSeekBars[];
    LayoutInflater inflater;
    LinearLayout bandLayouts[];
    TextView bandFreqLabels[];
    TextView bandValueLabels[];
    ArcSeekBar bassBoostSeekBar;
    TextView bassBoostValue;
    ArcSeekBar virtualizerSeekBar;
    TextView virtualizerValue;

    /**
     * Slider span and its midpoint, both derived from the service's band level range.
     */
    int bandStep;
    int bandOffset;

    SharedPreferences settings;

    boolean serviceBound = false;
    int presetCount = 0;
    int currentPreset = 0;

    int bandCount = 0;

    /**
     * -1 makes the first refresh tick differ from the service value, so the dial and label are
     * filled in right away.
     */
    short bassBoostLevel = -1;
    short virtualizerLevel = -1;

    /**
     * Set only while an arc dial is being touched; while true, the refresh task skips every update
     * so it does not fight the drag.
     */
    boolean userDragging = false;

    int themeIndex = 0;
    String trackTitle = "";
    /**
     * Backgrounds chosen by the saved theme index.
     */
    int wallpaperIds[] = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Each setup stage has its own try block, so a failure while building the bands still
            // lets the preset list be built.
            try {
                MainService.ServiceBinder serviceBinder = (MainService.ServiceBinder) service;
                ActivityEqualizer.this.service = serviceBinder.getService();

                serviceBound = true;

                ActivityEqualizer.this.service.addPlaybackListener(ActivityEqualizer.this);
            } catch (Exception ignore) {

            }

            try {

                bandCount = ActivityEqualizer.this.service.getBandCount();
                bandLevelRange = ActivityEqualizer.this.service.getBandLevelRange();

                bandFrequencies = new int[bandCount];
                bandLevels = new short[bandCount];
                bandLayouts = new LinearLayout[bandCount];
                bandSeekBars = new VerticalSeekBar[bandCount];
                bandFreqLabels = new TextView[bandCount];
                bandValueLabels = new TextView[bandCount];

                eqFrame.removeAllViews();

                // Sliders run from 0 to the full range; the midpoint stands for a level of 0
                bandStep = (bandLevelRange[1] - bandLevelRange[0]) / 100;
                bandOffset = bandStep / 2;

                for (int i = 0; i < bandCount; i++) {
                    // The service's value is divided by 1000 before it is labelled, e.g. a
                    // returned 60000 becomes 60.
                    bandFrequencies[i] = ActivityEqualizer.this.service.getBandCenterFreq(i) / 1000;
                    bandLevels[i] = ActivityEqualizer.this.service.getBandLevel((short) i);

                    bandLayouts[i] = (LinearLayout) inflater.inflate(R.layout.layout_eq_seekbar, null);

                    // The layout weight of 1 shares the frame width evenly between bands.
                    bandLayouts[i].setLayoutParams(new LinearLayout.LayoutParams(bandLayouts[i].getWidth(), ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                    // Relies on the child order of layout_eq_seekbar: value label at 0, slider at
                    // 1, frequency label at 2.
                    bandSeekBars[i] = (VerticalSeekBar) bandLayouts[i].getChildAt(1);
                    bandFreqLabels[i] = (TextView) bandLayouts[i].getChildAt(2);
                    bandValueLabels[i] = (TextView) bandLayouts[i].getChildAt(0);

                    // The tag carries the band index back to onValueChange.
                    bandSeekBars[i].setTag(i);
                    bandSeekBars[i].addOnChangeListener(ActivityEqualizer.this);
                    bandSeekBars[i].setValueFrom(0);
                    bandSeekBars[i].setValueTo(bandStep);

                    String freqStr;
                    // Values of 1000 and up are shown in thousands rounded to a whole number, e.g.
                    // 3600 shows as "4K"; smaller ones are shown as is, e.g. "910".
                    if (bandFrequencies[i] >= 1000) {
                        freqStr = String.format(Locale.getDefault(), "%.0f", ((float) bandFrequencies[i]) / 1000);
                        freqStr = freqStr + "K";
                    } else {
                        freqStr = String.format(Locale.getDefault(), "%d", bandFrequencies[i]);
                    }

                    bandFreqLabels[i].setText(freqStr);

                    // Integer division drops the remainder, so the label always ends in ".0"; e.g.
                    // level 600 gives 6, shown as "6.0", and with offset 15 the slider sits at 21.
                    int value = bandLevels[i] / 100;
                    bandValueLabels[i].setText(new DecimalFormat("0.0").format((float) value));
                    bandSeekBars[i].setValue((float) (value + bandOffset));

                    eqFrame.addView(bandLayouts[i]);

                }

            } catch (Exception ignore) {

            }

            try {

                presetCount = ActivityEqualizer.this.service.getPresetCount();
                // One extra slot at the end holds the custom entry, so position presetCount in the
                // spinner means custom.
                presetNames = new String[presetCount + 1];
                for (short i = 0; i < presetCount; i++) {
                    presetNames[i] = ActivityEqualizer.this.service.getPresetName(i);
                }

                presetNames[presetCount] = getString(R.string.custom);

                currentPreset = ActivityEqualizer.this.service.getCurrentPreset();

                presetAdapter = new ArrayAdapter<>(getBaseContext(), R.layout.layout_spinner_item, presetNames);
                presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                presetSpinner.setAdapter(presetAdapter);

                // A preset index outside 0..presetCount-1 selects the custom entry.
                if (currentPreset >= 0 && currentPreset < presetCount) {
                    presetSpinner.setSelection(currentPreset);
                } else {
                    presetSpinner.setSelection(presetCount);
                }

                // The listener is attached only after the adapter and the first selection are set.
                presetSpinner.setOnItemSelectedListener(ActivityEqualizer.this);

            } catch (Exception ignore) {

            }


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Colours the system bars and sets the window background from themeIndex: 0 and 1 pick a
     * bundled drawable, -1 loads the custom wallpaper file, and any other value falls back to the
     * first drawable.
     */
    public void applyWindowStyle(Activity activity){
        try{
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int wallpId = wallpaperIds[0];
            if(themeIndex>=0 && themeIndex<wallpaperIds.length) {
                wallpId = wallpaperIds[themeIndex];
            }else if(themeIndex==-1){
                File sdCard = new File(getFilesDir().getPath() + "/app/" + "custom_wallpaper_org.png");
                // If the custom file is missing, the method returns without changing the
                // background.
                if (sdCard.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(sdCard.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(myBitmap));
                }
                return;
            }

            window.setBackgroundDrawableResource(wallpId);

        }catch(Exception ignore){

        }
    }
    /**
     * Turns a user's slider move into a band level; programmatic setValue calls from setup and
     * refresh are ignored by the fromUser check.
     */
    @Override
    public void onValueChange(Slider seekBar, float value, boolean fromUser) {

        if (fromUser) {
            int band = Integer.parseInt(seekBar.getTag().toString());

            // Reverses the mapping used in setup, e.g. slider 21 with offset 15 gives level 600.
            short level = (short) ((value - bandOffset) * 100);

            service.setBandLevel((short) band, level);

            int intValue = (int) (value - bandOffset);
            bandValueLabels[band].setText(new DecimalFormat("0.0").format((float) intValue));
        }
    }

    public void backButtonClicked(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        LinearLayout parent = (LinearLayout)findViewById(R.id.root);
        LinearLayout header = (LinearLayout)findViewById(R.id.header);

        try {
            // Theme index is read from the "my_settings" preferences, default 0; settings must be
            // set here for reloadTheme to work.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            SharedPreferences.Editor editor = settings.edit();
            themeIndex = settings.getInt("theme", 0);
        }catch(Exception ignore){

        }


        eqFrame = findViewById(R.id.eq_frame);
        inflater = LayoutInflater.from(this);

        presetSpinner = findViewById(R.id.eq_preset_spinner);
        bassBoostSeekBar = findViewById(R.id.bb_seek_bar);
        bassBoostValue = findViewById(R.id.bb_value);

        bassBoostSeekBar.setOnChangeListener(new ArcSeekBar.OnChangeListener() {
            @Override
            public void onProgressChanged(float value, float translationAngle, boolean valueFrom) {
                if (valueFrom) {
                    // The dial value is scaled by 10 for the service, and the refresh task divides
                    // by 10 to go back, e.g. dial 55 sends 550.
                    service.setBassBoostStrength((short) (value * 10));

                    bassBoostValue.setText(new DecimalFormat("0").format((float) value));
                }
            }

            @Override
            public void onSingleTapUp() {

            }

            @Override
            public void onStopTrackingTouch(boolean valueFrom) {
                // Both dials share the one userDragging flag.
                userDragging = false;
            }

            @Override
            public void onStartTrackingTouch(boolean valueFrom) {
                userDragging = true;
            }
        });

        virtualizerSeekBar = findViewById(R.id.vr_seek_bar);
        virtualizerValue = findViewById(R.id.vr_value);
        virtualizerSeekBar.setOnChangeListener(new ArcSeekBar.OnChangeListener() {
            @Override
            public void onProgressChanged(float value, float translationAngle, boolean valueFrom) {
                if (valueFrom) {
                    service.setVirtualizerStrength((short) (value * 10));

                    virtualizerValue.setText(new DecimalFormat("0").format((float) value));
                }
            }

            @Override
            public void onSingleTapUp() {

            }

            @Override
            public void onStopTrackingTouch(boolean valueFrom) {
                userDragging = false;
            }

            @Override
            public void onStartTrackingTouch(boolean valueFrom) {
                userDragging = true;
            }
        });

        timer = new Timer();

        // Created on the main thread in onCreate, so posted runnables run there and may touch
        // views.
        handler = new Handler();

        refreshTask = new TimerTask() {
            @Override
            public void run() {

                // TimerTask runs on the timer's own thread, so all view work is posted to the
                // handler.
                handler.post(new Runnable() {
                    public void run() {
                        if (!userDragging) {
                            try{if(!trackTitle.equals(service.getCurrentUri())) {
                                trackTitle=service.getCurrentUri();
                            }
                            }catch(Exception ignore){

                            }
                            try {
                                // Uses setSelection with animate false; after this, onItemSelected
                                // may reapply the preset, keeping the spinner and the service in
                                // step.
                                if (currentPreset != service.getCurrentPreset()) {
                                    currentPreset = service.getCurrentPreset();

                                    if (currentPreset >= 0 && currentPreset < presetCount) {
                                        presetSpinner.setSelection(currentPreset, false);
                                    } else {
                                        presetSpinner.setSelection(presetCount, false);
                                    }
                                }
                            } catch (Exception ignore) {
                            }

                            try {
                                // Only bands whose level changed are redrawn, using the same
                                // divide-by-100 mapping as setup.
                                for (int i = 0; i < bandCount; i++) {
                                    if (bandLevels[i] != service.getBandLevel((short) i)) {
                                        bandLevels[i] = service.getBandLevel((short) i);

                                        int value = bandLevels[i] / 100;
                                        bandSeekBars[i].setValue((float) (value + bandOffset));
                                        bandValueLabels[i].setText(new DecimalFormat("0.0").format((float) value));
                                    }
                                }
                            } catch (Exception ignore) {

                            }

                            try {
                                if (bassBoostLevel != service.getBassBoostStrength()) {
                                    bassBoostLevel = service.getBassBoostStrength();
                                    // Integer division for the dial, e.g. strength 550 gives
                                    // progress 55; the label uses a float division.
                                    bassBoostSeekBar.setProgress(bassBoostLevel / 10);
                                    bassBoostValue.setText(new DecimalFormat("0").format((float) bassBoostLevel / 10));
                                }
                            } catch (Exception ignore) {

                            }
                            try{
                                if (virtualizerLevel != service.getVirtualizerStrength()) {
                                    virtualizerLevel = service.getVirtualizerStrength();
                                    virtualizerSeekBar.setProgress(virtualizerLevel / 10);
                                    virtualizerValue.setText(new DecimalFormat("0").format((float) virtualizerLevel / 10));
                                }
                            } catch (Exception ignore) {

                            }

                        }
                    }
                });
            }
        };

        // First refresh after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(refreshTask, 100, 200);
    }

    @Override
    public void onDestroy() {

        // The listener is removed before unbinding so the service stops calling back into this
        // finished activity.
        try {
            if (service != null) {
                service.removePlaybackListener(this);
            }
            unbindService(serviceConnection);
            serviceBound = false;
        } catch (Exception ignore) {

        }

        try {

            timer.cancel();
        } catch (Exception ignore) {

        }

        super.onDestroy();
    }

    /**
     * The last position re-sends the cached band levels as the custom setting; any other position
     * applies that preset in the service.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The custom entry stores 10 in currentPreset.
            if (position == presetCount) {
                currentPreset = 10;
                for (int i = 0; i < bandCount; i++) {
                    service.setBandLevel((short) i, bandLevels[i]);
                }
            } else {
                currentPreset = position;
                service.applyPreset((short) currentPreset);
            }
            this.presetSpinner.setSelection(position, false);
        } catch (Exception ignore) {

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {

            // Replaces the stored intent so later getIntent calls see the newest one.
            setIntent(intent);

        } catch (Exception ignore) {

        }

        super.onNewIntent(intent);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * Binds only when not already bound; the service is started in the foreground first, so it
     * keeps running after this activity unbinds.
     */
    @Override
    public void onResume() {

        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);

                startForegroundService(serviceIntent);

                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignore) {

        }
        // The theme is reloaded on every resume, so a change made elsewhere shows when the user
        // returns.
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

    /**
     * Called by the service when it shuts down; the screen cannot work without it, so it closes
     * itself.
     */
    @Override
    public void onServiceClosing(boolean closeAll) {
        finish();
    }

    /**
     * Jumps the band strip to its far left end; scrollRightClicked jumps to the far right.
     */
    public void scrollLeftClicked(View view) {
        HorizontalScrollView h = (HorizontalScrollView) findViewById(R.id.eq_horizontal_scroll);
        h.fullScroll(HorizontalScrollView.FOCUS_LEFT);
    }

    public void scrollRightClicked(View view) {
        HorizontalScrollView h = (HorizontalScrollView) findViewById(R.id.eq_horizontal_scroll);
        h.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
    }

     public void reloadTheme(){
        try {
            themeIndex = settings.getInt("theme", 0);
            applyWindowStyle(this);
        }catch(Exception ignore){

        }
    }
}
