/*
 * A caller asks through requestPermissions. When the system prompt was shown, the activity passes
 * its own result on to onRequestPermissionsResult. Either way, the answer is split into granted
 * and denied lists and handed to the receiver if it implements PermissionCallbacks.
 */
package com.tools.permissions.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permissions: checks, requests, and hands the answer to the screen's callbacks.
 */
public class PermissionHelper {
    private static final PermissionHelper INSTANCE = new PermissionHelper();

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static PermissionHelper getInstance() {
        return INSTANCE;
    }

    /**
     * With no perms the answer is true; the first permission not held ends the check.
     */
    public boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for perms; when all are already held, the activity's callbacks hear it at once.
     * The rationale is the text the screen gives for the request.
     */
    public void requestPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        if (hasPermissions(activity, perms)) {
            // A new int array holds zeros, equal to PERMISSION_GRANTED, so every perm lands in the
            // granted list.
            int[] granted = new int[perms.length];
            onRequestPermissionsResult(activity, requestCode, perms, granted);
        } else {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        }
    }

    /** Splits the answer into granted and denied permissions for the receiver's callbacks. */
    public void onRequestPermissionsResult(Object receiver, int requestCode, String[] perms, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < perms.length; i++) {
            // An index past grantResults counts as denied, so the empty result of a cancelled
            // prompt denies everything. Example: CAMERA and RECORD_AUDIO with results 0 and -1
            // give granted CAMERA and denied RECORD_AUDIO.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perms[i]);
            } else {
                denied.add(perms[i]);
            }
        }
        // Without the interface, the lists are built and dropped.
        if (!(receiver instanceof PermissionCallbacks)) {
            return;
        }
        PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
        if (!granted.isEmpty()) {
            // For a mixed answer both callbacks run, granted first.
            callbacks.onPermissionsGranted(requestCode, granted);
        }
        if (!denied.isEmpty()) {
            callbacks.onPermissionsDenied(requestCode, denied);
        }
    }
}
