/*
 * Draws a grey full ring with an orange arc on top whose sweep follows progress. setProgress
 * clamps the value and asks for a redraw, and onDraw fits the ring into the largest centred square
 * inside the padding.
 */
package me.cytafen.customer.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import me.cytafen.customer.util.DensityUtil;

/**
 * A ring whose arc shows the progress, 0 to 100, clockwise from the top.
 */
public class ProgressWheel extends View {
    private int progress;
    private Paint rimPaint;
    private Paint barPaint;
    private RectF bounds = new RectF();

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Both paints share the same 3dp stroke, so the single half-width inset in onDraw fits
        // both rings.
        float width = DensityUtil.dp2px(getContext(), 3);
        rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(Color.parseColor("#dddddd"));
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setColor(Color.parseColor("#ffaa28"));
    }

    public void setProgress(int progress) {
        // Values outside 0..100 are clamped: 150 draws a full ring and -5 an empty one.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the bounds are inset by half its width; without this
        // the ring's outer edge would be clipped.
        float inset = rimPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        // For a 100x60 view with no padding and a 6px stroke, size is 60, left is 20 and top is 0,
        // so the bounds are 23, 3, 77, 57.
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // Starting at -90 degrees puts zero at the top. Dividing by 100f keeps fractions, so
        // progress 33 sweeps 118.8 degrees and progress 25 sweeps 90 degrees, round to the right
        // side.
        canvas.drawArc(bounds, -90, progress * 360 / 100f, false, barPaint);
    }
}
