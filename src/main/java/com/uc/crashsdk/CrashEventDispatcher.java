/*
 * Delivers crash events (a generated log file, a restart, a stats update) first to one static
 * listener and then to static lists of Bundle callbacks, putting each event's values into a new
 * Bundle for every callback. Each listener or callback call is wrapped so that a throw is passed
 * to CrashUtils.handleThrowable instead of ending the dispatch directly. filterUploadLog and
 * getCallbackInfo ask the listener for a value. They fall back to the given file or to an empty
 * string when no listener is set.
 */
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

    public static void dispatchLogGenerated(String filePath, String processName, String logType) {
        if (CrashUtils.isEmpty(filePath)) {
            CrashLogger.log("crashsdk", "onLogGenerated file name is null!", null);
            return;
        }
        // A log counts as this process's own only when its process name matches the current one.
        // Any other name, including null, takes the client-process path both for the listener and
        // for the callback list chosen below.
        boolean isOwnProcess = ProcessInfo.getProcessName().equals(processName);
        if (listener != null) {
            File file = new File(filePath);
            try {
                if (isOwnProcess) {
                    listener.onLogGenerated(file, logType);
                } else {
                    listener.onClientProcessLogGenerated(processName, file, logType);
                }
            } catch (Throwable th) {
                CrashUtils.handleThrowable(th);
            }
        }
        // Logs of other processes go to the client process callbacks
        List<ValueCallback<Bundle>> list = logCallbacks;
        if (!isOwnProcess) {
            list = processLogCallbacks;
        }
        if (list != null) {
            // Iteration holds the list's own monitor, so code that locks the same list cannot
            // change it during the loop.
            synchronized (list) {
                for (ValueCallback<Bundle> valueCallback : list) {
                    try {
                        // A new Bundle is built for each callback, so changes one receiver makes
                        // to its bundle are never seen by the next.
                        Bundle bundle = new Bundle();
                        bundle.putString("filePathName", filePath);
                        if (!isOwnProcess) {
                            // Bundles for the process's own logs carry only filePathName and
                            // logType. The processName key appears only for logs from other
                            // processes.
                            bundle.putString("processName", processName);
                        }
                        bundle.putString("logType", logType);
                        valueCallback.onReceiveValue(bundle);
                    } catch (Throwable th2) {
                        CrashUtils.handleThrowable(th2);
                    }
                }
            }
        }
    }

    public static File filterUploadLog(File file) {
        // The listener is read once into a local, so the null check and the call use the same
        // object even if setListener runs in between.
        CrashListener crashListener = listener;
        if (crashListener == null) {
            return file;
        }
        try {
            // The listener may return a different file than it was given. If it throws, the
            // original file is uploaded unchanged.
            return crashListener.onBeforeUploadLog(file);
        } catch (Throwable th) {
            CrashUtils.handleThrowable(th);
            return file;
        }
    }

    public static void dispatchCrashRestarting(boolean isJava) {
        CrashListener crashListener = listener;
        if (crashListener != null) {
            try {
                crashListener.onCrashRestarting(isJava);
            } catch (Throwable th) {
                CrashUtils.handleThrowable(th);
            }
        }
        if (restartCallbacks != null) {
            synchronized (restartCallbacks) {
                for (ValueCallback<Bundle> valueCallback : restartCallbacks) {
                    try {
                        Bundle bundle = new Bundle();
                        // Restart callbacks receive only the isJava flag. The listener is always
                        // notified before any callback.
                        bundle.putBoolean("isJava", isJava);
                        valueCallback.onReceiveValue(bundle);
                    } catch (Throwable th2) {
                        CrashUtils.handleThrowable(th2);
                    }
                }
            }
        }
    }

    public static void dispatchCrashStats(String processName, int key, int count) {
        CrashListener crashListener = listener;
        if (crashListener != null) {
            try {
                crashListener.onAddCrashStats(processName, key, count);
            } catch (Throwable th) {
                CrashUtils.handleThrowable(th);
            }
        }
        if (statsCallbacks != null) {
            synchronized (statsCallbacks) {
                for (ValueCallback<Bundle> valueCallback : statsCallbacks) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("processName", processName);
                        bundle.putInt("key", key);
                        bundle.putInt("count", count);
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
            // This call has no try block, so a throw from the listener reaches the caller.
            return crashListener.onGetCallbackInfo(str, z);
        }
        return "";
    }
}
