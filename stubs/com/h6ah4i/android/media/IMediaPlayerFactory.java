// Stand-in for OpenSLMediaPlayer's IMediaPlayerFactory (library not served here): the members MainService calls.
package com.h6ah4i.android.media;

import com.h6ah4i.android.media.audiofx.IEqualizer;

public interface IMediaPlayerFactory {

    IBasicMediaPlayer createMediaPlayer();

    IEqualizer createHQEqualizer();
}
