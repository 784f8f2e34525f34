/*
 * Draws a sleep chart as a custom view: eleven horizontal grid lines with left-side labels taken
 * from strarray, then up to two polylines, one per sleep list, each in its own color. A caller
 * hands in all data through setSleepData, which replaces the fields and schedules a redraw. onDraw
 * rebuilds every path from scratch on each pass, so nothing carries over between frames. Values
 * are placed in day columns across the width and scaled vertically against max and beishu.
 */
package com.lanlerel.wn_snore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Month_view_sleep_data extends View {
    Context mContext = null;
    /**
     * Screen density, read once in init; every margin and text size below is multiplied by it to
     * turn dp into pixels.
     */
    float scale = 0;
    String[] strarray = new String[]{"10", "", "", "", "", "5", "", "", "", "", "0"};
    List<Float> lightsleep = new ArrayList<Float>();
    List<Float> deepsleep = new ArrayList<Float>();
    String lightcolor = "#607691", deepcolor = "#607691";
    /**
     * Top of the value scale; values above it are clamped to it in onDraw.
     */
    int max = 10;
    /**
     * Value step between neighbouring grid lines; it both spaces the lines and widens the vertical
     * divisor to max + beishu.
     */
    float beishu = 1;

    float days = 7;//天数
    public Month_view_sleep_data(Context context) {
        super(context);
        init(context);
    }

    public Month_view_sleep_data(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Month_view_sleep_data(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Month_view_sleep_data(Context context, AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    public void init(Context context) {
        mContext = context;
        scale = mContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Keeps the caller's lists and label array by reference, so later changes to them show up on
     * the next redraw; postInvalidate lets this be called from a non-UI thread. days must be
     * greater than zero because it divides the plot width.
     */
    public void setSleepData(float days, List<Float> lightsleep, String lightcolor, List<Float> deepsleep, String deepcolor,String[] strarray,int max,float beishu) {
        this.lightsleep = lightsleep;
        this.deepsleep = deepsleep;
        this.days = days;
        this.lightcolor = lightcolor;
        this.strarray = strarray;
        this.deepcolor = deepcolor;
        this.max = max;
        this.beishu = beishu;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint startxpaint = new Paint();
        startxpaint.setAntiAlias(true);

        //（当前控件宽度 - 左右边距）/（共有多少天），就得到每一天的宽度平均
        float startx = 50 * scale;
        float endx = 20 * scale;
        float colwidth = ((getWidth() - startx - endx) / days);
        //起始Y
        float starty = 20 * scale;
        float endy = 0;
        /**
         * 每个小时刻度
         */
        float onewidth = ((getHeight() - starty - endy) / ((max + beishu) * 1f));


        // onewidth is the pixel height of one value unit, and onewidth1 is one eleventh of the
        // plot height, used as the top offset. Lines and points agree when max is ten times
        // beishu: with max 20 and beishu 2, onewidth is h/22 and onewidth1 is h/11, so line i sits
        // at value 20 - 2i and value 0 meets the last line.
        float onewidth1 = ((getHeight() - starty - endy) / (11f));
        // One line and one label per strarray entry; an empty string gives a line with no text.
        for (int i = 0; i < strarray.length; i++) {
            startxpaint.setColor(Color.parseColor("#30607691"));

            /**
             * 每个小时(刻度横线)
             */
            canvas.drawLine(startx, onewidth1+i * beishu * onewidth, getWidth() - endx, onewidth1+i * beishu *onewidth, startxpaint);

            Paint labelPaint = new Paint();
            labelPaint.setAntiAlias(true);
            labelPaint.setColor(Color.parseColor("#8b899b"));
            labelPaint.setTextSize(12 * scale);
            labelPaint.setTextAlign(Paint.Align.LEFT);
            /**
             * 时间(左边标注时间)
             */
            drawText(20 * scale, onewidth1+i * beishu * onewidth, 20 * scale, onewidth1+i * onewidth * beishu, canvas, strarray[i], labelPaint);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3 * scale);
        paint.setStyle(Paint.Style.STROKE);

        Path path = new Path();
        Path path1 = new Path();
        float sx = 0, sy = 0;
        if (lightsleep!= null) {
            for (int i = 0; i < lightsleep.size(); i++) {

                float height = lightsleep.get(i);
                // Only values above max are clamped; negative values are drawn below the zero line
                // unchanged.
                if(height >max) {
                    height=max;
                }
                if (i == 0) {
                    // Each point sits at the middle of its day column: if the width minus both
                    // margins is 700 px and days is 7, colwidth is 100 and point 2 lands at startx
                    // + 250.
                    sx = startx + i * colwidth + colwidth / 2;
                    // A value of max maps to onewidth1, the top line, and 0 maps to onewidth1 +
                    // max * onewidth, which is the bottom line when max is 10 and beishu is 1.
                    sy = (onewidth1+(max-height)*onewidth);
                    path.moveTo(sx, sy);
                } else {
                    path.lineTo(startx + i * colwidth+ colwidth / 2, onewidth1+(max-height)*onewidth);
                }
            }
            // The same Paint draws both lines, so its color is set again before each drawPath.
            paint.setColor(Color.parseColor(lightcolor));
            canvas.drawPath(path, paint);
        }

        // Deep sleep uses its own path so the two lines are never joined to each other.
        if (deepsleep != null) {
            for (int i = 0; i < deepsleep.size(); i++) {
                float height = deepsleep.get(i);
                if(height >max) {
                    height=max;
                }
                if (i == 0) {
                    sx = startx + i * colwidth + colwidth / 2;
                    sy = (onewidth1+(max-height)*onewidth);
                    path1.moveTo(sx, sy);
                } else {
                    path1.lineTo(startx + i * colwidth+  colwidth / 2, onewidth1+(max-height)*onewidth);
                }
            }
            paint.setColor(Color.parseColor(deepcolor));
            canvas.drawPath(path1, paint);
        }


    }

    private void drawText(float ax, float ay, float bx, float by, Canvas canvas, String s, Paint paint) {
        Rect rect = new Rect((int) ax, (int) ay, (int) bx, (int) by);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // The rect has zero height at ay, so the baseline works out to ay minus the midpoint of
        // the font's top and bottom, centring the text vertically on the grid line; with LEFT
        // alignment the text starts at ax.
        int baseline = rect.top + (rect.bottom - rect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
        paint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        canvas.drawText(s, rect.centerX(), baseline, paint);
    }
}
