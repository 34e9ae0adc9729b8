// Stand-in for the update SDK (no update server here): every check answers "no update" through
// the listener, on the main thread, as the SDK would after its request.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

public class UmengUpdateAgent {
    private static UmengUpdateListener listener;

    public interface UmengUpdateListener {
        void onUpdateReturned(int status, UpdateResponse response);
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(Context context) {
        Log.i(MobclickAgent.TAG, "update check");
        final UmengUpdateListener current = listener;
        if (current != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    current.onUpdateReturned(UpdateStatus.No, new UpdateResponse(false)));
        }
    }

    /**
     * Shows nothing here; the update SDK puts up its update dialog for the response.
     */
    public static void showUpdateDialog(Context context, UpdateResponse response) {
    }
}
