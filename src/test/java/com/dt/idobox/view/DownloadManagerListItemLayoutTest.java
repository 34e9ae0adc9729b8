/*
 * Tests one row of the download list. Two real downloads from the stub HTTP server give a finished
 * info and a failed info, and a hand-built info is moved through the waiting, loading and
 * cancelled states. After each step the info is bound to the row, and the test checks the name,
 * the control button's label, the button's background resource and the progress bar. A second test
 * checks that a tap on the control button and a long press on the row both reach the registered
 * listener, in that order.
 */
package com.dt.idobox.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.dt.idobox.R;
import com.dt.idobox.download.DownloadInfo;
import com.dt.idobox.download.DownloadManager;
import com.dt.idobox.download.DownloadService;
import com.lidroid.xutils.http.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerListItemLayoutTest {
    /**
     * Each test instance builds its own activity, already created, started and resumed. The row is
     * built with that activity as its context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final DownloadManagerListItemLayout row = new DownloadManagerListItemLayout(activity);

    /**
     * Binds the info with default Glide options and reads back four views. The Robolectric
     * drawable shadow records the resource id that the button's background was loaded from, so the
     * icon can be compared by id.
     */
    private void assertRow(DownloadInfo info, String text, int background, int progress) {
        row.setDownloadInfo(info, new RequestOptions());
        assertEquals(info.getFileName(), ((TextView) row.findViewById(R.id.ido_toolbox_dlmgr_item_name)).getText());
        Button control = row.findViewById(R.id.ido_toolbox_dlmgr_item_control);
        assertEquals(text, control.getText());
        assertEquals(background, shadowOf(control.getBackground()).getCreatedFromResId());
        assertEquals(progress, ((ProgressBar) row.findViewById(R.id.ido_toolbox_dlmgr_item_progress)).getProgress());
    }

    /** Runs a real download from the stub server and returns its info once it has ended. */
    private DownloadInfo download(String path, File target) throws Exception {
        // Starts the stub server with the working directory as its root. The download address
        // below points at this server.
        server.StubServer.start(new File(System.getProperty("user.dir")));
        final List<HttpHandler.State> states = new ArrayList<>();
        DownloadManager manager = DownloadService.getDownloadManager(activity);
        DownloadInfo info = manager.addNewDownload("http://downloads.example:16030/" + path, "App", target.getPath(),
                "a.b", "", true, new DownloadManager.Callback() {
                    @Override
                    public void onUpdate(DownloadInfo i) {
                        states.add(i.getState());
                    }
                }, null);
        // Polls for up to 10 s. Each pass idles the main looper so callbacks posted to it run,
        // then sleeps 20 ms so the download thread can move on. The loop ends at the first SUCCESS
        // or FAILURE that onUpdate reports. On a timeout the info comes back in whatever state it
        // reached, and the caller's state assertion then fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline && !states.contains(HttpHandler.State.SUCCESS)
                && !states.contains(HttpHandler.State.FAILURE)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return info;
    }

    @Test
    public void rowShowsEachStateAndProgress() throws Exception {
        File dir = new File("target/idobox-row");
        File done = new File(dir, "done.apk");
        File missing = new File(dir, "missing.apk");
        // Leftover files from an earlier run are removed so that each download starts from
        // nothing.
        done.delete();
        missing.delete();

        DownloadInfo ok = download("a9452b91014b4a90b4e7000b80178911", done);
        assertEquals(HttpHandler.State.SUCCESS, ok.getState());
        assertEquals(done.length(), ok.getFileLength());
        assertRow(ok, "安装", R.drawable.ido_ic_install, 100);

        DownloadInfo failed = download("no-such-file", missing);
        assertEquals(HttpHandler.State.FAILURE, failed.getState());
        // A failed download must not leave a file at the target path.
        assertFalse(missing.exists());
        assertRow(failed, "继续", R.drawable.ido_ic_continue, 0);

        // A new info that is never given a state shows the waiting label with the pause icon. Its
        // progress is shown as a percentage of the file length: 50 of 200 gives 25.
        DownloadInfo info = new DownloadInfo("Calendar", "");
        info.setFileLength(200);
        info.setProgress(50);
        assertRow(info, "等待", R.drawable.ido_ic_pause, 25);
        info.setState(HttpHandler.State.LOADING);
        // A progress of 101 of 200 is 50.5 %, and the bar shows 51, so the fraction is rounded up
        // rather than cut off. A loading row offers pause.
        info.setProgress(101);
        assertRow(info, "暂停", R.drawable.ido_ic_pause, 51);
        info.setState(HttpHandler.State.CANCELLED);
        // Cancelled and failed rows both offer continue.
        assertRow(info, "继续", R.drawable.ido_ic_continue, 51);
    }

    @Test
    public void controlClickAndLongClickReachListener() {
        final List<String> events = new ArrayList<>();
        row.setEventListener(new DownloadManagerListItemLayout.EventListener() {
            @Override
            public void onControlClick() {
                events.add("control");
            }

            @Override
            public boolean onItemLongClick() {
                events.add("long");
                return true;
            }
        });
        row.findViewById(R.id.ido_toolbox_dlmgr_item_control).performClick();
        assertTrue(row.performLongClick());
        // Both events must arrive, the click first.
        assertEquals("[control, long]", events.toString());
    }
}
