/*
 * Draws two vertical bars on either side of a 14-pixel gap in the middle, with their height
 * following the last microphone amplitude passed to addAmplitude. onSizeChanged stores the view
 * size that addAmplitude scales against, and onDraw paints both rectangles with one gradient
 * paint.
 */
package nl.velnono.soundbites.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import nl.velnono.soundbites.R;

public class SoundBitesRecordingVisualiser extends View {

    /**
     * Largest 16-bit sample magnitude, so amplitudes scale to the range 0 to height-1.
     */
    private static final int MAX_AMPLITUDE = 32767;
    private RectF bar1ToDraw = new RectF();
    private RectF bar2ToDraw = new RectF();
    private Paint barColor = new Paint();

    private int width;
    private int height;

    public SoundBitesRecordingVisualiser(Context context, AttributeSet attrs) {
        super(context, attrs);

        barColor.setShader(new LinearGradient(0f, 225f, 0f,
                getHeight(), getResources().getColor(R.color.Red, null),
                getResources().getColor(R.color.BrightBlue, null), Shader.TileMode.MIRROR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int wOld, int hOld) {
        width = w;
        height = h;
    }

    public void addAmplitude(int amp) {
        // invalidate only schedules a redraw on the UI thread, so the redraw already sees the
        // bounds set below.
        invalidate();

        // Example: amp 16384 in a view 401 pixels high maps to about 200, and both bars extend 8
        // pixels beyond that, so a small amplitude still shows a stub.
        float mapped = ((float) amp / MAX_AMPLITUDE) * (height - 1);

        bar1ToDraw.set(0f, 0f, width / 2 - 7, mapped + 8);
        bar2ToDraw.set(width / 2 + 7, 0f, width, mapped + 8);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawRect(bar1ToDraw, barColor);
        canvas.drawRect(bar2ToDraw, barColor);
    }
}
