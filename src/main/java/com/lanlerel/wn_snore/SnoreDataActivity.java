/*
 * Builds a three-page sleep report for day, week and month, with a ViewPager kept in step with
 * three check boxes that act as tabs. Every load starts in the local SQLite database: a
 * "sleeptime" row maps a "yyyy-MM-dd" day to a JSON array of session keys. Each key is then looked
 * up in "snoredata" and "sleepdata", whose JSON lists Gson turns into SnoreModel and SleepModel
 * objects. The selected-date fields are shared by the previous/next buttons and the date picker,
 * and each of these reloads all three pages from the same anchor date so they stay aligned. The
 * day page fills duration fields, a Dayview chart and a playable list of the best snore
 * recordings; the week and month pages sum each day into maps and feed the totals to four chart
 * views each.
 */
package com.lanlerel.wn_snore;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报告首页
 */
public class SnoreDataActivity extends AppCompatActivity{

    /**
     * Page 0 is day, 1 is week and 2 is month. The loaders read the current index to decide
     * whether their title goes into the header.
     */
    ViewPager viewpage=null;
    /**
     * Used as a segmented control: checking one box unchecks the other two and disables itself, so
     * tapping the checked tab again cannot uncheck it.
     */
    CheckBox cb_month,cb_week,cb_day;
    TextView tv_title_date;//标题日期
    TextView tv_cb_month,tv_cb_week,tv_cb_day;//分段切换选中指示
    TextView tv_total_sleep_h,tv_total_sleep_m,//总睡眠时长
            tv_start_sleeptime,tv_end_sleeptime,//入睡时间 醒来时间
            tv_light_sleep_h,tv_light_sleep_m,//浅睡眠时长
            tv_deep_sleep_h,tv_deep_sleep_m,//深睡眠时长
            tv_snore_sleep_h,tv_snore_sleep_m,//打鼾时长
            tv_awake_sleep_h,tv_awake_sleep_m,//醒来时长
            tv_snore_count;//打鼾次数
    Dayview dv_sleepdata;
    /**
     * Holds the three inflated pages in page order (day, week, month), so an index into it equals
     * a ViewPager position; the PagerAdapter below reads it.
     */
    List viewList=null;//viewPage中三个视图集合
    Month_view_sleep_data mvsd_total_week_view,//周视图中控件：总睡眠时长
            mvsd_light_deep_week_view,//周视图中控件：深浅睡
            mvsd_snore_week_view,//周视图中控件：打鼾时长
            mvsd_snore_count_week_view;//周视图中控件：打鼾频率
    Month_view_sleep_data mvsd_total_month_view,//月视图中控件：总睡眠时长
            mvsd_light_deep_month_view,//月视图中控件：深浅睡
            mvsd_snore_month_view,//月视图中控件：打鼾时长
            mvsd_snore_count_month_view;//月视图中控件：打鼾频率

    /**
     * Holds at most one player at a time. It is replaced on each list tap and released in
     * onDestroy.
     */
    MediaPlayer mediaPlayer=null;
    ListView list_view;//日视图中打鼾列表

    LinearLayout ll_snore_foot=null;//日视图中打鼾列表为空view

    LinearLayout ll_snore;//日视图中中打鼾列表父布局

    ScrollView sv_layout;//日视图布局

    SnoreItemAdapter snoreItemAdapter;//日视图中打鼾列表适配器


    SharedPreferences mSharedPreferences=null;
    SQLiteDatabase db=null;

    /**
     * Point at the icons of the row that is playing now, so the next tap or the end of playback
     * can switch them back to the play image; both are null until the first tap.
     */
    ImageView iv_play=null;//暂停/播放控制器
    ImageView iv_bg_play=null;//背景暂停/播放控制器

    /**
     * One map per day with keys date, total, light, deep, snore (hours) and snore_count. Each
     * weekly or monthly load clears and rebuilds these lists, so they never carry entries from an
     * earlier period.
     */
    List<Map<String,Object>> weekSleep=new ArrayList<>();
    List<Map<String,Object>> monthSleep=new ArrayList<>();


