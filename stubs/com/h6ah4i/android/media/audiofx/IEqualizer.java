// Stand-in for OpenSLMediaPlayer's IEqualizer (library not served here): the members MainService calls.
package com.h6ah4i.android.media.audiofx;

public interface IEqualizer {

    int setEnabled(boolean enabled);

    short getNumberOfBands();

    int getCenterFreq(short band);

    void setBandLevel(short band, short level);
}
