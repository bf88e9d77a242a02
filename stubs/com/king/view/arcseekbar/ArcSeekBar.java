// Stand-in for the ArcSeekBar library (com.king.view.arcseekbar), which no registry here serves.
package com.king.view.arcseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An arc dial of 0..100 over 270 degrees, open at the bottom. Progress follows the touch angle and
 * every change is reported to the OnChangeListener.
 */
public class ArcSeekBar extends View {

    public interface OnChangeListener {
        void onStartTrackingTouch(boolean isCanDrag);

        void onProgressChanged(float progress, float max, boolean fromUser);

        void onStopTrackingTouch(boolean isCanDrag);

        void onSingleTapUp();
    }

    static final float START_ANGLE = 135f, SWEEP_ANGLE = 270f;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF arc = new RectF();
    int max = 100;
    int progress = 0;
    boolean moved = false;
    OnChangeListener listener;

    /**
     * Here attrs reaches only View, so colours, max and angles stay fixed; the library reads them
     * from layout attributes and lets max be set.
     */
    public ArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    void updateProgress(int value, boolean fromUser) {
        progress = Math.max(0, Math.min(max, value));
        invalidate();
        if (listener != null) listener.onProgressChanged(progress, max, fromUser);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        float radius = size / 2f - stroke;
        arc.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(arc, START_ANGLE, SWEEP_ANGLE, false, paint);
        paint.setColor(0xFFFF8F00);
        canvas.drawArc(arc, START_ANGLE, SWEEP_ANGLE * progress / max, false, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                moved = false;
                if (listener != null) listener.onStartTrackingTouch(true);
                followTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                moved = true;
                followTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                if (!moved && listener != null) listener.onSingleTapUp();
                if (listener != null) listener.onStopTrackingTouch(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(true);
                break;
        }
        return true;
    }

    /**
     * The angle is measured clockwise from the arc's start. A touch in the gap at the bottom goes
     * to the nearer end.
     */
    void followTouch(MotionEvent event) {
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        float along = (float) ((angle - START_ANGLE + 720) % 360);
        if (along > SWEEP_ANGLE) along = along > (SWEEP_ANGLE + 360) / 2 ? 0 : SWEEP_ANGLE;
        updateProgress(Math.round(max * along / SWEEP_ANGLE), true);
    }
}
