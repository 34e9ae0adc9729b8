package com.ralrotro.qrcode.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    /**
     * Uses commit(), so this write is synchronous, unlike the global_config setters.
     */
    public static void setBarrageFirst(Context cxt, boolean isFirst){
        cxt.getSharedPreferences("is_barrage_first", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("is_barrage_first", isFirst)
                .commit();
    }

    public static boolean isPraised(Context cxt){
        SharedPreferences sharedPreferences = cxt.getSharedPreferences("global_config", Context.MODE_PRIVATE);
        // An absent key reads as true, so a fresh install counts as already praised.
        return sharedPreferences.getBoolean("IsPraise", true);
    }

    public static boolean isFirstPraise(Context cxt){
        SharedPreferences sharedPreferences = cxt.getSharedPreferences("global_config", Context.MODE_PRIVATE);
        // Unlike isPraised, an absent key reads as false.
        return sharedPreferences.getBoolean("IsFirstPraise", false);
    }

    /**
     * A null isPraised throws NullPointerException when unboxed for putBoolean.
     */
    public static void setPraised(Context cxt, Boolean isPraised){

        SharedPreferencesCompat.applyOrCommit(cxt.getSharedPreferences("global_config", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("IsPraise", isPraised));
    }

    /**
     * A null value throws NullPointerException when unboxed.
     */
    public static void setFirstPraise(Context cxt, Boolean isFirstPraise) {
        SharedPreferencesCompat.applyOrCommit(cxt.getSharedPreferences("global_config", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("IsFirstPraise", isFirstPraise));
    }
}
