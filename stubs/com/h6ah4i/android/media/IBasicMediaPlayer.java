// Stand-in for OpenSLMediaPlayer's IBasicMediaPlayer (library not served here): the members MainService calls.
package com.h6ah4i.android.media;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/**
 * Only part of the library interface is declared here; the library's IBasicMediaPlayer mirrors
 * more of android.media.MediaPlayer, such as prepareAsync and setVolume.
 */
public interface IBasicMediaPlayer {

    interface OnErrorListener {
        boolean onError(IBasicMediaPlayer mp, int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion(IBasicMediaPlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IBasicMediaPlayer mp);
    }

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    int getAudioSessionId();

    void start();

    void pause();

    void stop();

    void reset();

    void release();

    void prepare() throws IOException;

    void seekTo(int msec);

    void setLooping(boolean looping);

    void setWakeMode(Context context, int mode);

    void setDataSource(Context context, Uri uri) throws IOException;

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);
}
