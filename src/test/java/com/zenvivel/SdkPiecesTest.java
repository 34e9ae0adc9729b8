package com.zenvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.efs.sdk.base.protocol.file.section.KeyValueSection;
import com.efs.sdk.base.protocol.file.section.TextSection;
import com.efs.sdk.launch.LaunchExecutor;
import com.efs.sdk.launch.LaunchUtils;
import com.efs.sdk.perf.ReportCallback;
import com.efs.sdk.perf.anr.AnrPerfTracer;
import com.zenvivel.debug.TimingStats;
import com.zenvivel.hash.Md5Hasher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SdkPiecesTest {

    @Test
    public void sectionsRenderHeaderThenBody() {
        KeyValueSection kv = new KeyValueSection("app").put("ver", 3).put("none", null);
        String out = kv.render();
        assertTrue(out.startsWith("section:app,kv,1.0,linebreak\n"));
        assertTrue(out.contains("ver:3\n") && out.contains("none:null\n"));
        TextSection text = new TextSection("log");
        text.setContent("\n");
        text.setBody("line");
        assertEquals("section:log,text,1.0,linebreak\nline\n", text.render());
        text.setContent("plain");
        assertEquals("section:log,text,1.0,plain\nline\n", text.render());
    }

    @Test
    public void launchUtilsAndExecutor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(LaunchUtils.isMainProcess(app));
        assertNull(LaunchUtils.getUmid(app));
        app.getSharedPreferences("efs_launch", 0).edit().putString("first_launch_cache", "fl").commit();
        assertEquals("fl", LaunchUtils.getFirstLaunchCache(app));
        LaunchUtils.clearFirstLaunchCache(app);
        assertNull(LaunchUtils.getFirstLaunchCache(app));

        final String[] name = new String[1];
        final CountDownLatch ran = new CountDownLatch(1);
        LaunchExecutor.execute(() -> {
            name[0] = Thread.currentThread().getName();
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(name[0].startsWith("LaunchThreadPoolExecutor"));
    }

    @Test
    public void anrTracerReportsStalledMainThread() throws Exception {
        final List<Object> gaps = new ArrayList<>();
        final List<String> stacks = new ArrayList<>();
        AnrPerfTracer tracer = new AnrPerfTracer(true);
        tracer.attach(RuntimeEnvironment.getApplication(), new ReportCallback() {
            @Override
            public synchronized void report(Object obj) {
                gaps.add(obj);
            }

            @Override
            public synchronized void reportText(String text) {
                stacks.add(text);
            }
        }, 2000);
        tracer.start();
        // The main looper is not idled, so the worker's heartbeat is never answered.
        for (int i = 0; i < 200 && stacks.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        assertEquals(1, stacks.size());
        assertTrue(stacks.get(0).startsWith(Looper.getMainLooper().getThread().getName() + " "));
        assertTrue(gaps.isEmpty());
    }

    @Test
    public void timingAndMd5() {
        TimingStats stats = new TimingStats(2);
        for (long ms : new long[]{10, 20, 30}) {
            stats.start(1);
            SystemClock.sleep(ms);
            assertEquals(ms, stats.stop(1));
        }
        assertEquals(20f, stats.getAverage(1), 0f);
        assertEquals(0f, stats.getAverage(0), 0f);
        assertEquals(0, stats.stop(5));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Hasher.hash("abc"));
        assertEquals("0a0b", Md5Hasher.toHex(new byte[]{10, 11}));
    }
}
