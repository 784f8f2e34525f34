/*
 * Runs the app's own code under Robolectric: the first test plays a whole monitoring session, the
 * second seeds a finished night in the database, and the third draws one chart onto a recording
 * Canvas. In the session test, Microphone feeds 16-bit PCM to every AudioRecord the app opens, and
 * the test thread gates the tone through the volatile snoreReleased flag. ServiceHost exposes the
 * running service, the intents it starts and a polling waitFor. The steps must run in order: link,
 * start, dismiss the reminder, wait for the service's components, release the tone, then stop.
 * Only after that are the database rows and the report screen checked.
 */
package com.lanlerel.wn_snore;

import static com.lanlerel.wn_snore.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.lanlerel.wn_snore.alarm.AlarmService;
import com.lanlerel.wn_snore.stubs.DeviceStandIn;
import com.lanlerel.wn_snore.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * A short night through the app's own code: the microphone (Robolectric's AudioRecord source) hears
 * quiet hiss, a loud low tone of 2 s, then quiet again; the service finds the snore with the server
 * stand-in's score, makes the device vibrate and stores the night, and the report shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class NightTest {
    static final ServerStandIn server = TestSupport.server;
    final ServiceHost host = new ServiceHost();
    final DeviceStandIn device = new DeviceStandIn("00:11:22:33:44:66", "WN-SNORE");
    /**
     * Written by the test thread and read inside readInByteArray on whichever thread reads the
     * AudioRecord; volatile makes the write visible there.
     */
    volatile boolean snoreReleased = false;

    /** Quiet hiss at the pace of a real microphone; once released, 2 s of a 150 Hz tone at once. */
    class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * A fixed seed makes the hiss the same in every run.
         */
        final Random random = new Random(7);
        /**
         * Counts tone samples. At the 8000 samples per second used in the sine, 16000 samples are
         * the 2 s of tone.
         */
        int toneLeft = 16000;
        /**
         * Counts hiss bytes. The tone may start only after 3 * 16000 bytes, which is 3 s at 16000
         * bytes (8000 two-byte samples) per second.
         */
        int quiet = 0;
        /**
         * Tone sample index. It runs on across reads, so the sine keeps its phase from one buffer
         * to the next.
         */
        int t = 0;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            // the noise floor is learned from the first quiet seconds
            boolean tone = snoreReleased && quiet >= 3 * 16000 && toneLeft > 0;
            // The decision is made once per read, so the tone always fills whole buffers and can
            // run slightly past 16000 samples. Once toneLeft is spent, hiss resumes and quiet
            // keeps counting.
            quiet += tone ? 0 : size;
            if (!tone) {
                try {
                    // Only hiss is paced: 3200 bytes sleep 3200 * 1000 / 16000 = 200 ms, so quiet
                    // arrives in real time while the tone arrives without delay.
                    Thread.sleep(size * 1000L / 16000);
                } catch (InterruptedException e) {
                    // An interrupted reader gets zero bytes instead of data.
                    return 0;
                }
            }
            // size is in bytes, so each pass writes one 16-bit sample. The tone has amplitude 8000
            // at 150 Hz, about 53 samples per period; the hiss is uniform in -30..30.
            for (int i = 0; i < size / 2; i++) {
                int sample = tone ? (int) (8000 * Math.sin(2 * Math.PI * 150 * t++ / 8000)) : random.nextInt(61) - 30;
                toneLeft -= tone ? 1 : 0;
                // Little-endian: the low byte goes first and the high byte comes from the shift.
                data[offset + 2 * i] = (byte) sample;
                data[offset + 2 * i + 1] = (byte) (sample >> 8);
            }
            // Always reports the whole request as read.
            return size;
        }
    }

    @Test
    public void aNightWithOneSnoreEndsInTheReport() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the token and the Vibration setting are stored before
        // any screen reads them. Setting 1 is the index used later with vibration_level[1].
        app.getSharedPreferences("wn_snore", 0).edit().putString("token", server.tokenFor("13600136001", "secret1"))
                .putInt("Vibration", 1).commit();
        // Any player the app prepares gets 1000 ms media info instead of an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Microphone microphone = new Microphone();
        // Every AudioRecord the app creates reads from this one microphone, so the service hears
        // the scripted night.
        ShadowAudioRecord.setSourceProvider(record -> microphone);

        SnoreMainActivity home = Robolectric.buildActivity(SnoreMainActivity.class).setup().get();
        host.waitFor("the link", () -> home.btn_scan.isEnabled());
        // Tapping the start label swaps the sleep panel for the monitor panel.
        tap(home.getWindow().getDecorView(), "开始监测");
        assertEquals(View.VISIBLE, home.ll_monitor.getVisibility());
        assertEquals(View.GONE, home.ll_sleep.getVisibility());
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("温馨提示", shadowOf(reminder).getTitle().toString());
        // The neutral button stores the do-not-remind flag, and the looper is idled so its click
        // handler runs before the preference is read.
        reminder.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("demotest", 0).getBoolean("notnotify_start", false));

        // The tone is held back until the service is bound and has its components, so the snore
        // cannot come before the service can score it.
        host.waitFor("the PCA parameters", () -> host.service() != null && host.service().components != null);
        snoreReleased = true;
        host.waitFor("the snore", () -> home.tv_snore_count.getText().toString().equals("1"));
        assertTrue(server.scores.get(server.scores.size() - 1) >= 70);
        host.waitFor("the vibration", () -> device.vibrations.contains(AndroidSleepService.vibration_level[1]));
        host.waitFor("the elapsed time", () -> !home.tv_sleep_s.getText().toString().equals("00"));
        // Kept before stopping, because every database row is looked up by this session key.
        long sessionKey = host.service().sleepKey;
        // the device list, opened mid-night, hands over to the home screen
        DeviceMainActivity list = Robolectric.buildActivity(DeviceMainActivity.class).setup().get();
        host.waitFor("the home from the device list", list::isFinishing);
        assertEquals(SnoreMainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        tap(home.getWindow().getDecorView(), "结束监测");
        // pump lets the stop reach the service before isSleep and the reset counters are checked.
        host.pump();
        assertFalse(host.service().isSleep);
        assertEquals(View.VISIBLE, home.ll_sleep.getVisibility());
        assertEquals("0", home.tv_snore_count.getText().toString());
        // results the night's threads still hand over after the stop reach neither screen nor device
        int vibrations = device.vibrations.size();
        // Calls the service's own callbacks after the stop, as a late analysis thread or upload
        // would. The upload reports a snore with score 90, yet nothing on screen or device may
        // change.
        host.service().sleepRecordDataInterface.signalData(new ArrayList<>());
        host.service().sleepUploadInterface.uploadDone(90, 0, 0, true, "", new File("late.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.ll_sleep.getVisibility());
        assertEquals("00", home.tv_sleep_s.getText().toString());
        assertEquals("0", home.tv_snore_count.getText().toString());
        assertEquals(vibrations, device.vibrations.size());

        // keep-alive: the service started AlarmService, which sets the repeating alarm
        Intent alarm = host.others.stream().filter(i -> i.getComponent().getClassName().equals(AlarmService.class.getName())).findFirst().get();
        // Runs the intent's handler directly, which schedules the repeating alarm checked below.
        Robolectric.buildIntentService(AlarmService.class, alarm).create().handleIntent();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(10000, alarms.getScheduledAlarms().get(0).getIntervalMs());

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Opens the same wnsnore database the service wrote the night into.
        SQLiteDatabase db = new Sqlitehelper(app, "wnsnore", null, 1).getReadableDatabase();
        Cursor days = db.query("sleeptime", new String[]{"times"}, "days = ?", new String[]{today}, null, null, null);
        assertTrue(days.moveToFirst());
        // The times column is a JSON array of session keys for the day; this night's key is first.
        assertEquals(sessionKey, new Gson().fromJson(days.getString(0), long[].class)[0]);
        Cursor stages = db.query("sleepdata", new String[]{"sleeplist"}, "sleeptime = ?", new String[]{sessionKey + ""}, null, null, null);
        assertTrue(stages.moveToFirst());
        SleepModel[] segments = new Gson().fromJson(stages.getString(0), SleepModel[].class);
        // The timeline starts awake, because the sleep state machine begins there.
        assertEquals("awake", segments[0].state);
        Cursor snores = db.query("snoredata", new String[]{"snorelist"}, "sleeptime = ?", new String[]{sessionKey + ""}, null, null, null);
        assertTrue(snores.moveToFirst());
        SnoreModel snore = new Gson().fromJson(snores.getString(0), SnoreModel[].class)[0];
        assertTrue(new File(snore.getFilepath()).exists());
        // The stored snore spans at least the 2000 ms of tone.
        assertTrue(snore.getEtime() - snore.getStime() >= 2000);
        // Closed before the report opens, so any Cursor that CloseGuard reports can only come from
        // the app.
        days.close();
        stages.close();
        snores.close();

        SnoreDataActivity report = Robolectric.buildActivity(SnoreDataActivity.class).setup().get();
        // every cursor of the night and of the report's day, week and month is closed
        assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(e -> String.valueOf(e.getMessage()).contains("Cursor")));
        assertEquals("1", report.tv_snore_count.getText().toString());
        // The report's start time is the first segment's start, formatted the same way.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(segments[0].stime)), report.tv_start_sleeptime.getText().toString());
        assertEquals("00", report.tv_snore_sleep_h.getText().toString());
        // Session length: the hours label reads 00 and the minutes label at least 2.
        assertTrue(Integer.parseInt(report.tv_snore_sleep_m.getText().toString()) >= 2);
        assertEquals(1, report.snoreItemAdapter.getCount());
        assertEquals(1, report.list_view.getChildCount());
        report.list_view.performItemClick(report.list_view.getChildAt(0), 0, 0);
        // Tapping the row hands the snore's file to the report's player.
        assertEquals(DataSource.toDataSource(snore.getFilepath()), shadowOf(report.mediaPlayer).getDataSource());
        // Today's entry in both the week and the month lists counts the one snore.
        assertEquals(1, ((Number) day(report.weekSleep, today).get("snore_count")).intValue());
        assertEquals(1, ((Number) day(report.monthSleep, today).get("snore_count")).intValue());

        report.on_nextdate(null);
        // Stepping past today is refused with a toast, so the next two steps are back one day and
        // forward again.
        assertEquals("日期超过今天了", ShadowToast.getTextOfLatestToast());
        report.on_predate(null);
        assertEquals("0", report.tv_snore_count.getText().toString());
        assertNotEquals(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()), report.tv_title_date.getText().toString());
        report.on_nextdate(null);
        // Returning to today shows the night again, so stepping back and forward reloads the day's
        // data.
        assertEquals("1", report.tv_snore_count.getText().toString());
    }

    @Test
    public void reportStepsByCalendarMonthAndChartsSnoringInMinutes() throws Exception {
        // a night on 2021-03-01 with 6 minutes of snoring
        SQLiteDatabase db = new Sqlitehelper(RuntimeEnvironment.getApplication(), "wnsnore", null, 1).getWritableDatabase();
        // The session key is the epoch milliseconds of 01:00 local time on the seeded day.
        long key = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2021-03-01 01:00").getTime();
        db.execSQL("insert into sleeptime values(?,?)", new Object[]{"2021-03-01", "[" + key + "]"});
        // One light segment of 7200000 ms (2 h) and one snore of 360000 ms (6 min); filepath none,
        // since no audio is played here.
        db.execSQL("insert into sleepdata values(?,?)", new Object[]{key, "[{state:'light',stime:" + key + ",etime:" + (key + 7200000) + "}]"});
        db.execSQL("insert into snoredata values(?,?)", new Object[]{key, "[{stime:" + key + ",etime:" + (key + 360000) + ",score:80,filepath:'none'}]"});
        SnoreDataActivity report = Robolectric.buildActivity(SnoreDataActivity.class).setup().get();
        report.selectYear = 2021;
        // The month is zero-based, as in Calendar, so 2 is the third month and the first step back
        // shows the second.
        report.selectmonthOfYear = 2;
        report.selectdayOfMonth = 1;
        // Page 2 is taken as the month view, so each step moves a whole calendar month: two back,
        // then two forward to where it began.
        report.viewpage.setCurrentItem(2);
        String[] months = {"2021年2月", "2021年1月", "2021年2月", "2021年3月"};
        for (int i = 0; i < months.length; i++) {
            if (i < 2) {
                report.on_predate(null);
            } else {
                report.on_nextdate(null);
            }
            assertEquals(months[i], report.tv_title_date.getText().toString());
        }
        // the snore charts take minutes, the unit of their axis
        assertEquals(6f, report.mvsd_snore_month_view.lightsleep.get(0), 0.01f);
        assertEquals(6f, report.mvsd_snore_week_view.lightsleep.get(1), 0.01f);
    }

    @Test
    public void snoreCountChartKeepsItsGridFlatAndItsCurveOnTheChart() {
        Month_view_sleep_data_snore chart = new Month_view_sleep_data_snore(RuntimeEnvironment.getApplication());
        // Two values far apart, 300 and 4800, so the curve has to span most of the chart's height.
        chart.setSleepData(2, Arrays.asList(300f, 4800f), "#f76402");
        chart.layout(0, 0, 600, 400);
        List<float[]> lines = new ArrayList<>();
        List<Float> labels = new ArrayList<>();
        RectF curve = new RectF();
        // Records only the y of each line and label and the bounds of the curve path; everything
        // else is drawn into nothing.
        chart.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(new float[]{startY, stopY});
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(y);
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                path.computeBounds(curve, true);
            }
        });
        // Eleven grid lines, each horizontal: start and stop y are equal.
        assertEquals(11, lines.size());
        for (float[] line : lines) {
            assertEquals(line[0], line[1], 0.01f);
        }
        for (float y : labels) {
            assertTrue(y > 0 && y < 400);
        }
        // The curve lies inside the 400 px height and fills more than 250 px of it.
        assertTrue(curve.top > 0 && curve.bottom < 400 && curve.height() > 250);
    }

    static java.util.Map<String, Object> day(java.util.List<java.util.Map<String, Object>> days, String date) {
        // Returns the first entry whose date matches; get() throws when there is none, which fails
        // the test instead of returning null.
        return days.stream().filter(m -> m.get("date").equals(date)).findFirst().get();
    }
}
