/*
 * Draws a battery icon scaled to the view's size. setBattery clamps the level and asks for a
 * redraw, and onDraw paints an outline, a terminal cap on the right and a fill whose width is
 * proportional to the level.
 */
package com.lanlerel.wn_snore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery outline filled to the charge level (0-100) set by setBattery.
 */
public class BatteryView extends View {
    int battery = 0;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBattery(int battery) {
        // Clamps to 0..100, so 150 becomes 100 and -5 becomes 0, and the fill never leaves the
        // body.
        this.battery = Math.max(0, Math.min(100, battery));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The line width is a tenth of the height and the cap a tenth of the width; for a 200x100
        // view that gives a stroke of 10 and a cap of 20.
        float stroke = getHeight() / 10f;
        float cap = getWidth() / 10f;
        paint.setColor(Color.parseColor("#607691"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        // Inset by half the stroke so the whole line stays inside the view: 5,5 to 175,95 in the
        // 200x100 example.
        canvas.drawRect(stroke / 2, stroke / 2, getWidth() - cap - stroke / 2, getHeight() - stroke / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        // The cap is a solid block over the middle third of the height at the right edge.
        canvas.drawRect(getWidth() - cap, getHeight() / 3f, getWidth(), getHeight() * 2 / 3f, paint);
        // Below 30 the fill takes the first color; from 30 up it takes the second.
        paint.setColor(battery < 30 ? Color.parseColor("#f76402") : Color.parseColor("#4caf50"));
        float inner = getWidth() - cap - 2 * stroke;
        // The fill spans the inside of the body, 10 to 170 in the example (inner 160), so at 50 it
        // ends at 90.
        canvas.drawRect(stroke, stroke, stroke + inner * battery / 100f, getHeight() - stroke, paint);
    }
}
