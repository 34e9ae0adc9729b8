/*
 * Static helpers for launch code. getUmid looks up an identifier through reflection, so it works
 * when that library is absent. The first-launch helpers read and clear one string in the
 * "efs_launch" preferences file. isMainProcess compares the current process name with the package
 * name and caches the process name once it has been found.
 */
package com.efs.sdk.launch;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public final class LaunchUtils {

    /**
     * Cache for getCurrentProcessName. An empty value means the name is not yet found, so the
     * lookup is retried on the next call.
     */
    private static String processName = "";

    /**
     * 获取umid反射调用，没有依赖直接返回null
     */
    public static String getUmid(Context context) {
        if (context == null) return null;
        String result = null;
        Class<?> cls_UMConfigure = null;
        Method method_getUMIDString = null;

        try {
            cls_UMConfigure = Class.forName("com.umeng.commonsdk.UMConfigure");
        } catch (ClassNotFoundException ignore) {
        }
        // A missing class or method returns null, so callers must handle the case where the
        // dependency is absent.
        if (cls_UMConfigure == null) return result;

        try {
            method_getUMIDString = cls_UMConfigure.getMethod("getUMIDString", Context.class);
        } catch (NoSuchMethodException ignore) {
        }
        if (method_getUMIDString == null) return result;

        try {
            // The null receiver invokes getUMIDString as a static method. A non-null result is
            // converted with toString.
            Object umid = method_getUMIDString.invoke(null, context);
            if (umid != null) {
                result = umid.toString();
            }
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }

        return result;
    }

    /**
     * 直接读取本地缓存的fl数据
     */
    public static String getFirstLaunchCache(Context context) {
        if (context == null) return null;
        // Uses the same key and file as clearFirstLaunchCache, so the two must stay in step.
        String cacheKey = "first_launch_cache";
        // Uses the application context, so the same preferences file is opened whichever context
        // is passed in.
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("efs_launch", Context.MODE_PRIVATE);
        if (sp != null)
            return sp.getString(cacheKey, null);
        else
            return null;
    }

    public static boolean isMainProcess(Context context) {
        try {
            String currentProcessName = getCurrentProcessName(context);
            String packageName = context.getApplicationContext().getPackageName();
            // Empty or differing names give false; for example, a process named "pkg:remote"
            // compared with package "pkg". A null context throws here or in the lookup, and the
            // exception is caught, yielding false.
            return !TextUtils.isEmpty(currentProcessName) && !TextUtils.isEmpty(packageName) && currentProcessName.equals(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除本地缓存的fl数据
     */
    public static void clearFirstLaunchCache(Context context) {
        if (context == null) return;
        String cacheKey = "first_launch_cache";
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("efs_launch", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Writing null under the key makes a later getFirstLaunchCache call return its
                // default, null.
                editor.putString(cacheKey, null);
                // commit writes synchronously, so the cleared value is persisted before this
                // method returns.
                editor.commit();
            }
        }
    }

    private static String getCurrentProcessName(Context context) {
        if (!TextUtils.isEmpty(processName)) return processName;
        try {
            // Finds the entry for this process id among the running app processes. If none matches
            // or the lookup throws, the still-empty cached name is returned.
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                List<ActivityManager.RunningAppProcessInfo> appProcessInfos = manager.getRunningAppProcesses();
                if (appProcessInfos != null && appProcessInfos.size() > 0) {
                    Iterator<ActivityManager.RunningAppProcessInfo> it = appProcessInfos.iterator();

                    while(it.hasNext()) {
                        ActivityManager.RunningAppProcessInfo appProcess = it.next();
                        if (appProcess.pid == pid) {
                            processName = appProcess.processName;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        return processName;
    }

}
