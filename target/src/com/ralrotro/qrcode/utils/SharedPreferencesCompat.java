package com.ralrotro.qrcode.utils;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class SharedPreferencesCompat {
    /**
     * Resolved once at class load; null means apply() is unavailable and every write uses
     * commit().
     */
    private static Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException ignored) {
            // fall through
        }
        return null;
    }

    /**
     * apply() writes asynchronously; commit() blocks until the write finishes. A failed reflective
     * call also falls back to commit(), so the edit is still saved.
     */
    public static void applyOrCommit(SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        editor.commit();
    }

    static {
        try {
            Class[] parameterTypes = new Class[2];
            parameterTypes[0] = String.class;
            parameterTypes[1] = Set.class;
            SharedPreferences.class.getMethod("getStringSet", parameterTypes);
            SharedPreferences.Editor.class.getMethod("putStringSet", parameterTypes);
        } catch (NoSuchMethodException ignored) {
        }
    }
}
