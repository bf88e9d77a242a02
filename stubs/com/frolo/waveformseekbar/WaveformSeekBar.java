// Stand-in for the WaveformSeekBar library (com.frolo.waveformseekbar), which no registry here serves.
package com.frolo.waveformseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the given amplitudes as bars, those before the progress in another colour. Progress is a
 * fraction 0..1 and follows the touch.
 */
public class WaveformSeekBar extends View {

    public interface Callback {
        void onProgressChanged(WaveformSeekBar seekBar, float percent, boolean fromUser);

        void onStartTrackingTouch(WaveformSeekBar seekBar);

        void onStopTrackingTouch(WaveformSeekBar seekBar);
    }

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int[] waveform = new int[0];
    int maxAmplitude = 1;
    float progress = 0f;
    Callback callback;

    /**
     * This stub reads no custom attributes from attrs, so the bar colours in onDraw are fixed; the
     * library takes its colours from layout attributes.
     */
    public WaveformSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWaveform(int[] waveform, boolean animate) {
        this.waveform = waveform;
        maxAmplitude = 1;
        for (int amplitude : waveform) maxAmplitude = Math.max(maxAmplitude, amplitude);
        invalidate();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public float getProgressPercent() {
        return progress;
    }

    public void setProgressInPercentage(float percent) {
        updateProgress(percent, false);
    }

    void updateProgress(float percent, boolean fromUser) {
        progress = Math.max(0f, Math.min(1f, percent));
        invalidate();
        if (callback != null) callback.onProgressChanged(this, progress, fromUser);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (waveform.length == 0) return;
        float barWidth = (float) getWidth() / waveform.length;
        for (int i = 0; i < waveform.length; i++) {
            float height = getHeight() * (float) waveform[i] / maxAmplitude;
            paint.setColor((i + 0.5f) / waveform.length <= progress ? 0xFFFF8F00 : 0x99FFFFFF);
            canvas.drawRect(i * barWidth + barWidth / 4, (getHeight() - height) / 2,
                    (i + 1) * barWidth - barWidth / 4, (getHeight() + height) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (callback != null) callback.onStartTrackingTouch(this);
                updateProgress(event.getX() / getWidth(), true);
                break;
            case MotionEvent.ACTION_MOVE:
                updateProgress(event.getX() / getWidth(), true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (callback != null) callback.onStopTrackingTouch(this);
                break;
        }
        return true;
    }
}
