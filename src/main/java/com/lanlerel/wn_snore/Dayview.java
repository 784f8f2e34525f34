/*
 * Draws one night as a horizontal timeline: two guide lines, light and deep sleep spans as colored
 * bars between them, and each snore as a thin mark below. setData stores the lists and the time
 * window and asks for a redraw. onDraw places every time at its offset from starttime multiplied
 * by the width per time unit.
 */
package com.lanlerel.wn_snore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Dayview extends View {
    /**
     * Display density, used to turn the dp offsets in onDraw into pixels; every constructor sets
     * it through init.
     */
    float scale =0;
    List<SleepModel> sleepDatas = new ArrayList<>();
    List<SnoreModel> snoreModels =new ArrayList<>();
    long starttime = 0;
    /**
     * The defaults 0 and 1 keep the divisor in onDraw nonzero before setData is called.
     */
    long endtime = 1;
    public Dayview(Context context) {
        super(context);
        init(context);
    }

    public Dayview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Dayview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Dayview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }
    public void init(Context context){
        scale = context.getResources().getDisplayMetrics().density;
    }
    public void setData(List<SleepModel> sleepDatas,List<SnoreModel> snoreModels,long starttime ,long endtime){
        // The lists are kept by reference, not copied; postInvalidate queues a redraw and may be
        // called off the UI thread.
        this.sleepDatas= sleepDatas;
        this.snoreModels =snoreModels;
        this.starttime = starttime;
        this.endtime =endtime;
        postInvalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#607691"));
        canvas.drawLine(0,32*scale,getWidth(),32*scale,paint);
        canvas.drawLine(0,59*scale,getWidth(),59*scale,paint);
        // For example, a width of 1000 px over a window of 28,800,000 units gives about 0.0000347
        // px per unit, so a span starting 3,600,000 units after starttime begins at x = 125.
        float pxPerMs = getWidth()/(1.0f*(endtime-starttime));
        Log.e("fangfang",pxPerMs+"");
        for (int i = 0; i < sleepDatas.size(); i++) {
            SleepModel s = sleepDatas.get(i);
            // Bars fill the 33 to 58 dp band between the guide lines; states other than light and
            // deep are not drawn.
            if (s.state.equals("light")){
                paint.setColor(Color.parseColor("#bec6d4"));
                float startx = (s.stime-starttime)*pxPerMs;
                float endx = (s.etime-starttime)*pxPerMs;
                canvas.drawRect(startx,33*scale,endx,58*scale,paint);
            }else if (s.state.equals("deep")){
                paint.setColor(Color.parseColor("#8683fa"));
                float startx = (s.stime-starttime)*pxPerMs;
                float endx = (s.etime-starttime)*pxPerMs;
                canvas.drawRect(startx,33*scale,endx,58*scale,paint);
            }
        }
        paint.setColor(Color.parseColor("#f76402"));

        for (int i = 0; i < snoreModels.size(); i++) {
            SnoreModel m = snoreModels.get(i);
            float startx = (m.getStime()-starttime)*pxPerMs;
            // Each snore is drawn 1 dp wide at its start time, in the 64 to 68 dp band, so its
            // duration does not show.
            float endx = startx+1*scale;
            canvas.drawRect(startx,64*scale,endx,68*scale,paint);
        }

    }
}
