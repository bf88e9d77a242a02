/*
 * Drives the equalizer screen opened from the main screen with real touch events and spinner
 * selections, then reads the result back from MainService. A band slider's value 15 stands for 0
 * dB, and each step is one dB, or 100 in the service's band level. A slider at 22 with label "7.0"
 * therefore matches a level of 750, whose half dB the label drops. A preset sets the bands and the
 * entry after the last preset is Custom. Dial strengths are shown divided by ten, and reopening
 * the screen shows them again.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import music.audio.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    static ActivityEqualizer openEqualizer(AppHost host) throws Exception {
        host.main.eqButtonClicked(null);
        return host.next(host.main);
    }

    /** A tap at (x, y) in the view's own coordinates. */
    static void tap(AppHost host, View view, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap; idle lets the screen's handlers
        // run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.idle();
    }

    static String label(ActivityEqualizer eq, int band) {
        // Each child of eqFrame is a band column whose first child is its dB label.
        return ((TextView) ((LinearLayout) eq.eqFrame.getChildAt(band)).getChildAt(0)).getText().toString();
    }

    @Test
    public void aBandSliderSetsItsLevelInTheService() throws Exception {
        AppHost host = AppHost.started();
        ActivityEqualizer eq = openEqualizer(host);
        assertEquals(host.service.getBandCount(), eq.eqFrame.getChildCount());
        assertEquals(15f, eq.bandSeekBars[1].getValue(), 0);
        assertEquals("0.0", label(eq, 1));
        // A tap at 80% of the width must land well above the middle, more than 5 dB.
        tap(host, eq.bandSeekBars[1], eq.bandSeekBars[1].getWidth() * 0.8f, eq.bandSeekBars[1].getHeight() / 2f);
        float value = eq.bandSeekBars[1].getValue();
        int db = (int) (value - 15);
        assertTrue(db > 5);
        // Example: value 23 gives 8 dB and a service level of 800.
        assertEquals(db * 100, host.service.getBandLevel((short) 1));
        assertEquals(db + ".0", label(eq, 1));
        // Real time plus idle lets the screen's periodic refresh run, which must not move the
        // slider back.
        Thread.sleep(300);
        host.idle();
        assertEquals("the refresh keeps the slider where it was dragged", value, eq.bandSeekBars[1].getValue(), 0);
        assertEquals(eq.getString(R.string.custom), eq.presetSpinner.getSelectedItem());
    }

    @Test
    public void aPresetSetsTheBandsAndCustomKeepsThem() throws Exception {
        AppHost host = AppHost.started();
        ActivityEqualizer eq = openEqualizer(host);
        assertEquals("Flat", eq.presetSpinner.getSelectedItem());
        eq.presetSpinner.setSelection(2);
        host.idle();
        assertEquals(2, host.service.getCurrentPreset());
        assertEquals(750, host.service.getBandLevel((short) 0));
        assertEquals(22f, eq.bandSeekBars[0].getValue(), 0);
        assertEquals("7.0", label(eq, 0));
        // The entry at index getPresetCount follows the presets and is Custom, which keeps the
        // bands as they are.
        eq.presetSpinner.setSelection(host.service.getPresetCount());
        host.idle();
        assertEquals(-1, host.service.getCurrentPreset());
        assertEquals(750, host.service.getBandLevel((short) 0));
        assertEquals(eq.getString(R.string.custom), eq.presetSpinner.getSelectedItem());
    }

    @Test
    public void dialsSetBassBoostAndVirtualizerAndAreShownAgain() throws Exception {
        AppHost host = AppHost.started();
        ActivityEqualizer eq = openEqualizer(host);
        // A tap at mid width gives bass boost 500; one at the right end gives virtualizer 830.
        tap(host, eq.bassBoostSeekBar, eq.bassBoostSeekBar.getWidth() / 2f, 1);
        tap(host, eq.virtualizerSeekBar, eq.virtualizerSeekBar.getWidth() - 1, eq.virtualizerSeekBar.getHeight() / 2f);
        assertEquals(500, host.service.getBassBoostStrength());
        assertEquals(830, host.service.getVirtualizerStrength());
        eq.backButtonClicked(null);
        eq = openEqualizer(host);
        // Strengths are shown divided by ten: 500 becomes "50", 830 becomes "83".
        assertEquals("50", eq.bassBoostValue.getText().toString());
        assertEquals("83", eq.virtualizerValue.getText().toString());
    }
}
