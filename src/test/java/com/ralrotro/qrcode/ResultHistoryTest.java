/*
 * Robolectric tests drive ResultActivity and HistoryActivity through real intents, shared
 * preferences and the history database. The open helper writes "new_result_flag" into the "scan"
 * preferences before launch, switches on any named default-preference keys, and builds the
 * activity with a Result parcelled under "qrcodekey". The flag decides whether the screen saves
 * the result and shows its time. Tests then read views, started intents, toasts, the clipboard and
 * the Wi-Fi manager to see what each kind of content leads to. The main looper is idled after
 * dialogs and background work so that posted callbacks run before the assertions.
 */
package com.ralrotro.qrcode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultHistoryTest {
    /**
     * Shared by every helper, so preferences, the database and system services are read from the
     * same context the activities use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The flag and settings are written with commit, so they are stored before the activity reads
     * them during setup. Setting keys can only be turned on here; a test that needs a switch off
     * simply leaves it out. setup() runs create, start and resume, so the start-up actions have
     * already fired when this returns, which is why tests read started intents at once.
     */
    private ResultActivity open(String content, boolean isNew, String... settings) {
        // Mode 0 is Context.MODE_PRIVATE, the same file the scan screen writes.
        app.getSharedPreferences("scan", 0).edit().putBoolean("new_result_flag", isNew).commit();
        for (String key : settings) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
        }
        Intent intent = new Intent(app, ResultActivity.class);
        intent.putExtra("qrcodekey", new Result(app, content, 64));
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(ResultActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Each test has its own files folder, which FileProvider would otherwise keep from the last. */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        SplashActivityTest.forgetFileProviderRoots();
    }

    /**
     * Runs every task already due on the paused main looper; it does not move the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the positive button of the most recent dialog, then idles so that work posted by the
     * click runs before the caller asserts.
     */
    private static void confirmDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void newUrlResultIsShownSavedAndItsPageTitleFetched() throws Exception {
        // Records each request path, so the test can check that the query string reached the
        // server unchanged.
        List<String> paths = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back through getAddress().getPort(), so
        // runs never clash over a fixed port; only loopback is bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            paths.add(ex.getRequestURI().toString());
            // The mixed-case tag and the spaces around the text are deliberate: the later
            // assertion expects " Local page " exactly, so the title must be matched regardless of
            // case and must not be trimmed.
            byte[] body = "<html><head><TITLE> Local page </title></head><body>x</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page?q=1";
            // "preload" is switched on so the page title is fetched, and isNew is true so the
            // result is saved and its time shown.
            ResultActivity a = open(url, true, "preload");

            assertEquals(url, text(a, R.id.result));
            assertEquals(a.getString(R.string.qrcode_type_website), text(a, R.id.result_type));
            assertEquals(View.VISIBLE, a.findViewById(R.id.time).getVisibility());
            assertNotNull(((android.widget.ImageView) a.findViewById(R.id.qr_image)).getDrawable());
            // getIdByItem gives -1 when no row has that content, so any other value means the new
            // result was stored.
            assertNotEquals(-1, new HistoryDbHelper(app).getIdByItem(url));
            // The detected link opens the in-app page.
            Intent web = shadowOf(a).getNextStartedActivity();
            assertEquals(ResultWebviewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(url, web.getStringExtra(Constants.RESULT_URL));

            // The title is fetched off the main thread. This loop idles the looper every 20 ms so
            // the posted result can land, and it gives up after 10 seconds, leaving the empty text
            // to fail the assertion.
            long deadline = System.currentTimeMillis() + 10000;
            while (text(a, R.id.page_title).isEmpty() && System.currentTimeMillis() < deadline) {
                idle();
                Thread.sleep(20);
            }
            assertEquals(" Local page ", text(a, R.id.page_title));
            assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
            // The server saw the path and query exactly as scanned, for example "/page?q=1".
            assertEquals("/page?q=1", paths.get(0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void textResultIsCopiedWhenAutoCopyIsOn() {
        // isNew is false here, so this acts as an old result, and only the auto-copy switch is on.
        ResultActivity a = open("plain words", false, "auto_copy_clipboard");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("plain words", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.auto_copy_success), ShadowToast.getTextOfLatestToast());
        // An old result is not saved again and shows no time.
        assertEquals(-1, new HistoryDbHelper(app).getIdByItem("plain words"));
        assertEquals(View.GONE, a.findViewById(R.id.time).getVisibility());
    }

    @Test
    public void fabIconAndActionFollowTheType() {
        // Each open builds a fresh activity, and started intents are read per activity, so the
        // four cases below do not see each other's intents.
        ResultActivity a = open("tel:10086", false);
        FloatingActionButton fab = a.findViewById(R.id.fab);
        assertEquals(R.drawable.ic_type_phone, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertEquals(2131165396, R.drawable.ic_type_phone);
        fab.performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // The number and the body are split at the second colon: the data becomes "smsto:10086"
        // with a lowercase scheme, and "hello" goes into the sms_body extra.
        a = open("SMSTO:10086:hello", false);
        fab = a.findViewById(R.id.fab);
        assertEquals(R.drawable.ic_type_sms, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));

        // The S, T and P fields become the network name and key. Both are stored wrapped in double
        // quotes, and the toast echoes the quoted name.
        a = open("WIFI:S:home;T:WPA;P:secret;H:;;", false);
        fab = a.findViewById(R.id.fab);
        assertEquals(R.drawable.ic_type_wifi, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals("\"home\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals("\"secret\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
        assertEquals("\"home\" Added", ShadowToast.getTextOfLatestToast());

        // Plain text falls back to copying, with the editor's copy toast.
        a = open("some text", false);
        fab = a.findViewById(R.id.fab);
        assertEquals(R.drawable.ic_type_text, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("some text", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.editor_copy_clicked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkInsideAnSmsKeepsItAnSms() {
        // The type comes from the SMSTO prefix, so a link inside the body does not turn the result
        // into a website.
        ResultActivity a = open("SMSTO:10086:see http://example.com", false);
        assertEquals(a.getString(R.string.qrcode_type_sms), text(a, R.id.result_type));
    }

    /**
     * Returns null when the click starts nothing, and the callers then fail on the null intent.
     */
    private static Intent fabOpens(ResultActivity a) {
        a.findViewById(R.id.fab).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /** The viewer gets the file through the app's provider, with the right to read it. */
    private String readShared(Intent view, String name) throws Exception {
        // The expected URI is the provider authority, then the "files" path segment, then the file
        // name, for example ".../files/vcard.vcf".
        assertEquals("content://com.ralrotro.qrcode.fileprovider/files/" + name, view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reads the same file back from the files folder as UTF-8, so both the hand-off and the
        // written data are checked.
        return new String(java.nio.file.Files.readAllBytes(new java.io.File(app.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void openHandsOnContactEventMailAndOpenWifi() throws Exception {
        // The vCard is written unchanged to vcard.vcf and offered as text/x-vcard.
        Intent contact = fabOpens(open("BEGIN:VCARD\nFN:Ann\nEND:VCARD", false));
        assertEquals("text/x-vcard", contact.getType());
        assertEquals("BEGIN:VCARD\nFN:Ann\nEND:VCARD", readShared(contact, "vcard.vcf"));

        Intent event = fabOpens(open("BEGIN:VEVENT\nSUMMARY:Meet\nEND:VEVENT", false));
        assertEquals("text/calendar", event.getType());
        // Only the tail is checked: the event is written inside a calendar, so END:VCALENDAR
        // follows the original END:VEVENT.
        assertTrue(readShared(event, "event.ics").contains("\nSUMMARY:Meet\nEND:VEVENT\nEND:VCALENDAR"));

        // The TO, SUB and BODY fields map to the mailto data, the subject extra and the text
        // extra.
        Intent mail = fabOpens(open("MATMSG:TO:ann@example.com;SUB:Hi;BODY:See you;;", false));
        assertEquals("mailto:ann@example.com", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));

        // An open network with no key is still added, and gets the same "Added" toast.
        fabOpens(open("WIFI:S:cafe;T:nopass;P:;;", false));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals("\"cafe\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals("\"cafe\" Added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheSavedRowOrTheRowWithThatContent() {
        HistoryDbHelper db = new HistoryDbHelper(app);
        ResultActivity a = open("first note", true);
        // This adds a second row with the same content, so the screen's own saved row and this row
        // now share "first note".
        db.insertHistory("first note", 5, 64); // another row with the same content stays
        // This is the id the lookup returns while both rows exist. It still matches after the
        // delete, which shows the delete removed the screen's own saved row and left this one.
        int other = db.getIdByItem("first note");
        shadowOf(a).clickMenuItem(R.id.action_delete);
        confirmDialog();
        assertTrue(a.isFinishing());
        assertEquals(other, db.getIdByItem("first note"));

        // An old result (nothing saved on this screen) is deleted by its content.
        a = open("first note", false);
        shadowOf(a).clickMenuItem(R.id.action_delete);
        confirmDialog();
        assertEquals(-1, db.getIdByItem("first note"));
    }

    @Test
    public void shareSendsTheContentThroughAChooser() {
        ResultActivity a = open("share me", false);
        shadowOf(a).clickMenuItem(R.id.action_share);
        // Sharing goes through a chooser that wraps ACTION_SEND carrying the content as
        // EXTRA_TEXT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("share me", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void digitCodeOpensTheSearchPage() {
        // A 13-digit code starts the search page straight away; the URL is https and ends with "="
        // followed by the code.
        ResultActivity a = open("6901234567892", false);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(ResultWebviewActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra(Constants.RESULT_URL);
        assertTrue(url, url.startsWith("https://") && url.endsWith("=6901234567892"));
        // The page is built from that intent, and its WebView, the first child of the content
        // view, must have loaded exactly the same URL.
        ResultWebviewActivity page = Robolectric.buildActivity(ResultWebviewActivity.class, web).setup().get();
        android.view.ViewGroup content = page.findViewById(android.R.id.content);
        assertEquals(url, shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl());

        // An 11-digit code, and a 12-character code ending in a letter, start nothing.
        assertNull(shadowOf(open("69012345678", false)).getNextStartedActivity());
        assertNull(shadowOf(open("69012345678a", false)).getNextStartedActivity());
    }

    @Test
    public void historyListsReopensAsOldResultAndClears() {
        HistoryDbHelper db = new HistoryDbHelper(app);
        // The second insert, "tel:123", shows at position 0, so the list is newest first.
        db.insertHistory("older item", 5, 64);
        db.insertHistory("tel:123", 4, 64);
        // The flag is set to true on purpose: the unchanged count of 2 later shows that reopening
        // from history does not save the item again.
        app.getSharedPreferences("scan", 0).edit().putBoolean("new_result_flag", true).commit();
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = h.findViewById(R.id.listview_history);
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("tel:123", ((TextView) row.findViewById(R.id.text_item)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.text_type)).getText().toString().startsWith(h.getString(R.string.scan_info)));
        assertFalse(((TextView) row.findViewById(R.id.text_scantime)).getText().toString().isEmpty());

        // Clicking a row reopens it in ResultActivity with its Result under "qrcodekey".
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent reopen = shadowOf(h).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), reopen.getComponent().getClassName());
        Result r = reopen.getParcelableExtra("qrcodekey");
        assertEquals("tel:123", r.getContent());
        ResultActivity a = Robolectric.buildActivity(ResultActivity.class, reopen).setup().get();
        assertEquals("tel:123", text(a, R.id.result));
        assertEquals(2, db.queryRecent(20).getCount());

        // After the confirmation, both the list adapter and the table are empty.
        shadowOf(h).clickMenuItem(R.id.action_clear_history);
        confirmDialog();
        assertEquals(0, list.getCount());
        assertEquals(0, db.queryRecent(20).getCount());
    }
}
