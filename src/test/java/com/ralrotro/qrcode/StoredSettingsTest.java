package com.ralrotro.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.ralrotro.qrcode.utils.AppPrefs;
import com.ralrotro.qrcode.utils.FirstLaunchPrefs;
import com.ralrotro.qrcode.utils.GlobalConfigMgr;
import com.ralrotro.qrcode.utils.SpfresUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StoredSettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void scanHistoryTableKeepsNewestFirstAndLooksUpRows() {
        DatabaseHelper db = new DatabaseHelper(ctx);
        long first = db.insert("a", 1, 64);
        db.insert("b", 5, 13);
        long again = db.insert("a", 1, 8);
        Cursor c = db.selectAll(2);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(again, c.getLong(c.getColumnIndex("_id")));
        assertEquals(3, db.selectAll(10).getCount());
        assertEquals(again, db.getRowId("a"));
        assertEquals(64, db.getBarType((int) first));
        db.delete(again);
        assertEquals(first, db.getRowId("a"));
        assertEquals(-1, db.getBarType((int) again));
        db.clean();
        assertEquals(0, db.selectAll(10).getCount());
        assertEquals(-1, db.getRowId("missing"));
        assertTrue(db.insert("c", 5, 64) > 0);
    }

    @Test
    public void barrageSettingsListAndReset() {
        assertEquals(100f, SpfresUtils.getWordsize(ctx), 0f);
        SpfresUtils.saveWordsize(ctx, 24);
        assertEquals(24f, SpfresUtils.getWordsize(ctx), 0f);
        SpfresUtils.saveList(ctx, Arrays.asList("1", "2", "3", "4", "5"));
        SpfresUtils.saveList(ctx, Arrays.asList("x", "y", "z"));
        assertEquals(Arrays.asList("x", "y", "z"), SpfresUtils.getList(ctx));
        SpfresUtils.saveText(ctx, "hi");
        SpfresUtils.saveOverIndex(ctx, 7);
        SpfresUtils.saveTextArry(ctx, "kept", 3);
        SpfresUtils.reSetHistory(ctx);
        assertTrue(SpfresUtils.getList(ctx).isEmpty());
        assertEquals(0, SpfresUtils.getOverIndex(ctx));
        assertEquals("LED弹幕,请在下方输入框输入内容", SpfresUtils.getText(ctx));
        assertEquals("kept", SpfresUtils.getTextArry(ctx, 3));
        assertEquals(-1, SpfresUtils.getbgID(ctx));
        SpfresUtils.savebgID(ctx, 2);
        SpfresUtils.saveRadioWordsizeID(ctx, 5);
        assertEquals(2, SpfresUtils.getbgID(ctx));
    }

    @Test
    public void launchAndPraiseFlagsShareTheirFiles() {
        assertFalse(GlobalConfigMgr.isFirst(ctx));
        assertTrue(GlobalConfigMgr.isFirstRequest(ctx));
        FirstLaunchPrefs.setFirstLaunch(ctx, true);
        assertTrue(GlobalConfigMgr.isFirst(ctx));
        GlobalConfigMgr.setFirstRequest(ctx, false);
        assertFalse(GlobalConfigMgr.isFirstRequest(ctx));
        assertTrue(FirstLaunchPrefs.isFirstLaunch(ctx));

        assertTrue(AppPrefs.isPraised(ctx));
        assertFalse(AppPrefs.isFirstPraise(ctx));
        AppPrefs.setPraised(ctx, false);
        AppPrefs.setFirstPraise(ctx, true);
        assertFalse(SpfresUtils.getIsPraise(ctx));
        assertTrue(SpfresUtils.getIsFirstPraise(ctx));
        AppPrefs.setBarrageFirst(ctx, true);
        assertTrue(SpfresUtils.isFirst(ctx));
        assertFalse(GlobalConfigMgr.isFirstRequest(ctx));
    }
}
