/*
 * Calls helper classes directly under Robolectric: the history database, several preference
 * wrappers that share stored flags, file-section rendering, launch utilities with their executor,
 * a timing helper, an MD5 helper and an ANR tracer. Each test starts from Robolectric's fresh
 * application, so stored preferences and tables begin empty. The timing and ANR checks rely on
 * Robolectric's fake clock, which moves only through SystemClock.sleep or
 * ShadowSystemClock.advanceBy.
 */
package com.ralrotro.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;

import com.efs.sdk.base.protocol.file.section.KeyValueSection;
import com.efs.sdk.base.protocol.file.section.TextSection;
import com.efs.sdk.launch.LaunchExecutor;
import com.efs.sdk.launch.LaunchUtils;
import com.efs.sdk.perf.ReportCallback;
import com.efs.sdk.perf.anr.AnrPerfTracer;
import com.ralrotro.qrcode.utils.AppPrefs;
import com.ralrotro.qrcode.utils.FirstLaunchPrefs;
import com.ralrotro.qrcode.utils.GlobalConfigMgr;
import com.ralrotro.qrcode.utils.SpfresUtils;
import com.zenvivel.debug.TimingStats;
import com.zenvivel.hash.Md5Hasher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Pieces that build as they are and that the app does not call. */
@RunWith(RobolectricTestRunner.class)
public class UncalledPiecesTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Test
    public void historyTableNewestFirstAndLookups() {
        DatabaseHelper db = new DatabaseHelper(ctx);
        long first = db.insert("a", 1, 64);
        db.insert("b", 5, 13);
        // Inserting "a" again adds a newer row instead of replacing the old one.
        long again = db.insert("a", 1, 8);
        // The limit of 2 cuts the result to the two newest rows, newest first, so the second "a"
        // row comes first.
        Cursor c = db.selectAll(2);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(again, c.getLong(0));
        // getRowId returns the newest row for a text; after that row is deleted, it falls back to
        // the older one.
        assertEquals(again, db.getRowId("a"));
        assertEquals(64, db.getBarType((int) first));
        db.delete(again);
        assertEquals(first, db.getRowId("a"));
        // -1 is returned for a row id that no longer exists.
        assertEquals(-1, db.getBarType((int) again));
        db.clean();
        assertEquals(0, db.selectAll(10).getCount());
        assertTrue(db.insert("c", 5, 64) > 0);
    }

    @Test
    public void preferenceFilesListsResetAndSharedFlags() {
        SpfresUtils.saveList(ctx, Arrays.asList("1", "2", "3", "4"));
        // Each save replaces the whole list, so the four earlier items are gone.
        SpfresUtils.saveList(ctx, Arrays.asList("x", "y"));
        assertEquals(Arrays.asList("x", "y"), SpfresUtils.getList(ctx));
        SpfresUtils.saveOverIndex(ctx, 7);
        SpfresUtils.saveTextArry(ctx, "kept", 3);
        // The reset clears the list and the over index, but text stored by index, here 3, survives
        // it.
        SpfresUtils.reSetHistory(ctx);
        assertTrue(SpfresUtils.getList(ctx).isEmpty());
        assertEquals(0, SpfresUtils.getOverIndex(ctx));
        assertEquals("kept", SpfresUtils.getTextArry(ctx, 3));

        assertFalse(GlobalConfigMgr.isFirst(ctx));
        assertTrue(GlobalConfigMgr.isFirstRequest(ctx));
        FirstLaunchPrefs.setFirstLaunch(ctx, true);
        // GlobalConfigMgr.isFirst reads the same flag that FirstLaunchPrefs sets, false until it
        // is set.
        assertTrue(GlobalConfigMgr.isFirst(ctx));
        assertTrue(AppPrefs.isPraised(ctx));
        // AppPrefs and SpfresUtils read the same stored praise and first flags, so a write through
        // one is seen through the other.
        AppPrefs.setPraised(ctx, false);
        AppPrefs.setBarrageFirst(ctx, true);
        assertFalse(SpfresUtils.getIsPraise(ctx));
        assertTrue(SpfresUtils.isFirst(ctx));
    }

    @Test
    public void sectionsRenderHeaderThenBody() {
        // A null value is rendered as the text null rather than being skipped.
        String kv = new KeyValueSection("app").put("ver", 3).put("none", null).render();
        assertTrue(kv.startsWith("section:app,kv,1.0,linebreak\n"));
        assertTrue(kv.contains("ver:3\n") && kv.contains("none:null\n"));
        TextSection text = new TextSection("log");
        text.setContent("\n");
        text.setBody("line");
        assertEquals("section:log,text,1.0,linebreak\nline\n", text.render());
    }

    @Test
    public void launchUtilsExecutorTimingAndMd5() throws Exception {
        assertTrue(LaunchUtils.isMainProcess(ctx));
        assertNull(LaunchUtils.getUmid(ctx));
        // Written directly into the efs_launch preferences under the key that getFirstLaunchCache
        // reads.
        ctx.getSharedPreferences("efs_launch", 0).edit().putString("first_launch_cache", "fl").commit();
        assertEquals("fl", LaunchUtils.getFirstLaunchCache(ctx));
        LaunchUtils.clearFirstLaunchCache(ctx);
        assertNull(LaunchUtils.getFirstLaunchCache(ctx));
        List<String> names = new CopyOnWriteArrayList<>();
        LaunchExecutor.execute(() -> names.add(Thread.currentThread().getName()));
        // Polls for up to 100 × 20 ms = 2 s for the executor's own thread to run the task.
        for (int i = 0; i < 100 && names.isEmpty(); i++) Thread.sleep(20);
        assertTrue(names.get(0).startsWith("LaunchThreadPoolExecutor"));

        TimingStats stats = new TimingStats(2);
        for (long ms : new long[]{10, 20, 30}) {
            stats.start(1);
            // Under Robolectric this sleep only advances the fake clock, so each stop returns
            // exactly 10, 20 and then 30.
            SystemClock.sleep(ms);
            assertEquals(ms, stats.stop(1));
        }
        // The average of the three runs is (10 + 20 + 30) / 3 = 20.
        assertEquals(20f, stats.getAverage(1), 0f);
        // Stopping a slot that was never started gives 0.
        assertEquals(0, stats.stop(5));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Hasher.hash("abc"));
    }

    @Test
    public void anrTracerReportsStalledMainThread() throws Exception {
        List<String> stacks = new CopyOnWriteArrayList<>();
        AnrPerfTracer tracer = new AnrPerfTracer(true);
        // Only reportText is recorded; the stack text arrives there.
        tracer.attach(ctx, new ReportCallback() {
            public void report(Object gap) {
            }

            public void reportText(String text) {
                stacks.add(text);
            }
        }, 2000);
        tracer.start();
        // The main looper is not idled, so the worker's heartbeat is never answered.
        for (int i = 0; i < 200 && stacks.isEmpty(); i++) {
            Thread.sleep(20);
            // Each turn advances the fake clock by 100 ms, so the 2000 ms threshold is crossed
            // after about 20 turns.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        // Exactly one report is expected, and it begins with the main thread's name followed by a
        // space.
        assertEquals(1, stacks.size());
        assertTrue(stacks.get(0).startsWith(Looper.getMainLooper().getThread().getName() + " "));
    }
}
