/*
 * Keeps the latest waveform handed to updateVisualizer and, on each draw, joins consecutive
 * samples with line segments spanning the view's width, with each vertical position scaled from
 * the sample value.
 */
package com.wellavan.winamp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the last captured waveform as a line across the view.
 */
public class VisualizerView extends View {

    /**
     * Stored as given, not copied.
     */
    private byte[] mBytes;
    private float[] mPoints;
    private final Paint mPaint = new Paint();

    public VisualizerView(Context context) {
        super(context);
        mPaint.setStrokeWidth(2f);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.rgb(0, 200, 83));
    }

    public void updateVisualizer(byte[] bytes) {
        mBytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBytes == null || mBytes.length < 2) {
            return;
        }
        // Each of the n-1 segments takes four floats, and the array is reused until the sample
        // count changes.
        if (mPoints == null || mPoints.length != (mBytes.length - 1) * 4) {
            mPoints = new float[(mBytes.length - 1) * 4];
        }
        // Waveform samples are unsigned 8-bit: 128 is silence, drawn at the middle of the view.
        for (int i = 0; i < mBytes.length - 1; i++) {
            mPoints[i * 4] = getWidth() * i / (float) (mBytes.length - 1);
            // For a 100-pixel-high view, sample 0 becomes -128 and sits at 0, the top; sample 255,
            // stored as -1, becomes 127 and sits at 50 + 127*50/128, about 99.6.
            mPoints[i * 4 + 1] = getHeight() / 2f + ((byte) (mBytes[i] + 128)) * (getHeight() / 2f) / 128;
            mPoints[i * 4 + 2] = getWidth() * (i + 1) / (float) (mBytes.length - 1);
            mPoints[i * 4 + 3] = getHeight() / 2f + ((byte) (mBytes[i + 1] + 128)) * (getHeight() / 2f) / 128;
        }
        canvas.drawLines(mPoints, mPaint);
    }
}
