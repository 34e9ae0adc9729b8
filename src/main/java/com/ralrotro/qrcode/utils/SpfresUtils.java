/*
 * Persists display settings, text history and one-off flags for a scrolling text ("barrage")
 * screen in private SharedPreferences, as static getter and setter pairs that open a file by name
 * on each call. Most values live in a file named after the value itself. The "barrage" file,
 * though, is shared by the text, OverIndex, the history list and the isSaveTen, IsSP and IsPicture
 * flags, and "RadioWordsize" holds three ints. Most setters call commit(), while the praise flags
 * go through SharedPreferencesCompat.applyOrCommit. Every getter returns a fixed default when
 * nothing is stored.
 */
package com.ralrotro.qrcode.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class SpfresUtils {
    /**
     * Only the four praise methods open this file; every other method passes a literal file name.
     */
    private static final String PREFS_FILE = "global_config";

    public static int getDircention(Context contest) {
        SharedPreferences settings = contest.getSharedPreferences("Dircention",
                Context.MODE_PRIVATE);
        return settings.getInt("Dircention", 0);

    }

    public static void saveDircention(Context contest, int Dircention) {
        contest.getSharedPreferences("Dircention", Context.MODE_PRIVATE).edit()
                .putInt("Dircention", Dircention).commit();
    }

    public static String getImpression(Context contest) {
        SharedPreferences settings = contest.getSharedPreferences("Impression",
                Context.MODE_PRIVATE);
        // Colours are stored and returned as plain hex strings, "#000000" by default here and
        // "#ffffff" for getTextcolor, with no parsing in this class.
        return settings.getString("Impression", "#000000");

    }

    public static void saveImpression(Context contest, String Impression) {
        contest.getSharedPreferences("Impression", Context.MODE_PRIVATE).edit()
                .putString("Impression", Impression).commit();
    }

    public static String getTextcolor(Context contest) {
        SharedPreferences settings = contest.getSharedPreferences("Textcolor",
                Context.MODE_PRIVATE);
        return settings.getString("Textcolor", "#ffffff");

    }

    public static void saveTextcolor(Context contest, String Textcolor) {
        contest.getSharedPreferences("Textcolor", Context.MODE_PRIVATE).edit()
                .putString("Textcolor", Textcolor).commit();
    }

    public static int getSpeed(Context contest) {
        SharedPreferences settings = contest.getSharedPreferences("Speed",
                Context.MODE_PRIVATE);
        // Speed reads 20 until saveSpeed stores a value.
        return settings.getInt("Speed", 20);

    }

    public static void saveSpeed(Context contest, int Speed) {
        contest.getSharedPreferences("Speed", Context.MODE_PRIVATE).edit()
                .putInt("Speed", Speed).commit();
    }

    public static float getWordsize(Context contest) {
        SharedPreferences settings = contest.getSharedPreferences("Wordsize",
                Context.MODE_PRIVATE);
        // The value is stored as a float, so a size saved as 24 comes back as 24.0f; with nothing
        // saved the result is 100f.
        return settings.getFloat("Wordsize", 100f);

    }

    public static void saveWordsize(Context contest, int Wordsize) {
        // The int is widened to float before storing because getWordsize reads the key with
        // getFloat, and SharedPreferences throws ClassCastException when a key is read as a
        // different type from the one it was written as.
        contest.getSharedPreferences("Wordsize", Context.MODE_PRIVATE).edit()
                .putFloat("Wordsize", (float) Wordsize).commit();
    }

    public static String getText(Context contest) {
        SharedPreferences settings = contest.getSharedPreferences("barrage",
                Context.MODE_PRIVATE);
        // Text shares the "barrage" file with the history list, so reSetHistory also brings it
        // back to this default prompt.
        return settings.getString("Text",
                "LED弹幕,请在下方输入框输入内容");

    }

    public static void saveText(Context contest, String Text) {
        contest.getSharedPreferences("barrage", Context.MODE_PRIVATE).edit()
                .putString("Text", Text).commit();
    }

    public static void saveRadioSpeedID(Context contest, int RadioRadioSpeedID) {
        // RadioRadioSpeedID and RadioTextcolorID each get a file of their own, while RadioWordsize
        // shares its file with ZitiID and bgID under separate keys.
        contest.getSharedPreferences("RadioRadioSpeedID", Context.MODE_PRIVATE)
                .edit().putInt("RadioRadioSpeedID", RadioRadioSpeedID).commit();
    }

    public static void saveRadioWordsizeID(Context contest,
                                           int RadioWordsizeID) {
        contest.getSharedPreferences("RadioWordsize", Context.MODE_PRIVATE)
                .edit().putInt("RadioWordsize", RadioWordsizeID).commit();
    }

    public static void saveRadioTextcolorID(Context contest,
                                            int RadioTextcolorID) {
        contest.getSharedPreferences("RadioTextcolorID", Context.MODE_PRIVATE)
                .edit().putInt("RadioTextcolorID", RadioTextcolorID).commit();
    }

    public static void saveOverIndex(Context contest, int overIndex) {
        // OverIndex sits in the "barrage" file, so after reSetHistory it reads 0 again.
        contest.getSharedPreferences("barrage", Context.MODE_PRIVATE)
                .edit().putInt("OverIndex", overIndex).commit();
    }

    public static int getOverIndex(Context contest) {
        SharedPreferences settings = contest.getSharedPreferences("barrage",
                Context.MODE_PRIVATE);
        return settings.getInt("OverIndex", 0);

    }

    public static void saveList(Context context, List<String> list) {
        SharedPreferences sp = context.getSharedPreferences("barrage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The count goes under "EnvironNums" and item i under "item_" + i. Saving ["a","b","c"]
        // puts EnvironNums=3 and item_0 to item_2 in one editor, so a single commit writes them
        // all together.
        editor.putInt("EnvironNums", list.size());
        for (int i = 0; i < list.size(); i++) {
            // Keys beyond the new size are not removed: saving three items and then two leaves
            // item_2 in the file. getList reads only the first EnvironNums entries, so that old
            // entry is not returned.
            editor.putString("item_" + i, list.get(i));
        }
        editor.commit();
    }

    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<String>();
        list.clear();
        SharedPreferences sp = context.getSharedPreferences("barrage",
                Context.MODE_PRIVATE);
        // With no saved count the loop does not run and an empty list is returned. A missing
        // item_i key adds a null entry instead of skipping the slot.
        int size = sp.getInt("EnvironNums", 0);
        for (int i = 0; i < size; i++) {
            list.add(sp.getString("item_" + i, null));
        }
        return list;
    }

    public static String getTextArry(Context context, int i) {
        // Each index gets its own file and key, so i = 3 reads key "Text3" from file "barrage3".
        // These files are separate from "barrage" and are left untouched by reSetHistory.
        SharedPreferences settings = context.getSharedPreferences("barrage" + i,
                Context.MODE_PRIVATE);
        return settings.getString("Text" + i, "");
    }

    public static void saveTextArry(Context context, String TextArry, int i) {
        context.getSharedPreferences("barrage" + i, Context.MODE_PRIVATE).edit()
                .putString("Text" + i, TextArry).commit();
    }

    /**
     * isSaveTen, IsSP and IsPicture are boolean keys in the shared "barrage" file, so they read
     * false again after reSetHistory.
     */
    public static Boolean getIsSaveTen(Context context) {
        SharedPreferences sp = context.getSharedPreferences("barrage",
                Context.MODE_PRIVATE);
        return sp.getBoolean("isSaveTen", false);
    }

    public static void saveIsSaveTen(Context context, Boolean isSaveTen) {
        SharedPreferences sp = context.getSharedPreferences("barrage",
                Context.MODE_PRIVATE);
        sp.edit().putBoolean("isSaveTen", isSaveTen).commit();
    }

    /**
     * 重置历史
     */
    public static void reSetHistory(Context context) {
        SharedPreferences sp = context.getSharedPreferences("barrage",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // clear() empties the whole "barrage" file, not only the list. After the commit, Text,
        // OverIndex, EnvironNums, every item_ key and the three boolean flags all fall back to
        // their getter defaults.
        editor.clear();
        editor.commit();
    }

    public static Boolean getIsSP(Context context) {
        SharedPreferences sp = context.getSharedPreferences("barrage",
                Context.MODE_PRIVATE);
        return sp.getBoolean("IsSP", false);
    }

    public static void saveIsSP(Context context, Boolean IsSP) {
        SharedPreferences sp = context.getSharedPreferences("barrage",
                Context.MODE_PRIVATE);
        sp.edit().putBoolean("IsSP", IsSP).commit();
    }

    public static Boolean getIsPicture(Context context) {
        SharedPreferences sp = context.getSharedPreferences("barrage",
                Context.MODE_PRIVATE);
        return sp.getBoolean("IsPicture", false);
    }

    public static void saveIsPicture(Context context, Boolean IsPicture) {
        SharedPreferences sp = context.getSharedPreferences("barrage",
                Context.MODE_PRIVATE);
        sp.edit().putBoolean("IsPicture", IsPicture).commit();
    }

    public static void saveZitiID(Context contest, int ZitiID) {
        // ZitiID and bgID go into the "RadioWordsize" file next to the RadioWordsize key, each
        // under its own key, so none of the three overwrites another.
        contest.getSharedPreferences("RadioWordsize",
                Context.MODE_PRIVATE).edit().putInt("ZitiID", ZitiID).commit();
    }

    public static void savebgID(Context contest, int bgID) {
        contest.getSharedPreferences("RadioWordsize",
                Context.MODE_PRIVATE).edit().putInt("bgID", bgID).commit();
    }

    public static int getbgID(Context contest) {
        SharedPreferences settings = contest.getSharedPreferences("RadioWordsize",
                Context.MODE_PRIVATE);
        // Returns -1 when no bgID has been saved, which callers can tell apart from a stored 0.
        return settings.getInt("bgID", -1);

    }

    public static boolean isFirst(Context contest) {
        // This flag is kept apart from GlobalConfigMgr.isFirst in its own "is_barrage_first" file,
        // whose key has the same name, and it reads false until set.
        SharedPreferences settings = contest.getSharedPreferences("is_barrage_first",
                Context.MODE_PRIVATE);
        return settings.getBoolean("is_barrage_first", false);

    }

    public static void setFirst(Context contest, boolean isFirst) {
        contest.getSharedPreferences("is_barrage_first", Context.MODE_PRIVATE).edit()
                .putBoolean("is_barrage_first", isFirst).commit();
    }

    public static void setScrollx(Context contest, int scrollx) {
        contest.getSharedPreferences("scroll_x", Context.MODE_PRIVATE).edit()
                .putInt("scroll_x", scrollx).commit();
    }

    public static int getScrollx(Context contest) {
        SharedPreferences settings = contest.getSharedPreferences("scroll_x",
                Context.MODE_PRIVATE);
        // With no stored offset this returns 9999 rather than 0, so the default cannot be mistaken
        // for a saved scroll position of 0.
        return settings.getInt("scroll_x", 9999);
    }

    public static boolean isShowTips(Context contest) {
        SharedPreferences settings = contest.getSharedPreferences("is_barrage_tips",
                Context.MODE_PRIVATE);
        return settings.getBoolean("is_barrage_tips", false);
    }

    public static void setTips(Context contest, boolean isTips) {
        contest.getSharedPreferences("is_barrage_tips", Context.MODE_PRIVATE).edit()
                .putBoolean("is_barrage_tips", isTips).commit();
    }

    /**
     * The vertical, video-complete and custom-last-click flags each sit alone in a file whose name
     * equals its key, and each reads false until set.
     */
    public static boolean isVertical(Context contest) {
        SharedPreferences settings = contest.getSharedPreferences("is_barrage_vertical",
                Context.MODE_PRIVATE);
        return settings.getBoolean("is_barrage_vertical", false);
    }

    public static void setVertical(Context contest, boolean isVertical) {
        contest.getSharedPreferences("is_barrage_vertical", Context.MODE_PRIVATE).edit()
                .putBoolean("is_barrage_vertical", isVertical).commit();
    }

    public static boolean isVideoComplete(Context contest) {
        SharedPreferences settings = contest.getSharedPreferences("is_barrage_video_complete",
                Context.MODE_PRIVATE);
        return settings.getBoolean("is_barrage_video_complete", false);
    }

    public static void setVideoComplete(Context contest, boolean isVideoComplete) {
        contest.getSharedPreferences("is_barrage_video_complete", Context.MODE_PRIVATE).edit()
                .putBoolean("is_barrage_video_complete",
                        isVideoComplete).commit();
    }

    public static boolean isCustomLastClick(Context contest) {
        SharedPreferences settings = contest.getSharedPreferences("is_barrage_custom_last_click",
                Context.MODE_PRIVATE);
        return settings.getBoolean("is_barrage_custom_last_click", false);
    }

    public static void setCustomLastClick(Context contest, boolean isCustomLastClick) {
        contest.getSharedPreferences("is_barrage_custom_last_click",
                Context.MODE_PRIVATE).edit()
                .putBoolean("is_barrage_custom_last_click", isCustomLastClick)
                .commit();
    }

    public static String getCustomURI(Context contest) {
        // The URI is kept as a plain string in its own file and returned exactly as stored, with
        // no parsing.
        SharedPreferences settings = contest.getSharedPreferences("is_barrage_custom_uri",
                Context.MODE_PRIVATE);
        return settings.getString("is_barrage_custom_uri", "");
    }

    public static void setCustomURI(Context contest, String customURI) {
        contest.getSharedPreferences("is_barrage_custom_uri", Context.MODE_PRIVATE).edit()
                .putString("is_barrage_custom_uri", customURI).commit();
    }

    public static boolean getIsPraise(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);
        // Unlike the other flags here, IsPraise defaults to true, while IsFirstPraise below
        // defaults to false.
        return settings.getBoolean("IsPraise", true);

    }

    public static void setIsPraise(Context context, Boolean isPraise) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);
        // Writes through SharedPreferencesCompat.applyOrCommit rather than commit(), as
        // GlobalConfigMgr does. The two praise flags are the only values in the "global_config"
        // file.
        SharedPreferencesCompat.applyOrCommit(settings.edit().putBoolean("IsPraise", isPraise));

    }

    public static boolean getIsFirstPraise(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);
        return settings.getBoolean("IsFirstPraise", false);

    }

    public static void setIsFirstPraise(Context context, Boolean isFirstPraise) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);
        SharedPreferencesCompat.applyOrCommit(settings.edit().putBoolean("IsFirstPraise", isFirstPraise));

    }
}
