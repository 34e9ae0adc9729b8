/*
 * Tests the three paths the calendar screen takes when it opens. If the calendar package is
 * installed, the screen launches it. If its APK already sits in the download directory, the screen
 * hands the APK to the package installer. Otherwise it stays open, and its button downloads the
 * APK from the stub server. Each path is judged by the next started intent, by whether the
 * activity is finishing, and by an info-level line under the UmengStub log tag. setUp pins
 * external storage and deletes the APK and its temp file, so every test starts with nothing
 * downloaded.
 */
package com.dt.idobox.weekday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.dt.idobox.R;
import com.dt.idobox.global.Constants;
import com.dt.idobox.global.IUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZhwnlActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File apk;

    @Before
    public void setUp() throws Exception {
        // Constants.DOWNDIR and FileProvider each read the external storage root once per JVM;
        // give every test the same root and let FileProvider read it afresh.
        File external = new File("target/idobox-external").getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        // Clears FileProvider's static cache by reflection.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The APK name comes from the calendar's package and version code. The assertion on the
        // next line shows that DOWNDIR, fixed once per JVM, lies under the same storage root set
        // above.
        apk = new File(Constants.DOWNDIR + IUtils.getMD5APKName(ZhwnlActivity.pkg, ZhwnlActivity.versionCode));
        assertTrue(apk.getPath().startsWith(external.getPath()));
        apk.delete();
        // The temp file is where the download writes before it is complete. The download test
        // checks that it is gone afterwards.
        new File(apk.getPath() + ".tmp").delete();
        // Clears the log so that umengLogged sees only this test's events.
        ShadowLog.clear();
    }

    @Test
    public void installedCalendarIsLaunchedAndScreenCloses() {
        // Registers the package together with a main activity that has a MAIN/LAUNCHER filter.
        // That lets the package manager resolve a launch intent to this component.
        PackageInfo info = new PackageInfo();
        info.packageName = ZhwnlActivity.pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(ZhwnlActivity.pkg, ZhwnlActivity.pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);

        ZhwnlActivity activity = Robolectric.buildActivity(ZhwnlActivity.class).setup().get();

        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
        assertTrue(umengLogged("event zhwnl_run_click"));
        // The weekday notification is posted and its tap opens this screen.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(IWDNotification.NOTIFICATION_ID);
        assertNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertNotNull(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(ZhwnlActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void downloadedApkIsOfferedToInstallerAndScreenCloses() throws Exception {
        apk.getParentFile().mkdirs();
        // Three bytes are enough. This path checks only that the file exists, not what it
        // contains.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});

        ZhwnlActivity activity = Robolectric.buildActivity(ZhwnlActivity.class).setup().get();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Only the end of the path is checked, so the test holds whatever prefix the content
        // provider puts in the URI.
        assertTrue(install.getData().getPath().endsWith(apk.getName()));
        assertTrue(activity.isFinishing());
        assertTrue(umengLogged("event zhwnl_install_click"));
    }

    @Test
    public void dialogDownloadsCalendarFromServerAndOutsideTapCloses() throws Exception {
        // The server must be running before the screen opens, because the download goes to it.
        server.StubServer.start(new File(System.getProperty("user.dir")));
        ZhwnlActivity activity = Robolectric.buildActivity(ZhwnlActivity.class).setup().get();
        // With neither the package nor the APK present, nothing is started and the screen stays
        // open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertTrue(umengLogged("event zhwnl_activity_count"));

        activity.findViewById(R.id.download_btn).performClick();
        assertEquals(activity.getString(R.string.ido_loading), ShadowToast.getTextOfLatestToast());
        assertTrue(umengLogged("event zhwnl_download_click"));

        // This is the file the stub server serves for the calendar APK. The downloaded copy must
        // match it byte for byte.
        byte[] expected = Files.readAllBytes(new File("stubs/server/data/a9452b91014b4a90b4e7000b80178911").toPath());
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until the APK appears, idling the main looper and sleeping 20 ms
        // between checks. If time runs out, the read on the next step fails.
        while (!apk.exists() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertArrayEquals(expected, Files.readAllBytes(apk.toPath()));
        assertFalse(new File(apk.getPath() + ".tmp").exists());

        // Taps on the card stay; a tap around it closes the screen.
        activity.findViewById(R.id.info_bg_layout).performClick();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.dialog_layout).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns true only for an INFO entry under the UmengStub tag whose message matches exactly.
     * Because setUp clears the log, matches come only from the current test.
     */
    private static boolean umengLogged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UmengStub")) {
            if (item.type == Log.INFO && item.msg.equals(msg)) return true;
        }
        return false;
    }
}