    /**
     * Cached per page so that switching tabs can show the right header text without reloading any
     * data.
     */
    String daytitle,weektitle,monthtitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snore_data);
        // The database is named "wnsnore" at version 1, and the writable connection is kept in a
        // field for every later query in this screen.
        Sqlitehelper sqlitehelper=new Sqlitehelper(this,"wnsnore",null,1);
        db=sqlitehelper.getWritableDatabase();//获取本地数据库连接
        mSharedPreferences=getSharedPreferences("wn_snore",MODE_PRIVATE);

        //头标题布局 数据
        tv_title_date=findViewById(R.id.tv_title_date);

        //头分段切换布局 数据
        viewpage=findViewById(R.id.viewpage);
        tv_cb_month=findViewById(R.id.tv_cb_month);
        tv_cb_week=findViewById(R.id.tv_cb_week);
        tv_cb_day=findViewById(R.id.tv_cb_day);
        cb_month=findViewById(R.id.cb_month);
        cb_week=findViewById(R.id.cb_week);
        cb_day=findViewById(R.id.cb_day);

        //分段切换控件，设置三个选择器监听
        cb_day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked==true){
                    cb_day.setEnabled(false);
                    // Unchecking the other boxes runs their else branches, which re-enables them
                    // and hides their indicators.
                    cb_week.setChecked(false);
                    cb_month.setChecked(false);
                    // Moving the pager fires onPageSelected, which checks this same box again;
                    // because it is already checked, CompoundButton fires no second callback.
                    viewpage.setCurrentItem(0);
                    tv_cb_day.setVisibility(View.VISIBLE);
                    tv_cb_week.setVisibility(View.INVISIBLE);
                    tv_cb_month.setVisibility(View.INVISIBLE);
                    // On the first call from onCreate daytitle is still unset; getSleepData writes
                    // the real title later, once the pager is on page 0.
                    tv_title_date.setText(daytitle);
                }else {
                    cb_day.setEnabled(true);
                    tv_cb_day.setVisibility(View.INVISIBLE);
                }
            }
        });
        cb_week.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked==true){
                    cb_week.setEnabled(false);
                    cb_day.setChecked(false);
                    cb_month.setChecked(false);
                    viewpage.setCurrentItem(1);
                    tv_cb_week.setVisibility(View.VISIBLE);
                    tv_cb_day.setVisibility(View.INVISIBLE);
                    tv_cb_month.setVisibility(View.INVISIBLE);
                    tv_title_date.setText(weektitle);
                }else {
                    cb_week.setEnabled(true);
                    tv_cb_week.setVisibility(View.INVISIBLE);
                }
            }
        });
        cb_month.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked==true){
                    cb_month.setEnabled(false);
                    cb_day.setChecked(false);
                    cb_week.setChecked(false);
                    viewpage.setCurrentItem(2);
                    tv_cb_month.setVisibility(View.VISIBLE);
                    tv_cb_day.setVisibility(View.INVISIBLE);
                    tv_cb_week.setVisibility(View.INVISIBLE);
                    tv_title_date.setText(monthtitle);
                }else {
                    cb_month.setEnabled(true);
                    tv_cb_month.setVisibility(View.INVISIBLE);
                }
            }
        });

        //默认位第一个日视图选中
        cb_day.setChecked(true);

        //viewPage设置预缓存显示
        viewpage.setOffscreenPageLimit(3);
        //viewPage中三个视图切换监听事件
        viewpage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
            @Override
            public void onPageSelected(int i) {
                if (i==0){
                    cb_day.setChecked(true);
                }else if (i==1){
                    cb_week.setChecked(true);
                }else if (i==2){
                    cb_month.setChecked(true);
                }
            }
            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        //向viewPage中添加三个视图
        LayoutInflater linflater = LayoutInflater.from(this);
        View day_view = linflater.inflate(R.layout.day_view, null);
        View week_view = linflater.inflate(R.layout.week_view, null);
        // The month page inflates the week layout, so it carries the same four chart ids; the
        // lookups below find the month's copies because they search month_view.
        View month_view = linflater.inflate(R.layout.week_view, null);

        //日视图初始化
        ll_snore_foot=day_view.findViewById(R.id.ll_snore_foot);
        ll_snore=day_view.findViewById(R.id.ll_snore);
        dv_sleepdata=day_view.findViewById(R.id.dv_sleepdata);
        dv_sleepdata.init(this);
        sv_layout=day_view.findViewById(R.id.sv_layout);
        tv_total_sleep_h=day_view.findViewById(R.id.tv_total_sleep_h);
        tv_total_sleep_m=day_view.findViewById(R.id.tv_total_sleep_m);
        tv_start_sleeptime=day_view.findViewById(R.id.tv_start_sleeptime);
        tv_end_sleeptime=day_view.findViewById(R.id.tv_end_sleeptime);
        tv_light_sleep_h=day_view.findViewById(R.id.tv_light_sleep_h);
        tv_light_sleep_m=day_view.findViewById(R.id.tv_light_sleep_m);
        tv_deep_sleep_h=day_view.findViewById(R.id.tv_deep_sleep_h);
        tv_deep_sleep_m=day_view.findViewById(R.id.tv_deep_sleep_m);
        tv_snore_sleep_h=day_view.findViewById(R.id.tv_snore_sleep_h);
        tv_snore_sleep_m=day_view.findViewById(R.id.tv_snore_sleep_m);
        tv_awake_sleep_h=day_view.findViewById(R.id.tv_awake_sleep_h);
        tv_awake_sleep_m=day_view.findViewById(R.id.tv_awake_sleep_m);
        tv_snore_count=day_view.findViewById(R.id.tv_snore_count);

        //周视图初始化
        mvsd_total_week_view=week_view.findViewById(R.id.mvsd_total_view);
        mvsd_total_week_view.init(this);
        mvsd_light_deep_week_view=week_view.findViewById(R.id.mvsd_light_deep_view);
        mvsd_light_deep_week_view.init(this);
        mvsd_snore_week_view=week_view.findViewById(R.id.mvsd_snore_view);
        mvsd_snore_week_view.init(this);
        mvsd_snore_count_week_view=week_view.findViewById(R.id.mvsd_snore_count_view);
        mvsd_snore_count_week_view.init(this);

        //月视图初始化
        mvsd_total_month_view=month_view.findViewById(R.id.mvsd_total_view);
        mvsd_total_month_view.init(this);
        mvsd_light_deep_month_view=month_view.findViewById(R.id.mvsd_light_deep_view);
        mvsd_light_deep_month_view.init(this);
        mvsd_snore_month_view=month_view.findViewById(R.id.mvsd_snore_view);
        mvsd_snore_month_view.init(this);
        mvsd_snore_count_month_view=month_view.findViewById(R.id.mvsd_snore_count_view);
        mvsd_snore_count_month_view.init(this);

        //日视图中 打鼾适配器
        list_view=day_view.findViewById(R.id.list_view);
        viewList=new ArrayList();
        snoreItemAdapter=new SnoreItemAdapter(this);
        list_view.setAdapter(snoreItemAdapter);
        // A tap resets the previous row's icons, swaps in a new player, starts asynchronous
        // loading of the tapped row's file, and marks the tapped row as playing.
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // Both are null on the first tap of this screen's life.
                if (iv_play!=null){
                    iv_play.setImageResource(R.drawable.snore_play);
                }
                if (iv_bg_play!=null){
                    iv_bg_play.setImageResource(R.drawable.snore_play_bg);
                }
                // Each tap gets a fresh player. The previous one is released first so its playback
                // stops and its resources go.
                if (mediaPlayer!=null){
                    mediaPlayer.release();//释放上一个播放器
                }
                mediaPlayer=new MediaPlayer();
                // The row layout must contain views with these ids, because their icons are
                // changed directly below.
                ImageView iv_play_in_list=view.findViewById(R.id.iv_play);
                ImageView iv_bg_play_in_list =view.findViewById(R.id.iv_bg_play);
                // Registered before prepareAsync, so playback starts as soon as preparation
                // completes.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();//装载完毕，开始播放录音
                    }
                });
                try {
                    // Position i indexes the list last handed to the adapter by setData in
                    // getSleepData.
                    mediaPlayer.setDataSource(snoreItemAdapter.getData().get(i).getFilepath());
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The callback reads the iv_play fields when playback ends. These then point at
                // this row, because any later tap would already have released this player. Any
                // exception while resetting the icons is caught and ignored.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            iv_play.setImageResource(R.drawable.snore_play);
                            iv_bg_play.setImageResource(R.drawable.snore_play_bg);
                        }catch (Exception e){

                        }
                    }
                });
                // Icons switch to pause at once, before the file has finished preparing.
                iv_play_in_list.setImageResource(R.drawable.snore_pause);
                iv_bg_play_in_list.setImageResource(R.drawable.snore_pause_bg);
                iv_play=iv_play_in_list;//当前暂停/播放控制器索引
                iv_bg_play=iv_bg_play_in_list;//当前背景暂停/播放控制器索引
            }
        });
        snoreItemAdapter.notifyDataSetChanged();//内部列表刷新

        viewList.add(day_view);
        viewList.add(week_view);
        viewList.add(month_view);
        // Each page's View serves as its own key object, which is why isViewFromObject compares by
        // identity.
        PagerAdapter mAdapter=new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0==arg1;
            }
            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                // The view is detached from the container but kept in viewList, so instantiateItem
                // can attach the same instance again.
                container.removeView((View) viewList.get(position));
            }
            @Override
            public int getItemPosition(Object object) {
                // The base class answers POSITION_UNCHANGED, so a data-set change never rebuilds
                // the three pages.
                return super.getItemPosition(object);
            }
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView((View) viewList.get(position));
                return viewList.get(position);
            }
        };
        viewpage.setAdapter(mAdapter);

        //获取当前年月日，作为日视图标题
        Date currentTime =new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
        String dateString = formatter.format(currentTime);
        DateFormat format =new SimpleDateFormat("yyyy-MM-dd");
        daytitle=dateString;
        getSleepData(format.format(currentTime));//显示日视图
        // Uses a new Date, a moment after currentTime, so the weekly load is anchored on the same
        // day as the daily one except right at midnight.
        getSleepDataWeek(format.format(new Date()));//显示周视图
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(currentTime);
        // Calendar.MONTH is zero-based, so +1 gives the 1–12 value that getSleepDataMonth expects.
        getSleepDataMonth(mCalendar.get(Calendar.YEAR),mCalendar.get(Calendar.MONTH)+1);//显示月视图
    }

    //当前选中的日期
    int selectYear=0,selectmonthOfYear=0,selectdayOfMonth=0;

    //前一个日期
    public void on_predate(View view){
        Calendar mCalendar = Calendar.getInstance();
        if (selectYear!=0){
            // set(y, m, d) replaces only the date fields; the time of day from getInstance is
            // kept.
            mCalendar.set(selectYear,selectmonthOfYear,selectdayOfMonth);
        }
        if (viewpage.getCurrentItem()==0){
            mCalendar.add(mCalendar.DATE, -1);
            String dateString = new SimpleDateFormat("yyyy年MM月dd日").format(mCalendar.getTime());
            DateFormat format =new SimpleDateFormat("yyyy-MM-dd");
            daytitle=dateString;
            selectYear=mCalendar.get(Calendar.YEAR);
            selectmonthOfYear=mCalendar.get(Calendar.MONTH);
            selectdayOfMonth=mCalendar.get(Calendar.DAY_OF_MONTH);
            getSleepData(format.format(mCalendar.getTime()));//显示日视图
            getSleepDataWeek(format.format(mCalendar.getTime()));//显示周视图
            getSleepDataMonth(selectYear,selectmonthOfYear+1);
        }else if (viewpage.getCurrentItem()==1){
            DateFormat format =new SimpleDateFormat("yyyy-MM-dd");
            mCalendar.add(mCalendar.DATE, -7);
            String dateString = new SimpleDateFormat("yyyy年MM月dd日").format(mCalendar.getTime());
            // The day title follows the anchor in every mode, so switching to the day tab later
            // shows the new date.
            daytitle=dateString;
            selectYear=mCalendar.get(Calendar.YEAR);
            selectmonthOfYear=mCalendar.get(Calendar.MONTH);
            selectdayOfMonth=mCalendar.get(Calendar.DAY_OF_MONTH);
            getSleepData(format.format(mCalendar.getTime()));//显示日视图
            getSleepDataWeek(format.format(mCalendar.getTime()));//显示周视图
            getSleepDataMonth(selectYear,selectmonthOfYear+1);
        }else if (viewpage.getCurrentItem()==2){
            DateFormat format =new SimpleDateFormat("yyyy-MM-dd");
            // Steps back one calendar month; a day past that month's end becomes its last day, so
            // 2021-03-31 lands on 2021-02-28.
            mCalendar.add(Calendar.MONTH, -1);
            String dateString = new SimpleDateFormat("yyyy年MM月dd日").format(mCalendar.getTime());
            daytitle=dateString;
            selectYear=mCalendar.get(Calendar.YEAR);
            selectmonthOfYear=mCalendar.get(Calendar.MONTH);
            selectdayOfMonth=mCalendar.get(Calendar.DAY_OF_MONTH);
            getSleepData(format.format(mCalendar.getTime()));//显示日视图
            getSleepDataWeek(format.format(mCalendar.getTime()));//显示周视图
            getSleepDataMonth(selectYear,selectmonthOfYear+1);
        }
    }

    //后一个日期
    public void on_nextdate(View view){
        // Taken before the anchor, which carries the clock time of the next line, so an anchor on
        // today is never earlier than it.
        long now=new Date().getTime();
        Calendar mCalendar = Calendar.getInstance();
        if (selectYear!=0){
            mCalendar.set(selectYear,selectmonthOfYear,selectdayOfMonth);
        }
        Date d= mCalendar.getTime();
        long time=d.getTime();
        // An anchor on today carries a clock time taken after now, so it fails this test and the
        // toast shows. An anchor on yesterday passes and steps forward.
        if (time>=now){
            Toast.makeText(SnoreDataActivity.this,"日期超过今天了",Toast.LENGTH_LONG).show();
        }else {

            if (viewpage.getCurrentItem()==0){
                mCalendar.add(mCalendar.DATE, 1);
                String dateString = new SimpleDateFormat("yyyy年MM月dd日").format(mCalendar.getTime());
                DateFormat format =new SimpleDateFormat("yyyy-MM-dd");
                daytitle=dateString;
                selectYear=mCalendar.get(Calendar.YEAR);
                selectmonthOfYear=mCalendar.get(Calendar.MONTH);
                selectdayOfMonth=mCalendar.get(Calendar.DAY_OF_MONTH);
                getSleepData(format.format(mCalendar.getTime()));//显示日视图
                getSleepDataWeek(format.format(mCalendar.getTime()));//显示周视图
                getSleepDataMonth(selectYear,selectmonthOfYear+1);
            }else if (viewpage.getCurrentItem()==1){
                DateFormat format =new SimpleDateFormat("yyyy-MM-dd");
                mCalendar.add(mCalendar.DATE, 7);
                String dateString = new SimpleDateFormat("yyyy年MM月dd日").format(mCalendar.getTime());
                daytitle=dateString;
                selectYear=mCalendar.get(Calendar.YEAR);
                selectmonthOfYear=mCalendar.get(Calendar.MONTH);
                selectdayOfMonth=mCalendar.get(Calendar.DAY_OF_MONTH);
                getSleepData(format.format(mCalendar.getTime()));//显示日视图
                getSleepDataWeek(format.format(mCalendar.getTime()));//显示周视图
                getSleepDataMonth(selectYear,selectmonthOfYear+1);
            }else if (viewpage.getCurrentItem()==2){
                DateFormat format =new SimpleDateFormat("yyyy-MM-dd");
                // Steps forward one calendar month; a day past that month's end becomes its last
                // day, so 2021-01-31 lands on 2021-02-28.
                mCalendar.add(Calendar.MONTH, 1);
                String dateString = new SimpleDateFormat("yyyy年MM月dd日").format(mCalendar.getTime());
                daytitle=dateString;
                selectYear=mCalendar.get(Calendar.YEAR);
                selectmonthOfYear=mCalendar.get(Calendar.MONTH);
                selectdayOfMonth=mCalendar.get(Calendar.DAY_OF_MONTH);
                getSleepData(format.format(mCalendar.getTime()));//显示日视图
                getSleepDataWeek(format.format(mCalendar.getTime()));//显示周视图
                getSleepDataMonth(selectYear,selectmonthOfYear+1);
            }
        }
    }

    //获取某个年月日对应的日视图数据
    public void getSleepData(String date){
        // On other pages the new title waits in daytitle until the day tab is chosen.
        if (viewpage.getCurrentItem()==0){
            tv_title_date.setText(daytitle);
        }
        // If several rows match, the loop keeps the times of the last one.
        Cursor cursor=db.query("sleeptime",new String[]{"times"},"days = ?",new String[]{date},null,null,null);
        String times="";
        while (cursor.moveToNext()){
            times=cursor.getString(cursor.getColumnIndex("times"));
        }
        cursor.close();
        List snorelist=new ArrayList();
        List sleeplist=new ArrayList();
        // times stays empty when no row matched, and then both record lists stay empty.
        if (times!=""){
            Gson gson=new Gson();
            // Each element is a session key, passed as a string to match the sleeptime column in
            // the two record tables.
            long[] timesarrays=gson.fromJson(times,long[].class);
            for (int i = 0; i < timesarrays.length; i++) {
                // As with the day lookup, the last matching row wins; each session's records are
                // appended to the day's combined list.
                Cursor cursorsnore=db.query("snoredata",new String[]{"snorelist"},"sleeptime = ?",new String[]{timesarrays[i]+""},null,null,null);
                String snoredataList="";
                while (cursorsnore.moveToNext()){
                    snoredataList=cursorsnore.getString(cursorsnore.getColumnIndex("snorelist"));
                }
                cursorsnore.close();
                if (snoredataList!=""){
                    List<SnoreModel> sn=gson.fromJson(snoredataList,new TypeToken<List<SnoreModel>>(){}.getType());//将数据库存储的json集合 转为 集合
                    snorelist.addAll(sn);
                }

                Cursor cursorsleep=db.query("sleepdata",new String[]{"sleeplist"},"sleeptime = ?",new String[]{timesarrays[i]+""},null,null,null);
                String sleepdataList="";
                while (cursorsleep.moveToNext()){
                    sleepdataList=cursorsleep.getString(cursorsleep.getColumnIndex("sleeplist"));
                }
                cursorsleep.close();
                if (sleepdataList!=""){
                    List<SleepModel> sn=gson.fromJson(sleepdataList,new TypeToken<List<SleepModel>>(){}.getType());//将数据库存储的json集合 转为 集合
                    sleeplist.addAll(sn);
                }
            }
        }

        if (snorelist.size()>0){
            ll_snore.setVisibility(View.VISIBLE);
            list_view.setVisibility(View.VISIBLE);
            List dataList=new ArrayList();
            // List.sort exists from API 24. Below that the records keep their stored order, and
            // the cut to eight below keeps the first eight as stored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                snorelist.sort(new Comparator<SnoreModel>() {
                    @Override
                    public int compare(SnoreModel t1, SnoreModel t2) {
                        // Sorts by descending score: for scores 90 and 75 the difference is
                        // positive, so the method returns -1 and 90 comes first.
                        if(t1.getScore()-t2.getScore()==0){
                            return 0;
                        }
                        return t1.getScore()-t2.getScore()>0?-1:1;//得分从大到小排序
                    }
                });
            }

            List snoreList;
            // The cut comes before the filter, so fewer than eight rows can appear. For example,
            // if three of the top eight score under 70, five rows show, even when later records
            // score 70 or more.
            if (snorelist.size()>=8){
                snoreList=snorelist.subList(0, 8);//返回集合的子集，超过8个，则取前8个
            }else {
                snoreList=snorelist;
            }
            List snore_final_list=new ArrayList();
            for (int i = 0; i < snoreList.size(); i++) {
                // The threshold is inclusive, so a score of exactly 70 is kept; records whose file
                // no longer exists are dropped.
                if (((SnoreModel)snoreList.get(i)).getScore()>=70){//保留70分以及以上的，显示
                    File file = new File(((SnoreModel)(snoreList.get(i))).getFilepath());//根据数据库存储的文件地址，查看文件是否真实存在
                    if(file.exists()) {//录音文件未删除
                        snore_final_list.add(snoreList.get(i));//按照打鼾得分从大到小的顺序 取前8个，且文件真实存在
                    }
                }
            }
            // The empty footer can show even when snore records exist, if none of them passes the
            // score and file checks.
            if (snore_final_list.size()>0){
                ll_snore_foot.setVisibility(View.GONE);
            }else {
                ll_snore_foot.setVisibility(View.VISIBLE);
            }
            // The height is 20 dp plus 50 dp per row, converted to pixels; for 3 rows at density 2
            // this is (20 + 150) × 2 = 340 px.
            float density=getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)((20+(snore_final_list.size()*50))*density));
            list_view.setLayoutParams(layoutParams);
            snoreItemAdapter.setData(snore_final_list);
        }else{//无打鼾数据则显示空视图
            list_view.setVisibility(View.GONE);
            ll_snore_foot.setVisibility(View.VISIBLE);
        }

        if (sleeplist.size()>0) {

            long total = 0;//总睡眠时长
            long awake = 0;//醒来时长
            long light = 0;//浅睡时长
            long deep = 0;//深睡时长

            int snoreCount = 0;//打鼾次数

            long startSleep = 0;//入睡时间
            long endSleep = 0;//醒来时间

            for (int i = 0; i < sleeplist.size(); i++) {
                SleepModel m = ((SleepModel)sleeplist.get(i));
                // stime and etime are millisecond timestamps, since getTimeString formats them as
                // Dates, so each difference is a duration in ms.
                long time = m.etime - m.stime;//当前段睡眠数据的时长
                // The first start seeds the minimum, because the initial 0 would otherwise win
                // every min. The maximum needs no seed, since the timestamps are positive.
                if (i == 0) {//入睡时间。第一个起始时间即为入睡时间
                    startSleep = m.stime;
                }
                startSleep = Math.min(startSleep, m.stime);//保存最小时间戳（起始时间）
                endSleep = Math.max(endSleep, m.etime);//保存最大时间戳（截至时间）

                // Segments in any other state add to total but to none of the three buckets, and
                // awake time is part of total.
                if (m.state.equals("awake")) {//统计醒来时长
                    awake += time;
                } else if (m.state.equals("light")) {//统计浅睡时长
                    light += time;
                } else if (m.state.equals("deep")) {//统计深睡时长
                    deep += time;
                }
                total += time;//总睡眠时间累计
            }

            // This counts every snore record of the day, not just the rows shown in the list.
            snoreCount = snorelist.size();//计入打鼾次数

            // The snore durations are summed in an int of milliseconds.
            int totalsnore=0;
            for (int i = 0; i < snorelist.size(); i++) {
                SnoreModel sm = (SnoreModel) snorelist.get(i);
                totalsnore+=(sm.getEtime()-sm.getStime());//计入打鼾时间
            }

            Log.e("snoreTotal",totalsnore+"");

            // For example, total = 27,000,000 ms (7.5 h) gives h1 = 7 and m1 = 30.
            int h1 = getTimeH(total);//总睡眠，小时判断 H
            int m1 = getTimeM(total);//总睡眠，分钟判断 M

            int h2 = getTimeH(awake);//醒来，小时判断 H
            int m2 = getTimeM(awake);//醒来，分钟判断 M

            int h3 = getTimeH(light);//浅睡，小时判断 H
            int m3 = getTimeM(light);//浅睡，分钟判断 M

            int h4 = getTimeH(deep);//深睡，小时判断 H
            int m4 = getTimeM(deep);//深睡，分钟判断 M

            // Snoring is shown as whole minutes and seconds in the hour and minute fields, so
            // 3,700,000 ms shows 61 and 40.
            int h5 = totalsnore / 60000;//打鼾，分钟判断 H
            int m5 = getTimeS(totalsnore);//打鼾，秒钟判断 M

            Log.e("snoreTotal",h5+"-"+m5);
            tv_total_sleep_h.setText(getFormat(h1));//总睡眠，小时
            tv_total_sleep_m.setText(getFormat(m1));//总睡眠，分钟

            // Formatted as HH:mm in the device's default time zone.
            tv_start_sleeptime.setText(getTimeString(startSleep));//入睡时间
            tv_end_sleeptime.setText(getTimeString(endSleep));//醒来时间

            tv_light_sleep_h.setText(getFormat(h3));//浅睡，小时
            tv_light_sleep_m.setText(getFormat(m3));//浅睡，分钟

            tv_deep_sleep_h.setText(getFormat(h4));//深睡，小时
            tv_deep_sleep_m.setText(getFormat(m4));//深睡，分钟

            tv_snore_sleep_h.setText(getFormat(h5));//打鼾，分钟判断
            tv_snore_sleep_m.setText(getFormat(m5));//打鼾，秒钟判断

            tv_awake_sleep_h.setText(getFormat(h2));//醒来，小时
            tv_awake_sleep_m.setText(getFormat(m2));//醒来，分钟

            tv_snore_count.setText(snoreCount + "");//总打鼾次数


            // 设置到日视图
            dv_sleepdata.setData(sleeplist,snorelist,startSleep,endSleep);
        }else {
            // With no sleep segments every field shows zeros, even if snore records exist.
            tv_total_sleep_h.setText("00");
            tv_total_sleep_m.setText("00");

            tv_start_sleeptime.setText("00:00");
            tv_end_sleeptime.setText("00:00");

            tv_light_sleep_h.setText("00");
            tv_light_sleep_m.setText("00");

            tv_deep_sleep_h.setText("00");
            tv_deep_sleep_m.setText("00");

            tv_snore_sleep_h.setText("00");
            tv_snore_sleep_m.setText("00");

            tv_awake_sleep_h.setText("00");
            tv_awake_sleep_m.setText("00");

            tv_snore_count.setText("0");

            dv_sleepdata.setData(sleeplist,snorelist,0L,1L);
        }
    }

    //获取某个日期所在周（周日至周六）七天的日期，比如2021-01-01所在周：2020-12-27，2020-12-28，2020-12-29，2020-12-30，2020-12-31，2021-01-01，2021-01-02
    public List<String> getWeekString(String date){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cld = Calendar.getInstance();
        try {
            cld.setTime(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int day_of_week = cld.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天
        cld.add(Calendar.DATE, -day_of_week);
        cld.add(Calendar.DATE, 0);

        List<String> list=new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            cld.add(Calendar.DATE, 1);
            int year = cld.get(Calendar.YEAR);
            int month = cld.get(Calendar.MONTH)+1;
            int day = cld.get(Calendar.DATE);
            // The two-digit padding is done by hand, giving strings that match the "yyyy-MM-dd"
            // keys in sleeptime.
            list.add(year + "-" + (month>=10?month:("0"+month)) + "-" + (day>=10?day:("0"+day)));
        }
        return list;
    }
    //获取某年某月每一天的日期，比如2021年1月：2021-01-01，2021-01-02，2021-01-03，2021-01-04，2021-01-05 ...
    public List<String> getMonthString(int year,int month){

        List<String> list=new ArrayList<String>();

        int monthEnd=getMonthLastDay(year,month);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cld = Calendar.getInstance();
        try {
            // The month needs no padding here: when SimpleDateFormat parses numbers split by "-",
            // it ignores the pattern's letter count, so "2021-1-01" parses.
            cld.setTime(sdf.parse(year+"-"+month+"-"+"01"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Stepping back one day lets the first add in the loop land on day 1.
        cld.add(Calendar.DATE, -1);

        for (int i = 0; i < monthEnd; i++) {
            cld.add(Calendar.DATE, 1);
            int day = cld.get(Calendar.DATE);

            // Year and month come from the parameters and only the day from the calendar; the loop
            // count from getMonthLastDay keeps the days inside the month.
            list.add(year + "-" + (month>=10?month:("0"+month)) + "-" + (day>=10?day:("0"+day)));
        }
        return list;
    }
    //获取某个年月对应的天数只有多少天
    public int getMonthLastDay(int year, int month) {
        Calendar a = Calendar.getInstance();
        a.set(Calendar.YEAR, year);
        a.set(Calendar.MONTH, month - 1);
        a.set(Calendar.DATE, 1);
        a.roll(Calendar.DATE, -1);
        int maxDate = a.get(Calendar.DATE);
        return maxDate;
    }
    //获取某个日期对应的周数据
    public void getSleepDataWeek(String date){
        List<String> week=getWeekString(date);//将周七天对应的日，存入weekSleep集合
        weekSleep.clear();
        for (int i = 0; i < week.size(); i++) {
            // Each day starts at zero, so days without data still plot as 0; snore_count is an
            // Integer, unlike the Float entries.
            Map m=new HashMap();
            m.put("date",week.get(i));
            m.put("total",0f);
            m.put("light",0f);
            m.put("deep",0f);
            m.put("snore",0f);
            m.put("snore_count",0);
            weekSleep.add(m);
        }

        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpleDateFormat1=new SimpleDateFormat("MM月dd日");
        Date d1= null;
        try {
            // The title reads like "12月27日-01月02日". If parsing fails, the exception is ignored and
            // the previous weektitle stays.
            d1 = simpleDateFormat.parse(weekSleep.get(0).get("date").toString());
            Date d2= simpleDateFormat.parse(weekSleep.get(weekSleep.size()-1).get("date").toString());
            weektitle=simpleDateFormat1.format(d1) + "-" + simpleDateFormat1.format(d2);
            if (viewpage.getCurrentItem()==1){
                tv_title_date.setText(weektitle);
            }
        } catch (Exception e) {

        }
        for (int i = 0; i < week.size(); i++) {
            Cursor cursor=db.query("sleeptime",new String[]{"times"},"days = ?",new String[]{week.get(i)},null,null,null);
            String times="";
            while (cursor.moveToNext()){
                times=cursor.getString(cursor.getColumnIndex("times"));
            }
            cursor.close();
            List snorelist=new ArrayList();
            List sleeplist=new ArrayList();
            if (times!=""){
                Gson gson=new Gson();
                long[] timesarrays=gson.fromJson(times,long[].class);
                for (int j = 0; j < timesarrays.length; j++) {
                    Cursor cursorsnore=db.query("snoredata",new String[]{"snorelist"},"sleeptime = ?",new String[]{timesarrays[j]+""},null,null,null);
                    String snoredataList="";
                    while (cursorsnore.moveToNext()){
                        snoredataList=cursorsnore.getString(cursorsnore.getColumnIndex("snorelist"));
                    }
                    cursorsnore.close();
                    if (snoredataList!=""){
                        List<SnoreModel> sn=gson.fromJson(snoredataList,new TypeToken<List<SnoreModel>>(){}.getType());//将数据库存储的json集合 转为 集合
                        snorelist.addAll(sn);
                    }

                    Cursor cursorsleep=db.query("sleepdata",new String[]{"sleeplist"},"sleeptime = ?",new String[]{timesarrays[j]+""},null,null,null);
                    String sleepdataList="";
                    while (cursorsleep.moveToNext()){
                        sleepdataList=cursorsleep.getString(cursorsleep.getColumnIndex("sleeplist"));
                    }
                    cursorsleep.close();
                    if (sleepdataList!=""){
                        List<SleepModel> sn=gson.fromJson(sleepdataList,new TypeToken<List<SleepModel>>(){}.getType());//将数据库存储的json集合 转为 集合
                        sleeplist.addAll(sn);
                    }
                }
            }

            String datetime=week.get(i);//获取当前日期
            float total=0;
            float light=0;
            float deep=0;
            float snorehour=0;
            int snore_count=0;
            // A day's values stay zero unless it has sleep segments, so snore records on a day
            // with no segments are not counted.
            if (sleeplist.size()>0){
                long total1 = 0;//总睡眠时长
                long light1 = 0;//浅睡时长
                long deep1 = 0;//深睡时长

                long snore = 0;//打鼾时长

                for (int j = 0; j < sleeplist.size(); j++) {
                    SleepModel m = (SleepModel)(sleeplist.get(j));
                    long time = m.etime - m.stime;//当前段睡眠数据的时长
                    if (m.state.equals("light")) {//统计浅睡时长
                        light1 += time;
                    } else if (m.state.equals("deep")) {//统计深睡时长
                        deep1 += time;
                    }
                    total1 += time;//总睡眠时间累计
                }
                for (int j = 0; j < snorelist.size(); j++) {
                    SnoreModel m = (SnoreModel)snorelist.get(j);
                    snore += (m.getEtime()-m.getStime());
                }
                snore_count=snorelist.size();
                total=getTimeHFloat(total1);
                light=getTimeHFloat(light1);
                deep=getTimeHFloat(deep1);
                snorehour=getTimeHFloat(snore);
            }


            // The dates in weekSleep are distinct, so at most one map matches.
            for (int j = 0; j < weekSleep.size(); j++) {
                if (weekSleep.get(j).get("date").toString().equals(datetime)){//找到对应日期
                    weekSleep.get(j).put("total",total);
                    weekSleep.get(j).put("light",light);
                    weekSleep.get(j).put("deep",deep);
                    weekSleep.get(j).put("snore",snorehour);
                    weekSleep.get(j).put("snore_count",snore_count);
                }
            }
        }

        List<Float> total_float=new ArrayList<>();
        List<Float> light_float=new ArrayList<>();
        List<Float> deep_float=new ArrayList<>();
        List<Float> snore_float=new ArrayList<>();
        List<Float> snore_count_float=new ArrayList<>();
        for (int i = 0; i < weekSleep.size(); i++) {
            Map m=weekSleep.get(i);
            // Values are read back in map order, starting on Sunday, and go through toString,
            // which also turns the Integer snore_count into a float.
            total_float.add(Float.parseFloat((m.get("total")).toString()));
            light_float.add(Float.parseFloat((m.get("light")).toString()));
            deep_float.add(Float.parseFloat((m.get("deep")).toString()));
            // hours to minutes, the unit of the snore chart's 分 axis
            snore_float.add(Float.parseFloat((m.get("snore")).toString())*60);
            snore_count_float.add( Float.parseFloat(( m.get("snore_count")).toString()));
        }

        // Every chart call passes the column count, a series and its colour, an optional second
        // series and colour, eleven axis labels, and two numbers that equal the top label and a
        // tenth of it (14 and 1.4, 10 and 1, 30 and 3, 2000 and 200).
        mvsd_total_week_view.setSleepData(7,total_float,"#607691",null,"",new String[]{"14","","","","","7","","","","",getResources().getString(R.string.main_s)},14,1.4f);
        mvsd_light_deep_week_view.setSleepData(7,light_float,"#bec6d4",deep_float,"#8683fa",new String[]{"10","","","","","5","","","","",getResources().getString(R.string.main_s)},10,1f);
        mvsd_snore_week_view.setSleepData(7,snore_float,"#f76402",null,"",new String[]{"30","","","","","15","","","","","分"},30,3f);

        mvsd_snore_count_week_view.setSleepData(7,snore_count_float,"#f76402",null,"",new String[]{"2000","","","","","1000","","","","","次"},2000,200f);

    }
    //获取某个日期对应的月数据
    public void getSleepDataMonth(int year,int month) {
        List<String> week = getMonthString(year, month);
        monthSleep.clear();
        for (int i = 0; i < week.size(); i++) {
            Map m = new HashMap();
            m.put("date", week.get(i));
            m.put("total",0f);
            m.put("light",0f);
            m.put("deep",0f);
            m.put("snore",0f);
            m.put("snore_count",0);
            monthSleep.add(m);
        }
        // The month is not padded here, so January reads "2021年1月".
        monthtitle = year + "年" + month + "月";
        if (viewpage.getCurrentItem() == 2) {
            tv_title_date.setText(monthtitle);
        }

        for (int i = 0; i < week.size(); i++) {
            String datetime = week.get(i);
            Cursor cursor = db.query("sleeptime", new String[]{"times"}, "days = ?", new String[]{week.get(i)}, null, null, null);
            String times = "";
            while (cursor.moveToNext()) {
                times = cursor.getString(cursor.getColumnIndex("times"));
            }
            cursor.close();
            List snorelist = new ArrayList();
            List sleeplist = new ArrayList();
            if (times != "") {
                Gson gson = new Gson();
                long[] timesarrays = gson.fromJson(times, long[].class);
                for (int j = 0; j < timesarrays.length; j++) {
                    Cursor cursorsnore = db.query("snoredata", new String[]{"snorelist"}, "sleeptime = ?", new String[]{timesarrays[j] + ""}, null, null, null);
                    String snoredataList = "";
                    while (cursorsnore.moveToNext()) {
                        snoredataList = cursorsnore.getString(cursorsnore.getColumnIndex("snorelist"));
                    }
                    cursorsnore.close();
                    if (snoredataList != "") {
                        List<SnoreModel> sn = gson.fromJson(snoredataList, new TypeToken<List<SnoreModel>>() {
                        }.getType());//将数据库存储的json集合 转为 集合
                        snorelist.addAll(sn);
                    }

                    Cursor cursorsleep = db.query("sleepdata", new String[]{"sleeplist"}, "sleeptime = ?", new String[]{timesarrays[j] + ""}, null, null, null);
                    String sleepdataList = "";
                    while (cursorsleep.moveToNext()) {
                        sleepdataList = cursorsleep.getString(cursorsleep.getColumnIndex("sleeplist"));
                    }
                    cursorsleep.close();
                    if (sleepdataList != "") {
                        List<SleepModel> sn = gson.fromJson(sleepdataList, new TypeToken<List<SleepModel>>() {
                        }.getType());//将数据库存储的json集合 转为 集合
                        sleeplist.addAll(sn);
                    }
                }
            }

            // These per-day totals follow the same rules as in the weekly loop: they stay zero
            // unless the day has sleep segments.
            float total=0;
            float light=0;
            float deep=0;
            float snorehour=0;
            int snore_count=0;
            if (sleeplist.size()>0){
                long total1 = 0;//总睡眠时长
                long light1 = 0;//浅睡时长
                long deep1 = 0;//深睡时长

                long snore = 0;//打鼾时长
                for (int j = 0; j < sleeplist.size(); j++) {
                    SleepModel m = (SleepModel)(sleeplist.get(j));
                    long time = m.etime - m.stime;//当前段睡眠数据的时长
                    if (m.state.equals("light")) {//统计浅睡时长
                        light1 += time;
                    } else if (m.state.equals("deep")) {//统计深睡时长
                        deep1 += time;
                    }
                    total1 += time;//总睡眠时间累计
                }
                for (int j = 0; j < snorelist.size(); j++) {
                    SnoreModel m = (SnoreModel)snorelist.get(j);
                    snore += (m.getEtime()-m.getStime());
                }
                snore_count=snorelist.size();
                total=getTimeHFloat(total1);
                light=getTimeHFloat(light1);
                deep=getTimeHFloat(deep1);
                snorehour=getTimeHFloat(snore);
            }

            // Each date appears once in monthSleep, so at most one map is updated.
            for (int j = 0; j < monthSleep.size(); j++) {
                if (monthSleep.get(j).get("date").toString().equals(datetime)){
                    monthSleep.get(j).put("total",total);
                    monthSleep.get(j).put("light",light);
                    monthSleep.get(j).put("deep",deep);
                    monthSleep.get(j).put("snore",snorehour);
                    monthSleep.get(j).put("snore_count",snore_count);
                }
            }
        }

        List<Float> total_float=new ArrayList<>();
        List<Float> light_float=new ArrayList<>();
        List<Float> deep_float=new ArrayList<>();
        List<Float> snore_float=new ArrayList<>();

        List<Float> snore_count_float=new ArrayList<>();
        for (int i = 0; i < monthSleep.size(); i++) {
            Map m=monthSleep.get(i);
            total_float.add(Float.parseFloat((m.get("total")).toString()));
            light_float.add(Float.parseFloat((m.get("light")).toString()));
            deep_float.add(Float.parseFloat((m.get("deep")).toString()));
            // hours to minutes, the unit of the snore chart's 分 axis
            snore_float.add(Float.parseFloat((m.get("snore")).toString())*60);
            snore_count_float.add( Float.parseFloat(( m.get("snore_count")).toString()));
        }

        // The column count is 31 for every month, while the lists hold one entry per actual day,
        // 28 to 31.
        mvsd_total_month_view.setSleepData(31,total_float,"#607691",null,"",new String[]{"14","","","","","7","","","","",getResources().getString(R.string.main_s)},14,1.4f);
        mvsd_light_deep_month_view.setSleepData(31,light_float,"#bec6d4",deep_float,"#8683fa",new String[]{"10","","","","","5","","","","",getResources().getString(R.string.main_s)},10,1f);
        mvsd_snore_month_view.setSleepData(31,snore_float,"#f76402",null,"",new String[]{"30","","","","","15","","","","","分"},30,3f);

        mvsd_snore_count_month_view.setSleepData(31,snore_count_float,"#f76402",null,"",new String[]{"2000","","","","","1000","","","","","次"},2000,200f);

    }

    //不足两位前面补0，比如5，得出  "05"
    String getFormat(int value){
        return (value>=10?"":"0")+value;
    }
    //毫秒转为小时，保留两位小数，比如6.5
    float getTimeHFloat(long total){
        float d=total/1000f/3600f;
        BigDecimal b  =new BigDecimal( d);
        return b.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
    }
    //毫秒转为小时
    int getTimeH(long total){
        float time=total/1000f;
        float h=time/3600f;
        return (int)h;
    }
    //毫秒转为分
    int getTimeM(long total){
        float time=total/1000f;
        float h=time%3600/60f;
        return (int)h;
    }
    //毫秒转为秒
    int getTimeS(long total){
        float time=total/1000f;
        float s=time%60f;
        return (int)s;
    }
    //毫秒转为标准时间 22:32
    String getTimeString(long time){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String data = sdf.format(new Date(time));
        return data;
    }

    //退出
    public void on_to_finish(View view){
        finish();
    }

    @Override
    protected void onDestroy() {
        // The last recording's player goes with the screen.
        if (mediaPlayer!=null){
            mediaPlayer.release();
        }
        super.onDestroy();
    }
    //标题日期点击监听事件
    public void on_to_datetime(View view){
        Calendar mCalendar = Calendar.getInstance();
        // When nothing is selected yet, today is stored as the selection, so on_nextdate's check
        // uses today's date even if the dialog is dismissed.
        if (selectYear==0){
            selectYear=mCalendar.get(Calendar.YEAR);
            selectmonthOfYear=mCalendar.get(Calendar.MONTH);
            selectdayOfMonth=mCalendar.get(Calendar.DATE);
        }

        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based. Adding 1 gives the 1–12 month for the strings
                // and for getSleepDataMonth, and the stored field subtracts it again.
                month+=1;
                String datetime=year + "年" + (month>=10?month:("0"+month)) + "月" + (dayOfMonth>=10?dayOfMonth:("0"+dayOfMonth)) + "日";
                // On the week or month page, the loader called below writes its own title over
                // this text, so the day text stays only on the day page.
                tv_title_date.setText(datetime);
                String datestring = year + "-" + (month>=10?month:("0"+month)) + "-" + (dayOfMonth>=10?dayOfMonth:("0"+dayOfMonth));
                daytitle=datetime;
                getSleepData(datestring);

                selectYear=year;
                selectmonthOfYear=month-1;
                selectdayOfMonth=dayOfMonth;
                //显示周数据
                getSleepDataWeek(datestring);

                //显示月数据
                getSleepDataMonth(year,month);
            }
        }, selectYear, selectmonthOfYear, selectdayOfMonth);

        DatePicker dp = dpd.getDatePicker();
        // Dates after the current moment cannot be picked, which keeps the picker in line with
        // on_nextdate's limit.
        dp.setMaxDate(new Date().getTime());
        dpd.show();
    }
}
