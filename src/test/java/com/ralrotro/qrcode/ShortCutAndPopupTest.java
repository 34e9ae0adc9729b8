/*
 * Robolectric checks of three small parts: the receiver that pins a launcher shortcut when a
 * package broadcast names this app, a ListButton built in code, and a permission popup whose agree
 * button calls back. Each test builds its own context or host activity and asserts directly on
 * system service state or on views.
 */
package com.ralrotro.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.Gravity;
import android.widget.TextView;

import com.ralrotro.qrcode.widgets.ListButton;
import com.zenvivel.view.PermissionAlertPopWin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortCutAndPopupTest {

    @Test
    public void packageBroadcastPinsLaunchShortcutOnlyForOwnPackage() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Builds the package-replaced broadcast for this app's own package, which is the only one
        // that should pin anything.
        Intent own = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + ctx.getPackageName()));
        // the manifest declares the receiver for the package broadcast
        assertEquals(ShortCutReceiver.class.getName(),
                ctx.getPackageManager().queryBroadcastReceivers(own, 0).get(0).activityInfo.name);
        ShortcutManager shortcuts = ctx.getSystemService(ShortcutManager.class);
        // A broadcast for another package pins nothing.
        new ShortCutReceiver().onReceive(ctx, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        assertTrue(shortcuts.getPinnedShortcuts().isEmpty());
        new ShortCutReceiver().onReceive(ctx, own);
        // The app's own package pins exactly one shortcut, labelled with app_name and launching
        // SplashActivity.
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(ctx.getString(R.string.app_name), pinned.get(0).getShortLabel().toString());
        assertEquals(SplashActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
    }

    @Test
    public void listButtonMadeInCodeShowsItsText() {
        // AboutActivity only serves as a host giving a themed context.
        ListButton button = new ListButton(Robolectric.buildActivity(AboutActivity.class).setup().get());
        button.setTextViewText("row");
        assertEquals("row", ((TextView) button.findViewById(R.id.listbutton_text)).getText().toString());
    }

    @Test
    public void popupShowsMessageAndAgreeCallsBack() {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The one-element array lets the anonymous callback count clicks; exactly one is expected
        // after one tap.
        final int[] agreed = {0};
        PermissionAlertPopWin pop = new PermissionAlertPopWin(activity, "need camera", "OK",
                new PermissionAlertPopWin.onClickCallback() {
                    @Override
                    public void onClickAgree() {
                        agreed[0]++;
                    }
                });
        // Shown at the bottom of the decor view; the message and button text come from the
        // constructor arguments.
        pop.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        assertTrue(pop.isShowing());
        assertEquals("need camera", ((TextView) pop.getContentView().findViewById(R.id.txt_msg)).getText().toString());
        TextView agree = pop.getContentView().findViewById(R.id.btn_agree);
        assertEquals("OK", agree.getText().toString());
        agree.performClick();
        assertEquals(1, agreed[0]);
    }
}
