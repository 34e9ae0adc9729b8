/*
 * Launches the app and walks through its screens. start opens the launcher activity, taps the
 * privacy agree button if that dialog is showing, and grants any permissions the activity
 * requested. It then follows at most four more screens. open builds each activity from its intent
 * and calls report, which prints the activity's class name and visible texts and saves a
 * screenshot. waitForNext advances the clock until a screen starts another.
 */
package com.ralrotro.qrcode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.StubServer;

/**
 * The app's start (README): starts the stub servers, launches the manifest's launcher activity under
 * Robolectric, agrees to the privacy dialog as a first-time user would, follows the screens the app
 * opens, and prints each screen's name and visible texts; screenshots go to target/start-*.png.
 * Run with: mvn -B test -Dtest=AppStart (left out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.start(new File(System.getProperty("user.dir")));
        // Asks the package manager for the manifest's launcher intent. That intent names a
        // component, which open needs.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = open(launch);
        // The latest dialog may have been dismissed already, so only a showing dialog is handled.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View agree = dialog.findViewById(R.id.user_privacy_ok);
            if (agree != null) {
                System.out.println("-- tap: " + ((TextView) agree).getText());
                agree.performClick();
                // Idling the main looper after the tap lets the work the tap posted run before
                // permissions are checked.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("-- allow: " + String.join(", ", request.requestedPermissions));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and zero is PERMISSION_GRANTED. The activity is
            // therefore told that every requested permission was granted, matching the grant made
            // on the line above.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        // Follows at most four screens after the launcher. It stops as soon as no new screen opens
        // within the wait.
        for (int step = 0; step < 4 && activity != null; step++) {
            Intent next = waitForNext(activity);
            if (next == null) break;
            activity = open(next);
        }
    }

    private Activity open(Intent intent) throws Exception {
        // Loads the activity class named by the intent's explicit component. An intent without a
        // component would fail here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The activity is built with the intent, so it can read the extras it was sent.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        report(activity);
        return activity;
    }

    /** Lets the screen's clock and background work run for up to 15 s until it opens another. */
    private Intent waitForNext(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // Each pass moves the looper clock forward 200 ms, so delayed posts such as splash
            // timers fire. The 50 ms sleep gives real background threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // getNextStartedActivity hands each started intent back once. An intent with no
            // component is dropped here, and polling goes on.
            if (next != null && next.getComponent() != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    private void report(Activity activity) throws Exception {
        System.out.println("== screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog on it:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The file is named after the class's simple name, so reaching the same screen twice
        // overwrites its picture.
        File out = new File("target/start-" + activity.getClass().getSimpleName() + ".png");
        // A view that was never laid out has zero size, and Bitmap.createBitmap rejects zero
        // dimensions, so no screenshot is taken.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("== screenshot: " + out);
        }
    }

    private void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Texts are printed depth first, in child order, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
