package com.uc.crashsdk;

import android.os.Bundle;
import android.webkit.ValueCallback;

import com.uc.crashsdk.util.CrashLogger;
import com.uc.crashsdk.util.CrashUtils;
import com.uc.crashsdk.export.CrashListener;

import java.io.File;
import java.util.List;

public final class CrashEventDispatcher {
    private static CrashListener listener;
    private static volatile List<ValueCallback<Bundle>> logCallbacks;
    private static volatile List<ValueCallback<Bundle>> processLogCallbacks;
    private static volatile List<ValueCallback<Bundle>> restartCallbacks;
    private static volatile List<ValueCallback<Bundle>> statsCallbacks;

    public static void setListener(CrashListener crashListener) {
        listener = crashListener;
    }

    public static void dispatchLogGenerated(String str, String str2, String str3) {
        // With an empty file name nothing is dispatched to either the listener or the callbacks.
        if (CrashUtils.isEmpty(str)) {
            CrashLogger.log("crashsdk", "onLogGenerated file name is null!", null);
            return;
        }
        // A log counts as the current process's own only when the process name matches exactly.
        // This choice selects both the listener method and the callback list below.
        boolean equals = ProcessInfo.getProcessName().equals(str2);
        if (listener != null) {
            File file = new File(str);
            try {
                if (equals) {
                    listener.onLogGenerated(file, str3);
                } else {
                    listener.onClientProcessLogGenerated(str2, file, str3);
                }
            } catch (Throwable th) {
                CrashUtils.handleThrowable(th);
            }
        }
        // Logs of other processes go to the client process callbacks
        List<ValueCallback<Bundle>> list = logCallbacks;
        if (!equals) {
            list = processLogCallbacks;
        }
        if (list != null) {
            // Iteration holds the list's own monitor, so code that adds or removes callbacks must
            // lock the same list object.
            synchronized (list) {
                for (ValueCallback<Bundle> valueCallback : list) {
                    // Each callback gets a fresh Bundle, and its exceptions are caught, so one
                    // failing callback neither sees another's changes nor stops the rest.
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("filePathName", str);
                        // processName is set only for logs from other processes. Receivers of
                        // own-process logs get only filePathName and logType.
                        if (!equals) {
                            bundle.putString("processName", str2);
                        }
                        bundle.putString("logType", str3);
                        valueCallback.onReceiveValue(bundle);
                    } catch (Throwable th2) {
                        CrashUtils.handleThrowable(th2);
                    }
                }
            }
        }
    }

    /**
     * Returns the listener's replacement file, or the input file when there is no listener or it
     * throws.
     */
    public static File filterUploadLog(File file) {
        // Reading the field once means the null check and the call see the same listener.
        CrashListener crashListener = listener;
        if (crashListener == null) {
            return file;
        }
        try {
            return crashListener.onBeforeUploadLog(file);
        } catch (Throwable th) {
            CrashUtils.handleThrowable(th);
            return file;
        }
    }

    public static void dispatchCrashRestarting(boolean z) {
        CrashListener crashListener = listener;
        if (crashListener != null) {
            try {
                crashListener.onCrashRestarting(z);
            } catch (Throwable th) {
                CrashUtils.handleThrowable(th);
            }
        }
        if (restartCallbacks != null) {
            synchronized (restartCallbacks) {
                for (ValueCallback<Bundle> valueCallback : restartCallbacks) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isJava", z);
                        valueCallback.onReceiveValue(bundle);
                    } catch (Throwable th2) {
                        CrashUtils.handleThrowable(th2);
                    }
                }
            }
        }
    }

    public static void dispatchCrashStats(String str, int i, int i2) {
        CrashListener crashListener = listener;
        if (crashListener != null) {
            try {
                crashListener.onAddCrashStats(str, i, i2);
            } catch (Throwable th) {
                CrashUtils.handleThrowable(th);
            }
        }
        if (statsCallbacks != null) {
            synchronized (statsCallbacks) {
                for (ValueCallback<Bundle> valueCallback : statsCallbacks) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("processName", str);
                        bundle.putInt("key", i);
                        bundle.putInt("count", i2);
                        valueCallback.onReceiveValue(bundle);
                    } catch (Throwable th) {
                        CrashUtils.handleThrowable(th);
                    }
                }
            }
        }
    }

    public static String getCallbackInfo(String str, boolean z) {
        CrashListener crashListener = listener;
        if (crashListener != null) {
            return crashListener.onGetCallbackInfo(str, z);
        }
        // Without a listener the caller receives an empty string, never null.
        return "";
    }
}
