/*
 * Shows one scan result handed over in the launching intent. It renders the text, a type label, a
 * freshly generated QR image and a type icon on the action button, and depending on settings it
 * may copy the text, save it to history, fetch a page title or open the result at once. onCreate
 * binds the views and reads user settings before initResult runs, because initResult sets result,
 * resultContent and newResultFlag, which updateIcon, the copy and save steps and the menu handlers
 * all read. Web addresses go to ResultWebviewActivity through openWebView, while text naming two
 * specific hosts launches an external app instead.
 */
package com.ralrotro.qrcode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvivel.umlibrary.EventReporter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class ResultActivity extends AppCompatActivity {
    private final String tag = ResultActivity.class.getSimpleName();
    private Result result;
    private FloatingActionButton fab;
    private TextView resultView;
    private TextView titleView;
    private TextView typeView;
    private TextView timeView;
    private ImageView qrImageView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ProgressBar progressBar;
    private HistoryDbHelper historyDb;
    /**
     * Row id returned by saveRecord. It stays 0 when this screen did not save the row, which makes
     * deleteRecord fall back to looking the row up by content.
     */
    private long savedId = 0;
    /**
     * Read from the "scan" preferences in initResult. True marks a fresh scan, which onCreate then
     * saves and timestamps.
     */
    private Boolean newResultFlag = false;
    private boolean preloadEnabled;
    private boolean autoOpen;
    private boolean autoCopy;
    private String resultContent;

    @Override
    public Resources getResources() {
        // The returned Resources never carry a non-default font scale, so the layout ignores the
        // system font size. For example, with fontScale 1.3 the configuration is replaced by one
        // reset through setToDefaults, whose fontScale is 1.
        Resources resources = super.getResources();
        if(resources.getConfiguration().fontScale!=1){
            //非默认值
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A changed font scale is reset through getResources before the superclass handles the
        // change.
        if(newConfig.fontScale !=1){
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        fab = findViewById(R.id.fab);
        resultView = findViewById(R.id.result);
        titleView = findViewById(R.id.page_title);
        typeView = findViewById(R.id.result_type);
        timeView = findViewById(R.id.time);
        progressBar = findViewById(R.id.progress_bar);
        qrImageView = findViewById(R.id.qr_image);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        historyDb = new HistoryDbHelper(this);

        // These values come from the default preferences. initResult later reassigns prefs to the
        // "scan" file, so the three settings must be read here first.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        preloadEnabled = prefs.getBoolean("preload", false);
        autoOpen = prefs.getBoolean("auto_open", false);
        autoCopy = prefs.getBoolean("auto_copy_clipboard", false);

        // initResult must run before updateIcon and the copy and save steps, since it sets result
        // and resultContent.
        initResult();
        updateIcon();

        if (autoCopy) {
            // The clipboard service is cast to the older text ClipboardManager type, whose setText
            // puts plain text on the clipboard.
            ClipboardManager clipboardManager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(resultContent);
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.auto_copy_success), Toast.LENGTH_SHORT).show();
        }

        // Only fresh scans are written to history. The time shown is the moment of saving,
        // formatted as year/month/day with a 24-hour clock in the device's default zone.
        if (newResultFlag) {
            saveRecord();
            String datetime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                    .format(new Date(System.currentTimeMillis()));
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(datetime);
        }

        // The button opens the result through Result.open, whose action depends on the result
        // type.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result.open(ResultActivity.this);

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_share) {
            // Shares the raw text as plain text through the system chooser, with the subject taken
            // from ApplicationInfo.name.
            Intent sendIntent = new Intent()
                    .setAction(Intent.ACTION_SEND)
                    .setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getApplicationInfo().name);
            sendIntent.putExtra(Intent.EXTRA_TEXT, resultContent);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
            return true;
        } else if (id == R.id.action_delete) {
            // Deletion asks for confirmation first. Only OK removes the history row and closes the
            // screen; cancel leaves both untouched.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.confirm_delete_message)
                    .setTitle(R.string.confirm_delete_title);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    deleteRecord();
                    finish();
                }
            });
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });
            alert.show();
            return true;
        } else if (id == android.R.id.home) {
            // The up arrow, enabled in onCreate, simply closes this screen.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with trackResume in onResume, so EventReporter sees each period the screen is
        // visible.
        EventReporter.INSTANCE.trackPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventReporter.INSTANCE.trackResume(this);
    }

    /** 二维码生成 */
    private Bitmap createQrBitmap(String content) {
        try {
            // Encodes content as a 200 by 200 QR code at the lowest error correction level and
            // copies each matrix cell to one pixel, black when set and white when not. Any
            // encoding exception is printed and null is returned, and setImageBitmap then shows no
            // image.
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            // 生成二维矩阵,编码时指定大小
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE,
                    200, 200, hints);

            Bitmap bitmap = Bitmap.createBitmap(200, 200,
                    Bitmap.Config.RGB_565);
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 200; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void initResult() {
        // The launching intent must carry a Result under "qrcodekey"; every later step reads
        // result or resultContent.
        result = getIntent().getParcelableExtra("qrcodekey");
        resultContent = result.getContent();

        int format = result.getFormat();
        boolean isConnected;

        prefs = getSharedPreferences("scan", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // The flag defaults to false, so with no stored value the result is treated as not new and
        // is neither saved nor timestamped.
        newResultFlag = prefs.getBoolean("new_result_flag", false);
        prefsEditor.apply();

        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is checked only once here. Without an active connected network a toast is
        // shown, and the title preload below is skipped.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            isConnected = true;
        } else {
            isConnected = false;
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
        }

        Map<String, String> map = new HashMap<>();
        // String concatenation turns a null content into the text "null" rather than storing null
        // in the event map.
        map.put("result", resultContent + "");
        EventReporter.INSTANCE.trackEventWithMap(this, "scan_success", map);
        Properties properties = new Properties();
        properties.setProperty("result", resultContent + "");

        // Show result content
        resultView.setText(resultContent);

        // Show result type label
        typeView.setText(getString(result.getTypeLabelRes()));

        // The image is regenerated from the text rather than taken from the scan, so it always
        // matches resultContent.
        Bitmap qrBitmap = createQrBitmap(resultContent);
        qrImageView.setImageBitmap(qrBitmap);

        // Preload title if network is available
        if (isConnected && preloadEnabled) {
            // The preload needs a connected network, the preload setting and a URL type. The
            // progress bar shown here is hidden by both callbacks in fetchPageTitle.
            if (result.detectType() == Constants.TYPE_URL) {
                progressBar.setVisibility(View.VISIBLE);
                fetchPageTitle(resultContent);
            }
        }

        // Auto-open if enabled
        if (autoOpen && result.detectType() != 5) {
            result.open(this);
        }

        qrImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A 12 or 13 digit code opens a web search in ResultWebviewActivity, with the code
        // appended unencoded as the query; for example, 4006381333931 becomes the query value.
        if (isDigitCode(resultContent)) {
            String url = "https://www.sogou.com/web?query=" + resultContent;
            openWebView(url);
        }

        // Rebuilds the displayed text so each URLSpan becomes a LinkSpan over the same range.
        // clearSpans drops every span the builder copied, so only the new LinkSpans remain and
        // clicks are handled by this activity.
        CharSequence charSetText = resultView.getText();
        if (charSetText instanceof Spannable) {
            int len = charSetText.length();
            Spannable mSpannable = ((Spannable) charSetText);
            URLSpan[] spans = mSpannable.getSpans(0, len, URLSpan.class);
            SpannableStringBuilder builder = new SpannableStringBuilder(charSetText);
            builder.clearSpans();
            for (URLSpan span : spans) {
                // 循环把链接发过
                builder.setSpan(new LinkSpan(span.getURL()), mSpannable.getSpanStart(span), mSpannable
                        .getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            // 重新复制，有了新的Span
            resultView.setText(builder);
            // Runs only for Spannable text: content naming either listed host launches the
            // external app, and anything else opens in the web view.
            if (resultContent.contains("u.wechat.com") || resultContent.contains("weixin.qq.com")) {
                openWechatScan(ResultActivity.this);

            } else {
                if (builder.toString().contains("http://") || builder.toString().contains("https://")) {
                    String url = builder.toString();
                    openWebView(String.valueOf(url));
                } else {
                    String url = "http://" + builder;
                    openWebView(url);
                }
            }

        }
    }

    /**
     * 自定义Span
     */
    private class LinkSpan extends ClickableSpan {
        /**
         * URL copied from the URLSpan this span replaced.
         */
        private String url;

        public LinkSpan(String url) {
            super();
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            // Same host test as initResult: the two listed hosts go to the external app, and any
            // other URL goes to ResultWebviewActivity.
            if (url.contains("u.wechat.com") || url.contains("weixin.qq.com")) {
                openWechatScan(ResultActivity.this);
            } else {
                openWebView(url);
            }

        }

    }

    private void saveRecord() {
        // Stores the content, detected type and format. The returned id is kept so that a later
        // delete removes exactly this row.
        savedId = historyDb.insertHistory(result.getContent(),
                result.detectType(), result.getFormat());
        Log.d(tag, "SAVE ID:" + String.valueOf(savedId));
    }

    private void deleteRecord() {
        // Without a saved id the row is found by content. A result of -1 from getIdByItem means
        // nothing matched, and only a log line follows.
        if (savedId != 0) {
            historyDb.deleteById(savedId);
        } else {
            int id = historyDb.getIdByItem(resultContent);
            if (id != -1) {
                historyDb.deleteById(id);
            } else {
                Log.d(tag, "delete record error");
            }
        }
    }

    private void fetchPageTitle(String url) {
        // Issues an asynchronous GET that sends the JVM's http.agent property as the user agent.
        // Exceptions thrown while starting the request are printed, and in that case the progress
        // bar stays visible.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(System.getProperty("http.agent"));
        try {
            client.get(url, new TextHttpResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // The toast appends the status code to the error message, and the progress bar
                    // is hidden.
                    Toast.makeText(ResultActivity.this.getApplicationContext(), ResultActivity.this.getString(R.string.fetch_page_title_error) + statusCode, Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    String titleString = "";
                    // Matches whole title elements with any spacing or letter case, then strips
                    // the tags. The loop keeps the last match, and a page without a title sets an
                    // empty title. For example, "<TITLE> Home </title>" yields " Home ".
                    String regEx_title = "<\\s*?(title)\\s*?>[\\s\\S]*?</\\s*?(title)\\s*?>";
                    Pattern pattern_title = Pattern.compile(regEx_title, Pattern.CASE_INSENSITIVE);

                    String regEx_html = "</?\\s*?(title)\\s*?>";
                    Pattern patten_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);

                    Matcher matcher = pattern_title.matcher(res);

                    while (matcher.find()) {
                        Matcher m;
                        titleString = matcher.group();

                        m = patten_html.matcher(titleString);

                        titleString = m.replaceAll("");
                    }
                    titleView.setText(titleString);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onRetry(int retryNo) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 提示用户并打开微信扫一扫
     */
    private void openWechatScan(Context context) {
        // Shows a hint toast and reports an event, then starts the app with the listed package and
        // a boolean extra set. When that app is not installed the launch intent is null and the
        // exception is caught, so a failure toast is shown instead.
        Toast.makeText(this, "请使用微信扫一扫", Toast.LENGTH_SHORT).show();

        try {
            EventReporter.INSTANCE.trackEvent(context, "to_wechat_scan");

            //调用微信
            Intent intent = context.getPackageManager().
                   getLaunchIntentForPackage("com.tencent.mm");
            intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
            context.startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(ResultActivity.this, "打开微信失败", Toast.LENGTH_SHORT).show();
        }

    }

    private void updateIcon() {
        // Picks the button icon from the detected type. Types not listed keep the layout's icon,
        // text and EAN share the text icon, and email and MATMSG share the email icon.
        if (result.detectType() == Constants.TYPE_VEVENT) {
            fab.setImageResource(R.drawable.ic_type_event);
        }
        if (result.detectType() == Constants.TYPE_VCARD) {
            fab.setImageResource(R.drawable.ic_type_contact);
        }
        if (result.detectType() == Constants.TYPE_LOCATION) {
            fab.setImageResource(R.drawable.ic_type_geo);
        }
        if (result.detectType() == Constants.TYPE_EMAIL || result.detectType() == Constants.TYPE_MATMSG) {
            fab.setImageResource(R.drawable.ic_type_email);
        }
        if (result.detectType() == Constants.TYPE_PHONE) {
            fab.setImageResource(R.drawable.ic_type_phone);
        }
        if (result.detectType() == Constants.TYPE_SMS) {
            fab.setImageResource(R.drawable.ic_type_sms);
        }
        if (result.detectType() == Constants.TYPE_TEXT) {
            fab.setImageResource(R.drawable.ic_type_text);
        }
        if (result.detectType() == Constants.TYPE_WIFI) {
            fab.setImageResource(R.drawable.ic_type_wifi);
        }
        if (result.detectType() == Constants.TYPE_EAN) {
            fab.setImageResource(R.drawable.ic_type_text);
        }
    }

    /**
     * 打开网页
     */
    private void openWebView(String url) {
        // Every in-app URL display goes through here, passing the URL under Constants.RESULT_URL.
        Intent intent = new Intent(ResultActivity.this, ResultWebviewActivity.class);
        intent.putExtra(Constants.RESULT_URL, url);
        startActivity(intent);
    }

    //判断条形码是否为数字
    public static boolean isDigitCode(String code) {
        // True only for exactly 12 or 13 ASCII digits. For example, "123456789012" is true, while
        // 11 or 14 digits, or any space or letter, give false; null or empty returns false before
        // matching.
        if (TextUtils.isEmpty(code)) return false;

        if (code.matches("^\\d{12,13}$")) {
            return true;
        }

        return false;
    }
}
