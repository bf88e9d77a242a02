// Stand-in for OpenSLMediaPlayer's HybridMediaPlayerFactory (library not served here): hands on to android.media.MediaPlayer and Equalizer.
package com.h6ah4i.android.media.hybrid;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;

import com.h6ah4i.android.media.IBasicMediaPlayer;
import com.h6ah4i.android.media.IMediaPlayerFactory;
import com.h6ah4i.android.media.audiofx.IEqualizer;

import java.io.IOException;

public class HybridMediaPlayerFactory implements IMediaPlayerFactory {

    private int audioSessionId;

    public HybridMediaPlayerFactory(Context context) {
    }

    @Override
    public IBasicMediaPlayer createMediaPlayer() {
        Player player = new Player();
        audioSessionId = player.getAudioSessionId();
        return player;
    }

    /**
     * The equalizer works on the session of the last player this factory made (0 = output mix).
     */
    @Override
    public IEqualizer createHQEqualizer() {
        // This stub returns the platform Equalizer on the last player's session, not the library's
        // own high-quality equalizer.
        final Equalizer eq = new Equalizer(0, audioSessionId);
        return new IEqualizer() {
            public int setEnabled(boolean enabled) { return eq.setEnabled(enabled); }
            public short getNumberOfBands() { return eq.getNumberOfBands(); }
            public int getCenterFreq(short band) { return eq.getCenterFreq(band); }
            public void setBandLevel(short band, short level) { eq.setBandLevel(band, level); }
        };
    }

    private static class Player implements IBasicMediaPlayer {
        private final MediaPlayer mp = new MediaPlayer();

        public boolean isPlaying() { return mp.isPlaying(); }
        public int getCurrentPosition() { return mp.getCurrentPosition(); }
        public int getDuration() { return mp.getDuration(); }
        public int getAudioSessionId() { return mp.getAudioSessionId(); }
        public void start() { mp.start(); }
        public void pause() { mp.pause(); }
        public void stop() { mp.stop(); }
        public void reset() { mp.reset(); }
        public void release() { mp.release(); }
        public void prepare() throws IOException { mp.prepare(); }
        public void seekTo(int msec) { mp.seekTo(msec); }
        public void setLooping(boolean looping) { mp.setLooping(looping); }
        public void setWakeMode(Context context, int mode) { mp.setWakeMode(context, mode); }
        public void setDataSource(Context context, Uri uri) throws IOException { mp.setDataSource(context, uri); }

        public void setOnCompletionListener(OnCompletionListener l) {
            mp.setOnCompletionListener(l == null ? null : p -> l.onCompletion(this));
        }

        public void setOnErrorListener(OnErrorListener l) {
            mp.setOnErrorListener(l == null ? null : (p, what, extra) -> l.onError(this, what, extra));
        }

        public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
            mp.setOnSeekCompleteListener(l == null ? null : p -> l.onSeekComplete(this));
        }
    }
}
