/*
 * Checks that the equalizer preset, band levels, bass boost and virtualizer strengths set through
 * MainService reach the audio effects. It also checks that they come back when a new service is
 * created after onDestroy.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;

import android.media.audiofx.Equalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

    MainService s;

    /** The android.media.audiofx.Equalizer that the service's equalizer hands on to. */
    Equalizer equalizer() {
        // Read by reflection from the val$eq field of the service's equalizer object.
        return ReflectionHelpers.getField(s.equalizer, "val$eq");
    }

    @Test
    public void presetsLevelsAndStrengthsAreAppliedAndKeptAfterARestart() throws Exception {
        AppHost host = AppHost.started();
        s = host.service;
        s.applyPreset((short) 2);
        // Preset 2 is expected to put band 0 at 750.
        assertEquals(750, equalizer().getBandLevel((short) 0));
        assertEquals(2, s.getCurrentPreset());
        s.setBandLevel((short) 1, (short) -300);
        assertEquals(-300, equalizer().getBandLevel((short) 1));
        // A manual band change turns the preset into -1, custom.
        assertEquals(-1, s.getCurrentPreset());
        s.setBassBoostStrength((short) 500);
        s.setBassBoostStrength((short) 1200);
        s.setVirtualizerStrength((short) 800);
        // The test expects the 1200 call to leave the earlier 500 in place.
        assertEquals(500, s.bassBoost.getRoundedStrength());
        assertEquals(800, s.virtualizer.getRoundedStrength());

        s.onDestroy();
        host.idle();
        // host.service is replaced too, so later host calls reach the new service.
        host.service = s = Robolectric.buildService(MainService.class).create().get();
        host.idle();
        assertEquals(750, equalizer().getBandLevel((short) 0));
        assertEquals(-300, equalizer().getBandLevel((short) 1));
        assertEquals(-300, s.getBandLevel((short) 1));
        assertEquals(500, s.bassBoost.getRoundedStrength());
        assertEquals(800, s.getVirtualizerStrength());
    }
}
