package renvania.musicplayer;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.slider.Slider;

/**
 * The equalizer's band slider (layout_eq_seekbar turns it upright); ActivityEqualizer listens to it
 * as a Slider.
 */
public class VerticalSeekBar extends Slider {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
