/*
 * Tests three things: how Result sorts content into types, whether Result survives a Parcel round
 * trip, and HistoryDbHelper's insert, newest-first listing, lookup, delete and clear on the app's
 * history database.
 */
package com.ralrotro.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultAndHistoryStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private int typeOf(String content, int format) {
        return new Result(context, content, format).detectType();
    }

    @Test
    public void detectsEachContentType() {
        assertEquals(Constants.TYPE_URL, typeOf("https://example.org/a?b=c", 64));
        assertEquals(Constants.TYPE_WEIXIN_URL, typeOf("http://weixin.qq.com/r/abc", 64));
        // A vCard that contains a URL is still a vCard, so the vCard check comes before the URL
        // check.
        assertEquals(Constants.TYPE_VCARD, typeOf("BEGIN:VCARD\nURL:http://x.example\nEND:VCARD", 64));
        assertEquals(Constants.TYPE_PHONE, typeOf("tel:+8610123", 64));
        assertEquals(Constants.TYPE_SMS, typeOf("SMSTO:10086:hello", 64));
        assertEquals(Constants.TYPE_EMAIL, typeOf("mailto:someone@example.org", 64));
        // A mailto with no valid address falls back to plain text.
        assertEquals(Constants.TYPE_TEXT, typeOf("mailto:not-an-address", 64));
        assertEquals(Constants.TYPE_MATMSG, typeOf("MATMSG:TO:a@b.org;SUB:s;BODY:b;;", 64));
        assertEquals(Constants.TYPE_LOCATION, typeOf("geo:39.9,116.4", 64));
        assertEquals(Constants.TYPE_VEVENT, typeOf("BEGIN:VEVENT\nSUMMARY:x\nEND:VEVENT", 64));
        assertEquals(Constants.TYPE_WIFI, typeOf("WIFI:S:home;T:WPA;P:secret;;", 64));
        assertEquals(Constants.TYPE_TEXT, typeOf("just words", 64));
        assertEquals(Constants.TYPE_EAN, typeOf("6901234567892", 13));
        assertEquals(R.string.qrcode_type_wlan, new Result(context, "WIFI:S:x;;", 64).getTypeLabelRes());
    }

    @Test
    public void survivesParcelRoundTrip() {
        Result original = new Result(context, "geo:1,2", 64);
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first value written. Without this,
        // reading would begin at the end.
        parcel.setDataPosition(0);
        Result copy = Result.CREATOR.createFromParcel(parcel);
        assertEquals("geo:1,2", copy.getContent());
        assertEquals(64, copy.getFormat());
        assertEquals(original.getTypeLabelRes(), copy.getTypeLabelRes());
    }

    @Test
    public void historyStoreInsertsListsNewestFirstFindsDeletesAndClears() {
        HistoryDbHelper db = new HistoryDbHelper(context);
        for (int i = 0; i < 25; i++) {
            db.insertHistory("item" + i, Constants.TYPE_TEXT, 64);
        }
        // A 26th row repeats the text "item0" with another type. Its id is the newest one.
        long last = db.insertHistory("item0", Constants.TYPE_URL, 64);

        // Only 20 of the 26 rows come back, newest first, so the last insert is the first row.
        Cursor recent = db.queryRecent(20);
        assertEquals(20, recent.getCount());
        recent.moveToFirst();
        assertEquals(last, recent.getLong(recent.getColumnIndex(HistoryDbHelper.ID_COLUMN)));
        recent.close();

        assertEquals(last, db.getIdByItem("item0"));
        assertEquals(-1, db.getIdByItem("missing"));
        // getBarTypeById returns the third value passed to insertHistory, and it returns -1 once
        // the row is gone.
        assertEquals(64, db.getBarTypeById((int) last));

        db.deleteById(last);
        assertEquals(-1, db.getBarTypeById((int) last));
        assertFalse(db.getIdByItem("item0") == last);

        // After clearing, a query for the recent rows is empty.
        db.clearHistory();
        Cursor empty = db.queryRecent(20);
        assertEquals(0, empty.getCount());
        empty.close();
    }
}
