package com.lanlerel.wn_snore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;

import com.google.gson.Gson;
import com.lanlerel.wn_snore.alarm.KeepServiceUtil2;
import com.lanlerel.wn_snore.sklite.DecisionTreeClassifier;
import com.lanlerel.wn_snore.sklite.RandomForestClassifier;
import com.lanlerel.wn_snore.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The rules the jobs rest on: the sleep algorithm and state machine, I0, the classifiers, the
 * upload and download helpers, the keep-alive player and the countdown button.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final ServerStandIn server = TestSupport.server;
    /**
     * JUnit builds a fresh test instance per method, so no test sees another's algorithm state.
     */
    final SleepAlgorithm algorithm = new SleepAlgorithm();

    /**
     * Each int is narrowed to a short; all values used here fit, so none wrap.
     */
    static List<Short> samples(int... values) {
        List<Short> list = new ArrayList<>();
        for (int v : values) {
            list.add((short) v);
        }
        return list;
    }

    @Test
    public void analysisAccumulatorReachesLightSleepOnlyAfterLongQuietAndMovementHoldsItBack() {
        List<Float> quiet = new ArrayList<>(Collections.nCopies(3700, 1f));
        // The second argument is the sum of the list: 3700 ones sum to 3700.
        List<Integer> stages = algorithm.Analysis(quiet, 3700f);
        // the window fills at index 59, and 3600 quiet steps later the accumulator reaches light sleep
        assertEquals(0, (int) stages.get(3657));
        assertEquals(1, (int) stages.get(3658));
        // past deep sleep the accumulator holds, so a longer quiet stays asleep
        assertEquals(1, (int) algorithm.Analysis(new ArrayList<>(Collections.nCopies(5500, 1f)), 5500f).get(5499));
        // Twenty samples of 10 at 1000..1019 raise the sum to 3700 + 20 * 9 = 3880, and that burst
        // alone keeps every stage at 0.
        List<Float> restless = new ArrayList<>(quiet);
        for (int i = 1000; i < 1020; i++) {
            restless.set(i, 10f);
        }
        float sum = 0;
        for (float f : restless) {
            sum += f;
        }
        assertFalse(algorithm.Analysis(restless, sum).contains(1));
    }

    @Test
    public void energyChecks() {
        // dataToOne: divided by the largest magnitude; silence stays zero
        assertEquals(Arrays.asList(-0.5f, 0.25f, 1f), algorithm.dataToOne(samples(-2, 1, 4)));
        assertEquals(Arrays.asList(0f, 0f), algorithm.dataToOne(samples(0, 0)));
        // AVBox: a voice spreads its samples beyond the box around the last one
        assertFalse(algorithm.AVBox(samples(5, 5, 5, 5, 5, 5, 5, 5, 5, 5), 2f));
        assertTrue(algorithm.AVBox(samples(-900, 900, -900, 900, 0), 2f));
        assertTrue(algorithm.AVBox(samples(), 2f));
        // real_Analysis_toList: 1 above 1.5 times the mean so far, else 0; nothing so far is 0
        assertEquals(1, algorithm.real_Analysis_toList(Arrays.asList(10f, 10f), 16f));
        assertEquals(0, algorithm.real_Analysis_toList(Arrays.asList(10f, 10f), 15f));
        assertEquals(0, algorithm.real_Analysis_toList(new ArrayList<>(), 15f));
        // real_Analysis: the sum of magnitudes only for a full window
        assertEquals(10f, algorithm.real_Analysis(samples(-3, 3, 4, 0), 4, 1), 0f);
        assertEquals(0f, algorithm.real_Analysis(samples(-3, 3, 4), 4, 1), 0f);
        // action_signal_intensity: a window far louder than the running mean is an action
        ActionModel model = algorithm.action_signal_intensity(samples(10, 10, 10, 10), 4, 1, 1.5f, new ActionModel());
        assertFalse(model.isEvent());
        assertEquals(1, model.getIndex());
        model = algorithm.action_signal_intensity(samples(100, 100, 100, 100), 4, 1, 1.5f, model);
        assertTrue(model.isEvent());
        assertEquals(10100f, model.getSum_E(), 0.01f);
        // Two samples are less than the window of 4, so no event is raised.
        assertFalse(algorithm.action_signal_intensity(samples(100, 100), 4, 1, 1.5f, new ActionModel()).isEvent());
    }

    @Test
    public void sleepStateMovesThroughTheStagesAndKeepsTheTimelineRow() {
        Context app = RuntimeEnvironment.getApplication();
        // A null name makes SQLiteOpenHelper open an in-memory database, so the test leaves no
        // file behind.
        SQLiteDatabase db = new Sqlitehelper(app, null, null, 1).getWritableDatabase();
        SleepState state = new SleepState();
        // 42 is the session key; the timeline row is read back under it.
        state.initial(42L, app.getSharedPreferences("wn_snore", 0), db);
        for (int i = 0; i < 599; i++) {
            // 599 quiet steps stay awake, and the 600th turns to light sleep.
            assertEquals("Awake", state.run("none"));
        }
        assertEquals("LightSleep", state.run("none"));
        assertEquals("Awake", state.run("awake"));
        state.run("sleep");
        state.run("action");
        // Awake drops at once; after sleep and action, one more sleep input returns to light
        // sleep.
        assertEquals("LightSleep", state.run("sleep"));
        String stage = "";
        // 5400 quiet steps carry light sleep into deep sleep.
        for (int i = 0; i < 5400; i++) {
            stage = state.run("none");
        }
        assertEquals("DeepSleep", stage);
        // an action near the end of deep sleep drops to light sleep
        state.stateCount = 2;
        assertEquals("LightSleep", state.run("action"));

        Cursor cursor = db.query("sleepdata", new String[]{"sleeplist"}, "sleeptime = ?", new String[]{"42"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        List<String> states = new ArrayList<>();
        for (SleepModel m : new Gson().fromJson(cursor.getString(0), SleepModel[].class)) {
            states.add(m.state);
        }
        // Every change of stage is appended to one JSON list, so the single row keeps the whole
        // timeline and moveToNext finds no second row.
        assertEquals(Arrays.asList("awake", "light", "awake", "light", "deep", "light"), states);
        assertFalse(cursor.moveToNext());
    }

    @Test
    public void i0BesselMatchesKnownValuesInEachRange() {
        assertEquals(1.0, I0Bessel.value(0), 1e-12);
        // I0 is even, so -1 gives the known value at 1. The larger arguments are checked to a
        // relative 1e-10.
        assertEquals(1.2660658777520082, I0Bessel.value(-1), 1e-12);
        assertEquals(2815.716628466254, I0Bessel.value(10), 2815.7 * 1e-10);
        assertEquals(43558282.55955634, I0Bessel.value(20), 43558282.6 * 1e-10);
    }

    /**
     * Node 0 splits feature 0 at 0.5 into leaf 1 (counts 3,1) and leaf 2 (counts 0,4); -1 marks a
     * leaf. The string is left open so the tests can close it, with classes_ or inside the forest.
     */
    static final String TREE = "{children_left:[1,-1,-1],children_right:[2,-1,-1],threshold:[0.5,-2,-2],feature:[0,-2,-2],"
            + "value:[[3,5],[3,1],[0,4]]";

    @Test
    public void treeAndForestPredictFromAModelMap() {
        Gson gson = new Gson();
        DecisionTreeClassifier tree = DecisionTreeClassifier.fromMap(gson.fromJson(TREE + ",classes_:[0,1]}", Map.class));
        // 0.2 ≤ 0.5 goes left to the counts 3,1; 0.9 goes right to 0,4, whose larger count gives
        // class 1.
        assertArrayEquals(new int[]{3, 1}, tree.predict_proba(new double[]{0.2}));
        assertArrayEquals(new int[]{0, 4}, tree.predict_proba(new double[]{0.9}));
        assertEquals(1, tree.predict(new double[]{0.9}));
        String second = "{children_left:[1,-1,-1],children_right:[2,-1,-1],threshold:[0.5,-2,-2],feature:[1,-2,-2],value:[[2,2],[2,0],[0,2]]}";
        String third = "{children_left:[-1],children_right:[-1],threshold:[-2],feature:[-2],value:[[1,5]]}";
        RandomForestClassifier forest = RandomForestClassifier.fromMap(gson.fromJson(
                "{classes:[0,1],dtrees:[" + TREE + "}," + second + "," + third + "]}", Map.class));
        // The forest counts one vote per tree. For 0.2 and 0.9, tree 1 votes 0, tree 2 (feature 1,
        // 0.9) votes 1 and the single leaf votes 1, so 1,2. For 0.2 and 0.1, tree 2 votes 0, so
        // 2,1.
        assertArrayEquals(new int[]{1, 2}, forest.predict_proba(new double[]{0.2, 0.9}));
        assertEquals(1, forest.predict(new double[]{0.2, 0.9}));
        assertArrayEquals(new int[]{2, 1}, forest.predict_proba(new double[]{0.2, 0.1}));
        assertEquals(0, forest.predict(new double[]{0.2, 0.1}));
    }

    /** Downloads through HttpHepler: the saved path, or "failed". */
    static String download(String url, File dir, List<Integer> progress) {
        // A one-element array lets the anonymous listener hand back its result; waitFor polls
        // until it is set.
        String[] saved = new String[1];
        new HttpHepler(RuntimeEnvironment.getApplication()).download(url, dir.getPath(), new HttpHepler.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(String path) {
                saved[0] = path;
            }

            @Override
            public void onDownloading(int p) {
                progress.add(p);
            }

            @Override
            public void onDownloadFailed() {
                saved[0] = "failed";
            }
        });
        TestSupport.waitFor("the download", () -> saved[0] != null);
        return saved[0];
    }

    @Test
    public void downloadWritesTheServedFileWithItsProgressAndFailsOnAnErrorStatus() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads");
        // Synchronized, because progress may be reported from the download thread while the test
        // reads the list.
        List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
        String url = server.baseUrl() + "/files/firmware_Ver3.0.5.bin";
        String saved = download(url, dir, progress);
        // The file is saved under the given directory with the name taken from the URL's last
        // segment.
        assertEquals(new File(dir, "firmware_Ver3.0.5.bin").getAbsolutePath(), saved);
        assertTrue(new String(Files.readAllBytes(new File(saved).toPath())).startsWith("FIRMWARE Ver3.0.5"));
        // The last progress report is 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals("firmware_Ver3.0.5.bin", HttpHepler.getNameFromUrl(url));
        // a file the server does not have is no download
        assertEquals("failed", download(server.baseUrl() + "/files/firmware_Ver9.9.9.bin", dir, progress));
        // A failed download leaves no file behind.
        assertFalse(new File(dir, "firmware_Ver9.9.9.bin").exists());
    }

    @Test
    public void uploadHandsTheServerTheRecordingByteForByte() throws Exception {
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "snore.wav");
        // 44 bytes, the size of a plain WAV header, followed by 1600 bytes of random data, so any
        // change to the bytes would show.
        byte[] data = new byte[44 + 1600];
        new Random(3).nextBytes(data);
        Files.write(wav.toPath(), data);
        String[] online = new String[1];
        new SleepRecordUpload(wav, null, null, 0, 1000, new SleepUploadInterface() {
            @Override
            public void uploadDone(float score, long stime, long etime, boolean snore, String filePathOnLine, File file) {
                online[0] = filePathOnLine;
            }

            @Override
            public void uploadFail(String error) {
                online[0] = "failed";
            }

            @Override
            public void uploadNotNetWork() {
            }
        }).uploadFileAndData(RuntimeEnvironment.getApplication(), server.tokenFor("13500135001", "secret1"));
        TestSupport.waitFor("the upload", () -> online[0] != null);
        // Fetches what the server stored at the returned address and compares it with the file
        // byte for byte.
        try (InputStream in = new URL(online[0]).openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    public void keepAlivePlayerIsPreparedBeforeItStartsAndReleasedWhenStopped() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // as on a device, a player used out of order ends in its error state
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        try {
            KeepServiceUtil2 keep = new KeepServiceUtil2(RuntimeEnvironment.getApplication());
            keep.playKeep();
            MediaPlayer first = keep.mediaPlayer;
            assertTrue(first.isPlaying());
            keep.stopPlayKeep();
            // Stopping releases the player, so the shadow reaches END rather than a paused state.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
            keep.playKeep();
            // A released player cannot be restarted, so a second playKeep has to play through a
            // new player.
            assertTrue(keep.mediaPlayer.isPlaying());
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    @Test
    public void countdownLabelsTheButtonThenGivesItBack() {
        Button button = new Button(RuntimeEnvironment.getApplication());
        // 3000 ms in 1000 ms ticks. After 1100 ms the button is disabled and shows 1 or 2 seconds;
        // 3 s later it has its label back and is enabled.
        new CountDownTimerUtils(button, 3000, 1000).start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(button.isEnabled());
        assertTrue(button.getText().toString().matches("[12]秒"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("获取验证码", button.getText().toString());
        assertTrue(button.isEnabled());
    }
}
